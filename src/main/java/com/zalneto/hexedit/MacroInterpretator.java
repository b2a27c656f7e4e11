/*
 * Runs a macro file by launching a native interpreter process and serving its requests over two
 * named pipes. run() builds the inner Interpretator, whose own worker thread reads 4-byte command
 * codes and answers each one. It prints text to the MacroDraw view or as a Toast, edits, reads and
 * searches the bytes of the HexValsEdit, reports its selection, size and file name, and shows
 * message, input and file-choice dialogs on the UI thread while the worker blocks. When the
 * command loop ends, the OnExecListener is called.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/* Interpretator of macro files */

public class MacroInterpretator extends Thread {
	private String FILENAME;
	/**
	 * If this is null, printed text goes to Toasts instead.
	 */
	private MacroDraw d;
	private Context context;
	private OnExecListener listener;
	private OnSelectListener listener2;
	/**
	 * May be null; editor requests are then answered with -1 or an empty name.
	 */
	private HexValsEdit now_vals;
	
	private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/"+"Android/data/com.zalneto.hexedit/scr";
	/**
	 * Passed to the native process as its last argument.
	 */
	private String class_path = Environment.getExternalStorageDirectory().getPath() + "/"+"Android/data/com.zalneto.hexedit/scr/classes";
	
	public MacroInterpretator(Context context, MacroDraw out, String FILENAME, HexValsEdit now_vals) {
		this.context = context;
		this.FILENAME = FILENAME;
		this.d = out;
		this.now_vals = now_vals;
	}
	public void setOnExecListener(OnExecListener lis) {
		listener = lis;
	}
	public void setOnSelectListener(OnSelectListener lis) {
		listener2 = lis;
	}
	
	/**
	 * Forwards to the inner interpreter, which run() creates, so this must be called after run()
	 * has begun.
	 */
	public void stop_exec() {
		interpretator.stop_exec();
	}

	private Interpretator interpretator;
	@Override
	public void run() {
		// The inner interpreter starts a further thread for its pipe loop, so this thread ends
		// right after starting it.
		interpretator = new Interpretator(FILENAME, class_path);
		interpretator.nativeInterpretator();
	}
	public interface OnSelectListener {
		public void onSelect(long start, long stop);
	}
	public interface OnExecListener {
		public void onExec();
	}
	
	private void func_print(String text) {
		d.draw_text(text);
	}
	
	/**
	 * input_box_val carries a dialog's result back to the worker, and thr_wait is the flag the
	 * worker polls while a dialog is open. The worker calls the three dialog helpers one at a
	 * time, so they can share both fields.
	 */
	private String input_box_val = "";
	private boolean thr_wait = false;
	/**
	 * Posts a dialog to the UI thread, then polls every 100 ms until its button clears thr_wait,
	 * so the native process waits for a reply until the user confirms. An interrupt ends the wait
	 * early.
	 */
	private void message_box(final String text, final String hdr) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.getWindow();
				// This must come before setContentView, because window features cannot be
				// requested once content is set.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.setContentView(R.layout.dialog_msgbox);
				// The dialog is not cancelable, so its button, which releases the waiting worker,
				// is the only way to close it.
				dialog.setCancelable(false);
				
				final TextView edit1 = (TextView) dialog.findViewById(R.id.textEdit1);
				TextView header = (TextView) dialog.findViewById(R.id.header);
				Button button1 = (Button) dialog.findViewById(R.id.button1);
				
				header.setText(hdr);
				// Theme 1 uses the dark button selector with a light separator, and theme 0 the
				// reverse; any other value keeps the layout defaults.
				switch(HexStaticVals.theme) {
				case 1:
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
					dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
					break;
				case 0:
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
					dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
					break;
				}
				
				edit1.setText(text);
				
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						thr_wait = false;
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
		thr_wait = true;
		while(thr_wait) {
			try { Thread.sleep(100); } catch(InterruptedException e) { break; }
		}
	}
	/**
	 * Same blocking scheme as message_box, but the prompt becomes the header and the typed text is
	 * returned. If the wait is interrupted, the previous input_box_val is returned.
	 */
	private String input_box(final String text) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(context);
				dialog.getWindow();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.setContentView(R.layout.dialog_inputbox);
				dialog.setCancelable(false);
				
				final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);
				Button button1 = (Button) dialog.findViewById(R.id.button1);
				
				TextView header = (TextView) dialog.findViewById(R.id.header);
				header.setText(text);
				
				switch(HexStaticVals.theme) {
				case 1:
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
					dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
					break;
				case 0:
					button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
					dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
					break;
				}
				
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						input_box_val = edit1.getText().toString();
						thr_wait = false;
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
		thr_wait = true;
		while(thr_wait) {
			try { Thread.sleep(100); } catch(InterruptedException e) { break; }
		}
		return input_box_val;
	}
	/**
	 * Turns a length read from the pipe that lies outside 0..max into an IOException, which ends
	 * the loop. For example, 20000 is refused against the 0x4000 (16384) byte buffer.
	 */
	private static int checkLen(int len, int max) throws IOException {
		if(len < 0 || len > max)
			throw new IOException("Invalid length: " + len);
		return len;
	}
	/**
	 * Shows a FileDialog opened at the given path and blocks until a file is picked, then returns
	 * its path. The context must be a FragmentActivity.
	 */
	private String choose_file(final String temp_path) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				final FileDialog dlg = FileDialog.getInstance(temp_path);
				dlg.setCancelable(false);
				dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
					@Override
					public void onFileChange(String path) {
						thr_wait = false;
						input_box_val = path;
						dlg.setCancelable(true);
						dlg.dismiss();
					}
				});
				dlg.show(((FragmentActivity)context).getSupportFragmentManager(), null);
			}
		});
		
		thr_wait = true;
		while(thr_wait) {
			try { Thread.sleep(100); } catch(InterruptedException e) { break; }
		}
		return input_box_val;
	}
	
	
	/* Load interpretator libinterpretator.so */
	
	private class Interpretator {
		/**
		 * Cleared by stop_exec or by command 0, and checked only before the next command code is
		 * read.
		 */
		private boolean LOOP = true;
		private String srcpath, classpath;
		public Interpretator(String src, String cl) {
			srcpath = src; classpath = cl;
		}
		public void stop_exec() {
			LOOP = false;
		}
		@SuppressWarnings("deprecation")
        public void nativeInterpretator() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					int write_op_count = 0;
					// This one buffer receives every length field, number and string, so checkLen
					// caps string and opcode lengths at its size.
					byte[] buff = new byte[0x4000];
					try {
						String inpipename, outpipename;
						inpipename = FifoFile.getFifo();
						outpipename = FifoFile.getFifo();
						if(!inpipename.isEmpty() && outpipename.isEmpty()) {
						}
						// The process gets outpipename first and inpipename second. This side
						// writes replies to outpipename and reads commands from inpipename.
						Runtime.getRuntime().exec(new String[]{HexStaticVals.libspath+"/libinterpretator.so", outpipename, inpipename, srcpath, classpath});

						// Opening a FIFO blocks until its other end is opened, so these calls wait
						// for the native process to open the same pipes.
						DataOutputStream os = new DataOutputStream(new FileOutputStream(outpipename));
						DataInputStream is = new DataInputStream(new FileInputStream(inpipename));

						// Each request is a 4-byte code followed by its arguments. Numbers go
						// through Utils byte conversions, and replies use the same encodings.
						while(LOOP) {
							// End of stream: the interpreter has gone without the end command
							if(Utils.read_full(is, buff, 4) < 0) break;
							switch(Utils.byte_to_int(buff)) {
							case 0: LOOP=false; break;
							// Code 1 carries length-prefixed text to print, and gets no reply.
							case 1:
								is.read(buff, 0, 4);
								int strlen = checkLen(Utils.byte_to_int(buff), buff.length);
								Utils.read_full(is, buff, strlen);
								final String msg = new String(buff, 0, strlen);

								if(d != null) func_print(msg);
								else {
									((Activity)context).runOnUiThread(new Runnable() {
										@Override public void run() {
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
											}
									});
								}

								break;			
							// Code 2 carries an 8-byte offset, a 4-byte length and that many bytes
							// to write at the offset. The 4-byte reply is edit_bytes' result, or
							// -1 with no editor, and each write is counted.
							case 2:
								is.read(buff, 0, 8);
								long offset = Utils.byte_to_long(buff);

								is.read(buff, 0, 4);
								int opcode_len = checkLen(Utils.byte_to_int(buff), buff.length);
								
								Utils.read_full(is, buff, opcode_len);
								int wres = -1;
								if(now_vals != null)
								    wres = now_vals.edit_bytes(buff, offset, opcode_len, false);
								
								os.write(Utils.int_to_byte(wres), 0, 4);
								write_op_count++;
								break;
							
							// Code 3 passes start and stop offsets to the select listener, with no
							// reply.
							case 3:
								is.read(buff, 0, 8);
								long prev = Utils.byte_to_long(buff);
								
								is.read(buff, 0, 8);
								long next = Utils.byte_to_long(buff);
								
								listener2.onSelect(prev, next);
								break;
							// Code 4 searches from start to stop for a length-prefixed pattern,
							// with an int passed as findStr's fourth argument. The reply is the
							// 8-byte result, or -1.
							case 4:
								is.read(buff, 0, 8); long start = Utils.byte_to_long(buff);
								is.read(buff, 0, 8); long stop = Utils.byte_to_long(buff);
								is.read(buff, 0, 4); int regex = Utils.byte_to_int(buff);
								is.read(buff, 0, 4); int conv_len = checkLen(Utils.byte_to_int(buff), buff.length);
								
								byte[] conv_buff = new byte[conv_len];
								Utils.read_full(is, conv_buff, conv_len);
															
								long res = -1;
								if(now_vals != null)
								    res = now_vals.findStr(conv_buff, start, stop, regex);
								
								os.write(Utils.long_to_byte(res), 0, 8);
								break;
							// Code 5 carries a header and then a text, each length-prefixed. It
							// blocks on a message box and sends no reply.
							case 5:
								is.read(buff, 0, 4);
								int hdr_strlen = checkLen(Utils.byte_to_int(buff), buff.length);
								Utils.read_full(is, buff, hdr_strlen);
								String hdr = new String(buff, 0, hdr_strlen);
								
								is.read(buff, 0, 4);
								int text_strlen = checkLen(Utils.byte_to_int(buff), buff.length);
								Utils.read_full(is, buff, text_strlen);
								String text = new String(buff, 0, text_strlen);
								
								message_box(text, hdr);
								break;
							// Code 6 shows a prompt and replies with the typed string as a 4-byte
							// length followed by its bytes in the default charset.
							case 6:
								is.read(buff, 0, 4);
								int txt_strlen = checkLen(Utils.byte_to_int(buff), buff.length);
								Utils.read_full(is, buff, txt_strlen);
								String tret = input_box(new String(buff, 0, txt_strlen));
								
								byte[] temp_ret = tret.getBytes();
								os.write(Utils.int_to_byte(temp_ret.length), 0, 4);
								os.write(temp_ret, 0, temp_ret.length);
								break;
							// Code 7 is the same exchange as code 6, but with a file dialog opened
							// at the sent path.
							case 7:
								is.read(buff, 0, 4);
								int path_strlen = checkLen(Utils.byte_to_int(buff), buff.length);
								Utils.read_full(is, buff, path_strlen);
								
								String ret = choose_file(new String(buff, 0, path_strlen));
								byte[] ret_ret = ret.getBytes();
								os.write(Utils.int_to_byte(ret_ret.length), 0, 4);
								os.write(ret_ret, 0, ret_ret.length);
								break;
							// Codes 8 and 9 reply with the selection start or end as 8 bytes, or
							// -1 when CHANGE is false or there is no editor.
							case 8:
								long START = -1;
								if(now_vals != null)
								    START = now_vals.CHANGE?now_vals.START_CHANGE:-1;
								os.write(Utils.long_to_byte(START));
								break;
							case 9:
								long END = -1;
								if(now_vals != null)
								    END = now_vals.CHANGE?now_vals.STOP_CHANGE:-1;
								os.write(Utils.long_to_byte(END));
								break;
							case 10:
								long FILESIZE = -1;
								if(now_vals != null)
								    FILESIZE = now_vals.FILE_SIZE;
								os.write(Utils.long_to_byte(FILESIZE), 0, 8);
								break;
							// Code 11 replies with the editor's file name as a length and its
							// bytes, or length 0 without an editor.
							case 11:
								byte[] fn = (now_vals != null) ? (now_vals.FILENAME.getBytes()) : ("".getBytes());
								int fn_len = fn.length;
								os.write(Utils.long_to_byte(fn_len), 0, 4);
								os.write(fn, 0, fn_len);
								break;
							// Code 12 asks for a block from start_read. The length is capped at
							// the buffer size, so a request for 20000 bytes reads at most 16384.
							// The reply is read2's 4-byte count, then that many bytes if it is
							// positive.
							case 12:
								
								is.read(buff, 0, 8); long start_read = Utils.byte_to_long(buff);
								is.read(buff, 0, 4); int block_len = Math.min(checkLen(Utils.byte_to_int(buff), Integer.MAX_VALUE), buff.length);
								
								int ret_read = -1;
								if(now_vals != null)
								    ret_read = now_vals.read2(buff, start_read, block_len);
								
								os.write(Utils.int_to_byte(ret_read), 0, 4);
								if(ret_read > 0)
								    os.write(buff, 0, ret_read);
								
								break;
							}
						} // while(LOOP)
						os.close();
						is.close();
					} catch(IOException e) {}
					// Also after a failure, so the caller always hears the end of the run
					if(write_op_count > 1 && now_vals != null) {
					    // The count is handed over only after more than one write: 3 writes pass
					    // 3, while a single write passes nothing.
					    now_vals.set_op_count(write_op_count);
					}
					// Runs on the worker thread, so the listener must already be set and must post
					// any UI work itself.
					listener.onExec();
				}
			});
			t.start();
		}
	}
}
