/*
 * Runs one HTTP exchange off the main thread as an AsyncTask, retrying until it gets a success
 * status or until the request's try count is used up. Each attempt opens a fresh connection from
 * the WebRequest's URL, method, headers and shared cookies. It then streams any body while
 * reporting upload progress to the WebRequestManager, and reads the response into memory or into
 * the request's file while reporting download progress. Any Set-Cookie value goes into the cookie
 * map shared by all WebRequests, so later requests send it. After the loop the final status is
 * written to the request, and the manager is told of success or failure, which also frees its slot
 * in the manager's queue.
 */
package com.lanlevio.acticall.manager.network;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AsyncWebRequest extends AsyncTask<Void, Integer, Void> {
    /**
     * Both limits are in milliseconds and apply to every attempt separately: the connect limit
     * once per attempt, the read limit to each blocking read.
     */
    private static final int TIMEOUT_CONNECTION = 10000;
    private static final int TIMEOUT_READ = 10000;

    /**
     * Kept as a field so the finally block of each attempt can disconnect whichever connection
     * that attempt opened.
     */
    private HttpURLConnection connection;
    private WebRequest.WebRequestListener listener;
    private WebRequest request;
    private WebRequestManager manager;

    /**
     * Counts the attempts made by run(). It starts at zero and is never reset, so the limit from
     * WebRequest.getTryCount() bounds attempts over the whole life of this task.
     */
    private int tryCount = 0;

    public AsyncWebRequest(WebRequestManager manager, WebRequest.WebRequestListener listener, WebRequest request) {
        this.manager = manager;
        this.listener = listener;
        this.request = request;
    }

    public WebRequest getRequest() {
        return request;
    }

    public void setRequest(WebRequest request) {
        this.request = request;
    }

    /**
     * Copies the request's own headers first, then joins every entry of the global cookie map into
     * one Cookie header. For example {a=1, b=2} becomes "a=1; b=2", in whatever order the HashMap
     * iterates. No Cookie header is set when the map is empty.
     */
    private void buildHeader(HttpURLConnection connection, WebRequest request) {
        // Header définir par l'utilisateur
        Iterator<String> iterator = request.getHeadersMap().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = request.getHeadersMap().get(key);
            connection.setRequestProperty(key, value);
        }

        // Cookies
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : WebRequest.getGlobalCookies().entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("; ");
            }

            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }

        // Envoi des cookies s'il en existe
        if (!first) {
            connection.setRequestProperty("Cookie", sb.toString());
        }
    }

    /**
     * Builds key=value pairs joined by &, with values (not keys) URL-encoded as UTF-8; for example
     * {q="a b"} gives "q=a+b". Each pair adds a trailing &, and the final substring drops the last
     * one.
     */
    private String buildUrlEncodedParameters(Map<String, String> parameters) throws UnsupportedEncodingException {
        String encodedParameters = "";

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                String value = parameters.get(key);

                encodedParameters += String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"));
            }
        }

        return encodedParameters.substring(0, encodedParameters.length() - 1);
    }

    /**
     * Does the whole exchange synchronously on the calling thread. doInBackground calls it on the
     * AsyncTask worker thread, so every manager and listener callback below also happens on that
     * thread.
     */
    public void run() {
        byte[] responseBytes = null;
        int status = -1;
        Map<String, String> parameters = request.getMethodParameters();
        OutputStream output = null;

        // Gestion des paramètres de la méthode GET
        if (request.getMethod().equals(WebRequest.GET_METHOD_NAME) && parameters.size() > 0) {
            // For GET the parameters go into the query string once, before the retry loop, so
            // every attempt uses the same URL.
            try {
                request.appendURL(String.format("?%s", buildUrlEncodedParameters(parameters)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // status starts at -1 and carries the previous attempt's value. The loop therefore ends on
        // 200, 201, 202 or 204, or when tryCount reaches the try limit; with the default limit of
        // 1 there is exactly one attempt.
        while (tryCount < request.getTryCount() && (status != HttpsURLConnection.HTTP_OK && status != HttpsURLConnection.HTTP_CREATED && status != HttpsURLConnection.HTTP_NO_CONTENT && status != HttpsURLConnection.HTTP_ACCEPTED)) {

            try {
                URL url = new URL(request.getUrl());

                if (request.isGenerateCertificate()) {
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.setRequestMethod(request.getMethod());

                buildHeader(connection, request);

                connection.setDoInput(true);
                connection.setConnectTimeout(TIMEOUT_CONNECTION);
                connection.setReadTimeout(TIMEOUT_READ);
                connection.setUseCaches(false);

                // This is a JVM-wide system property, so it turns off connection reuse for all
                // HttpURLConnections in the process, not just this one.
                System.setProperty("http.keepAlive", "false");

                // Paramètre du body
                if (request.getBody() != null || ((!request.getMethod().equals(WebRequest.GET_METHOD_NAME)) && parameters.size() > 0)) {
                    // A body is sent when raw bytes are set, and these take precedence. Otherwise
                    // a non-GET request with parameters sends them URL-encoded in the same form as
                    // a GET query string.
                    int totalBytesRead = 0;
                    int bodyLength = 0;
                    ByteArrayInputStream bais = null;
                    if (request.getBody() != null) {
                        bodyLength = request.getBody().length;
                        bais = new ByteArrayInputStream(request.getBody());
                    } else if (parameters.size() > 0) {
                        byte[] data = buildUrlEncodedParameters(parameters).getBytes();

                        bodyLength = data.length;
                        bais = new ByteArrayInputStream(data);
                    }

                    connection.setDoOutput(true);
                    // This must come before getOutputStream(), and the bytes written must equal
                    // bodyLength exactly. An empty body never enters the copy loop, so no
                    // upload progress is sent for it.
                    connection.setFixedLengthStreamingMode(bodyLength);

                    OutputStream os = connection.getOutputStream();

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = bais.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // Reports cumulative bytes against the full length, so the manager turns,
                        // for example, 1024 of 4096 into 25 percent.
                        manager.uploadProgress(this, totalBytesRead, bodyLength);
                    }
                }

                int responseByteCount = 0;
                byte[] data = new byte[1024];
                int byteRead;

                // The output is chosen before the status is known, so for a file download the file
                // is created even when the server answers with an error status; the error branch
                // below deletes it.
                if (request.isSaveToFile()) {
                    request.getFileOutput().createNewFile();

                    output = new FileOutputStream(request.getFileOutput());
                } else {
                    output = new ByteArrayOutputStream();
                }

                // getResponseCode sends the request if needed and blocks until the status line
                // arrives. The response headers are copied into the request before any body is
                // read.
                status = connection.getResponseCode();
                request.setHeadersFieldsMap(connection.getHeaderFields());

                // Enregistrement du cookie s'il existe
                String rawCookieData = connection.getHeaderField("Set-Cookie");
                // Only the name=value pair before the first ';' is kept; attributes are dropped.
                // For example "sid=abc; Path=/" gives ind 7, pair "sid=abc", key "sid" and value
                // "abc". A pair with no '=', or one starting with '=', leaves key and value empty,
                // and that pair is stored as it is.
                if (rawCookieData != null) {
                    int ind = rawCookieData.indexOf(';');
                    // Cookie sans attributs : la paire occupe toute la valeur
                    if (ind < 0) {
                        ind = rawCookieData.length();
                    }
                    String key = "";
                    String value = "";

                    if (ind > 0) {
                        String pair = rawCookieData.substring(0, ind);
                        int ind2 = pair.indexOf('=');
                        if (ind2 > 0) {
                            key = pair.substring(0, ind2).trim();
                            value = pair.substring(ind2 + 1).trim();
                        }
                    }

                    WebRequest.setGlobalCookie(key, value);
                }

                // This is -1 when the server sends no length; downloadProgress then reports nothing.
                int contentLength = connection.getContentLength();

                // Only for 200, 201 and 204 is the body read from getInputStream into the chosen
                // output.
                if (status == HttpsURLConnection.HTTP_OK || status == HttpsURLConnection.HTTP_CREATED || status == HttpsURLConnection.HTTP_NO_CONTENT) {
                    InputStream is = connection.getInputStream();

                    if (is != null) {
                        while ((byteRead = is.read(data)) != -1) {
                            output.write(data, 0, byteRead);
                            responseByteCount += byteRead;

                            manager.downloadProgress(this, responseByteCount, contentLength);
                        }

                        if (request.isSaveToFile()) {
                            output.flush();

                            // A saved file must match the announced length, when the server gives
                            // one. A mismatch throws, and the catch below deletes the file and
                            // marks the try as 503.
                            if (contentLength != -1 && request.getFileOutput().length() != contentLength) {
                                throw new IllegalStateException("Wrong file size!!!");
                            }
                        } else {
                            responseBytes = ((ByteArrayOutputStream) output).toByteArray();
                        }

                        output.close();
                    } else {
                        // A null stream is treated like a server-unavailable reply, so the loop
                        // tries again if tries remain.
                        status = HttpsURLConnection.HTTP_UNAVAILABLE;
                    }
                } else {
                    // For any other status the error body is drained into the output but is never
                    // handed to the request.
                    InputStream is = connection.getErrorStream();

                    if (is != null) {
                        while ((byteRead = is.read(data)) != -1) {
                            output.write(data, 0, byteRead);
                            responseByteCount += byteRead;
                        }
                    }

                    if (request.isSaveToFile()) {
                        request.getFileOutput().delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Network-level failures (timeout, unknown host, socket error) map to 408, which
                // lets WebRequestAction check connectivity for them. Anything else, including the
                // file-size check above, maps to 503.
                if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SocketException) {
                    status = HttpsURLConnection.HTTP_CLIENT_TIMEOUT;
                } else {
                    status = HttpsURLConnection.HTTP_UNAVAILABLE;
                }

                // The file is closed before it is deleted. The finally block closes it again,
                // which has no effect on an already closed FileOutputStream.
                if (request.isSaveToFile()) {
                    closeOutputStream(output);

                    request.getFileOutput().delete();
                }
            } finally {
                // Runs after every attempt, whether it succeeded or not, so each retry starts with
                // a new connection and a new output stream.
                closeConnection(connection);

                closeOutputStream(output);
            }

            tryCount++;
        }

        // The final status is the last attempt's, including a 408 or 503 set above. It stays -1 if
        // the try limit was zero or less, because the loop then never ran.
        request.setResponseStatus(status);

        // This set includes 202, matching the loop condition above.
        if (status == HttpsURLConnection.HTTP_OK || status == HttpsURLConnection.HTTP_CREATED || status == HttpsURLConnection.HTTP_NO_CONTENT || status == HttpsURLConnection.HTTP_ACCEPTED) {
            request.setResponseData(responseBytes);

            manager.publishResponse(this);
        } else {
            manager.failedResponse(this);
        }
    }

    private void closeOutputStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Returns nothing; results reach callers only through the manager callbacks made inside run().
     */
    @Override
    protected Void doInBackground(Void... params) {
        run();

        return null;
    }

    /**
     * Read by the manager on every progress and completion call; a null listener silences all of
     * them.
     */
    public WebRequest.WebRequestListener getListener() {
        return listener;
    }

    public void setListener(WebRequest.WebRequestListener listener) {
        this.listener = listener;
    }

}
