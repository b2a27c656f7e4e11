/*
 * Serves requests from a macro interpreter program over the pipes its base thread opens, acting on
 * the open hex file and on the screen. Each cmdLoop call reads one 4-byte request code and that
 * request's fields, calls now_vals to read, write, select or search, and writes any reply to os;
 * code 0 ends the loop. Toast and dialog requests are posted to the UI thread, and for dialogs the
 * interpreter thread then blocks in wait_closed until on_close reports the fragment destroyed,
 * with lock and closed shared between the two threads. After the loop, onStop passes the write
 * count to the editor and refreshes it.
 */
package com.zalneto.hexedit.macro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalneto.hexedit.FileDialog;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.terminal.TerminalLocalClient;

import java.io.EOFException;
import java.io.IOException;

public class MacroInterpreter extends MacroInterpreterTemplate{
    /**
     * Must be an Activity whenever a toast or dialog request arrives, since those paths cast it to
     * post work to the UI thread.
     */
    private Context context;
    /**
     * Editor the requests act on; it may be null, and then value requests answer -1 or an empty
     * name and edits and selections are skipped.
     */
    private HexValsEdit now_vals;
    /**
     * Monitor shared by wait_closed and on_close; closed is read and written only while holding
     * it.
     */
    private Object lock=new Object();
    private String input_box_val="";
    /**
     * Set by on_close and cleared by wait_closed, so a close that happens before the waiting
     * thread reaches wait() is not lost.
     */
    private boolean closed=false;
    /**
     * Wakes the waiting thread once the dialog is gone, whether by Ok, a choice or Back.
     */
    private final LifecycleObserver on_close=new LifecycleObserver(){
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(){
            synchronized(lock){
                closed=true;
                lock.notify();
            }
        }
    };
    
    
    /**
     * Shared scratch space for request fields and payloads; its 4096 bytes cap every string and
     * block read through read_block.
     */
    private byte[] buff=new byte[4096];
    private int write_op_count=0;
    
    public MacroInterpreter(Context context,HexValsEdit now_vals,String srcpath,String classpath){
        super(srcpath,classpath);
        this.now_vals=now_vals;
        this.context=context;
        
        
    }
    /**
     * tlc must not be null, because setDisplay calls it to register the launch command; start
     * comes after that, so run sees a display and does not exec the command itself.
     */
    public static MacroInterpreter startInterpreter(Context context,HexValsEdit now_vals,TerminalLocalClient tlc,String srcpath,String classpath){
        MacroInterpreter in =new MacroInterpreter(context,now_vals,srcpath,classpath);
        in.setDisplay(tlc);
        in.start();
        return in;
    }
    @Override
    protected void onStop() {
        // Runs on the interpreter thread after the pipes are closed. The count is passed on only
        // after two or more writes, while update runs even with none.
        if(now_vals!=null){
           if(write_op_count>1)
               now_vals.set_op_count(write_op_count);
           now_vals.update();
        }
    }
    

    @Override
    protected void cmdLoop() throws IOException {

            // End of stream: the interpreter has gone without request 0
            if(Utils.read_full(is,buff,4)<0)
                throw new EOFException();
            // Each call handles one request; a code with no case reads and writes nothing more, so
            // the next call takes the following 4 bytes as a new code.
            int val=Utils.byte_to_int(buff);
                switch(val){
                    case 0: // exit
                        // The while loop in run stops after this call, then closes the pipes and
                        // calls onStop.
                        LOOP=false;
                    break;
                    case 1: // toast
                        
                        is.readFully(buff,0,4);
                        int len=read_block(buff,Utils.byte_to_int(buff));
                        final String msg=new String(buff,0,len);
                        // The toast appears only when no terminal display is attached; the message
                        // is read either way, so the stream stays in step.
                        if(display==null)
                        ((Activity)context).runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                            }
                        });

                    break;
                    case 2: // write bytes
                        is.readFully(buff,0,8);
                        long offset=Utils.byte_to_long(buff);
                        is.readFully(buff,0,4);
                        // At most 4096 bytes are kept and any excess is skipped; the edit result,
                        // or -1 with no editor, becomes the 4-byte reply.
                        int cnt_=read_block(buff,Utils.byte_to_int(buff));
                        int cnt=-1;
                        if(now_vals!=null)
                            cnt=now_vals.edit_bytes(buff,offset,cnt_,false);
                        os.write(Utils.int_to_byte(cnt),0,4);
                        // Counted even when no editor is open or the edit returned -1.
                        write_op_count++;
                    break;
                    case 3: // select
                        is.readFully(buff,0,8);
                        long start_pos=Utils.byte_to_long(buff);
                        is.readFully(buff,0,8);
                        long stop_pos=Utils.byte_to_long(buff);
                        if(now_vals!=null)
                            now_vals.select_set(start_pos,stop_pos);
                    break;
                    case 4: // find
                        is.readFully(buff,0,8);
                        long f_start=Utils.byte_to_long(buff);
                        is.readFully(buff,0,8);
                        long f_stop=Utils.byte_to_long(buff);
                        is.readFully(buff,0,4);
                        int is_round=Utils.byte_to_int(buff);
                        is.readFully(buff,0,4);
                        int f_len=Utils.byte_to_int(buff);
                        // The pattern array is at most 4096 long and 0 long for a negative length;
                        // read_block fills it and skips the rest, so for f_len 5000 the search
                        // uses the first 4096 bytes and 904 are discarded.
                        byte[] f=new byte[Math.max(0,Math.min(f_len,buff.length))];
                        read_block(f,f_len);
                        long to_send=-1;
                        if(now_vals!=null)
                            to_send=now_vals.findStr(f,f_start,f_stop,is_round);
                        // findStr's result, or -1 with no editor, goes back as 8 bytes.
                        os.write(Utils.long_to_byte(to_send),0,8);
                        
                    break;
                    case 5: // message box
                        // The title comes before the text. This thread blocks until the dialog is
                        // closed.
                        is.readFully(buff,0,4);
                        len=read_block(buff,Utils.byte_to_int(buff));
                        String head=new String(buff,0,len);
                        is.readFully(buff,0,4);
                        len=read_block(buff,Utils.byte_to_int(buff));
                        String text=new String(buff,0,len);
                        message_box(text,head);
                    
                    break;
                    case 6: // input box
                        is.readFully(buff,0,4);
                        len=read_block(buff,Utils.byte_to_int(buff));
                        String title=new String(buff,0,len);
                        // Reply is a 4-byte length followed by the text bytes; a dialog closed
                        // without Ok gives length 0.
                        byte[] bytes=input_box(title).getBytes();
                        os.write(Utils.int_to_byte(bytes.length),0,4);
                        os.write(bytes,0,bytes.length);
                    break;
                    case 7: // file dialog
                        is.readFully(buff,0,4);
                        len=read_block(buff,Utils.byte_to_int(buff));
                        String path=new String(buff,0,len);
                        // Same length-then-bytes reply; closing the dialog without a choice gives
                        // length 0.
                        byte[] s=choose_file(path).getBytes();
                        os.write(Utils.int_to_byte(s.length),0,4);
                        os.write(s,0,s.length);
                    break;
                    case 8: // selection start
                        long to_send1=-1;
                        // The bounds are reported only while CHANGE is set; otherwise the reply is
                        // -1.
                        if(now_vals!=null && now_vals.CHANGE)
                            to_send1=now_vals.START_CHANGE;
                        os.write(Utils.long_to_byte(to_send1));
                        
                    break;
                    case 9: // selection end
                        long to_send2=-1;
                        if(now_vals!=null && now_vals.CHANGE)
                            to_send2=now_vals.STOP_CHANGE;
                        os.write(Utils.long_to_byte(to_send2));
                    break;
                    case 10: // file size
                        long l=-1;
                        if(now_vals!=null)
                           l=now_vals.FILE_SIZE;
                        os.write(Utils.long_to_byte(l),0,8);
                    break;
                    case 11: // file name
                        byte[] name;
                        // With no editor the name is empty, so the reply carries a zero length and
                        // no bytes.
                        if(now_vals!=null)
                            name=now_vals.FILENAME.getBytes();
                        else
                            name="".getBytes();
                        
                        int send=name.length;
                        os.write(Utils.long_to_byte(send),0,4);
                        os.write(name,0,send);
                    break;
                    case 12: // read bytes
                        is.readFully(buff,0,8);
                        long rd_offset=Utils.byte_to_long(buff);
                        is.readFully(buff,0,4);
                        // The request is capped at the buffer size, so the reply never exceeds
                        // 4096 bytes. read2's return value becomes the length sent; an error
                        // (-1 with no file) goes with no bytes.
                        int need_len=-1;
                        if(now_vals!=null)
                            need_len=now_vals.read2(buff,rd_offset,Math.min(Utils.byte_to_int(buff),buff.length));
                        os.write(Utils.int_to_byte(need_len),0,4);
                        os.write(buff,0,Math.max(need_len,0));
                    break;
                }
    }
    
    /**
     * Reads a len-byte field from is, keeps at most b.length bytes at the start of b, discards the
     * rest and returns how many were kept. For len 5000 into the 4096-byte buff it keeps 4096 and
     * skips 904; a negative len reads nothing and returns 0.
     */
    private int read_block(byte[] b,int len) throws IOException{
        int n=Math.max(0,Math.min(len,b.length));
        is.readFully(b,0,n);
        int rest=len-n;
        if(rest>0){
            byte[] skip=new byte[Math.min(rest,b.length)];
            while(rest>0){
                // read may deliver fewer bytes than asked, so the loop repeats until the whole
                // excess is consumed.
                int r=is.read(skip,0,Math.min(rest,skip.length));
                // End of stream inside the skipped part throws, which ends the run.
                if(r<0) throw new EOFException();
                rest-=r;
            }
        }
        return n;
    }
    
    /**
     * Parks the interpreter thread until on_close reports the dialog gone.
     */
    private void wait_closed(){
        synchronized(lock){
            try {
                // The loop guards against spurious wakeups; an interrupt ends the wait early and
                // is swallowed.
                while(!closed)
                    lock.wait();
            } catch (InterruptedException e) {}
            // Cleared so the next dialog waits for its own close.
            closed=false;
        }
    }

    /**
     * Shows the dialog on the UI thread, then parks the interpreter thread on lock until the dialog
     * is closed. It must not be called on the UI thread, because that thread would then wait for a
     * dialog it can never show.
     */
    private void message_box(final String msg,final String head){
         ((Activity)context).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    MyDialogFragment m=new MyDialogFragment();
                    m.setDialogCreator(new MyDialogFragment.OnCreateDialog(){

                        @Override
                        public Dialog onCreateDialog() {
                            return new AlertDialog.Builder(context).setPositiveButton("Ok",null).setTitle(head).setMessage(msg).create();
                        }
                    });
                    // Added before show so this fragment's ON_DESTROY reaches on_close; the same
                    // observer object serves every dialog.
                    m.getLifecycle().addObserver(on_close);
                    m.show(context);
                }
        });
        wait_closed();
        
    }
    /**
     * Uses the same handshake as message_box. The entered text travels back through input_box_val,
     * which Ok sets before the dialog closes; closed otherwise, the answer is "".
     */
    private String input_box(final String head){
           // Cleared first so a dialog dismissed without Ok returns "" instead of the previous
           // answer.
           input_box_val="";
           ((Activity)context).runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                       final EditText edit=new EditText(context);
                       edit.setSingleLine(true);
                       MyDialogFragment d=new MyDialogFragment();
                       d.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
                                @Override
                                public Dialog onCreateDialog() {
                                    return new AlertDialog.Builder(context).setTitle(head).setView(edit).setPositiveButton("Ok",new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface p1, int p2) {
                                            input_box_val=edit.getText().toString();
                                        }
                                    }).create();
                                }
                       });
                       d.getLifecycle().addObserver(on_close);
                       d.show(context);
                    }
           });
        wait_closed();
        return input_box_val;
    }
    /**
     * Shares lock and input_box_val with input_box and returns the chosen path, "" if none.
     */
    private String choose_file(final String temp_path){
         // Cleared first so a dialog closed without picking a file returns "".
         input_box_val="";
         ((Activity)context).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    FileDialog d=FileDialog.getInstance(temp_path);
                    d.setAutocancel(true);
                    d.setOnFileChangeListener(new FileDialog.onFileChangeListener(){

                        @Override
                        public void onFileChange(String file) {
                            input_box_val=file;
                        }
                    });
                    d.getLifecycle().addObserver(on_close);
                    d.show(context);
                }
        });
        wait_closed();
        return input_box_val;
    }
}
