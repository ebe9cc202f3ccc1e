/*
 * Starts the VolunteerServer on ports 8080 and 8083, opens the login screen under Robolectric,
 * prints every visible text and saves the window as a 480x800 PNG under target. Native graphics
 * mode makes the drawing produce real pixels, so the file shows the laid-out screen. The server is
 * stopped in the finally block even when a step throws.
 */
package com.soltadex.volunteer.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltadex.volunteer.android.activity.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.VolunteerServer;

/** The start: the server stand-in and the app in its host (run with mvn test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		VolunteerServer server = VolunteerServer.start(8080, 8083, new File("target/start-server"));
		try {
			ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
			View root = controller.get().getWindow().getDecorView();
			printTexts(root);
			// Measure and layout need exact sizes before draw; without them the decor view keeps
			// no size and the bitmap stays blank.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/login.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen saved to " + png.getAbsolutePath());
			// Ends the activity's lifecycle before the server stops.
			controller.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Falls back to the hint for empty fields; String.valueOf turns a missing hint into
			// "null", which the next check drops.
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			if (!"null".equals(shown) && shown.length() > 0) {
				System.out.println("[" + view.getClass().getSimpleName() + "] " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
