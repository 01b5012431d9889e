package com.lanlevio.acticall.manager.network;

import java.io.Serializable;

/**
 * Result of a web call, sent in the broadcast bundle. It is in error once an error message is set.
 */
public class WebRequestResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mMessage;
    private String mError;

    public boolean isError() {
        return mError != null;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
