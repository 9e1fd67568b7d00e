/*
 * Runs the toast, HUD and progress-dialog helpers under Robolectric and checks what reaches the
 * shadow toast list and the window manager. Work posted to the main looper is settled either by
 * one idle call or, where timing or other threads are involved, by polling with waitFor, which
 * advances looper time in step with the wall clock. The views helper reads the window manager's
 * list of added views, which is how the HUD's overlay is seen to appear and go.
 */
package tw.com.valnevel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tw.com.valnevel.util.ELToastUtility;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.ProgressDialog;

/** Toasts, the overlay HUD and the progress dialog, called from an app's own package. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Moves the main looper and the clock on with real time in small steps until the condition holds, for five seconds at most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed poll, so a condition that already holds
		// returns true at once, and one last step may run just past five seconds.
		long last = System.currentTimeMillis();
		long end = last + 5000;
		while (!condition.call()) {
			if (last > end) {
				return false;
			}
			Thread.sleep(5);
			long now = System.currentTimeMillis();
			// Advances looper time by the wall time actually spent, for example 7 ms if the 5 ms
			// sleep overran, so delayed posts fire when SystemClock says they should.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		return true;
	}

	private List<View> views() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	@Test
	public void textToastsFromStringOrIdCoveringTheOneBefore() {
		ELToastUtility toasts = ELToastUtility.getInstance();
		toasts.showTextToastShort(app, "first");
		shadowOf(getMainLooper()).idle();
		Toast first = ShadowToast.getLatestToast();
		assertEquals(Toast.LENGTH_SHORT, first.getDuration());

		toasts.showTextToastLong(app, android.R.string.ok);
		shadowOf(getMainLooper()).idle();
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// Showing the second toast is expected to cancel the first.
		assertTrue(shadowOf(first).isCancelled());

		// The framework's own format string is looked up by name so the id-plus-arguments overload
		// can be checked against known text.
		int format = app.getResources().getIdentifier("aerr_application", "string", "android");
		toasts.showTextToastShort(app, format, "Demo");
		shadowOf(getMainLooper()).idle();
		assertEquals("Demo has stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewToastAndTimedViewToastReshownEverySecond() {
		View view = new View(app);
		ELToastUtility.getInstance().showViewToast(app, view, Toast.LENGTH_SHORT);
		shadowOf(getMainLooper()).idle();
		assertSame(view, ShadowToast.getLatestToast().getView());

		View timed = new View(app);
		ELToastUtility.getInstance().showViewToast(app, timed, 3, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		assertSame(timed, ShadowToast.getLatestToast().getView());
		int shown = ShadowToast.shownToastCount();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
		// The toast is shown every second, so 2.1 s of looper time adds shows at 1 s and 2 s,
		// which is two.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void hudShowsViewAndRemovesItAfterTime() throws Exception {
		final View view = new View(app);
		new HUDProgress(app).show(1000, view);
		assertTrue(waitFor(() -> views().contains(view) && view.getLayoutParams() != null));
		long shownAt = SystemClock.uptimeMillis();
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		// Alpha dropping below 1 and then returning to 1 is the fade-in the HUD is expected to
		// play.
		assertTrue(waitFor(() -> params.alpha < 1f));
		assertTrue(waitFor(() -> params.alpha == 1f));
		assertTrue(waitFor(() -> !views().contains(view) && !view.isAttachedToWindow()));
		// Uptime follows looper time, which waitFor advances, so this checks that the view stayed
		// for the full 1000 ms.
		assertTrue(SystemClock.uptimeMillis() - shownAt >= 1000);
	}

	@Test
	public void hudShownShorterThanItsFadeInIsRemovedAndTheHudGoesOn() throws Exception {
		HUDProgress hud = new HUDProgress(app);
		// Two rounds on one HUD show that after a 50 ms show ends inside its fade, the next show
		// still works.
		for (final View view : new View[] { new View(app), new View(app) }) {
			hud.show(50, view);
			assertTrue(waitFor(() -> views().contains(view)));
			assertTrue(waitFor(() -> !views().contains(view) && !view.isAttachedToWindow()));
		}
	}

	@Test
	public void systemAlertWrapperShowsAndDismisses() throws Exception {
		final View view = new View(app);
		final HUDProgress.ViewWrapper alert = new HUDProgress(app).createSystemAlert(view);
		alert.show();
		assertTrue(waitFor(() -> views().contains(view) && view.isAttachedToWindow()));
		// dismiss is repeated on every poll, so calling it more than once must not throw.
		assertTrue(waitFor(() -> {
			alert.dismiss();
			return !views().contains(view) && !view.isAttachedToWindow();
		}));
	}

	@Test
	public void progressDialogTimesOutAndShowsFromAnyThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ProgressDialog[] timedOut = new ProgressDialog[1];
		final ProgressDialog dialog = ProgressDialog.createProgressDialog(activity, 1, d -> timedOut[0] = d);
		dialog.show();
		assertTrue(dialog.isShowing());
		assertTrue(waitFor(() -> timedOut[0] != null));
		assertSame(dialog, timedOut[0]);
		assertFalse(dialog.isShowing());

		final ProgressDialog plain = new ProgressDialog(activity);
		// The dialog is shown and dismissed from plain threads; after each join the looper is
		// idled so anything the call posted to the main thread has run before the check.
		Thread shower = new Thread(plain::showProgress);
		shower.start();
		shower.join();
		shadowOf(getMainLooper()).idle();
		assertTrue(plain.isShowing());
		Thread dismisser = new Thread(plain::dismissProgress);
		dismisser.start();
		dismisser.join();
		shadowOf(getMainLooper()).idle();
		assertFalse(plain.isShowing());
	}
}
