/*
 * Runs a macro by starting a native interpreter program from the app's native library directory
 * and serving its requests over a local TCP socket. run() builds an Interpretator, whose
 * nativeInterpretator starts a second thread that sends the current tab's file name and pending
 * edits, then reads request codes until code 0 or end of stream. For dialog requests the socket
 * thread posts the dialog to the UI thread and polls thr_wait every 100 ms; the UI callbacks clear
 * it and leave answers in input_box_val. stop_exec clears the loop flag, and listener.onExec is
 * called when the socket thread finishes.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class MacroInterpretatorNew extends Thread {


	private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/scr";
	/**
	 * Passed to the native program as its last command-line argument.
	 */
	String class_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/scr/classes/new";


	private ArrayList<Thread> execs = new ArrayList<Thread>();
	private ProgressDialog pd;
	private boolean PROGRESS;
	private Context context;
	private MacroInterpretatorNew interpretatorMain;
	private String FILENAME;
	private MacroDraw d;

	/**
	 * Answer left by the input_box and choose_file callbacks and returned once the wait ends; it
	 * keeps the previous answer between calls.
	 */
	private String input_box_val="";

	private ArrayList<HexValsEdit> vals;
	private HexValsEdit now_vals;
	private int now_tab;

	private String[] PARAMS;

	/**
	 * Both listeners are called on the socket thread, not the UI thread: listener once at the end
	 * of the session, listener2 for each select request.
	 */
	private MacroInterpretatorMain.OnExecListener listener;
	private MacroInterpretatorMain.OnSelectListener listener2;

	public MacroInterpretatorNew(Context context, MacroDraw d, String FILENAME, String[] PARAMS,
								 ArrayList<HexValsEdit> vals, int now_tab) {
		this.context = context;
		this.FILENAME = FILENAME;
		this.PARAMS = PARAMS;
		this.d = d;
		this.vals = vals;
		this.now_tab = now_tab;
		// The tab is fixed here, so now_tab must be a valid index into vals; switching tabs later
		// does not change what this session reads or edits.
		now_vals = vals.get(now_tab);
	}

	public void setOnExecListener(MacroInterpretatorMain.OnExecListener listener) {
		this.listener = listener;
	}


	public void setOnSelectListener(MacroInterpretatorMain.OnSelectListener listener) {
		this.listener2 = listener;
	}

	private Interpretator interpretator;
	/**
	 * Only clears the loop flag; the socket thread sees it before reading the next request code,
	 * so it does not cut short a read that is already blocked.
	 */
	public void stop_exec() {
		interpretator.stop_exec();
	}


	@Override
	public void run() {
		// Returns right after the socket thread starts, so the end of this thread does not mean
		// the macro has ended; listener.onExec marks that.
		interpretatorMain = this;
		interpretator = new Interpretator(FILENAME, class_path);
		interpretator.nativeInterpretator();
	}

	/**
	 * Runs on the socket thread and hands the text straight to MacroDraw.
	 */
	private void func_print(String text) {
		d.draw_text(text);
	}

	/**
	 * Polled by the socket thread while a dialog is open and cleared by that dialog's callback on
	 * the UI thread.
	 */
	private boolean thr_wait=false;
	/**
	 * Shows a dialog with text as the body and head as the title, then blocks the calling thread
	 * until the button is pressed; theme values 0 and 1 pick the button drawable and separator
	 * colour, any other value keeps the layout defaults.
	 */
	private void message_box(String text, String head) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.getWindow();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_msgbox);
				// Not cancelable, so the button is the only way to close it; a back-press
				// dismissal would leave thr_wait set and the thread waiting.
				dialog.setCancelable(false);
				TextView edit1 = (TextView) dialog.findViewById(R.id.textEdit1);
				TextView edit2 = (TextView) dialog.findViewById(R.id.header);
				Button buttonResult = (Button) dialog.findViewById(R.id.button1);
				edit2.setText(head);
				switch (HexStaticVals.theme) {
					case 0:
						buttonResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
						break;
					case 1:
						buttonResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
						break;
				}
				edit1.setText(text);
				buttonResult.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						thr_wait=false;
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// Block the interpreter thread until the dialog is closed
		thr_wait=true;
		while(thr_wait) {
			try {
                Thread.sleep(100);
			} catch(java.lang.InterruptedException e) {
				// An interrupt ends the wait early and returns while the dialog stays on screen.
				break;
			}
		}
	}

	/**
	 * Shows a text field under the prompt and returns what was typed; if the wait is interrupted,
	 * the previous answer in input_box_val is returned.
	 */
	private String input_box(String text) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.getWindow();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_inputbox);
				dialog.setCancelable(false);
				EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);
				Button buttonResult = (Button) dialog.findViewById(R.id.button1);
				TextView edit2 = (TextView) dialog.findViewById(R.id.header);
				edit2.setText(text);
				switch (HexStaticVals.theme) {
					case 0:
						buttonResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
						break;
					case 1:
						buttonResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
						break;
				}
				buttonResult.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text is stored before thr_wait is cleared, so the waiting thread
						// finds it as soon as the loop ends.
						input_box_val=edit1.getText().toString();
						thr_wait=false;
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		thr_wait=true;
		while(thr_wait) {
			try {
				Thread.sleep(100);
			} catch(java.lang.InterruptedException e) {
				break;
			}
		}
		return input_box_val;
	}


	/**
	 * Opens a FileDialog at path and returns the path reported by onFileChange, using the same
	 * wait loop as the other dialogs.
	 */
	private String choose_file(String path) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileDialog dlg = new FileDialog();
				Bundle args = new Bundle();
				dlg.setArguments(args);
				dlg.setPath(path);
				// No cancel path clears thr_wait, so the dialog must not be dismissable by other
				// means.
				dlg.setCancelable(false);
				dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
					@Override
					public void onFileChange(String new_path) {
						thr_wait=false;
						input_box_val=new_path;
						dlg.setCancelable(true);
						dlg.dismiss();
					}
				});
				dlg.show(((Activity)context).getFragmentManager(), null);
			}
		});

		thr_wait=true;
		while(thr_wait) {
			try {
				Thread.sleep(100);
			} catch(java.lang.InterruptedException e) {
				break;
			}
		}
		return input_box_val;
	}


	/**
	 * Owns the socket session with the native program; LOOP is its only state and keeps the
	 * request loop going.
	 */
	private class Interpretator {
		private String srcpath, classpath;
		private boolean LOOP=true;

		public Interpretator(String srcpath, String classpath) {
			this.srcpath = srcpath;
			this.classpath = classpath;
		}

		public void stop_exec() {
			LOOP=false;
		}

		/**
		 * Guards every string read: a length below zero or above the buffer, for example 20000
		 * against 16384, throws IOException, which ends the session through the outer catch.
		 */
		private void readBytes(DataInputStream is, byte[] buff, int size) throws IOException {
			if (size < 0 || size > buff.length) {
				throw new IOException("Invalid string length: " + size);
			}
			is.readFully(buff, 0, size);
		}

		public void nativeInterpretator() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// One buffer serves every read, so each string in a request is limited to
					// 16384 bytes.
					byte[] buff = new byte[16384];
					ServerSocket ss;
					try {
						// Port 0 makes the system pick a free port, which is passed to the native
						// program so it knows where to connect.
						ss = new ServerSocket(0);
						int port = ss.getLocalPort();
						Runtime.getRuntime().exec(new String[]{context.getApplicationInfo().nativeLibraryDir + "/libinterpretator.so", Integer.toString(port), srcpath, classpath});
						// Blocks until the native program connects; accept has no timeout here.
						Socket s = ss.accept();
						if (s != null) {
							DataOutputStream os = new DataOutputStream(s.getOutputStream());
							DataInputStream is = new DataInputStream(s.getInputStream());
							// Handshake: name length and bytes, then the count of edit pairs, each
							// an 8-byte address and a 4-byte value, then the count of delete
							// ranges, each an 8-byte start and an 8-byte stop.
							byte[] filen = now_vals.FILENAME.getBytes();
							os.write(Utils.int_to_byte(filen.length), 0, 4);
							os.write(filen, 0, filen.length);
							os.write(Utils.int_to_byte(now_vals.REAL_EDIT_ADDRS.size()), 0, 4);
							int size = now_vals.REAL_EDIT_ADDRS.size();
							for (int i = 0; i < size; i++) {
								os.write(Utils.long_to_byte(now_vals.REAL_EDIT_ADDRS.get(i)), 0, 8);
								// REAL_EDIT_BYTES must have at least as many entries as
								// REAL_EDIT_ADDRS, and the delete stop list at least as many as
								// the start list.
								os.write(Utils.int_to_byte(now_vals.REAL_EDIT_BYTES.get(i)), 0, 4);
							}
							os.write(Utils.int_to_byte(now_vals.REAL_EDIT_DELETE_START_ADDRS.size()), 0, 4);
							size = now_vals.REAL_EDIT_DELETE_START_ADDRS.size();
							for (int i = 0; i < size; i++) {
								os.write(Utils.long_to_byte(now_vals.REAL_EDIT_DELETE_START_ADDRS.get(i)), 0, 8);
								os.write(Utils.long_to_byte(now_vals.REAL_EDIT_DELETE_STOP_ADDRS.get(i)), 0, 8);
							}
							// Handle requests sent by the native interpreter: 0 end, 1 print, 2 edit,
							// 3 select, 5 message box, 6 input box, 7 choose file,
							// 8 start of selection, 9 end of selection
							while (LOOP) {
								// End of stream: the interpreter has gone without the end code
								if (Utils.read_full(is, buff, 4) < 0) break;
								// Codes without a case, such as 4, are skipped, and the next 4
								// bytes are read as a new code.
								int id = Utils.byte_to_int(buff);
								switch (id) {
									case 1:
										is.readFully(buff, 0, 4);
										int str_size = Utils.byte_to_int(buff);
										readBytes(is, buff, str_size);
										func_print(new String(buff, 0, str_size));
										break;
									case 2:
										is.readFully(buff, 0, 4);
										int size_arr = Utils.byte_to_int(buff);
										// Appends size_arr address/value pairs to the pending edit
										// lists without a reply; two pairs consume 24 bytes, and a
										// negative count adds nothing.
										for (int i = 0; i < size_arr; i++) {
											is.readFully(buff, 0, 8);
											long now = Utils.byte_to_long(buff);
											now_vals.EDIT_ADDRS_M.add(now);
											is.readFully(buff, 0, 4);
											now_vals.EDIT_BYTES_M.add(Utils.byte_to_int(buff));
										}
										break;
									case 3:
										is.readFully(buff, 0, 8);
										long addr1 = Utils.byte_to_long(buff);
										is.readFully(buff, 0, 8);
										long addr2 = Utils.byte_to_long(buff);
										listener2.onSelect(addr1, addr2);
										break;
									case 5:
										// The first string becomes the body and the second the
										// title; no reply is sent, but no further request is read
										// until the dialog is closed.
										is.readFully(buff, 0, 4);
										str_size = Utils.byte_to_int(buff);
										readBytes(is, buff, str_size);
										String str1 = new String(buff, 0, str_size);
										is.readFully(buff, 0, 4);
										str_size = Utils.byte_to_int(buff);
										readBytes(is, buff, str_size);
										String str2 = new String(buff, 0, str_size);
										message_box(str1, str2);
										break;
									case 6:
										is.readFully(buff, 0, 4);
										str_size = Utils.byte_to_int(buff);
										readBytes(is, buff, str_size);
										String text = new String(buff, 0, str_size);
										// Replies with the answer's byte length followed by its
										// bytes in the platform charset.
										String res = input_box(text);
										byte[] bres = res.getBytes();
										os.write(Utils.int_to_byte(bres.length), 0, 4);
										os.write(bres, 0, bres.length);
										break;
									case 7:
										is.readFully(buff, 0, 4);
										str_size = Utils.byte_to_int(buff);
										readBytes(is, buff, str_size);
										String path = new String(buff, 0, str_size);
										String res2 = choose_file(path);
										byte[] bres2 = res2.getBytes();
										os.write(Utils.int_to_byte(bres2.length), 0, 4);
										os.write(bres2, 0, bres2.length);
										break;
									case 8:
										// Replies with 8 bytes: the selection start when CHANGE is
										// set, otherwise -1.
										long rres = -1;
										if (now_vals.CHANGE) {
											rres = now_vals.START_CHANGE;
										}
										os.write(Utils.long_to_byte(rres));
										break;
									case 9:
										long rres2 = -1;
										if (now_vals.CHANGE) {
											rres2 = now_vals.STOP_CHANGE;
										}
										os.write(Utils.long_to_byte(rres2));
										break;
									case 0:
										// Ends the loop cleanly so the streams and both sockets
										// are closed below.
										LOOP=false;
										break;
								}
							}
							// Closing ss also releases the listening port.
							os.close();
							is.close();
							s.close();
							ss.close();
						}
					} catch (IOException e) {
					}
					// Also after a failure, so the caller always hears the end of the run
					listener.onExec();
				}
			});
			t.start();
		}
	}

	public interface OnSelectListener {
		void onSelect(long start, long stop);
	}

	public interface OnExecListener {
		void onExec();
	}
}
