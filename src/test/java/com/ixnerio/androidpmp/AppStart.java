/*
 * Builds a phone with a home app and three installed apps, starts PMPService, then installs and
 * announces a fourth app. It stores modes for two packages and for a library prefix, then opens
 * MainActivity. It walks the action-bar tabs from last to first, idling the main looper after each
 * selection, and prints the header text, each row's common name, package and saved settings, and
 * any installation instructions. Last, it draws the window's decor view into a bitmap, writes it
 * as a PNG and destroys the service.
 */
package com.ixnerio.androidpmp;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, run on demand (README): not a test, it asserts nothing. A
 * phone with a home app and a few apps, PMPService started and bound, then MainActivity; prints
 * each tab's rows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		phone.install("com.example.notes", "Notes", false, true, 10020);
		phone.install("com.android.phone", "Phone", true, true, 1001);
		phone.install("com.example.game", "Game", false, true, 10021);
		phone.startService();
		// Unlike the installs above, this app is announced only after the service has started, as
		// a newly added app would be.
		phone.installAndAnnounce("com.example.maps", "Maps", false, 10022);
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
		database.storeMode("com.example.maps", 1, Util.ON);
		database.storeMode("com.example.maps", 4, Util.FAKE);
		database.storeMode("com.android.phone", 6, Util.OFF);
		database.storeMode("com.flurry", 43, Util.FAKE);

		MainActivity main = phone.launchMain().get();
		ActionBar bar = main.getActionBar();
		// Counting down means tab 0 is selected last, so the saved screen shows the first tab.
		for (int tab = bar.getTabCount() - 1; tab >= 0; tab--) {
			bar.selectTab(bar.getTabAt(tab));
			// Idling lets pending work from the tab switch run before the header and the adapter
			// are read.
			Phone.idle();
			System.out.println("== " + bar.getTabAt(tab).getText() + ": "
					+ ((TextView) main.findViewById(R.id.TextView01)).getText());
			ListAdapter rows = main.getListView().getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				String key = (String) rows.getItem(i);
				System.out.println("  " + database.getCommonName(key) + " (" + key + ") "
						+ database.getSavedSettings(key));
			}
			CharSequence instructions = ((TextView) main.findViewById(R.id.textViewInstallationInstructions)).getText();
			if (instructions.length() > 0)
				System.out.println(instructions);
		}
		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The relative path resolves against the working directory, so the target directory must
		// already exist there.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to target/screen.png");
		phone.stop();
	}
}
