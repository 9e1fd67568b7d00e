/*
 * Holds a one-shot result and its completion flag. A worker calls setResult and then
 * completeNotify, and a waiter calls waitForComplete, which returns at once if the work is already
 * done, or else after a notify or the timeout.
 */
package tw.com.valnevel.util;

public class WaitDone<R>
{
    protected R reslut = null;

    protected boolean isDone = false;

    protected boolean isDone()
    {
        return isDone;
    }

    public void waitForComplete(long timeout)
    {
        synchronized (this)
        {
            if (!isDone)
            {
                try
                {
                    // Timeout is in milliseconds; with Object.wait, 0 means no limit.
                    wait(timeout);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void completeNotify()
    {
        isDone = true;
        synchronized (this)
        {
            notifyAll();
        }

    }

    public void setResult(R obj)
    {
        reslut = obj;
    }

    public R getResult()
    {
        return reslut;
    }
}
