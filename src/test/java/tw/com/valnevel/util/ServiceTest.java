/*
 * Tests BindServiceManager and UndeadServiceBase by binding to another app's service by action
 * string alone. A shadow replaces the platform's explicit-intent check, and each test drops the
 * target SDK to 19; together these let implicit intents through. offer then tells the shadow
 * application which binder a bind for an action should receive. Callback and Reviver record what
 * arrives so tests can poll with UiTest.waitFor while the main looper runs.
 */
package tw.com.valnevel.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import tw.com.valnevel.app.UiTest;

/** Plays an app that targets SDK 19, to which Android allows binding a service by its action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTest.ShadowImplicitServiceContextImpl.class)
public class ServiceTest {

	@Implements(className = "android.app.ContextImpl")
	public static class ShadowImplicitServiceContextImpl extends ShadowContextImpl {
		@Implementation
		protected void validateServiceIntent(Intent service) {
			// An intent is implicit when it names neither a component nor a package; with the
			// target SDK at 19, below LOLLIPOP (21), this never throws.
			if (service.getComponent() == null && service.getPackage() == null
					&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				throw new IllegalArgumentException("Service Intent must be explicit: " + service);
			}
		}
	}

	/** An AIDL stub as the other app's interface gives it. */
	public static class Stub {
		public final IBinder binder;

		Stub(IBinder binder) {
			this.binder = binder;
		}

		public static Stub asInterface(IBinder binder) {
			return new Stub(binder);
		}
	}

	/**
	 * Setting dead makes pingBinder return false, standing for a binding whose process has died.
	 */
	static class DyingBinder extends Binder {
		boolean dead;

		@Override
		public boolean pingBinder() {
			return !dead;
		}
	}

	/**
	 * Records each bind callback in order; onBind returns null because nothing binds to this
	 * service.
	 */
	public static class Reviver extends UndeadServiceBase {
		final List<String> events = new ArrayList<String>();

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		protected void onBindedService(String packageName, Object iService) {
			events.add("bound " + packageName);
		}

		@Override
		protected void onBindedDeadService(String packageName, Object iService) {
			events.add("revived " + packageName);
		}
	}

	static class Callback implements BindServiceManager.BinderCallback {
		volatile boolean called;
		IBinder binder;
		Thread thread;

		public Context getApplicationContext() {
			return RuntimeEnvironment.getApplication();
		}

		public void onBinder(String serviceName, IBinder binder) {
			this.binder = binder;
			thread = Thread.currentThread();
			// Set last, after binder and thread, so a test that sees called as true also finds
			// both filled in.
			called = true;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void targetSdk19() {
		// Runs before each test, since the application info is where the shadow's check reads the
		// target SDK.
		app.getApplicationInfo().targetSdkVersion = 19;
	}

	private void offer(String action, IBinder binder) {
		// Maps an intent with this action to a made-up component and the given binder, so
		// bindService for the action connects with that binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action),
				new ComponentName("other.app", "other.app.Service"), binder);
	}

	@Test
	public void bindsByActionOnMainThreadAndReusesTheBinder() throws Exception {
		Binder binder = new Binder();
		offer("other.app.BIND", binder);
		final Callback first = new Callback();
		BindServiceManager.doBindService(first, "other.app.BIND");
		assertTrue(UiTest.waitFor(() -> first.called));
		assertSame(binder, first.binder);
		assertSame(getMainLooper().getThread(), first.thread);
		// Binding is expected to start the service by the same action as well.
		assertEquals("other.app.BIND", shadowOf(app).getNextStartedService().getAction());

		Callback second = new Callback();
		BindServiceManager.doBindService(second, "other.app.BIND");
		// Not polled: a second bind for a known action is expected to hand back the same binder at
		// once.
		assertSame(binder, second.binder);

		BindServiceManager.unbindService("other.app.BIND");
		// Only one connection is unbound although two callbacks asked, so both share a single
		// connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		BindServiceManager.stopService(app, "other.app.BIND");
		assertEquals("other.app.BIND", shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void unboundableServiceGivesNullBinder() throws Exception {
		// Makes bindService fail for the action; the callback is still expected, with a null
		// binder.
		shadowOf(app).declareActionUnbindable("missing.app.BIND");
		final Callback callback = new Callback();
		BindServiceManager.doBindService(callback, "missing.app.BIND");
		assertTrue(UiTest.waitFor(() -> callback.called));
		assertNull(callback.binder);
	}

	@Test
	public void serviceRevivesADeadBinding() throws Exception {
		final Reviver reviver = Robolectric.setupService(Reviver.class);
		DyingBinder binder = new DyingBinder();
		offer("other.app.UNDEAD", binder);
		reviver.doBindService("other.app.UNDEAD", Stub.class);
		assertTrue(UiTest.waitFor(() -> reviver.events.size() == 1));
		assertEquals("[bound other.app.UNDEAD]", reviver.events.toString());
		// getService is expected to hand back the Stub built from the bound binder.
		assertSame(binder, ((Stub) reviver.getService("other.app.UNDEAD")).binder);

		binder.dead = true;
		Binder revived = new Binder();
		offer("other.app.UNDEAD", revived);
		final Object[] service = new Object[1];
		// Called on its own thread while waitFor keeps the main looper running, so a getService
		// that waits for the rebind can finish. It should find the dead binder, rebind to the
		// newly offered one and report onBindedDeadService.
		Thread caller = new Thread(() -> service[0] = reviver.getService("other.app.UNDEAD"));
		caller.start();
		assertTrue(UiTest.waitFor(() -> !caller.isAlive()));
		assertSame(revived, ((Stub) service[0]).binder);
		assertEquals("[bound other.app.UNDEAD, revived other.app.UNDEAD]", reviver.events.toString());

		reviver.unbindAll();
		// After unbindAll, nothing is kept for the action.
		assertNull(reviver.getService("other.app.UNDEAD"));
	}
}
