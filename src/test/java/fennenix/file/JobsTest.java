/*
 * Drives MainActivity and the KFile browser through Robolectric the way a user would. launch
 * builds MainActivity and waits for its listen socket. browser takes the next KFile start and
 * builds that activity. pick walks to an entry, long-presses it and chooses a menu item, then back
 * hands KFile's result to MainActivity. Dialog helpers read the latest alert or splash. Network
 * tests speak KNet messages over loopback on port 19278, which the tests' own sockets and the
 * receiver share.
 */
package fennenix.file;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import fennenix.lib.KBitmap;
import fennenix.lib.KFile;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	ActivityController<MainActivity> app;
	MainActivity main;
	/**
	 * Robolectric's external storage root; all test files live below it.
	 */
	File ext;

	/**
	 * Each test gets a fresh MainActivity whose listener is up before any socket connects.
	 */
	@Before public void start() throws Exception {
		ext = Environment.getExternalStorageDirectory();
		launch(null);
	}

	void launch(Bundle saved) throws Exception {
		// setup(saved) restores from a saved Bundle, which lets j2j3j4 check what survives a
		// restart.
		app = saved == null ? Robolectric.buildActivity(MainActivity.class).setup() : Robolectric.buildActivity(MainActivity.class).setup(saved);
		main = app.get();
		waitFor(() -> main.listenSocket != null);
	}

	@After public void stop() throws Exception {
		app.pause().stop().destroy();
		// Waits until the listener has closed, so the next test's MainActivity is not left with a
		// port still held open.
		waitFor(() -> main.listenSocket.isClosed());
	}

	interface Check { boolean ok() throws Exception; }
	static void waitFor(Check c) throws Exception {
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds. Each round idles the main
		// looper so that posted UI work, such as the Runnables from KDialog.onUi, runs. The final
		// assert fails the test on timeout.
		for (int i = 0; i < 500 && !c.ok(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.ok());
	}

	static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		// The modification time is a fixed base plus the size, so files of different sizes get
		// different times and copies can be checked for keeping them.
		f.setLastModified(1600000000000L + size);
		return f;
	}

	// the KFile that MainActivity started last, built from its very intent
	IntentForResult started;
	KFile browser() {
		// Each call consumes started-for-result intents, skipping ones without a component, until
		// it finds the next explicit start.
		do started = shadowOf(main).getNextStartedActivityForResult(); while (started.intent.getComponent() == null);
		assertEquals(KFile.class.getName(), started.intent.getComponent().getClassName());
		// Builds a new KFile from that very intent, as the system would.
		return Robolectric.buildActivity(KFile.class, started.intent).setup().get();
	}

	static ArrayList<TextView> texts(View v, ArrayList<TextView> out) {
		if (v instanceof TextView) out.add((TextView) v);
		// Buttons and EditTexts subclass TextView, so they are collected as well; the search runs
		// depth-first in child order.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
	static ArrayList<String> screen(Window w) {
		ArrayList<String> s = new ArrayList<>(); for (TextView v : texts(w.getDecorView(), new ArrayList<>())) s.add(v.getText().toString());
		return s;
	}
	static View entry(Activity a, String text) {
		for (TextView v : texts(a.getWindow().getDecorView(), new ArrayList<>())) if (v.getText().toString().equals(text)) return v;
		throw new AssertionError(text + " not in " + screen(a.getWindow()));
	}

	// hands KFile's result back to MainActivity, as Android does
	void back(KFile k) {
		// KFile must already have finished, through done or a TEXT button, before its result is
		// delivered.
		assertTrue(k.isFinishing());
		// The result is matched to the request by started.intent, so it must be the intent of this
		// browser.
		shadowOf(main).receiveResult(started.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	void pick(File f, String item) {
		KFile k = browser();
		// Path from the browser's root, ROOT or else ext, to f's parent. For f = ext/p with root
		// ext it is empty and nothing is clicked; with root ext/d and a file in ext it is "..".
		String root = k.getIntent().getStringExtra("ROOT"), path = new File(root == null ? ext.getPath() : root).toPath().relativize(f.getParentFile().toPath()).toString();
		// Folder buttons carry a trailing "/", while ".." does not.
		for (String name : path.isEmpty() ? new String[0] : path.split("/")) entry(k, name.equals("..") ? name : name + "/").performClick();
		entry(k, f.getName() + (f.isDirectory() ? "/" : "")).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<String> items = new ArrayList<>(); for (CharSequence c : shadowOf(menu).getItems()) items.add(c.toString());
		// Picks the item by its text among the items KFile's menu filtered for this entry.
		shadowOf(menu).clickOnItem(items.indexOf(item));
		back(k);
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }
	static String splash() {
		// Reads the TextView that KDialog.splash set as the dialog's content; anything else yields
		// "".
		View v = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	void wifi(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		// Makes WifiManager report a connection with this address.
		shadowOf((WifiManager) main.getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Builds a message: the 12-byte header from buildKNetHdr, the name bytes, one zero byte, then
	 * 36 bytes holding the converted time at offset 20, then the data. For "<Desktop>\in.bin" with
	 * 3000 data bytes this gives 12 + 16 + 1 + 36 + 3000 = 3065 bytes, with the time at index 49.
	 */
	byte[] knet(String cmd, String name, long unixTime, byte[] data) {
		byte[] n = name.getBytes(), msg = new byte[12 + n.length + 1 + 36 + data.length];
		main.buildKNetHdr(msg, msg.length, cmd);
		System.arraycopy(n, 0, msg, 12, n.length);
		main.putLong(main.convertFileTimeToWindows(unixTime), msg, 12 + n.length + 1 + 20);
		System.arraycopy(data, 0, msg, msg.length - data.length, data.length);
		return msg;
	}

	@Test public void j1StartOpensBrowserAndReceiverAnswersInfo() throws Exception {
		// Start applies the Vertical and Fullscreen styles and asks for a browser with six menu
		// items and the TEXT entries "<sysinfo>" and "Exit".
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Intent k = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(KFile.class.getName(), k.getComponent().getClassName());
		assertEquals(6, k.getStringArrayExtra("MENU").length);
		assertArrayEquals(new String[] {"<sysinfo>", "Exit"}, k.getStringArrayExtra("TEXT"));
		wifi("127.0.0.5");
		try (Socket s = new Socket("127.0.0.1", 19278)) {
			byte[] hdr = new byte[12];
			main.buildKNetHdr(hdr, hdr.length, "<I");
			s.getOutputStream().write(hdr);
			byte[] reply = new DataInputStream(s.getInputStream()).readAllBytes();
			assertEquals("I>", new String(reply, 8, 2));
			// Reads the text from byte 12 up to, but excluding, the final byte.
			assertTrue(new String(reply, 12, reply.length - 13).endsWith(" (127.0.0.5)"));
		}
	}

	@Test public void j2j3j4BrowseOpenRestartExit() throws Exception {
		write(new File(ext, "d/b.txt"), 3);
		new File(ext, "d/z").mkdirs();
		KFile k = browser();
		// Index 0 is the "<sysinfo>" line, formatted by KFile.size.
		assertTrue(screen(k.getWindow()).get(0).matches("[\\d.]+ [KMGT]?B free of [\\d.]+ [KMGT]?B"));
		entry(k, "d/").performClick();
		ArrayList<String> s = screen(k.getWindow());
		assertTrue(s.indexOf("z/") < s.indexOf("b.txt"));
		entry(k, "..").performClick();
		entry(k, "d/").performClick();
		// Tapping a file makes MainActivity start a text/plain ACTION_VIEW and reopen the browser
		// in that file's folder.
		entry(k, "b.txt").performClick();
		back(k);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(new File(ext, "d").getPath(), browser().getIntent().getStringExtra("ROOT"));

		Bundle saved = new Bundle();
		app.saveInstanceState(saved);
		stop();
		// Saves state, tears down and relaunches; the browser's root d must survive the restart.
		launch(saved);
		k = browser();
		assertEquals(new File(ext, "d").getPath(), k.getIntent().getStringExtra("ROOT"));
		// Exit cancels the browser, after which MainActivity finishes.
		entry(k, "Exit").performClick();
		back(k);
		assertTrue(main.isFinishing());
	}

	@Test public void j5Properties() throws Exception {
		write(new File(ext, "p/a"), 1000);
		write(new File(ext, "p/s/b"), 2000);
		pick(new File(ext, "p"), "Properties");
		String m = message();
		// 1000 + 2000 bytes is 3000, which prints as 2.9 KB; p holds two files and the single
		// folder s.
		assertTrue(m, m.contains("file count: 2") && m.contains("folder count: 1") && m.contains("size: 2.9 KB"));
		click(AlertDialog.BUTTON_NEUTRAL);
		browser();
	}

	@Test public void j6DeleteAsksAndRemovesTree() throws Exception {
		File d = write(new File(ext, "del/s/f"), 5).getParentFile().getParentFile();
		// The negative button must leave the tree alone; the positive one removes it with its
		// contents.
		pick(d, "Delete");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(d.exists());
		pick(d, "Delete");
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.exists());
		browser();
	}

	@Test public void j7RenameChecksNames() throws Exception {
		File f = write(new File(ext, "old.txt"), 1);
		write(new File(ext, "other.txt"), 1);
		pick(f, "Rename...");
		ArrayList<TextView> views = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
		// The rename dialog's EditText is the last TextView found in its window.
		EditText et = (EditText) views.get(views.size() - 1);
		// A blank name is refused, the name of an existing file is refused and leaves the original
		// in place, and a new name renames.
		et.setText(" ");
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Invalid name!", message());
		et.setText("other.txt");
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("File/Folder already exists!", message());
		assertTrue(f.exists());
		et.setText("new.txt");
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(new File(ext, "new.txt").exists() && !f.exists());
		browser();
	}

	@Test public void j8CopyPasteTreeThenSkipsEqualFiles() throws Exception {
		File src = new File(ext, "src/tree");
		write(new File(src, "a"), 10);
		write(new File(src, "s/b"), 20000);
		new File(ext, "dst").mkdir();
		// The second round copies the same tree again, and the expected text reports 0 new files.
		for (int round = 0; round < 2; round++) {
			pick(src, "Copy");
			pick(new File(ext, "dst"), "Paste here");
			waitFor(() -> splash().contains("copied"));
		}
		assertEquals("2 files successfully copied.\n(0 new ones)", splash());
		for (String n : new String[] {"a", "s/b"}) {
			File a = new File(src, n), b = new File(ext, "dst/tree/" + n);
			assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
			// Copies keep both content and modification time.
			assertEquals(a.lastModified(), b.lastModified());
		}
	}

	static File jpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		// Writes an all-black JPEG of the given size through ImageIO.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	@Test public void j9SetAsWallpaper() throws Exception {
		pick(jpeg(new File(ext, "pic.JPG"), 40, 30), "Set as wallpaper");
		Bitmap wp = shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// A 40x30 image is expected to end up as a 30x30 system wallpaper, followed by a start of
		// the home screen.
		assertEquals(30, wp.getWidth());
		assertEquals(30, wp.getHeight());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		browser();
	}

	@Test public void loadImageSubsamplesAndTurnsUpright() throws Exception {
		File f = jpeg(new File(ext, "r.jpg"), 40, 20);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		Bitmap b = KBitmap.loadImageFile(f.getPath(), 200, "autorotate");
		// The 40x20 image is subsampled by 2 to 20x10 and then turned by 90 degrees to 10x20.
		assertEquals(10, b.getWidth());
		assertEquals(20, b.getHeight());
	}

	@Test public void j10TransferToPeerOnLoopbackSkipsEqualFiles() throws Exception {
		File dir = new File(ext, "out/box"), a = write(new File(dir, "a"), 10), b = write(new File(dir, "s/b"), 30000);
		File a2 = new File(ext, "box/a"), b2 = new File(ext, "box/s/b");
		pick(dir, "Transfer to...");
		// Without WiFi info, Transfer reports "No WiFi" at once.
		assertEquals("No WiFi", splash());
		wifi("127.0.0.5");
		// Each round scans, finds this device through the faked WiFi, types the loopback address
		// into view 101 and presses view 116, so the app sends to its own receiver.
		for (int round = 0; round < 3; round++) {
			pick(dir, "Transfer to...");
			Dialog scan = ShadowDialog.getLatestDialog();
			waitFor(() -> "Available devices...".equals(shadowOf(scan).getTitle()));
			assertTrue(screen(scan.getWindow()).contains(Build.MODEL + " (127.0.0.5)"));
			((EditText) scan.findViewById(101)).setText("127.0.0.1");
			scan.findViewById(116).performClick();
			Dialog send = ShadowDialog.getLatestDialog();
			// The restarted browser marks the end of each transfer.
			waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
			assertFalse(send.isShowing());
			assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(b2.toPath()));
			assertEquals(b.lastModified(), b2.lastModified());
			if (round == 0) { assertEquals(a.lastModified(), a2.lastModified());
							  Files.write(a2.toPath(), "same size!".getBytes());
							  // Same size and same time as the source make a2 count as equal, so
							  // round 1 must leave its new content untouched.
							  a2.setLastModified(a.lastModified()); }
			if (round == 1) { assertEquals("same size!", new String(Files.readAllBytes(a2.toPath())));
							  a2.delete(); new File(a2, "x").mkdirs(); } // a folder stands where a goes: the peer fails and hangs up
		}
		// With the listener closed, the scan finds nothing and sending to loopback must end in
		// "Transfer failed!".
		main.listen(false);
		waitFor(() -> main.listenSocket.isClosed());
		pick(dir, "Transfer to...");
		Dialog scan = ShadowDialog.getLatestDialog();
		waitFor(() -> "No devices found on network".equals(shadowOf(scan).getTitle()));
		((EditText) scan.findViewById(101)).setText("127.0.0.1");
		scan.findViewById(116).performClick();
		Dialog send = ShadowDialog.getLatestDialog();
		waitFor(() -> "Transfer failed!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(send.isShowing());
	}

	// a fast peer's last acknowledgement of a file can come before the sender looks: the next folder's own one must still be awaited
	@Test public void transferAwaitsEachAckAfterOneReadEarly() throws Exception {
		File a = write(new File(ext, "q/a"), 10), c = write(new File(ext, "q/s/c"), 10);
		main.listen(false);
		waitFor(() -> main.listenSocket.isClosed());
		try (ServerSocket peer = new ServerSocket(19278)) {
			// Sends file a, folder s, then file c to a plain ServerSocket acting as the peer.
			main.transferFiles(new String[] {a.getPath(), c.getParent(), c.getPath()}, ext.getPath(), "127.0.0.1");
			try (Socket s = peer.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The peer answers the first message with zeros the length of that message
				// followed by the 4-byte ack, all in one write, so the sender can read that ack
				// early. It answers the third message with the ack alone and echoes the fourth
				// back.
				String[] steps = {"<A", ">F", ">F", "<A"};
				for (int i = 0; i < steps.length; i++) {
					byte[] m = new byte[12]; in.readFully(m);
					// The full message length is an int at header offset 4; the rest is read after
					// the 12 header bytes.
					m = Arrays.copyOf(m, main.getInt(m, 4)); in.readFully(m, 12, m.length - 12);
					assertEquals(steps[i], main.testKNetHdr(m));
					byte[] ack = {(byte) 0x8f, 0, 0, 0}, differsThenAck = new byte[m.length + 4];
					differsThenAck[m.length] = ack[0];
					s.getOutputStream().write(i == 0 ? differsThenAck : i == 2 ? ack : i == 3 ? m : new byte[0]);
				}
				assertEquals(-1, in.read()); // c is equal there, so nothing more is sent
			}
		}
	}

	@Test public void j11ReceiverWritesSentFileAndRefusesEscape() throws Exception {
		// The second name climbs with "..", and the receiver must not write it outside its area.
		for (String name : new String[] {"<Desktop>\\in.bin", "<Desktop>\\..\\..\\escaped.bin"})
			try (Socket s = new Socket("127.0.0.1", 19278)) {
				s.getOutputStream().write(knet(">F", name, 1500000000000L, new byte[3000]));
				// Ending the output marks the end of the message; readAllBytes then waits until
				// the receiver closes the connection.
				s.shutdownOutput();
				s.getInputStream().readAllBytes();
			}
		// The file lands directly in ext, with the size and time taken from the message.
		waitFor(() -> new File(ext, "in.bin").lastModified() == 1500000000000L);
		assertEquals(3000, new File(ext, "in.bin").length());
		assertFalse(new File(ext, "../../escaped.bin").exists());
	}
}
