/*
 * Runs a file-browser activity driven by the intent extras ROOT, TEXT and MENU. show rebuilds the
 * whole screen for one folder; tapping a subfolder or ".." calls show again. Tapping a file, or
 * choosing an item from the long-press menu, calls done, which sets RESULT_OK with the path and
 * choice and finishes. TEXT buttons finish with RESULT_CANCELED. Static helpers format sizes, list
 * and delete trees recursively, look up MIME types and find a storage root.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** The file browser: shows folder ROOT, and returns a tapped file (MENU# -1) or a long-press menu choice (MENU# its index). */
public class KFile extends Activity {
	/**
	 * The folder shown last; done returns it as SCROLL so the caller can reopen the browser there.
	 */
	String folder;
	/**
	 * show and menu loop over these without a null check, so the starting intent must carry both
	 * arrays.
	 */
	String[] menu, text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menu = getIntent().getStringArrayExtra("MENU");
		text = getIntent().getStringArrayExtra("TEXT");
		String root = getIntent().getStringExtra("ROOT");
		// Without ROOT, browsing starts at the primary external storage.
		show(root != null ? root : Environment.getExternalStorageDirectory().getPath());
	}

	public void show(String path) {
		folder = path;
		setTitle(path);
		final File dir = new File(path);
		KLayout L = new KLayout(this, "Vertical");
		for (String t : text)
			if (t.equals("<sysinfo>")) { TextView tv = new TextView(this);
										 tv.setText(size(dir.getFreeSpace()) + " free of " + size(dir.getTotalSpace()));
										 L.add(tv, 0, null, -1, 0);
			} else L.addButton(t).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { setResult(RESULT_CANCELED); finish(); } });
		// ".." is offered unless the folder is a filesystem root.
		if (dir.getParentFile() != null) L.addButton("..").setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { show(dir.getParent()); } });
		File[] files = dir.listFiles();
		// listFiles gives null for missing or unreadable folders; the empty array leaves only the
		// header entries on screen.
		if (files == null) files = new File[0];
		Arrays.sort(files, new Comparator<File>() { public int compare(File a, File b) {
			// Folders sort before files, and each group sorts by name ignoring case, so "z/" comes
			// before "b.txt".
			return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()); } });
		for (final File f : files) {
			View entry = L.addButton(f.isDirectory() ? f.getName() + "/" : f.getName());
			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { if (f.isDirectory()) show(f.getPath()); else done(f, -1, ""); } });
			entry.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) { menu(f); return true; } });
		}
		ScrollView sv = new ScrollView(this); sv.addView(L);
		// Each call replaces the content view, which drops the previous folder's buttons and their
		// listeners.
		setContentView(sv);
	}

	// the MENU items for this entry: "<.ext>" shows an item only for files with that extension, "</>" only for folders
	void menu(final File f) {
		final ArrayList<String> items = new ArrayList<String>();
		for (String m : menu) {
			// For "<.jpg>Set as wallpaper", e is 5, so filter is ".jpg" and the item shows as "Set
			// as wallpaper" for files ending in .jpg in any case. An item without a leading "<"
			// has e = -1, so substring(0) keeps it whole.
			int e = m.startsWith("<") ? m.indexOf('>') : -1;
			String filter = e < 0 ? null : m.substring(1, e).toLowerCase();
			if (filter == null || (filter.equals("/") ? f.isDirectory() : !f.isDirectory() && f.getName().toLowerCase().endsWith(filter)))
				items.add(m.substring(e+1));
		}
		new AlertDialog.Builder(this).setTitle(f.getName()).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			// which indexes the filtered list, so MENU# is the position among the items shown for
			// this entry, not necessarily the position in MENU.
			public void onClick(DialogInterface d, int which) { done(f, which, items.get(which)); } }).show();
	}

	void done(File f, int menuIndex, String menuText) {
		// RESULT is the absolute path; a plain tap sends MENU# -1 and an empty MENUTEXT.
		setResult(RESULT_OK, new Intent().putExtra("RESULT", f.getAbsolutePath()).putExtra("MENU#", menuIndex)
										 .putExtra("MENUTEXT", menuText).putExtra("SCROLL", folder));
		finish();
	}

	static String size(long sz) { String[] units = {"B", "KB", "MB", "GB", "TB"};
								  int u = 0; double s = sz;
								  // Divides by 1024 until the value is below 1024 or the unit is
								  // TB, so 3000 bytes becomes 2.93 and prints as "2.9 KB". The
								  // decimal separator follows the default locale.
								  for (; s >= 1024 && u < units.length-1; u++) s /= 1024;
								  return String.format("%.1f %s", s, units[u]); }

	// the folder itself, then everything below it, each folder before its contents
	public static String[] listFiles(String folder) { ArrayList<String> l = new ArrayList<String>(); list(new File(folder), l); return l.toArray(new String[0]); }
	/**
	 * Works depth-first and adds the path before recursing, so each folder precedes its contents.
	 * A plain file lists only itself, and children appear in listFiles order.
	 */
	static void list(File f, ArrayList<String> l) {
		l.add(f.getPath());
		File[] fs = f.listFiles();
		if (fs != null) for (File c : fs) list(c, l);
	}

	public static boolean deleteFiles(File f) {
		File[] fs = f.listFiles();
		if (fs != null) for (File c : fs) deleteFiles(c);
		// Children go first, because File.delete fails on a non-empty folder. The return value
		// only reports whether f itself is gone.
		f.delete();
		return !f.exists();
	}

	public static String getMimeType(String path) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.')+1).toLowerCase());
		return type != null ? type : "*/*";
	}

	// the removable SD card's root; the primary external storage when there is none
	public static String getExtSdCardFolder() {
		File[] fs = new File("/storage").listFiles();
		// Returns the first writable entry under /storage other than "emulated" and "self", in
		// listFiles order.
		if (fs != null) for (File f : fs) if (!f.getName().equals("emulated") && !f.getName().equals("self") && f.canWrite()) return f.getPath();
		return Environment.getExternalStorageDirectory().getPath();
	}
}
