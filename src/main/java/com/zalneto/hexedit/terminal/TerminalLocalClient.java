/*
 * Runs a local shell on a pseudo-terminal and pipes its output into the terminal client. connect
 * opens /dev/ptmx, starts the command through the native exec and wraps the descriptor in input
 * and output streams. It then starts two threads. One polls every 10 ms and passes available bytes
 * to tclient.termWrite. The other waits for the process, drains what is left and closes the
 * connection. The syns_data_recv lock keeps reading and closing from overlapping, and
 * tclient.WAS_STARTED ends the poll loop.
 */
package com.zalneto.hexedit.terminal;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class TerminalLocalClient extends TerminalClientTemplate {
	private ParcelFileDescriptor termFd; 
	private int shellPid=-1;
	private int termFdInt=-1;
	private String init_command="/system/bin/sh";
	
	/**
	 * Held by every read and by close_connection, so streams are never closed in the middle of
	 * read_available.
	 */
	private Object syns_data_recv=new Object();
	
	public TerminalLocalClient(TerminalClient tclient, TerminalData tdata) {
		super(tdata,tclient);
		init();
	}
	
	public TerminalLocalClient(TerminalSession session) {
		super(session);
		init();
	}
	
	private void init() {
		tclient.WAS_STARTED=false;
		tclient.setClient(this, true);
		tdata.setWindowSize();
	}
	
	public void setInitCommand(String command) {
		init_command=command;
	}
	
	@Override
	public int connect() {
		try {
			// The shell gets only these three variables: TERM from session_type, plus PATH and
			// HOME from this process.
			String envList[]=new String[3];
			envList[0]="TERM="+session_type;
			envList[1]="PATH="+System.getenv("PATH");
			envList[2]="HOME="+System.getenv("HOME");
			
			termFd=ParcelFileDescriptor.open(new File("/dev/ptmx"), ParcelFileDescriptor.MODE_READ_WRITE);
			termFdInt=termFd.getFd();
			if (termFdInt==-1) return -1;
			
			// start the shell on the pseudo-terminal
		shellPid=TerminalLocalShell.exec(termFdInt, init_command.split("[ ]{1,}"), envList);
		if (shellPid==-1) return -1;
		// Both streams wrap the same descriptor.
		os=new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(termFd));
		is=new DataInputStream(new ParcelFileDescriptor.AutoCloseInputStream(termFd));
		tclient.onConnect();
		tclient.TELNET_MODE=true;
		
		tclient.WAS_STARTED=true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				read_loop();
			}
		}).start();
		// When the shell exits, what it wrote last is read, even if read_loop has not run yet, and
		// the connection is closed, which ends read_loop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				TerminalLocalShell.waitFor(shellPid);
				synchronized(syns_data_recv){
					try {
						read_available();
					}catch (IOException e) {
					}
				}
				// Closing clears WAS_STARTED, which lets the polling thread leave its loop and
				// call onDisconnect.
				close_connection();
			}
		}).start();
			}catch(IOException e) {
				return -1;
			}
			return 0;
	}
	
	@Override
	public int ssl_connect(String host, int port) {
		return 0;
	}
	
	@Override
	public int connect(String host, int port) {
		return 0;
	}
	
	@Override
	public void close_connection() {
		// Cleared before taking the lock, so read_loop stops after its current pass instead of
		// waiting for another.
		tclient.WAS_STARTED=false;
		synchronized(syns_data_recv){
			super.close_connection();
			try {
				if (is!=null) is.close();
				if (os!=null) os.close();
				if (termFd!=null) termFd.close();
			}catch (IOException e) {
				
			}
		}
	}
	
	@Override
	public void updateWindowSize() {
		tdata.setWindowSize();
		// The new size from tdata is passed to the native call as rows, columns, then pixel width
		// and height.
		TerminalLocalShell.setWindowSize(termFdInt, tdata.term_real_height, tdata.term_real_width, tdata.term_pix_width, tdata.term_pix_height);
	}
	
	@Override
	public String get_host() {
		return "Local terminal";
	}
	
	@Override
	public int get_session_type() {
		return 0;
	}
	
	private void read_loop() {
		try {
			while( tclient.WAS_STARTED ) {
				synchronized(syns_data_recv){
					// Sleeps while holding the lock, so the shell-exit thread and close_connection
					// wait up to one poll interval.
					Thread.sleep(10);
					read_available();
				}
			}
		} catch (IOException | InterruptedException e) {
		}
		// Reached by a cleared flag or by a read error, and both report a disconnect.
		tclient.WAS_STARTED=false;
		tclient.onDisconnect();
	}
	
	/**
	 * Reused by each read and only touched while the lock is held.
	 */
	private byte[] data=new byte[1024];
	
	/**
	 * Called holding syns_data_recv.
	 */
	private void read_available() throws IOException {
		int avl;
		// Keeps reading until nothing is pending. Example: 3000 available bytes are read as 1024,
		// 1024 and 952.
		while ( (avl=is.available()) > 0 ) {
			if (avl<=0) continue;
			int rd=0;
			if ( (rd=is.read(data,0,Math.min(avl, data.length))) < 0  ) {
				break;
			}
			int wrote, off=0;
			while (rd>0) {
				// Hands the chunk over until it is used up. If termWrite returns 0 or less, the
				// rest of the chunk is dropped.
				if ( (wrote=tclient.termWrite(data, off, rd) ) <= 0 ) break;
				rd-=wrote;
				off+=wrote;
			}
		}
	}
}
