/*
 * Fetches the signed-in user's own ads and the ads they follow in one authenticated call to the
 * FollowedList service, then turns the JSON reply into a MyAdsResponse. createRequest builds the
 * request and passes this object as both its listeners. parseJson then reads the reply body, tags
 * each ad by the array it came from and sorts both lists with Ad.AdDateComparator.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.MyAdsResponse;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAdsRequest extends AbstractAdRequest<MyAdsResponse> {
    public MyAdsRequest(Context context, AuthentificationManager authManager) {
        super(context, AdsConstants.WebService.FollowedList, authManager);
    }

    @Override
    public Request<?> createRequest() throws AuthFailureError {
        JsonActicallRequest req = new JsonActicallRequest(service.getUrl(), null, this, this, authManager);
        // The followed flag is added after construction, through the request's own parameter map.
        req.getParams().put("followed", "1");
        return req;
    }

    @Override
    protected MyAdsResponse parseJson(JSONObject response) throws Exception {
        Log.i("MyAdsRequest", response.toString());

        // Both arrays must be present. A missing key makes getJSONObject or getJSONArray throw, so
        // the whole parse fails instead of returning a partial result. For example, annonces with
        // one entry in my_annonces and an empty followed array yields one mine ad and an empty
        // followed list.
        JSONObject jsonObject = response.getJSONObject("annonces");
        JSONArray mesAnnonces = jsonObject.getJSONArray("my_annonces");
        JSONArray followed = jsonObject.getJSONArray("followed");

        ArrayList<Ad> listMesAnnonces = new ArrayList<>();
        ArrayList<Ad> listFollowed = new ArrayList<>();

        int i;
        for (i = 0; i < mesAnnonces.length(); i++) {
            JSONObject ann = mesAnnonces.getJSONObject(i);
            Ad an = parseAnnonce(ann);
            an.setAdState(Ad.AdState.mine);
            listMesAnnonces.add(an);
        }

        for (i = 0; i < followed.length(); i++) {
            JSONObject ann = followed.getJSONObject(i);
            Ad an = parseAnnonce(ann);
            an.setAdState(Ad.AdState.followed);
            listFollowed.add(an);
        }

        // Each list is sorted separately, so own ads and followed ads keep their own date order
        // and are never mixed.
        Collections.sort(listMesAnnonces, new Ad.AdDateComparator());
        Collections.sort(listFollowed, new Ad.AdDateComparator());
        return new MyAdsResponse(listMesAnnonces, listFollowed);
    }
}
