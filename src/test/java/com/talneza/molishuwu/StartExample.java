/*
 * Launches the app from the package manager's launch intent instead of naming a launcher class. It
 * then builds the screen that launcher starts, prints that screen's visible text and asserts it is
 * WelcomeActivity.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talneza.molishuwu.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README: mvn -q test -Dtest=StartExample): starts the stub server, launches the
 * manifest's launcher activity as a device would, and prints what the first screen shows.
 */
public class StartExample extends AppTest {

	@Test
	public void startsIntoTheWelcomeScreen() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// The class comes from the intent's component at run time, so the test follows whatever
		// the manifest declares. asSubclass throws ClassCastException if that class is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity index = Robolectric.buildActivity(launcher, launch).setup().get();
		// The peek leaves the started intent queued, so the following getNextStartedActivity can
		// still take it.
		waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);
		Activity first = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
		System.out.println("Launcher: " + launcher.getSimpleName() + ", first screen: " + first.getClass().getSimpleName());
		print(first.getWindow().getDecorView());
		assertEquals(WelcomeActivity.class, first.getClass());
	}

	/**
	 * A depth-first walk: a view that is not VISIBLE is skipped with its whole subtree. Only
	 * TextViews, including subclasses such as Button and EditText, that have non-empty text print
	 * a line.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
