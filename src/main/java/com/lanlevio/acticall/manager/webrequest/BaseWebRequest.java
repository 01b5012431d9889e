/*
 * Common base for the broadcast-based requests. perform asks the subclass for its WebRequest and
 * queues it with the shared WebRequestManager together with this action object. Subclasses report
 * results through sendBroadcast, which adds the response bundle to the caller's intent and sends
 * it. The base also holds the charset, endpoints and news credentials shared by the subclasses.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestAction;
import com.lanlevio.acticall.manager.network.WebRequestManager;

public abstract class BaseWebRequest extends WebRequestAction implements BroadcastConstants {
	
	protected static final String sCharset = "UTF-8";
	protected static final String sBaseUrl = "https://services.example/AppIntern-WebServices/REST/WebServices/";
	protected static final String sLoginActualites = "<NEWS_LOGIN>";
	protected static final String sPasswordActualites = "<NEWS_PASSWORD>";
	protected static final String sBaseUrlActualite = "http://news.example/export/actualites";
	
	protected Context mContext;
	protected Intent mIntent;
	
	public BaseWebRequest(Context context, Intent intent)
	{
		mContext = context;
		mIntent = intent;
	}
	
	@Override
	public void perform() {
		WebRequest request = getWebRequest();
		WebRequestManager.getInstance().addWebRequest(this, request);
		
	}
	public abstract WebRequest getWebRequest();

	/**
	 * The caller's own Intent is reused, so its action and categories decide which receivers get
	 * the result. The bundle is merged into its existing extras.
	 */
	protected void sendBroadcast(Bundle bundle) {
		mIntent.putExtras(bundle);
		if ((mContext != null) && (mIntent != null)) {
			mContext.sendBroadcast(mIntent);
		}
	}
}
