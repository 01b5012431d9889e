/*
 * Downloads a JSON video catalogue and stores it through the shared DataManager. getWebRequest
 * authenticates the GET with the token and cookie from the stored Authentification. On success the
 * whole body is parsed as one JSON object. videoHandler then saves each of three named arrays
 * separately, and videoListHandler turns each array entry into a Videos model. Parsing is tolerant
 * at every level: a missing group, a bad entry or an unreadable date is logged and skipped or
 * defaulted. An empty WebRequestResponse is broadcast as the success signal, while failures
 * broadcast one carrying an error text.
 */
package com.lanlevio.acticall.manager.webrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Authentification;
import com.lanlevio.acticall.manager.model.Videos;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosWebRequest extends BaseWebRequest {
    private final String TAG = "VideosWebRequest";
    protected static final String sVideoUrl = "https://portal.example/videos/json";
    private final DataManager mDataManager;

    public VideosWebRequest(Context context, Intent intent, DataManager dataManager) {
        super(context, intent);
        mDataManager = dataManager;
    }

    @Override
    public void onFailedWebRequest(WebRequest webRequest) {
        Log.d(TAG, "result = failed");
        WebRequestResponse response = new WebRequestResponse();
        response.setError("WS failed");
        Bundle bundle = new Bundle();
        bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
        sendBroadcast(bundle);
    }

    @Override
    public void onSuccessWebRequest(WebRequest webRequest) {
        try {
            // new String(byte[]) decodes with the platform default charset, not the sCharset used
            // by the other requests.
            JSONObject jObject = new JSONObject(new String(webRequest.getResponseData()));
            videoHandler(jObject);

            // The response carries no message or error. It is sent even when videoHandler skipped
            // some or all groups, because those errors never reach this method.
            WebRequestResponse response = new WebRequestResponse();
            Bundle bundle = new Bundle();
            bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
            sendBroadcast(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "erreur", e);
            WebRequestResponse response = new WebRequestResponse();
            response.setError("Error parse");
            Bundle bundle = new Bundle();
            bundle.putSerializable(ACTION_WEB_REQUEST_RESPONSE_OBJECT, response);
            sendBroadcast(bundle);
        }
    }

    /**
     * Each of the three keys has its own try, so a missing "groupVideos" array does not prevent
     * "mysiteVideos" or "filialeVideos" from being saved. Each group present triggers one
     * saveVideos call.
     */
    private void videoHandler(JSONObject videos) {
        try {
            mDataManager.getVideosManager().saveVideos(videoListHandler(videos.getJSONArray("groupVideos")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "erreur", e);
        }
        try {
            mDataManager.getVideosManager().saveVideos(videoListHandler(videos.getJSONArray("mysiteVideos")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "erreur", e);
        }
        try {
            mDataManager.getVideosManager().saveVideos(videoListHandler(videos.getJSONArray("filialeVideos")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "erreur", e);
        }
    }

    private Collection<Videos> videoListHandler(JSONArray array) {
        Collection<Videos> videosList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // The per-entry try means one malformed entry is dropped while the rest of the array
            // is still collected.
            try {
                JSONObject entryJSON = array.getJSONObject(i);
                Videos videos = new Videos();
                // getString throws when "id" is absent, so entries without an id are skipped. The
                // other fields use optString, which yields an empty string when missing.
                videos.setId(entryJSON.getString("id"));
                videos.setTitle(entryJSON.optString("title"));
                videos.setDescription(entryJSON.optString("description"));
                videos.setKeywords(entryJSON.optString("keywords"));
                String dateBuffer = entryJSON.optString("publishdate");
                // The pattern requires milliseconds and is read in the device's default time zone.
                // A value lacking the ".SSS" part, or an empty one, throws ParseException, and the
                // video is stamped with the current time instead.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                Date date;
                try {
                    date = formatter.parse(dateBuffer);
                } catch (ParseException e) {
                    date = new Date();
                    e.printStackTrace();
                }
                videos.setDatePublication(date);
                videos.setThumbnail(entryJSON.optString("thumbnail"));
                videos.setUrl(entryJSON.optString("source"));
                videosList.add(videos);
            } catch (Exception e){
                e.printStackTrace();
                Log.d(TAG, "erreur", e);
            }
        }
        return videosList;
    }

    @Override
    public WebRequest getWebRequest() {
        WebRequest request = new WebRequest(VideosWebRequest.sVideoUrl, "GET");
        // A stored Authentification must exist here; a null from find() would throw on getToken.
        Authentification auth = mDataManager.getAuthentificationManager().find();
        request.putHeader("X-Acticall-Token", auth.getToken());
        request.putHeader("X-Acticall-Set-Cookie", auth.getCookie());
        return request;
    }
}
