/*
 * Holds the settings for one HTTP call and, after it runs, its status, response headers and data;
 * AsyncWebRequest reads the settings and writes the results back. A static cookie map is shared by
 * every request in the process: AsyncWebRequest sends all of it with each call and adds any cookie
 * a response sets. Two requests are equal when their ids match, and the id defaults to the hash of
 * the URL given at construction.
 */
package com.lanlevio.acticall.manager.network;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebRequest {
    public static final String GET_METHOD_NAME = "GET";
    public static final String POST_METHOD_NAME = "POST";
    public static final String PUT_METHOD_NAME = "PUT";
    public static final String DELETE_METHOD_NAME = "DELETE";

    /**
     * Static, so it is shared across all requests and threads; entries are added or overwritten
     * through setGlobalCookie.
     */
    private static HashMap<String, String> sCookies = new HashMap<>();

    private int id;
    private StringBuffer url;
    /**
     * The number of attempts AsyncWebRequest may make; the default of 1 means no retry.
     */
    private int tryCount = 1;
    private String method;
    private byte[] body;
    private File fileOutput;
    private boolean cancelable;
    private boolean saveToFile;
    private Map<String, String> headersMap;
    private Map<String, String> methodParameters;
    private Map<String, List<String>> headersFieldsMap;
    public boolean generateCertificate;
    /**
     * Stays -1 until the request has run. After that it holds the last HTTP status, or 408 or 503
     * for failures mapped by AsyncWebRequest.
     */
    private int responseStatus = -1;
    private byte[] responseData;

    public static void setGlobalCookie(String key, String value) {
        sCookies.put(key, value);
    }

    public static String getGlobalCookie(String key) {
        return sCookies.get(key);
    }

    public static Map<String, String> getGlobalCookies() {
        return sCookies;
    }

    public interface WebRequestListener {
        void onUploadProgress(WebRequest webRequest, int progress);

        void onSuccessWebRequest(WebRequest webRequest);

        void onDownloadProgress(WebRequest webRequest, int progress);

        void onFailedWebRequest(WebRequest webRequest);
    }

    /**
     * The id is fixed here from the URL text. Later appendURL or setUrl calls change the URL but
     * not the id, so equality is unaffected.
     */
    public WebRequest(String URL) {
        this.url = new StringBuffer(URL);
        this.id = URL.hashCode();

        this.method = GET_METHOD_NAME;
        this.cancelable = true;
        this.saveToFile = false;

        this.headersMap = new HashMap<>();
        this.methodParameters = new HashMap<>();
        this.headersFieldsMap = new HashMap<>();
    }

    public void setGenerateCertificate(boolean generateCertificate) {
        this.generateCertificate = generateCertificate;
    }

    public boolean isGenerateCertificate() {
        return generateCertificate;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public WebRequest(String url, String method) {
        this(url);
        this.method = method;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public String getUrl() {
        return url.toString();
    }

    /**
     * Appends in place. AsyncWebRequest uses this to add the GET query string, so the stored URL
     * includes it from then on.
     */
    public void appendURL(String appendURL) {
        url.append(appendURL);
    }

    public void setUrl(StringBuffer url) {
        this.url = url;
    }

    public File getFileOutput() {
        return fileOutput;
    }

    public void setFileOutput(File fileOutput) {
        this.fileOutput = fileOutput;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public Map<String, String> getHeadersMap() {
        return headersMap;
    }

    public void setHeadersMap(HashMap<String, String> headersMap) {
        this.headersMap = headersMap;
    }

    public void putHeader(String key, String value) {
        headersMap.put(key, value);
    }

    public Map<String, String> getMethodParameters() {
        return methodParameters;
    }

    public void setMethodParameters(Map<String, String> methodParameters) {
        this.methodParameters = methodParameters;
    }

    public void putMethodParameters(String key, String value) {
        methodParameters.put(key, value);
    }

    public Map<String, List<String>> getHeadersFieldsMap() {
        return headersFieldsMap;
    }

    public void setHeadersFieldsMap(Map<String, List<String>> headersFieldsMap) {
        this.headersFieldsMap = headersFieldsMap;
    }

    /**
     * Returns the first value for the exact key, or an empty string when the header is absent or
     * has no values.
     */
    public String getHeaderField(String key) {
        List<String> values = headersFieldsMap.get(key);

        return values == null || values.size() == 0 ? "" : values.get(0);
    }

    /**
     * Equality uses only the id, so two requests built from the same URL count as equal unless
     * setId gives them different ids.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WebRequest && ((WebRequest) obj).getId() == id;
    }
}
