/*
 * Runs an external macro interpreter as a background thread and talks to it through two named
 * pipes. The constructor picks both FIFO paths and builds the launch command. run then starts the
 * program unless a terminal display will, opens the pipes, and calls the subclass's cmdLoop until
 * LOOP turns false. Afterwards it closes and deletes the pipes and calls onStop and the listener.
 * Subclasses read requests from is and write replies to os.
 */
package com.zalneto.hexedit.macro;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.terminal.TerminalLocalClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class MacroInterpreterTemplate extends Thread{
    private String inpipename;
    private String outpipename;
    private String command;
    
    protected DataOutputStream os;
    protected boolean LOOP=true;
    
    protected String srcpath;
    protected String classpath;
    
    protected DataInputStream is;
    protected TerminalLocalClient display=null;
  
    public MacroInterpreterTemplate(String srcpath,String classpath) {
        this.srcpath=srcpath;
        this.classpath=classpath;
        
        init();
    }
    private void init(){
        inpipename=FifoFile.getFifo();
        outpipename=FifoFile.getFifo();
        // Argument order is the pipe this side writes, then the pipe it reads, then the source and
        // class paths.
        command=HexStaticVals.libspath+"/libinterpretator.so "+outpipename+" "+inpipename+" "+srcpath+" "+classpath;
    
    
    }
    public void setDisplay(TerminalLocalClient display) {
        this.display = display;
        // Must come before start, since run launches the command itself only while display is
        // null.
        this.display.setInitCommand(command);
            
    }
    public void stop_exec(){
        // Checked only between requests, so a cmdLoop blocked on a read keeps waiting until data
        // or end of stream arrives.
        LOOP=false;
    }
    @Override
    public void run(){
        try {
            // An empty name means the FIFO was not made
            if(inpipename.isEmpty()||outpipename.isEmpty())
                throw new IOException("no FIFO");
            if(display==null)
                Runtime.getRuntime().exec(command);
            // Opening a FIFO waits for its other end, so these opens finish only once the
            // interpreter has opened its matching ends.
            os = new DataOutputStream(new FileOutputStream(outpipename));
            is = new DataInputStream(new FileInputStream(inpipename));
            while(LOOP){
                cmdLoop();
            }
        } catch (Exception ex) {}
        // Also after a failure, so the listener always hears the end of the run
        try {
            os.close();
            is.close();
        } catch (Exception ex) {}
        // Both FIFO files are removed whether the run ended normally or by an exception.
        new File(inpipename).delete();
        new File(outpipename).delete();
        onStop();
        if(listener!=null)
            listener.onExec();
    }
   
    
    protected InterpreterListener listener;
    public void setInterpreterListener(InterpreterListener lis){
        listener=lis;
    }
    public static interface InterpreterListener{
        void onExec();
    }
    
    protected abstract void cmdLoop() throws IOException;
    protected abstract void onStop();
}
