/*
 * Callbacks from WebOpreationConnection.operate: onException and onRetry after each failed
 * attempt, onComplete once at the end.
 */
package tw.com.valnevel.util.net;

/**
 * The listener of WebOpreation
 * 
 */
public interface WebConnectionListener {
    void onComplete(WebOpreationConnection _wo);    
    void onException(WebOpreationConnection _wo, Exception e);
    void onRetry(WebOpreationConnection _wo);
}
