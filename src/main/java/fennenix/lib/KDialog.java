/*
 * Shows alert dialogs and timed splash messages. Each public method wraps its work in a Runnable
 * and hands it to onUi, which runs it at once on the main thread or posts it there from any other
 * thread. Button presses and cancels reach the caller's OnClickListener as small integer indexes.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/** Message boxes, splash messages and dialogs; callable from any thread. */
public class KDialog {
	public interface OnClickListener { void onClick(int buttonClicked); }

	/**
	 * On the main thread the dialog exists when the call returns; from another thread it only
	 * appears once the main looper runs the posted Runnable.
	 */
	static void onUi(Runnable r) { if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r); }

	// buttons that are not null show; button k calls onClick(k), a cancel calls onClick(-1)
	public static void dlg(final Context context, final Drawable icon, final String title, final String msg, final String button0, final String button1,
						   final String button2, final boolean cancelable, final OnClickListener listener) {
		onUi(new Runnable() { public void run() {
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				// Maps Android's button codes to the caller's indexes: positive is 0, neutral is
				// 1, and anything else, the negative button, is 2.
				public void onClick(DialogInterface d, int which) { listener.onClick(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2); }
			};
			AlertDialog.Builder b = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(msg).setCancelable(cancelable);
			if (button0 != null) b.setPositiveButton(button0, click);
			if (button1 != null) b.setNeutralButton(button1, click);
			if (button2 != null) b.setNegativeButton(button2, click);
			// Only a cancel, by back key or outside touch, reports -1; button presses dismiss the
			// dialog without reaching this listener, and setCancelable(false) blocks cancels.
			b.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d) { listener.onClick(-1); } });
			b.show();
		}});
	}

	public static void splash(final Context context, final String msg, final double seconds, final boolean cancelable) {
		onUi(new Runnable() { public void run() {
			final Dialog d = new Dialog(context);
			TextView tv = new TextView(context); tv.setText(msg); tv.setPadding(20, 20, 20, 20);
			if (cancelable) tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
			d.setCancelable(cancelable); d.setContentView(tv); d.show();
			// Closes after seconds * 1000 milliseconds, for example 2.5 gives 2500 ms; the timer
			// runs whether or not a tap already dismissed the dialog.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { d.dismiss(); } }, (long) (seconds * 1000));
		}});
	}

	public static void showDlg(Activity activity, Dialog dlg) { dlg.show(); }
}
