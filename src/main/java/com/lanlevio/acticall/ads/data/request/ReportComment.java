/*
 * Reports one comment by sending an authenticated POST with no body to the ReportComment service.
 * The request gets this object as both its response and error listener, so the base class handles
 * the reply.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

/**
 * {@link com.android.volley.Request} to report a comment
 */
public class ReportComment extends AbstractMultiErrorWebRequest {

    private final Comment comment;

    private final AuthentificationManager authManager;

    public ReportComment(Context context, AuthentificationManager authManager,
                          Comment comment) {
        super(context, AdsConstants.WebService.ReportComment);

        this.authManager = authManager;
        this.comment = comment;
    }

    @Override
    public Request<?> createRequest() throws AuthFailureError {
        // The service URL is a format string, and the comment id fills its placeholder, so the
        // comment must be set before createRequest runs.
        String url = String.format(service.getUrl(), comment.getId());
        return new JsonActicallRequest(Request.Method.POST, url, null, this, this, authManager);
    }
}
