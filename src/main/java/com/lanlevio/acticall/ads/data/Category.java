package com.lanlevio.acticall.ads.data;

import java.io.Serializable;

/**
 * Ad category: the id sent to the server and the name shown.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int mId;
	private final String mName;

	public Category(int id, String name) {
		mId = id;
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The name, so a category can be printed as is in the ad rows.
	 */
	@Override
	public String toString() {
		return mName;
	}
}
