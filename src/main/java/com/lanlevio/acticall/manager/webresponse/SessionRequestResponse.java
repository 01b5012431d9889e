/*
 * Carries a validity flag alongside the base web response, defaulting to false until setValid is
 * called.
 */
package com.lanlevio.acticall.manager.webresponse;

import com.lanlevio.acticall.manager.network.WebRequestResponse;

public class SessionRequestResponse extends WebRequestResponse {
    private static final long serialVersionUID = -7280422115071823062L;
    private boolean mValid;
    
    public boolean isValid() {
        return mValid;
    }
    
    public void setValid(boolean valid) {
        mValid = valid;
    }
}
