/*
 * Robolectric test of WebRequestManager's connection limit, its cancelAll and its saving of a
 * download to a file. It runs against a local socket server that holds every answer until a latch
 * is counted down. The manager's private MAX_CONNECTIONS and its running and waiting lists are
 * read by reflection while the requests are held. The test then releases the latch and waits for
 * the callbacks. tearDown counts the latch down and closes the server socket, which ends the
 * server thread's accept loop.
 */
package com.lanlevio.acticall.manager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlevio.acticall.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WebRequestManagerTest {

    /**
     * Starts at 1, and every server answer waits on it until the test counts it down.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Bound to port 0, so the system picks a free port.
     */
    private ServerSocket mServer;

    @After
    public void tearDown() throws Exception {
        // Releasing first frees an answer still held when a test failed early.
        mRelease.countDown();
        // Closing makes accept throw, which ends the server loop through its catch.
        mServer.close();
        AppTestSupport.resetApp();
    }

    /**
     * Beyond MAX_CONNECTIONS requests wait, cancelAll drops the waiting cancelable ones,
     * and the others start as running ones finish.
     */
    @Test
    public void queuesBeyondTheLimitAndCancelsWaitingOnes() throws Exception {
        String base = startHeldServer();
        WebRequestManager manager = new WebRequestManager();
        // The limit is read from the manager itself, so the counts below follow whatever value it
        // has.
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
            // Of max + 3 requests, only index max + 1 is not cancelable.
            request.setCancelable(i != max + 1);
            manager.addWebRequest(listener, request);
        }
        List<?> running = (List<?>) field(manager, "runningWebRequestList");
        List<?> waiting = (List<?>) field(manager, "waitingWebRequestList");
        // The first max start at once and hang on the held server, and the other 3 wait.
        assertEquals(max, running.size());
        assertEquals(3, waiting.size());

        manager.cancelAll();
        // The waiting ones at max and max + 2 are dropped, max + 1 stays, and running requests are
        // left alone.
        assertEquals(1, waiting.size());
        assertEquals(max, running.size());

        mRelease.countDown();
        // max + 1 callbacks are expected: the max running requests plus the kept waiting one, as
        // the two dropped ones never report.
        AppTestSupport.waitFor("all answered", () -> done.size() == max + 1 && running.isEmpty());
        // The kept request starts only after a running one ends, so its success comes last, at
        // index max.
        assertEquals(base + (max + 1), done.get(max));
        assertEquals(base + 0, done.get(0));
        assertEquals(0, waiting.size());

        // A body sent with no Content-Length is saved whole, with no percentage out of 0..100.
        WebRequest download = new WebRequest(base + "-nolength");
        download.setSaveToFile(true);
        download.setFileOutput(File.createTempFile("download", ".txt"));
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        manager.addWebRequest(new WebRequestAction() {
            @Override
            public void perform() {
            }

            @Override
            public void onDownloadProgress(WebRequest webRequest, int percent) {
                progress.add(percent);
            }

            @Override
            public void onSuccessWebRequest(WebRequest webRequest) {
                done.add("saved");
            }

            @Override
            public void onFailedWebRequest(WebRequest webRequest) {
                done.add("failed");
            }
        }, download);
        // The download's callback lands in the same done list, after the max + 1 earlier entries.
        AppTestSupport.waitFor("the download", () -> done.size() == max + 2);
        assertEquals("saved", done.get(max + 1));
        assertEquals("ok", new String(Files.readAllBytes(download.getFileOutput().toPath()), StandardCharsets.UTF_8));
        // allMatch is true on an empty list, so reporting no progress at all also passes.
        assertTrue(progress.toString(), progress.stream().allMatch(percent -> percent >= 0 && percent <= 100));
    }

    /** A local server that answers "ok" to every request, but only once released; with no length to "-nolength". */
    private String startHeldServer() throws Exception {
        mServer = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // try-with-resources closes each socket after its one answer, and connections
                    // are served one at a time while the others queue to be accepted.
                    try (Socket socket = mServer.accept()) {
                        // ISO-8859-1 maps each byte to one char, so the request head is read byte
                        // for byte.
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        String line = in.readLine();
                        // The first line is the request line, which holds the path where
                        // "-nolength" is looked for.
                        String length = line.contains("-nolength") ? "" : "Content-Length: 2\r\n";
                        // The head ends at its first empty line, and it is read whole before
                        // answering.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            // request head
                        }
                        mRelease.await();
                        OutputStream out = socket.getOutputStream();
                        // Connection: close lets the client take the end of the stream as the end
                        // of the body when no Content-Length is sent.
                        out.write(("HTTP/1.1 200 OK\r\n" + length + "Connection: close\r\n\r\nok").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // closed by tearDown
            }
        });
        // As a daemon thread, a loop still running cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The base URL ends in /r, and the test appends an index or "-nolength" to it.
        return "http://127.0.0.1:" + mServer.getLocalPort() + "/r";
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class, not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
