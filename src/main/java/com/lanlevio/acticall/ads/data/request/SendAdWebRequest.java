/*
 * Uploads a new ad as form parameters to the PostAd service. createRequest copies the ad's fields
 * into keys under data[ActicallAnnonce]. It then passes each picture to readFileContent, which
 * scales it and encodes it as JPEG, and adds the result in Base64 under
 * data[ActicallAnnoncesImage][n]. The finished request is a POST with a 30-second timeout.
 */
package com.lanlevio.acticall.ads.data.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lanlevio.LogUtils;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.manager.modelmanager.AuthentificationManager;
import com.lanlevio.media.PictureHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@link com.android.volley.Request} to send a new ad
 */
public class SendAdWebRequest extends AbstractMultiErrorWebRequest {
    private static final String TAG = LogUtils.makeLogTag(SendAdWebRequest.class);
    /**
     * Deadline format: four-digit year, then month, then day, separated by dashes. It is built
     * once and shared by every instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private final Ad ad;
    private final AuthentificationManager authManager;

    public SendAdWebRequest(Context context, AuthentificationManager authManager, Ad ad) {
        super(context, AdsConstants.WebService.PostAd);

        this.authManager = authManager;
        this.ad = ad;
    }

    @Override
    public Request<?> createRequest() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("data[ActicallAnnonce][categorieId]", Integer.toString(ad.getCategory().getId()));
        params.put("data[ActicallAnnonce][titre]", ad.getTitle());
        params.put("data[ActicallAnnonce][description]", ad.getDescription());
        // The enum constant name is sent as is. The price goes through Double.toString, so a price
        // of 15 is sent as "15.0".
        params.put("data[ActicallAnnonce][type]", ad.getType().name());
        params.put("data[ActicallAnnonce][echeance]", DATE_FORMAT.format(ad.getEcheance()));
        params.put("data[ActicallAnnonce][nom]", ad.getAuthor());
        params.put("data[ActicallAnnonce][prix]", Double.toString(ad.getPrice()));

        int index = 0;
        // Each bitmap entry is a URI string for a local file. A malformed string is logged and
        // that picture is skipped, while the remaining pictures are still added.
        for (String bmpstr : ad.getBitmaps()) {
            try {

                URI uri = new URI(bmpstr);
                File imgfile = new File(uri);

                params.put("data[ActicallAnnoncesImage][" + index + "][file][name]", imgfile.getName());
                params.put("data[ActicallAnnoncesImage][" + index + "][file][type]", "image/jpeg");

                // the index is incremented before the picture is read, even if reading fails
                params.put("data[ActicallAnnoncesImage][" + index++ + "][file][data]", Base64.encodeToString(readFileContent(imgfile), Base64.DEFAULT));
            } catch (URISyntaxException e) {
                LogUtils.LOGE(TAG, e.getMessage(), e);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, e.getMessage(), e);
            }
        }

        JsonActicallRequest req = new JsonActicallRequest(Request.Method.POST, service.getUrl(), null, this, this, authManager);
        req.getParams().putAll(params);
        // The socket timeout is 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return req;
    }

    /**
     * Produces the bytes to upload rather than the raw file. PictureHelper prepares the image with
     * the 768 and 1024 bounds, and the result is compressed to JPEG at quality 80, which matches
     * the image/jpeg type sent with it. IOException propagates to createRequest, which logs it.
     */
    private byte[] readFileContent(File f) throws IOException {

        PictureHelper pictureHelper = new PictureHelper(mContext);
        Bitmap img = pictureHelper.prepare(f, 768, 1024);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        return stream.toByteArray();
    }
}
