/*
 * Stacks child views in a RelativeLayout. add builds the LayoutParams, places the view below the
 * key view when the style contains "Vertical", applies extra rules, assigns an id and makes that
 * id the new key. The addX helpers create and configure widgets and route them through add. Static
 * helpers set the window style, show the keyboard, measure the screen, go to the home screen and
 * finish the activity.
 */
package fennenix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/** A RelativeLayout that stacks the views added to it: in a "Vertical" one each view goes below the key view. */
@SuppressWarnings("deprecation")
public class KLayout extends RelativeLayout {
	/**
	 * add only checks whether this contains "Vertical".
	 */
	String style;
	/**
	 * Id of the view the next one is placed below; 0 means none, so the first view sits at the
	 * top.
	 */
	int key = 0;

	public KLayout(Context context, String style) { super(context); this.style = style; }

	// width and height: -1 fills the parent, 0 wraps the content, more is pixels; rules are (verb, anchor) pairs
	public <T extends View> T add(T v, int id, int[] rules, int width, int height) {
		// -1 passes through unchanged and equals MATCH_PARENT; 0 maps to WRAP_CONTENT; positive
		// values are pixels.
		LayoutParams lp = new LayoutParams(width == 0 ? LayoutParams.WRAP_CONTENT : width, height == 0 ? LayoutParams.WRAP_CONTENT : height);
		if (style.contains("Vertical") && key != 0) lp.addRule(BELOW, key);
		// Reads rules in pairs; a trailing odd element is ignored because i+1 must stay inside the
		// array.
		for (int i = 0; rules != null && i+1 < rules.length; i += 2) lp.addRule(rules[i], rules[i+1]);
		// An id of 0 or less is replaced by 0x10000 plus the child count, so the third view added
		// this way gets 0x10002.
		v.setId(id > 0 ? id : 0x10000 + getChildCount());
		addView(v, lp);
		// The new view becomes the anchor even when its own rules placed it elsewhere.
		key = v.getId();
		return v;
	}

	/**
	 * Lets the next view go below an earlier one instead of the last one added.
	 */
	public void setKey(int id) { key = id; }

	public Button addButton(String text) { return addButton(0, text); }
	public Button addButton(int id, String text) { return addButton(id, null, -1, 0, text); }
	public Button addButton(int id, int[] rules, int width, int height, String text) {
		Button b = new Button(getContext()); b.setText(text);
		return add(b, id, rules, width, height);
	}

	public EditText addEditText(String text) { return addEditText(0, null, -1, 0, text); }
	public EditText addEditText(int id, int[] rules, int width, int height, String text) {
		// Single line with a Done action, so pressing Done fires onEditorAction with
		// IME_ACTION_DONE instead of inserting a newline.
		EditText et = new EditText(getContext()); et.setSingleLine(true);
		et.setImeOptions(EditorInfo.IME_ACTION_DONE); et.setText(text);
		return add(et, id, rules, width, height);
	}

	public ProgressBar addProgressBar(int id, int[] rules, int width, int height) {
		return add(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal), id, rules, width, height);
	}

	public View addDivider() {
		View v = new View(getContext()); v.setBackgroundColor(0xFF808080);
		return add(v, 0, null, -1, 2);
	}

	public static void setScreenStyle(Activity a, String style) {
		// requestWindowFeature has to run before the activity sets its content, so this call
		// belongs early in onCreate.
		if (style.contains("Fullscreen")) { a.requestWindowFeature(Window.FEATURE_NO_TITLE);
											a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); }
		if (style.contains("Vertical")) a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void showKeyboard(Activity a, View v) {
		v.requestFocus();
		((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static Point getScreenSize(Activity a) { Point p = new Point(); a.getWindowManager().getDefaultDisplay().getSize(p); return p; }

	/**
	 * Brings the launcher to the front; NEW_TASK lets the start leave the app's task.
	 */
	public static void home(Activity a) { a.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }

	public static void exitApp(Activity a) { a.finish(); }
}
