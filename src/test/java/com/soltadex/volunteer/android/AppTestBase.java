package com.soltadex.volunteer.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
	public void stopServer() throws Exception {
		// lets the requests still queued on AsyncTask's serial executor end against this server, so that none
		// waits out its read timeout in front of the next test's tasks
		final boolean[] drained = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
		for (int i = 0; i < 100 && !drained[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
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

	/** The text of the TextView with this id in the view. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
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

	/** Android's media store (none under Robolectric): the camera intent's file scan (a targetSdk 22 app's file uri passes
	 * through it), a gallery row's file path. */
	protected static void mediaStore(final File galleryFile) {
		ContentProvider media = new ContentProvider() {
			public Bundle call(String method, String path, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return out;
			}

			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { galleryFile.getPath() });
				return c;
			}

			public boolean onCreate() {
				return true;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String where, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String where, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(AppContext.getInstance(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}
}
