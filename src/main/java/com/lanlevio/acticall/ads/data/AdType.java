package com.lanlevio.acticall.ads.data;

/**
 * Kind of ad: a request (Rechercher) or an offer (Proposer). The constant's name is the value the
 * server sends and receives.
 */
public enum AdType {
	Rechercher, Proposer;

	/**
	 * Reads the server's value, ignoring case; an unknown value gives Rechercher, the same default
	 * the parser uses when the value is missing.
	 */
	public static AdType parse(String type) {
		for (AdType t : values()) {
			if (t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}
		return Rechercher;
	}

	/**
	 * Text shown in the ad rows and details.
	 */
	public static String getFormattedType(AdType type) {
		switch (type) {
		case Proposer:
			return "Proposé";
		case Rechercher:
		default:
			return "Recherché";
		}
	}
}
