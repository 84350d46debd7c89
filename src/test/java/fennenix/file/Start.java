package fennenix.file;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import fennenix.lib.KFile;

/** The start, not a test: plays the phone's part (Robolectric) with external storage at -Dstorage=DIR,
 *  launches MainActivity, starts the KFile that it asks for and prints what KFile's screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test public void run() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage", ".")).toAbsolutePath().normalize());
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		KFile browser = Robolectric.buildActivity(KFile.class, shadowOf(app.get()).getNextStartedActivityForResult().intent).setup().get();
		System.out.println(browser.getTitle());
		print(browser.getWindow().getDecorView());
		app.pause().stop().destroy();
	}

	static void print(View v) {
		if (v instanceof TextView) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
