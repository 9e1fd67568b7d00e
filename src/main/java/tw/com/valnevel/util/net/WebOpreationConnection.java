/*
 * Runs one HTTP request through an HtmlReader with retries, cancellation and completion
 * signalling. A constructor picks the reader by URL scheme, and the setters forward headers,
 * values, files, charset and timeouts to it before operate() is called. operate() sends a GET, a
 * form POST or a JSON POST, retries failures with growing sleeps, stores the Response, fires the
 * listener and wakes threads blocked in waitForComplete. cancel() can be called from another
 * thread: it sets a flag checked before each attempt and disconnects the reader.
 */
package tw.com.valnevel.util.net;

import java.io.File;
import java.net.URI;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;

/**
 * The Web Opreation
 * 
 */
public class WebOpreationConnection {

    private final static EZLog sLog = EZLog.newInstance(true);

    /**
     * Total attempts, not extra retries: 2 allows at most two tries.
     */
    public static final int RETRY_COUNT = 2;

    protected String mUrl;
    /**
     * The String constructor leaves this true and the URI constructor sets it false; setPost
     * overrides either.
     */
    protected boolean mIsPost = true;
    protected boolean mIsDone = false;
    protected boolean mIsCancel = false;
    protected HtmlReader mRequest;
    protected Response mResponse;
    protected WebConnectionListener mWebOpreationListener;
    /**
     * Set by putJSON; when non-null, a POST goes through openJSON with this text instead of
     * openPost.
     */
    protected String mRequestString = null;
    protected int mMaxRetryCount = RETRY_COUNT;
    /**
     * Last failure; cleared when operate starts but kept even if a later attempt succeeds.
     */
    protected Exception mException = null;

    /**
     * Create a URL POST connection.
     * 
     * @param url
     */
    public WebOpreationConnection(String url) {
        mUrl = url;
        // A null url gives a null reader; the putValue and putHeader methods then do nothing.
        mRequest = createHtmlReader(mUrl);
        mIsPost = true;
    }

    /**
     * Create a URL GET connection.
     * 
     * @param uri
     */
    public WebOpreationConnection(URI uri) {
        // Only scheme, host, port and path are kept in mUrl; each query pair, still URL-encoded,
        // becomes a request value. Pairs without exactly one '=' are skipped: "a=1&b&c=2=3" keeps
        // only a=1.
        mUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getRawPath();
        mRequest = createHtmlReader(mUrl);
        // The decoded query is only tested for emptiness; splitting works on the raw query.
        if (uri.getQuery() != null && uri.getQuery().length() > 0) {
            String[] queryString = uri.getRawQuery().split("&");
            for (String qs : queryString) {
                // An empty value such as "a=" splits to one element, since split drops trailing
                // empty strings, so it is skipped too.
                String[] pair = qs.split("[=]");
                if (pair.length == 2) {
                    mRequest.putQueryString(pair[0], pair[1]);
                }
            }
        }
        mIsPost = false;
    }

    /**
     * Cancel the operation: disconnects the current request and stops any
     * further retries.
     */
    public void cancel() {
        // The flag is read only before each attempt, so a request already in progress is ended
        // only by the disconnect below.
        mIsCancel = true;
        try {
            mRequest.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(WebConnectionListener wol) {
        mWebOpreationListener = wol;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTimeOut(double msec) {
        if (mRequest != null)
            mRequest.setTimeOut(msec);
    }

    public void setCharset(String cs) {
        mRequest.setCharset(cs);
    }

    public String getCharset() {
        // Reads the reader's charSet field directly.
        return mRequest.charSet;
    }

    /**
     * Null until operate stores a response; a stored response with a null body gives "".
     */
    public String getResult() {
        if (mResponse != null) {
            return mResponse.getBody();
        }
        return null;
    }

    public void setPost(boolean isPost) {
        mIsPost = isPost;
    }

    public void setSSLSocketFactory(SSLSocketFactory s) {
        mRequest.setSSLSocketFactory(s);
    }

    public void setUploadProgressListener(UploadProgressListener l) {
        mRequest.setUploadProgressListener(l);
    }

    public void putHeader(String key, String value) {
        if (mRequest != null)
            mRequest.putRequestProperty(key, value);
    }

    public void putValue(String name, String value) {
        if (mRequest != null)
            mRequest.putQueryString(name, value);
    }

    public void putValue(String name, char value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, long value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, int value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, short value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, byte value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, float value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, double value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }

    public void putValue(String name, boolean value) {
        if (mRequest != null)
            mRequest.putQueryString(name, String.valueOf(value));
    }
    
    /**
     * Sends the file under the field name "file".
     */
    @Deprecated
    public void putValue(File file) {
        if (mRequest != null)
            mRequest.putFile("file", file);
    }
    
    public void putFile(String key, File file) {
        if (mRequest != null)
            mRequest.putFile(key, file);
    }
     
    /**
     * Encodes with the reader's current charset, so setCharset must come first to affect the
     * encoding.
     */
    public void putValueByURLEncode(String name, String value) {
        if (mRequest != null)
            mRequest.putQueryString(
                    URLCodec.encode(name, mRequest.charSet),
                    URLCodec.encode(value, mRequest.charSet));
    }

    public HtmlReader getRequest() {
        return mRequest;
    }

    public Response getResponse() {
        return mResponse;
    }

    /**
     * Unlike Response.getBody2JSONObject, an empty body is passed to the parser, fails, and also
     * yields null.
     */
    public JSONObject getResultJSON() {
        String result = getResult();
        if (result != null) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * -1 means operate has not stored a response.
     */
    public int getStatusCode() {
        if (mResponse != null)
            return mResponse.getCode();
        else
            return -1;
    }

    public boolean isDone() {
        return mIsDone;
    }

    /**
     * The flag is tested while holding the lock that operate needs for notifyAll, so a completion
     * between the test and wait() cannot be missed. An interrupt returns early and restores the
     * thread's interrupt flag.
     */
    public void waitForComplete() {
        synchronized (this) {
            if (mIsDone == false) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The JSON body is sent only when mIsPost is true; a GET ignores it, though the two headers
     * are still set.
     */
    public void putJSON(String value) {
        mRequest.putRequestProperty("Content-Type", "application/json");
        mRequest.putRequestProperty("Accept", "application/json");
        mRequestString = value;
    }
    
    /**
     * A count of zero or less skips every attempt; operate then only signals completion.
     */
    public void setRetryCount(int count) {
        mMaxRetryCount = count;
    }

    public int getRetryCount() {
        return mMaxRetryCount;
    }

    /**
     * On failure, tries again up to the retry count, sleeping
     * 100 ms * 2^attempt between attempts (200 ms, 400 ms, ...).
     */
    public void operate() {
        mException = null;
        int attempt = 0;
        // Each pass makes one attempt; a success breaks out, and a failure notifies the listener
        // and sleeps before the next pass.
        while (attempt < mMaxRetryCount) {
            if (mIsCancel) {
                sLog.w("url[" + mUrl + "] canceled");
                break;
            }
            try {
                if (mIsPost) {
                    if (mRequestString == null)                    
                        mResponse = mRequest.openPost(mUrl);
                    else
                        mResponse = mRequest.openJSON(mUrl, mRequestString, mIsPost);
                } else {
                    mResponse = mRequest.openGet(mUrl);
                }
                break;
            } catch (Exception ex) {
                ex.printStackTrace();
                mException = ex;
                // onException and onRetry both fire on every failure, including the last, after
                // which no retry follows.
                if (mWebOpreationListener != null)
                    mWebOpreationListener.onException(this, ex);
                if (mWebOpreationListener != null)
                    mWebOpreationListener.onRetry(this);
                // attempt is raised before the sleep, so the first wait is 200 ms, and a wait also
                // follows the last failure: with the default two attempts, two failures wait 200
                // plus 400 ms.
                attempt++;
                try {
                    Thread.sleep((long) (100.0 * Math.pow(2.0, attempt)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Completion is signalled whether the request succeeded, was canceled or ran out of
        // attempts; the listener runs on this thread before waiters are woken.
        mIsDone = true;
        if (mWebOpreationListener != null)
            mWebOpreationListener.onComplete(this);
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * By URL create a HtmlReader
     * 
     * @param url
     * @return
     */
    protected HtmlReader createHtmlReader(String url) {
        // The reader is chosen only from the URL text; a null URL yields no reader.
        if (url == null) {
            return null;
        }

        // A URL starting with "http:" selects HttpReader; every other URL, whatever its scheme,
        // gets HttpsReader.
        if (url.startsWith("http:")) {
            return new HttpReader();
        }

        return new HttpsReader();
    }

    /**
     * Returns the same reader as getRequest.
     */
    public HtmlReader getHtmlReader() {
        return mRequest;
    }

    /**
     * Get the operate exception
     * 
     * @return
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Clear all resource of HtmlReader
     */
    public void clear() {
        // Delegates to the reader's clearAll; does nothing when there is no reader.
        if (mRequest != null)
            mRequest.clearAll();
    }
}
