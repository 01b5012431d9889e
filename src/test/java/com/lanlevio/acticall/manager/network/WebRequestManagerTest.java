package com.lanlevio.acticall.manager.network;

import static org.junit.Assert.assertEquals;

import com.lanlevio.acticall.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WebRequestManagerTest {

    private final CountDownLatch mRelease = new CountDownLatch(1);
    private ServerSocket mServer;

    @After
    public void tearDown() throws Exception {
        mRelease.countDown();
        mServer.close();
        AppTestSupport.resetApp();
    }

    /**
     * Job 19: beyond MAX_CONNECTIONS requests wait, cancelAll drops the waiting cancelable ones,
     * and the others start as running ones finish.
     */
    @Test
    public void queuesBeyondTheLimitAndCancelsWaitingOnes() throws Exception {
        String base = startHeldServer();
        WebRequestManager manager = new WebRequestManager();
        int max = (Integer) field(manager, "MAX_CONNECTIONS");
        List<String> done = Collections.synchronizedList(new ArrayList<String>());
        WebRequestAction listener = new WebRequestAction() {
            @Override
            public void perform() {
            }

            @Override
            public void onSuccessWebRequest(WebRequest webRequest) {
                done.add(webRequest.getUrl());
            }

            @Override
            public void onFailedWebRequest(WebRequest webRequest) {
                done.add("failed " + webRequest.getUrl());
            }
        };
        for (int i = 0; i < max + 3; i++) {
            WebRequest request = new WebRequest(base + i);
            request.setCancelable(i != max + 1);
            manager.addWebRequest(listener, request);
        }
        List<?> running = (List<?>) field(manager, "runningWebRequestList");
        List<?> waiting = (List<?>) field(manager, "waitingWebRequestList");
        assertEquals(max, running.size());
        assertEquals(3, waiting.size());

        manager.cancelAll();
        assertEquals(1, waiting.size());
        assertEquals(max, running.size());

        mRelease.countDown();
        AppTestSupport.waitFor("all answered", () -> done.size() == max + 1 && running.isEmpty());
        assertEquals(base + (max + 1), done.get(max));
        assertEquals(base + 0, done.get(0));
        assertEquals(0, waiting.size());
    }

    /** A local server that answers "ok" to every request, but only once released. */
    private String startHeldServer() throws Exception {
        mServer = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = mServer.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        String line;
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            // request head
                        }
                        mRelease.await();
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // closed by tearDown
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + mServer.getLocalPort() + "/r";
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
