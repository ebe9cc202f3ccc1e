package com.soltadex.volunteer.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.VolunteerServer;

/** Starts a fresh server stand-in for each test and resets the app's shared statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected VolunteerServer server;

	@Before
	public void startServer() throws Exception {
		server = VolunteerServer.start(8080, 8083, folder.newFolder("server"));
		AppContext.systime = 0;
		AppContext.SELECTSTATION = "";
		AppContext.loading_process = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (and lets background tasks work) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}

	/** The text of the latest toast, as ToastUtil shows it (its own view) or a plain toast. */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		if (view != null && view.findViewById(R.id.toast_text) != null) {
			return ((TextView) view.findViewById(R.id.toast_text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest toast shows the given text. */
	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(latestToast());
			}
		});
	}
}
