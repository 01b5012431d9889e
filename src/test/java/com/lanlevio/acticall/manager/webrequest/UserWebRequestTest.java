/*
 * Drives UserWebRequest against the stub server started by AppTestSupport.server and catches its
 * answers with a WebRequestBroadcastReceiver registered on the application. A right password must
 * come back as a non-error response whose message is a JSON array holding one hex string, and the
 * password must stay out of the URL. A wrong password must come back as the "failed user" error
 * with no message. Both answers must carry the user-authentication service code that the broadcast
 * intent holds.
 */
package com.lanlevio.acticall.manager.webrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.manager.broadcast.WebRequestBroadcastReceiver;
import com.lanlevio.acticall.manager.constants.BroadcastConstants;
import com.lanlevio.acticall.manager.network.WebRequest;
import com.lanlevio.acticall.manager.network.WebRequestResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserWebRequestTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Login and password posted, GetTokenLdap's body is broadcast as the message; a wrong password as the failure. */
    @Test
    public void broadcastsTheTokenOrTheFailure() throws Exception {
        AppTestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        List<WebRequestResponse> received = new ArrayList<>();
        List<Integer> services = new ArrayList<>();
        // The receiver records the service code and the response in arrival order. The first
        // answer is awaited before the second request is sent, so the wrong password's answer is
        // at index 1.
        app.registerReceiver(new WebRequestBroadcastReceiver() {
            @Override
            protected void onReceiveWebRequestResponse(Context context, int service, WebRequestResponse response) {
                services.add(service);
                received.add(response);
            }
        }, WebRequestBroadcastReceiver.getIntentFilter(app));

        WebRequest[] sent = new WebRequest[1];
        // The anonymous subclass keeps the WebRequest that perform builds, so the test can inspect
        // its URL after the call.
        new UserWebRequest(app, intent(), "jdupont", "secret") {
            @Override
            public WebRequest getWebRequest() {
                return sent[0] = super.getWebRequest();
            }
        }.perform();
        // perform answers asynchronously; waitFor polls until the broadcast has arrived before
        // anything is asserted.
        AppTestSupport.waitFor("token", () -> received.size() == 1);
        assertFalse(received.get(0).isError());
        // The password goes in the body, never in the URL.
        assertFalse(sent[0].getUrl(), sent[0].getUrl().contains("secret"));
        assertTrue(received.get(0).getMessage(), received.get(0).getMessage().matches("\\[\"[0-9a-f]+\"\\]"));

        new UserWebRequest(app, intent(), "jdupont", "faux").perform();
        AppTestSupport.waitFor("failure", () -> received.size() == 2);
        assertEquals("failed user", received.get(1).getError());
        assertNull(received.get(1).getMessage());
        assertEquals(List.of(BroadcastConstants.SERVICE_AUTHENTIFICATION_USER,
                BroadcastConstants.SERVICE_AUTHENTIFICATION_USER), services);
    }

    /** The broadcast intent as WSManager.buildBroadcastIntent makes it. */
    private static Intent intent() {
        // The service extra is what the receiver passes back as the service code compared at the
        // end of the test.
        return new Intent(BroadcastConstants.ACTION_WEB_REQUEST_RESPONSE)
                .putExtra(BroadcastConstants.ACTION_WEB_REQUEST_SERVICE, BroadcastConstants.SERVICE_AUTHENTIFICATION_USER);
    }
}
