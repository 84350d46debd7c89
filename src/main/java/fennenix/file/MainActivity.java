/*
 * Runs a file manager around the KFile browser activity: each time the browser returns,
 * onActivityResult carries out the chosen action (open, properties, delete, rename, copy/paste,
 * wallpaper, network transfer) and relaunches the browser through browse(). The fields scroll and
 * clipboard carry the browser position and the pending copy source across those relaunches. Copies
 * and network sends run on background threads that report to a progress dialog through
 * updateProgress and stop when the dialog's Cancel button sets copyCancel or transferCancel. The
 * receiving side of the same TCP protocol runs in listen and recvData, answering device probes,
 * file stat queries and incoming file or folder writes. Every message starts with the 12-byte
 * header from buildKNetHdr and carries a nul-terminated path plus a 36-byte attribute block, with
 * timestamps sent as Windows FILETIME values.
 */
package fennenix.file;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import fennenix.lib.KBitmap;
import fennenix.lib.KDialog;
import fennenix.lib.KFile;
import fennenix.lib.KLayout;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	/**
	 * scroll is the browser position returned by KFile and passed back as ROOT, and is kept across
	 * recreation. clipboard holds the path picked with Copy; while it is non-null the browser menu
	 * gains the paste entry.
	 */
	String  scroll, clipboard;
	/**
	 * Cancel flags written by the dialogs' Cancel buttons on the UI thread and polled by the
	 * worker loops in copyFiles, transferFiles and listNetworks.
	 */
	boolean copyCancel, transferCancel, scanCancel;
	/**
	 * Kept so that listen(false) can close it, which makes the blocking accept() throw and ends
	 * the server thread.
	 */
	ServerSocket listenSocket;
	
	public void dbt(String msg) { KDialog.splash(this, msg, 1.5, true);}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
	   	 // The activity shows only an empty layout; the visible interface is the KFile browser
	   	 // that browse() starts at the end of onCreate.
	   	 KLayout.setScreenStyle(this, "Fullscreen Vertical");
	   	 setContentView(new LinearLayout(this));
	   	 
		 // Restoring scroll before browse() reopens the browser where it was before recreation.
		 if (savedInstanceState != null)
			 scroll = savedInstanceState.getString("SCROLL");
		 // Starts the receiving server at creation so other devices can probe and send files while
		 // the app is open.
		 listen(true);
		 browse();
    }
    
    @Override
    public void onDestroy() {
     	// Closing the server socket before teardown stops the accept loop started in onCreate.
     	listen(false);
    	super.onDestroy();
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putString("SCROLL", scroll);
	}
   
    @Override
    public void onBackPressed() {
    	// Back is ignored here; the app exits only when the browser returns a result other than
    	// RESULT_OK.
    	return;
    }
    
	public void msgBox(String msg) { msgBox(msg, null, "Ok", true); } 
	public void msgBox(String msg, String title) { msgBox(msg, title, "Ok", true); } 
	
	/**
	 * When runBrowser is true, dismissing the message reopens the browser; rename passes false so
	 * its own dialog stays on screen after an error.
	 */
	public void msgBox(String msg, String title, String buttonText, final boolean runBrowser) {
		KDialog.dlg(this, null, title, msg, null, buttonText, null, false, new KDialog.OnClickListener() {
			public void onClick(int buttonClicked) { if (runBrowser) browse(); }
		});
		
	}

	/**
	 * The paste entry is offered only while clipboard holds a copied path. The browser reports the
	 * chosen index and text back to onActivityResult.
	 */
	public void browse() {
		Intent intent=new Intent(this, KFile.class);
		intent.putExtra("MENU", clipboard == null ? new String[] {"Properties", "Delete", "Rename...", "Transfer to...", "Copy", "<.jpg>Set as wallpaper"}
                                             : new String[] {"Properties", "Delete", "Rename...", "Transfer to...", "Copy", "<.jpg>Set as wallpaper","</>Paste here"} );
		intent.putExtra("ROOT", scroll);
		intent.putExtra("TEXT", new String[] {"<sysinfo>", "Exit"} );
		intent.putExtra("OPTIONS", "no-new-file");
    	startActivityForResult(intent, 0);
	}

	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK (for example the Exit entry or backing out of the
		// browser) ends the app.
		if (resultCode != RESULT_OK) KLayout.exitApp(this);
		else {
			String fileName = intent.getStringExtra("RESULT");
			String mt = intent.getStringExtra("MENUTEXT").toLowerCase();
			scroll = intent.getStringExtra("SCROLL");
			// MENU# indexes the MENU array sent in browse(). A missing index (-1) means a file was
			// picked directly, so the browser is reopened first and the file is handed to a
			// viewer.
			switch(intent.getIntExtra("MENU#", -1)) {
				case -1: browse();
						 runFile(new File(fileName));
						 break;
				case 0 : properties(fileName);
						 break;
				case 1 : delete(fileName);
						 break;
				case 2 : rename(fileName);
						 break;
				case 3 : listNetworks(fileName);
						 break;
				case 4 : clipboard = fileName;
						 browse();
						 break;
				// Index 5 is told apart by its menu text. For paste, a copied folder is expanded
				// with KFile.listFiles and its parent path becomes the root stripped from each
				// source path. For example, clipboard "/sdcard/A" with target "/sdcard/B" copies
				// "/sdcard/A/x" to "/sdcard/B/A/x".
				case 5 : if (mt.contains("paste"))	copyFiles( new File(clipboard).isDirectory()? KFile.listFiles(clipboard) : new String[] {clipboard}, 
																clipboard.substring(0, clipboard.lastIndexOf('/')), fileName);
						 else 
						 if (mt.contains("wallpaper")) { 
							 // After the wallpaper is set, the browser is relaunched and the home
							 // screen is brought forward so the new wallpaper is visible.
							 setWallpaper(fileName);
							 browse();
							 KLayout.home(this);
						 }
						 break;
			}
		}
	}

	/**
	 * Any exception from building the File is turned into a false result, the same as a failed
	 * launch.
	 */
	public boolean runFile(String fileName) {
		try { File file = new File(fileName);
			  return runFile(file);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Asks any installed app to view the file with a MIME type derived from its path. It returns
	 * false when no activity accepts the intent.
	 */
	public boolean runFile(File file) {
		if (file != null) {
	      Intent start = new Intent(Intent.ACTION_VIEW);
	      start.setDataAndType(Uri.fromFile(file), KFile.getMimeType(file.getAbsolutePath()));
	      try { startActivity(start);
			  return true;
		  } catch (Exception e) { }
		};
		return false;
	}
	
	/**
	 * For a folder, each non-directory entry from KFile.listFiles adds to fcnt and sz, and each
	 * directory entry adds to dcnt. dcnt starts at -1, so the folder count is one less than the
	 * directory entries returned. A single file reports one file and zero folders.
	 */
	public void properties(String fileName) {
		File file = new File(fileName);
		long sz = 0, fcnt = 0, dcnt = -1;
		if (file.isDirectory()) {
			for (String s: KFile.listFiles(fileName)) {
				File F = new File(s);
				if (!F.isDirectory()) {
					fcnt++;
					sz += F.length();
				} else dcnt++;
			}
		} else {
			fcnt++;
			dcnt = 0;
			sz = file.length();
		}
		// The size is shown in the largest unit it reaches, for example 1536 bytes gives "1.5 KB"
		// and 500 bytes gives "500 B".
		float K=1024, M=K*1024, G=M*1024;
		msgBox("path: "+fileName+"\n"+
				"\ndate: "+new Date(file.lastModified()).toString()+"\n"+
				"\nfile count: "+fcnt+"\n"+
				"\nfolder count: "+dcnt+"\n"+
				"\nsize: "+ 	(sz >= G ? String.format("%.1f GB", sz/G) :
							 sz >= M ? String.format("%.1f MB", sz/M) : 
							 sz >= K ? String.format("%.1f KB", sz/K) : String.format("%d B", sz) ) +
				"", file.getName());
		
	}

	public void delete(final String fileName) {
		// Button 0 confirms deletion. Codes -1 and 2 only reopen the browser.
		KDialog.dlg(this, null, new File(fileName).getName(), null, "Delete", null, "Cancel", true, new KDialog.OnClickListener() {
			public void onClick(int buttonClicked) {
				switch (buttonClicked) {
					// A failed delete shows a message that reopens the browser when dismissed.
					case 0 :  if (KFile.deleteFiles(new File(fileName)))	browse(); 
							  else msgBox("Delete failed!");
							  break;

					case -1 : 
					case 2  :  browse();
				}
			}
		});
	}
	
	/**
	 * Renaming happens when the keyboard's Done action fires. Cancelling the dialog reopens the
	 * browser.
	 */
	public void rename(final String fileName) { 
		final Dialog dlg = new Dialog(this); dlg.setTitle("Rename...");
		dlg.setCancelable(true);
		final KLayout L = new KLayout(this, "Vertical");
		// The whole current name is preselected so that typing replaces it.
		final EditText et = L.addEditText(new File(fileName).getName());
		et.selectAll();
		
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				d.dismiss();
				browse();
			}
 		});
		
		dlg.setContentView(L);
		KDialog.showDlg(this, dlg);
       	KLayout.showKeyboard(this, et);
       	et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
       		public boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
       			// Each error path throws RuntimeException to reach the catch block, which
       			// reselects the text and keeps the dialog open so the user can try again. The new
       			// path keeps the old parent directory, taken up to the last '/'.
       			try { if (actionId == EditorInfo.IME_ACTION_DONE) {
       				  File fileOld = new File(fileName);
       				  String newName= v.getText().toString().trim();
       				  File fileNew = new File(fileName.substring(0, fileName.lastIndexOf('/')+1)+newName);
       				  // An unchanged name skips all checks and simply closes the dialog.
       				  if (!newName.equals(fileOld.getName())) {
       					// An empty name is refused and the field is reset to the old name.
       					if (newName.length() == 0) { msgBox("Invalid name!", null, "Ok", false);
       												 et.setText(fileOld.getName());
       												 throw new RuntimeException();
       					} else if (fileNew.exists()) { msgBox("File/Folder already exists!", null, "Ok", false);
       												   throw new RuntimeException();
       					} else if (!fileOld.renameTo(fileNew)) { msgBox("Failed to rename!", null, "Ok", false);
       															 throw new RuntimeException();
       					}
       				  }
       				  dlg.dismiss();
     			     } else return false;
       			} catch (Exception e) { et.selectAll();
        							    KLayout.showKeyboard(MainActivity.this, et);
        							    return false;
       			}
       			// Reached only after a successful rename or an unchanged name, once the dialog is
       			// dismissed.
       			browse();
     			return false;
       		}
       	});
	}

	/**
	 * Draws the image centred on a black square whose side equals the bitmap height. A 1200x1600
	 * image lands at x offset 200 in a 1600x1600 square; a wider image gets a negative offset, so
	 * its sides are cut off. Failures from WallpaperManager are ignored.
	 */
	@Override
    public void setWallpaper(Bitmap bmp) { Bitmap dstBmp = Bitmap.createBitmap(bmp.getHeight(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
											 Canvas canvas = new Canvas(dstBmp);
											 canvas.drawColor(Color.BLACK);
											 canvas.drawBitmap(bmp, (dstBmp.getWidth() - bmp.getWidth())/2,  (dstBmp.getHeight() - bmp.getHeight())/2, null);
											 WallpaperManager wm = WallpaperManager.getInstance(this);
											 try { wm.setBitmap(dstBmp); }
											 catch (Exception e) {}
											}
	
	public void setWallpaper(String fileName) {
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// The pixel budget for loading is the launcher's desired minimum width times height, so
		// large photos are decoded to about the wallpaper's resolution.
		Bitmap bmp = KBitmap.loadImageFile(fileName, wm.getDesiredMinimumWidth() * wm.getDesiredMinimumHeight(), "autorotate");
		setWallpaper(bmp);
	}

    /**
     * Callable from worker threads because the view changes are posted to the UI thread. The bar
     * with view id 112 shows progress as the primary value. The secondary value advances through
     * the remaining range by progress2: with max 10, progress 3 and progress2 0.5 it becomes 3 +
     * (int)(0.5*7) = 6.
     */
    public void updateProgress(final Dialog dlg, final String title, final int progress, final float progress2) {
    	if (dlg != null)
    		runOnUiThread(new Runnable() {
    			public void run() {
    				if (title != null)	dlg.setTitle(title);
					ProgressBar pb = dlg.findViewById(112);
					if (pb != null) { pb.setProgress(progress); 
									  pb.setSecondaryProgress(	progress + (int) (progress2 * (pb.getMax() - progress))); }
				}});
    }
    
	/**
	 * Returns right after starting the worker thread; the result of the copy is reported later
	 * through dbt and the browser is reopened. The progress bar's maximum is the number of
	 * entries, so the primary value counts files.
	 */
	public boolean copyFiles(final String[] fileList, final String root, final String dstDir) {
		final Dialog dlg = new Dialog(this); 	dlg.setCancelable(false); 
		final KLayout L = new KLayout(this, "Vertical");
		   L.addProgressBar(112, null, -1, 6).setMax(fileList.length);
		   L.addDivider();
		   L.addButton(99, "Cancel").setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { ((Button) v).setText("Canceling...");
											  copyCancel = true; }
		   });
		   dlg.setContentView(L); 
		   KDialog.showDlg(this, dlg);
		
		// Reset before the thread starts so a Cancel from an earlier copy does not stop this one.
		copyCancel = false;
		new Thread(new Runnable() { public void run() {
				byte[] buf = new byte[10240];
				int identicals=0, successes=0, i;
				for(i=0; i<fileList.length && !copyCancel; i++) {
					updateProgress(dlg, new File(fileList[i]).getName(), i, 0);
					// The destination keeps each source's path below root. Root "/sdcard/A",
					// source "/sdcard/A/x/y.txt" and dstDir "/sdcard/B" give "/sdcard/B/x/y.txt".
					try { String src = fileList[i], dst = dstDir + fileList[i].substring(root.length());
							File Fsrc = new File(src), Fdst = new File(dst);
							// mkdir creates a single level, so a folder's entry must come before
							// its contents in fileList.
							if (Fsrc.isDirectory()) { Fdst.mkdir(); }
							else if (Fsrc.lastModified() != Fdst.lastModified() || Fsrc.length() != Fdst.length()) {
								long sz, soFar = 0, total = Fsrc.length();
								FileInputStream in  = new FileInputStream (src);
								FileOutputStream out=new FileOutputStream (dst);
								while((sz = in.read(buf))>0 && !copyCancel) {
									out.write(buf, 0, (int) sz);
									out.flush();
									soFar += sz;
									updateProgress(dlg, null, i, (float) soFar/total);
								}
								// A cancelled copy removes its partial destination. A finished
								// copy takes the source's timestamp, so a later copy of the same
								// file is recognised as identical.
								in.close(); out.close(); if (copyCancel) Fdst.delete(); else Fdst.setLastModified(Fsrc.lastModified());
								successes++;
							}  else identicals++;
					} catch (Exception e) { msgBox("Copy failed!");
											break;
					}
				}
				dlg.dismiss();
				// The clipboard is emptied whether the copy finished, failed or was cancelled, so
				// the paste entry disappears from the next browser menu.
				clipboard = null;
				final int suc = successes, ids = identicals;
				runOnUiThread(new Runnable() { public void run() { 
					// The first count includes files skipped as identical; the second counts only
					// files actually written.
					dbt(String.format("%d files successfully copied.\n(%d new ones)", suc+ids, suc ));
					browse();
				}});
			}
		}).start();
		
	   return true;
	} 
	
	/**
	 * Treats ft as 100-nanosecond FILETIME ticks: dividing by 10000 gives milliseconds, and
	 * subtracting the fixed offset moves the value to the Unix epoch. For example,
	 * 116444736000000000 maps to 0.
	 */
	public long convertFileTimeToUnix(long ft) { return ft/10000 - 11644473600000L; }
	/**
	 * Inverse of convertFileTimeToUnix: 0 ms maps back to 116444736000000000 ticks.
	 */
	public long convertFileTimeToWindows(long ft) { return (ft+11644473600000L)*10000; }

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator stops "/a/bc" from counting as inside "/a/b", and the root path itself
	 * also counts as inside. Any exception yields false.
	 */
	private boolean isInsideFolder(String root, String path) {
		try { String base = new File(String.valueOf(root)).getCanonicalPath();
			  String target = new File(path).getCanonicalPath();
			  if (!base.endsWith(File.separator)) base += File.separator;
			  return target.startsWith(base) || (target + File.separator).equals(base);
		} catch (Exception e) { return false; }
	}

	/**
	 * Connections are served one at a time on the server thread, each through recvData. When the
	 * socket is closed, accept throws and the thread ends.
	 */
	public void listen(boolean on) {
		if (!on) try { listenSocket.close(); } catch (Exception e) {}
		else new Thread(new Runnable() { public void run() {
			try {
			 listenSocket = new ServerSocket(19278);
			 while(true) recvData(listenSocket.accept());
			} catch (Exception e) { }
		}}).start();
	}
	
	public void listNetworks(final String transferItem) {
		final WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			  int ipa = wm.getConnectionInfo().getIpAddress();
		// WifiManager gives the IPv4 address with the first octet in the low byte, so the octets
		// are read from the low byte up.
		final String self = String.format("%d.%d.%d.%d", ipa&0xff, ipa>>8&0xff, ipa>>16&0xff, ipa>>24&0xff);
		final Point screenSize = KLayout.getScreenSize(this);

		// An address of 0 is taken to mean there is no WiFi connection, so no scan is started.
		if (ipa == 0) { browse();
						dbt("No WiFi");
		} else {
				 scanCancel = false;
				 final Dialog dlg = new Dialog(this); 	
				 	   dlg.setTitle("Scanning WiFi network...");
				 	   dlg.setCancelable(false);
				 final KLayout L = new KLayout(this, "Vertical");
				   L.addProgressBar(112, null, -1, 6).setMax(10);
				   L.addDivider();
				   // The first press only sets scanCancel so the scan thread stops at its next
				   // check. A second press closes the dialog and returns to the browser.
				   L.addButton(99, new int[] {KLayout.CENTER_HORIZONTAL, 94}, screenSize.x / 2, 0, "Cancel").setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { boolean secondTime = scanCancel;
													  scanCancel = true;
													  if (secondTime) { dlg.dismiss(); browse(); } } });
				   L.addDivider();
				// The address field starts with this device's own address and is filled in when a
				// found device's button is tapped.
				final EditText et = L.addEditText(101, new int[] {KLayout.ALIGN_LEFT, 112}, screenSize.x / 2, 0, self);
				   et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				   L.addButton(116, new int[] { KLayout.ALIGN_TOP,101,KLayout.RIGHT_OF,101 }, screenSize.x / 2, 0, "Send").setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { 	final String net = et.getText().toString().trim();
														// Sending is refused while the field still holds
														// this device's own address. A folder is expanded
														// into its full listing, and its parent path becomes
														// the root that transferFiles strips from each
														// entry.
														if (!net.contentEquals(self)) {
														  dlg.dismiss();
														  String[] fileList = {transferItem};
														  if (new File(transferItem).isDirectory())
															fileList = KFile.listFiles(transferItem);
														  transferFiles(fileList, transferItem.substring(0, transferItem.lastIndexOf('/')), net);
														}		} });
				    L.setKey(101);
				    L.addDivider();

				 dlg.setContentView(L);
				 KDialog.showDlg(this, dlg);
		
				 new Thread(new Runnable() { public void run() {
					 int i, count=0;
					 // Probes the ten addresses from the last octet rounded down to a multiple of
					 // 100, skipping this device. Last octet 105 gives probes .100 to .109 except
					 // .105. An address that refuses the connection throws and is skipped.
					 int base = (ipa >> 24) & 0xff;
					 base -= base%100;
					 for(i=0; i<=9; i++) try {
						 if (scanCancel) return;
						 if (base+i == ((ipa>>24)&0xff)) continue;
						 String addr = String.format("%d.%d.%d.%d", ipa&0xff, ipa>>8&0xff, ipa>>16&0xff, base+i);
						 updateProgress(dlg, null, i, 0);
						 Socket socket = new Socket(addr, 19278);
						 OutputStream out = socket.getOutputStream();
						 InputStream in = socket.getInputStream();
						 byte[] hdr = new byte[12];
						 // Sends a bare "<I" info request whose header is the whole message.
						 buildKNetHdr(hdr, hdr.length, "<I");
						 out.write(hdr); out.flush();
						 byte[] buf = new byte[1024]; int c=0;
						 // The reply header is read into hdr, and then the payload is read until a
						 // trailing zero byte ends the nul-terminated device description that
						 // recvData sends.
						 while(c<hdr.length) { if (in.available()>0) c += in.read(hdr, c, hdr.length-c); }
						 c=0;
						 while(true) { if (in.available()>0) c += in.read(buf, c, buf.length-c);
						 			   if (c!=0 && buf[c-1]==0) break; }
						 socket.close();
						 if (scanCancel) return; count++;
						 // The description has the form "Model (a.b.c.d)"; tapping its button
						 // copies the text between the parentheses into the address field.
						 final String item = new String(buf, 0, c-1);
						 runOnUiThread(new Runnable() { public void run() { L.addButton(item).setOnClickListener(new View.OnClickListener() {
							 															public void onClick(View v) { String net = ((Button) v).getText().toString();
							 			   																					  et.setText(net.substring(net.indexOf('(')+1, net.indexOf(')'))); }
						 }); }});
				 }   catch (Exception e) {}

				  // Filling the bar to its maximum of 10 marks the scan as finished.
				  updateProgress(dlg, "Available devices...", 10, 0);
				  if (count == 0) runOnUiThread(new Runnable() { public void run() {
				  					dlg.setTitle("No devices found on network");
								  	L.findViewById(112).setVisibility(View.GONE);
				  }});

			 }}).start();
		}
	}
		
	/**
	 * Header layout: bytes 0-3 are the marker, bytes 4-7 are the total message length sz in
	 * little-endian order, and bytes 8-9 hold the two type characters in reverse order, so "<I" is
	 * stored as 'I','<'. Bytes 10-11 are zero.
	 */
	public void buildKNetHdr(byte[] hdr, int sz, String kNetMsg) {
		hdr[0] = 'T';
		hdr[1] = 'E';
		hdr[2] = 'N';
		hdr[3] = 'K';
		putInt(sz, hdr, 4);
		hdr[8] = kNetMsg.getBytes()[1];
		hdr[9] = kNetMsg.getBytes()[0];
		hdr[10]= 0;
		hdr[11]= 0;
	}

	/**
	 * Reverses the byte swap from buildKNetHdr, so stored 'I','<' reads back as "<I". A header
	 * without the marker gives an empty string, which matches no command in recvData.
	 */
	public String testKNetHdr(byte[] hdr) {
		if (hdr[0] != 'T' ||
			hdr[1] != 'E' ||
			hdr[2] != 'N' ||
			hdr[3] != 'K') { dbt("Bad Message!"); return ""; }
		else return new String(new byte[] {hdr[9], hdr[8]});
	}

	// Little-endian only
	public short getShort(byte[] bytes, int offset) {
		// Builds the value from the highest byte down, so bytes 0x34,0x12 give 0x1234.
		short result = 0; int i;
		for(i=1; i>=0; i--) 
			{ result <<= 8; result |= bytes[offset+i] & 0xff; }
		return result;
	}
	/**
	 * Little-endian like getShort: bytes 0x78,0x56,0x34,0x12 give 0x12345678.
	 */
	public int getInt(byte[] bytes, int offset) {
		int result = 0; int i;
		for(i=3; i>=0; i--) 
			{ result <<= 8; result |= bytes[offset+i] & 0xff; }
		return result;
	}
	/**
	 * The high 32-bit word comes first at offset and the low word at offset+4, each word
	 * little-endian. The mask keeps a low word with its top bit set from sign-extending into the
	 * high half.
	 */
	public long getDoubleInt(byte[] bytes, int offset) {
		long result;
		result = getInt(bytes, offset+4) & 0xffffffffL;
		result |= (long) getInt(bytes, offset) << 32;
		return result;
	}
	/**
	 * Little-endian eight-byte read; bytes[offset+7] ends up as the most significant byte.
	 */
	public long getLong(byte[] bytes, int offset) {
		long result = 0; int i;
		for(i=7; i>=0; i--) 
			{ result <<= 8; result |= bytes[offset+i] & 0xff; }
		return result;
	} 
	
	/**
	 * Writes the lowest byte first, matching the little-endian readers above.
	 */
	public void putShort(short v, byte[] bytes, int offset) {
		int i;
		for(i=0; i<2; i++) {
			bytes[offset+i] = (byte) (v & 0xff);
			v >>= 8;
		}
	}

	public void putInt(int v, byte[] bytes, int offset) {
		int i;
		for(i=0; i<4; i++) {
			bytes[offset+i] = (byte) (v & 0xff);
			v >>= 8;
		}
	}
	
	public void putLong(long v, byte[] bytes, int offset) {
		int i;
		for(i=0; i<8; i++) {
			bytes[offset+i] = (byte) (v & 0xff);
			v >>= 8;
		}
	}
	
	/**
	 * Mirror of getDoubleInt: the high word goes to offset and the low word to offset+4.
	 */
	public void putDoubleInt(long v, byte[] bytes, int offset) {
		putInt((int)(v>>32), bytes, offset);
		putInt((int)(v & 0xffffffff), bytes, offset+4);
	}

	/**
	 * Handles one connection until the stream ends, a short header arrives, an "<I" request is
	 * answered, or an error closes the socket. Requests are answered by header type.
	 */
	public boolean recvData(Socket socket) {
		try 	{ InputStream  in = socket.getInputStream();
				  OutputStream out= socket.getOutputStream();
				  while (true) { byte[] hdr = new byte[12];
					 			 int r = in.read(hdr, 0, hdr.length);
					 			 // A header that arrives in fewer than 12 bytes from a single read
					 			 // ends the session.
					 			 if (r != hdr.length) break;
					 			 int sz = getInt(hdr, 4);
					 			 String cmd = testKNetHdr(hdr);
					 			 // Replies with an "I>" header whose length covers the description
					 			 // and its terminating zero byte, then the description
					 			 // "Manufacturer Model (a.b.c.d)". The manufacturer is left out
					 			 // when the model name already starts with it.
					 			 if (cmd.equals("<I")) {
					 				 int ipa = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
					 				 String devName, info; 
					 				 if (Build.MODEL.startsWith(Build.MANUFACTURER)) devName = Build.MODEL;
					 				 else 															 devName = Build.MANUFACTURER + " " + Build.MODEL;
					 				 			  info = String.format("%s (%d.%d.%d.%d)", devName, ipa&0xff, ipa>>8&0xff, ipa>>16&0xff, ipa>>24&0xff);
					 				 sz = hdr.length + info.length()+1;				 
					 				 hdr[4] = (byte) (sz & 0xff);	hdr[5] = (byte) (sz >> 8 & 0xff); hdr[6] = (byte) (sz >> 16 & 0xff); hdr[7] = (byte) (sz >> 24 & 0xff);
					 				 hdr[8] = 'I';	hdr[9] = '>';
					 				 out.write(hdr);
					 				 out.write(info.getBytes());
					 				 out.write(0);
					 				 break; 
					 			 } else
					 			 if (cmd.equals("<A")) { int rcv = 0;
					 				                     byte buf[] = new byte[1024];
					 				                     while (true) { buf[rcv] = (byte) in.read();
					 				                     				if (buf[rcv] == 0) break;
					 				                     				else {	if (buf[rcv] == '\\') buf[rcv]='/';
							                                                if (buf[rcv] == '<' || buf[rcv] == '>')  buf[rcv]='|';
							                                                rcv++; }
					 				                     			} rcv++;
					 				                     			String fName = new String(buf, 0, rcv-1);
					 				                     			String theRoot;
					 				                     			// The "|xDesktop|" marker selects
					 				                     			// KFile.getExtSdCardFolder as the root; any other
					 				                     			// path is placed under the primary external storage.
					 				                     			if (fName.contains("|xDesktop|")) theRoot = KFile.getExtSdCardFolder();
					 				                     			else 							  theRoot = Environment.getExternalStorageDirectory().getPath();
					 				                     			fName = fName.replace("|Desktop|", "");
					 				                     			fName = fName.replace("|xDesktop|", "");
					 				                     			if (fName.indexOf("/") != 0) fName = "/"+fName;
						 				                     		fName = theRoot + fName;
					 				                     			in.read(buf, rcv, 36);
					 				                     			rcv += 36;
				 				                                    long fTime, fSize;
				 				                                    fSize = fTime = 0;
				 				                                    // The local file's time and size are looked up only
				 				                                    // when the resolved path stays inside the chosen
				 				                                    // root. Otherwise, or if the file is missing, both
				 				                                    // stay zero.
				 				                                    if (isInsideFolder(theRoot, fName))
				 				                                    try { File file = new File(fName);
			 				                                        	  if (file.isDirectory()) fSize = 0; else fSize = file.length();
			 				                                        	  fTime = file.lastModified(); 
			 				                                          } catch (Exception e) { }
				 				                                    if (fTime!=0)
				 				                                    	fTime = convertFileTimeToWindows(fTime);
					 				                     			// The reply echoes the path and attribute block with
					 				                     			// the local time placed at attribute offset 20
					 				                     			// (rcv-16) and the size at offset 28 (rcv-8). These
					 				                     			// are the offsets transferFiles writes and reads
					 				                     			// back.
					 				                     			putLong(fTime, buf, rcv-16);
					 				                                putDoubleInt(fSize, buf, rcv-8);
					 			                                    hdr[8] = 'A';
						 			                                hdr[9] = '>';
						 			                                out.write(hdr);
						 			                                out.write(buf, 0, rcv);
					            } else
					 			 if (cmd.equals(">F") || cmd.equals(">U")) { int rcv = 0;
					 			   				   						byte buf[] = new byte[1024];
					 			   				   						while (true) { buf[rcv] = (byte) in.read();
					 			   				   							   if (buf[rcv] == 0) break;
					 			   				   							   else { if (buf[rcv] == '\\') buf[rcv]='/';
	                                 	                                              if (buf[rcv] == '<' || buf[rcv] == '>')  buf[rcv]='|';
	                                 	                                              rcv++; }
					 			   				   						} rcv++;
					 			   				   						String fName = new String(buf, 0, rcv-1);
					 			   				   						String theRoot;
					 			   				   						if (fName.contains("|xDesktop|")) theRoot = KFile.getExtSdCardFolder();
					 			   				   						else							  theRoot = Environment.getExternalStorageDirectory().getPath();
					 			   				   						fName = fName.replace("|Desktop|", "").replace("|xDesktop|", "");
					 			   				   						if (fName.indexOf("/") != 0) fName = "/"+fName;
					 			   				   						fName = theRoot+fName;
					 			   				   						if (!isInsideFolder(theRoot, fName)) break;
					 			   				   						in.read(buf, rcv, 36); // read the stat buffer
					 			   				   						rcv += 36;
					 			   				   						// The sender's timestamp sits at attribute offset 20
					 			   				   						// and is converted to Unix milliseconds for
					 			   				   						// setLastModified.
					 			   				   						long fTime = convertFileTimeToUnix(getLong(buf, rcv-16));
					 			   				   						// A trailing '/' marks a folder. The 4-byte reply
					 			   				   						// has 0x8f in its first byte when the folder exists
					 			   				   						// or was created, and 0x91 when mkdir failed.
					 			   				   						if (fName.endsWith("/")) { // creating a directory, ack right away
					 			   				   												   byte[] pct = new byte[4];
					 			   				   												   pct[0] = pct[1] = pct[2] = pct[3] = 0;
					 			   				   												   File f = new File(fName.substring(0, fName.length()-1));
					 			   				   												   if (!f.isDirectory() && !f.mkdir()) pct[0] = (byte) 0x91;
					 			   				   												   else					  	 pct[0] = (byte) 0x8f;
					 			   				   												   out.write(pct); out.flush();
					 			   				   							// creating a file, accumulate the file data then ack
					 			   				   						} else {	new File(fName).delete();
					 			   				   									  FileOutputStream outF=new FileOutputStream(fName);
					 			   				   									  // sz held the whole message length, so removing the
					 			   				   									  // header and the path-plus-attribute bytes leaves
					 			   				   									  // the file length. For example, 12 + 20 + 1 + 36 +
					 			   				   									  // 5000 leaves 5000.
					 			   				   									  sz -= rcv+12;
					 			   				   									  int total = sz, c;
					 			   				                                    	byte prevPct=-1;
					 			   				                                    	for(; sz>0; sz -= c) { c = in.read(buf, 0, sz>buf.length?  buf.length : sz);
						 		   				   			      										    outF.write(buf, 0, c);
						 		   				   			      										    // For files over 1024 bytes, a 4-byte progress word
						 		   				   			      										    // carrying the percent received (0-100) is sent each
						 		   				   			      										    // time that percent changes.
						 		   				   			      										    if (total > 1024) { byte[] pct = new byte[4];
						 		   				   			      										    				 pct[0] = (byte) (100.0F*(total-sz)/total); pct[1] = pct[2] = pct[3] = 0;
						 		   				   			      										    				 if (pct[0] != prevPct) {
							 		   				   			      										    					 out.write(pct);
		 		   				   	 		  							  										 }
						 		   				   			      										    				 prevPct = pct[0];
						 		   				   			      										    			   } 
						 		   				                                    				   }
					 			   				                                    	outF.close();
					 			   				                                    	new File(fName).setLastModified(fTime);
					 			   				                                    	byte[] pct = new byte[4];
					 			   				                                		    // After all data is written and the timestamp
					 			   				                                		    // applied, a 0x8f word tells the sender the file is
					 			   				                                		    // complete.
					 			   				                                		    pct[0] = (byte) 0x8f;
					 			   				                                		    pct[1] = pct[2] = pct[3] = 0;
					 			   				                                		    out.write(pct);
					 			   				                                }
					 			                                    }
					 				} // while
				  out.close(); 	in.close();
		} catch (Exception e) { try { socket.close(); } catch (Exception x) {} }
		return true;
	}

	/**
	 * Reads 4-byte status words sent by recvData. Non-blocking calls return 0 when nothing is
	 * pending. 0x8f (complete) and 0x91 (failed) are returned as soon as they arrive; a percent
	 * word updates the bar and is returned as a signed byte. End of stream or any error gives -1.
	 * Blocking calls keep reading until a complete or failed word arrives.
	 */
	public int transferProgress(Dialog dlg, int i, InputStream in, boolean blocking) {
		byte[] buf = new byte[1024]; int c=0;
		try { while(true) { if (blocking || in.available()>0) { int n = in.read(buf, c, buf.length-c); if (n < 0) return -1; c += n; }
				  		    if (c%4 != 0) continue; // wait for complete 4-byte status words
				  		    else if ((c == 0) && blocking )	continue; // blocking: wait for at least one status
				  		    else if ((c==0) && !blocking)	return 0;
				  		    else if (buf[c-4] == (byte) 0x8f)	return 0x8f; // complete
				  		    else if (buf[c-4] == (byte) 0x91)	return 0x91; // failed
				  		    if (buf[c-4] >= 0 && buf[c-4] <= 100) updateProgress(dlg, null, i, buf[c-4]/100.0F);
				  		    if (!blocking)	break; }
			 return buf[c-4];
		} catch (Exception e) { return -1; }
	}
	
	/**
	 * Returns once the sender thread is started. Each entry is opened, queried and sent over one
	 * socket to port 19278 on ipAddress.
	 */
	public boolean transferFiles(final String[] fileList, final String root, final String ipAddress) {
		final Dialog dlg = new Dialog(this); 	dlg.setCancelable(false); 
		final KLayout L = new KLayout(this, "Vertical");
			  L.addProgressBar(112, null, -1, 6).setMax(fileList.length);
			  L.addDivider();
			  L.addButton(99, "Cancel").setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { ((Button) v).setText("Canceling...");
												  transferCancel = true; }
			  });
			  dlg.setContentView(L);

		 KDialog.showDlg(this, dlg);
		 transferCancel = false;
		 
	 	 new Thread(new Runnable() {
				public void run() {
					 int r;
					 Socket socket; 
					 OutputStream  out;
					 InputStream   in;
					 try { socket = new Socket(ipAddress, 19278);
						   out = socket.getOutputStream();
						   in  = socket.getInputStream(); }
					 catch (Exception e) { dlg.dismiss(); msgBox("Transfer failed!"); return; }
					 int i; 
					 int tp=0;
					 for(i=0; i<fileList.length && !transferCancel; i++, tp=0) {
						 try {
							   File F=new File(fileList[i]);
							   // Builds the remote path from "<Desktop>" and the part of the path
							   // below root, using backslashes. Folders get a trailing one: root
							   // "/sdcard" and "/sdcard/Pics/a.jpg" give "<Desktop>\Pics\a.jpg".
							   String f= "<Desktop>" + F.getAbsolutePath().substring(root.length());
									  f= f.replace('/','\\');
							   		  if (F.isDirectory()) f=f+"\\";
							   String name = f.substring(f.lastIndexOf('\\')+1, f.length());
							   // Attribute block: offset 0 holds 128 for a file or 16 for a
							   // folder, offset 20 the FILETIME timestamp, and offset 28 the file
							   // size. recvData reads the time and size at the same offsets.
							   byte[] attr = new byte[36];
							   		  putLong(convertFileTimeToWindows(F.lastModified()), attr, 20); 
							   if (!F.isDirectory()) { 
								   putDoubleInt(F.length(), attr, 28);
								   putInt (128, attr, 0);
							   } else
								   putInt (16, attr, 0); // ATTR_DIRECTORY
							   byte[] hdr=new byte[12];
						// l is the length of the header, path, terminator and attributes. The ">F"
						// header length adds the file size, which the receiver subtracts to learn
						// how many data bytes follow.
						long l = hdr.length +			f.getBytes().length + 1 +  attr.length; 
							 int sz = (int) (			l  +  (F.isDirectory()? 0 : F.length()));
							   
							   updateProgress(dlg, name, i, 0);
							   if (transferCancel) break;
							   // The "<A" reply has the same length l as the request, so exactly l
							   // bytes are read. A file whose remote size matches and whose
							   // timestamp is within 2 seconds is skipped.
							   if (!F.isDirectory()) { // for files, check with remote side to see if transfer is needed
								     buildKNetHdr(hdr, (int) l, "<A");
								     out.write(hdr);
								     out.write(f.getBytes());
								     out.write(0);
								     out.write(attr);
								     out.flush();
								     int len = (int) l;
								     byte[] a = new byte[len]; int c;
								     for(c=0; c<len; c+=in.read(a, c, len-c));
								     
								     long z = getDoubleInt(a, len - 8);
								     long t = convertFileTimeToUnix(getLong(a, len - 16));
								     if (z == F.length() && Math.abs(t - F.lastModified()) < 2000) continue;
							   }
							   buildKNetHdr(hdr, sz, ">F");
							   out.write(hdr);
							   out.write(f.getBytes());
							   out.write(0);
							   out.write(attr);
							   if (!F.isDirectory()) {
									byte[] buf = new byte[10240];
									RandomAccessFile raf = new RandomAccessFile(F, "r");
									// After each chunk, pending status words are read without
									// blocking, so the receiver's percent updates move the
									// progress bar during the send.
									while((r=raf.read(buf))>0) {
										 out.write(buf,0,r);
										 tp = transferProgress(dlg, i, in, false);
									}
									raf.close();
							   }
					    	  	   out.flush();
					    	  	   // When the last status seen was a percent or nothing (tp
					    	  	   // 0-100), the sender blocks until the receiver reports complete
					    	  	   // or failed. A folder's tp stays 0, so its mkdir reply is
					    	  	   // always awaited.
					    	  	   if (tp >=0 && tp <= 100) transferProgress(dlg, i, in, true); 
						 } catch (final Exception e) { runOnUiThread(new Runnable() { public void run() { setTitle(e.toString()); }}); }
					 } // fileList
					 // Runs after the last entry, after a cancel, or after an early break, and
					 // then returns to the browser on the UI thread.
					 dlg.dismiss();
					 try { socket.close(); } catch (Exception e) {}
			 	    runOnUiThread(new Runnable() { public void run() { browse(); }});
			}
		}).start(); // new thread
		return true;
	}
}
