/*
 * Empty onComplete and onRetry leave subclasses to supply only onException.
 */
package tw.com.valnevel.util.net;

public abstract class WebConnectionListenerSimple implements WebConnectionListener {

    @Override
    public void onComplete(WebOpreationConnection _wo) {
    }

    @Override
    public void onRetry(WebOpreationConnection _wo) {
    }
}
