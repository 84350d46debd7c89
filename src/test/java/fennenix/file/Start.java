package fennenix.file;

import static org.robolectric.Shadows.shadowOf;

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
		for (String text : JobsTest.screen(browser.getWindow())) System.out.println("  " + text);
		app.pause().stop().destroy();
	}
}
