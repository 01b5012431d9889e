/*
 * Limits how many AsyncWebRequests run at once: a new task starts at once while fewer than 100 are
 * running, and otherwise waits in first-in first-out order. When a running task reports success or
 * failure, its listener is called, the task leaves the running list, and the oldest waiting task
 * is started in its place. Both lists are guarded by locking the list objects themselves, always
 * the running list first and then the waiting list. The progress methods forward percentages to
 * the task's listener.
 */
package com.lanlevio.acticall.manager.network;

import java.util.ArrayList;
import java.util.List;

public class WebRequestManager {
    /**
     * Created lazily by getInstance; the public constructor still allows separate managers, each
     * with its own lists.
     */
    private static WebRequestManager instance;

    private final int MAX_CONNECTIONS = 100;
    private List<AsyncWebRequest> runningWebRequestList;
    private List<AsyncWebRequest> waitingWebRequestList;

    public WebRequestManager() {
        this.runningWebRequestList = new ArrayList<>();
        this.waitingWebRequestList = new ArrayList<>();
    }


    public static synchronized WebRequestManager getInstance() {
        if (instance == null) {
            instance = new WebRequestManager();
        }
        return instance;
    }

    public void addWebRequest(WebRequest.WebRequestListener listener, WebRequest webRequest) {
        AsyncWebRequest asyncWebRequest = new AsyncWebRequest(this, listener, webRequest);

        // The locks are taken in the same order as in publishResponse and failedResponse, which
        // keeps these two-lock sections from deadlocking each other.
        synchronized (runningWebRequestList) {
            synchronized (waitingWebRequestList) {
                if (!runningWebRequestList.contains(asyncWebRequest) && !waitingWebRequestList.contains(asyncWebRequest)) {
                    if (runningWebRequestList.size() < MAX_CONNECTIONS) {
                        runningWebRequestList.add(asyncWebRequest);

                        asyncWebRequest.execute();
                    } else {
                        waitingWebRequestList.add(asyncWebRequest);
                    }
                }
            }
        }
    }

    /**
     * Only waiting tasks whose request is cancelable are dropped; running tasks carry on and will
     * still report back.
     */
    public void cancelAll() {
        try {
            ArrayList<AsyncWebRequest> requestToCancel = new ArrayList<>();

            synchronized (waitingWebRequestList) {
                for (AsyncWebRequest request : waitingWebRequestList) {
                    if (request.getRequest().isCancelable()) {
                        requestToCancel.add(request);
                    }
                }

                waitingWebRequestList.removeAll(requestToCancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * progress*100L is computed as a long so that large byte counts do not overflow an int; for
     * example 30000000 of 60000000 bytes gives 50. length is never 0 here, because upload progress
     * is sent only after a chunk has been written.
     */
    public void uploadProgress(AsyncWebRequest asyncWebRequest, int progress, int length) {
        WebRequest.WebRequestListener listener = asyncWebRequest.getListener();

        if (listener != null) {
            listener.onUploadProgress(asyncWebRequest.getRequest(), (int) ((progress * 100L) / length));
        }
    }

    /**
     * Same percentage as for upload. Here length is the server's Content-Length, which is -1 when
     * unknown: no percentage is then reported.
     */
    public void downloadProgress(AsyncWebRequest asyncWebRequest, int progress, int length) {
        WebRequest.WebRequestListener listener = asyncWebRequest.getListener();

        if (listener != null && length > 0) {
            listener.onDownloadProgress(asyncWebRequest.getRequest(), (int) ((progress * 100L) / length));
        }
    }

    /**
     * Runs on the finished task's worker thread with both locks held. The listener callback
     * therefore runs under those locks, and any other add or completion waits until it returns.
     */
    public void failedResponse(AsyncWebRequest asyncWebRequest) {
        synchronized (runningWebRequestList) {
            synchronized (waitingWebRequestList) {
                WebRequest.WebRequestListener listener = asyncWebRequest.getListener();

                if (listener != null) {
                    listener.onFailedWebRequest(asyncWebRequest.getRequest());
                }

                runningWebRequestList.remove(asyncWebRequest);

                try {
                    if (waitingWebRequestList.size() > 0) {
                        // remove(0) takes the oldest waiting task, which gives first-in first-out
                        // order.
                        AsyncWebRequest nextAsyncWebRequest = waitingWebRequestList.remove(0);
                        runningWebRequestList.add(nextAsyncWebRequest);

                        nextAsyncWebRequest.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same steps as failedResponse, but calls onSuccessWebRequest instead.
     */
    public void publishResponse(AsyncWebRequest asyncWebRequest) {
        synchronized (runningWebRequestList) {
            synchronized (waitingWebRequestList) {
                WebRequest.WebRequestListener listener = asyncWebRequest.getListener();

                if (listener != null) {
                    listener.onSuccessWebRequest(asyncWebRequest.getRequest());
                }

                runningWebRequestList.remove(asyncWebRequest);

                try {
                    if (waitingWebRequestList.size() > 0) {
                        AsyncWebRequest nextAsyncWebRequest = waitingWebRequestList.remove(0);
                        runningWebRequestList.add(nextAsyncWebRequest);

                        nextAsyncWebRequest.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
