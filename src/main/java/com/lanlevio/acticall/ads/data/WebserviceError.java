package com.lanlevio.acticall.ads.data;

import java.io.Serializable;

/**
 * Error broadcast under "ERROR_RESPONSE": a message resource id (or a code such as
 * AdFragment.SHOW_CGU) and the exception's message.
 */
public class WebserviceError implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int mResid;
	private final String mMessage;

	public WebserviceError(int resid, String message) {
		mResid = resid;
		mMessage = message;
	}

	public int getResid() {
		return mResid;
	}

	public String getMessage() {
		return mMessage;
	}
}
