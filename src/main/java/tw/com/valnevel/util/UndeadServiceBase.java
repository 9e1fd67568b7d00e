/*
 * Manages bound remote services, one record per package name, and rebinds any whose binder has
 * died. doBindService stores the stub class and asks BindServiceManager to bind.
 * BindServiceManager answers through onBinder, which turns the binder into an interface by calling
 * the stub's static asInterface through reflection, then reports it to onBindedService or
 * onBindedDeadService. getService first runs reviveDeadService, which pings the binder. If the
 * binder is dead, it rebinds and blocks on the record's lock object until onBinder delivers a new
 * binder and handleDeadObject calls notifyAll.
 */
package tw.com.valnevel.util;

import android.app.Service;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Set;

@Deprecated
public abstract class UndeadServiceBase extends Service implements BindServiceManager.BinderCallback
{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Per-package state: the stub class, the current interface and binder, a dead flag, and the
     * lock object that reviving threads wait on.
     */
    class DeadObjectData
    {
        public Class<?> mServiceStub;
        public Object mObject = new Object();
        public boolean isDeadService = false;
        public Object mIService;
        public IBinder mIBinder;

        /**
         * The stub class is passed to invoke as the receiver; a static method ignores it. If
         * lookup or invoke throws, the trace is printed and the previous interface and binder are
         * kept and returned.
         */
        public Object asInterface(IBinder service)
        {
            try
            {
                Method method = mServiceStub.getMethod("asInterface", IBinder.class);
                mIService = method.invoke(mServiceStub, service);
                mIBinder = service;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return mIService;
        }

        /**
         * Assumes a successful asInterface has already set mIBinder; reviveDeadService only calls
         * this once mIService is non-null.
         */
        public boolean isDeadObject()
        {
            return !mIBinder.pingBinder();
        }
    }

    /**
     * Keyed by package name; Hashtable synchronizes each single get, put and remove.
     */
    protected Hashtable<String, DeadObjectData> mDeadObjectDataMap = new Hashtable<String, DeadObjectData>();

    /**
     * An existing record is reused so that its dead flag and lock object survive a rebind; only
     * the stub class is replaced.
     */
    public void doBindService(String packageName, Class<?> classObject)
    {
        DeadObjectData obj = mDeadObjectDataMap.get(packageName);
        if(obj == null)
        {
            obj = new DeadObjectData();
            mDeadObjectDataMap.put(packageName, obj);
        }
        obj.mServiceStub = classObject;
        BindServiceManager.doBindService(this, packageName);
    }

    public void unbindAndRemoveService(String packageName)
    {
        BindServiceManager.unbindService(packageName);
        mDeadObjectDataMap.remove(packageName);
    }

    @Override
    public final void onBinder(String packageName, IBinder binder)
    {
        // Binder results for packages that are no longer in the map, for example after
        // unbindAndRemoveService, are ignored.
        final DeadObjectData serviceData = mDeadObjectDataMap.get(packageName);

        if (serviceData != null)
        {
            if (binder == null)
            {
                // A null binder marks the record dead but notifies no waiter. Both callbacks then
                // receive null.
                serviceData.isDeadService = true;

                onBindedDeadService(packageName, null);
                onBindedService(packageName, null);
                return;
            }

            // unbind
            BindServiceManager.unbindService(packageName);

            // Read before handleDeadObject clears the flag, so the callback can tell a revival
            // from a first bind.
            boolean isReviveService = serviceData.isDeadService;

            if (handleDeadObject(serviceData, binder))
            {
                if(isReviveService == true)
                {
                    // getService pings the new binder once more before returning its interface.
                    onBindedDeadService(packageName, getService(packageName));
                }
                else
                {
                    onBindedService(packageName, getService(packageName));
                }

            }
        }
    }

    protected abstract void onBindedService(String packageName, Object iService);

    protected abstract void onBindedDeadService(String packageName, Object iService);

    /**
     * Returns false only for a null binder. onBinder has already handled that case, so from there
     * this always returns true.
     */
    private boolean handleDeadObject(DeadObjectData serviceData, IBinder binder)
    {
        if (binder != null)
        {
            // reset service
            if (serviceData.isDeadService)
            {
                serviceData.asInterface(binder);

                // inform service
                serviceData.isDeadService = false;
                // Runs after the new interface is stored and the flag is cleared, so a thread
                // woken in reviveDeadService sees the fresh interface.
                synchronized (serviceData.mObject)
                {
                    serviceData.mObject.notifyAll();
                }
            }
            else
            {
                serviceData.asInterface(binder);
            }
            return true;
        }

        // binder == null
        return false;
    }

    /*
     * 取得服務的介面, it may be null
     */
    public Object getService(String packageName)
    {
        // May block while a dead binder is rebound.
        this.reviveDeadService(packageName);

        DeadObjectData serviceData = mDeadObjectDataMap.get(packageName);

        if (serviceData != null)
        {
            return serviceData.mIService;
        }

        return null;
    }

    protected void reviveDeadService(String packageName)
    {
        DeadObjectData serviceData = mDeadObjectDataMap.get(packageName);

        if (serviceData == null)
        {
            Log.d(TAG, packageName + " is null, serviceData");
            return;
        }

        // No interface yet, either never bound or asInterface failed, so there is no binder to
        // ping.
        if (serviceData.mIService == null)
        {
            Log.d(TAG, packageName + " is null, mIService");
            return;
        }

        if (serviceData.isDeadObject())
        {
            // inform another thread
            serviceData.isDeadService = true;
            Log.w(TAG, "service[" + packageName + "] deadObject");
        }


        // wait another thread
        synchronized (serviceData.mObject)
        {
            // The flag may also have been set by onBinder with a null binder, so a thread rebinds
            // and waits here even if this ping succeeded.
            if (serviceData.isDeadService)
            {
                // bindService
                try
                {
                    BindServiceManager.doBindService(this, packageName);
                    // wait releases the lock until handleDeadObject's notifyAll. An interrupt ends
                    // it early, and getService then returns whatever interface is stored.
                    serviceData.mObject.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void unbindAll()
    {
        // Iterates over the keys of a clone so that removing entries from the live map does not
        // disturb the loop.
        Set<String> serviceDataNames = ((Hashtable<String, DeadObjectData>) mDeadObjectDataMap.clone()).keySet();

        for (String serviceDataName : serviceDataNames)
        {
            BindServiceManager.unbindService(serviceDataName);
            mDeadObjectDataMap.remove(serviceDataName);
        }
    }
}
