/*
 * Base for terminal connections that queues outgoing bytes in a 4096-byte ByteDeque and sends them
 * to the output stream on a dedicated Android Looper thread. The constructor starts that thread
 * and waits until its Handler exists. clientWrite then fills the queue and posts drain tasks
 * through write, and close_connection stops the thread. Subclasses open is and os and supply the
 * connect methods.
 */
package com.zalneto.hexedit.terminal;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TerminalClientTemplate {
    protected TerminalData tdata;
    protected TerminalClient tclient;

    protected Object client_write_lock = new Object();
    protected String session_type = "";
    protected DataInputStream is = null;
    protected DataOutputStream os = null;


    protected ByteDeque write_deque = new ByteDeque(4096);
    protected byte[] read_buff = new byte[1024];

    protected Handler telnet_write_handler;

    abstract String get_host();

    abstract int ssl_connect(String _host, int port);

    abstract int connect();

    abstract int connect(String _host, int port);

    public TerminalClientTemplate(TerminalData tdata,TerminalClient tclient){
        this.tdata = tdata;
        this.tclient = tclient;

        init_handler();
    }

    public TerminalClientTemplate(TerminalSession session){
        this.tdata = session.tdata;
        this.tclient = session.termclient;

        init_handler();
    }

    public void setSessionType(String _session_type) {
        session_type = _session_type;
    }


    abstract void updateWindowSize();

    abstract int get_session_type();

    private void init_handler(){
        final Object lock_wait_handler = new Object();

        // The constructing thread holds this lock while it starts the looper thread, so that
        // thread cannot notify until wait releases the lock, and the notify cannot be missed.
        synchronized (lock_wait_handler) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    synchronized (lock_wait_handler) {
                        telnet_write_handler = new Handler();
                        lock_wait_handler.notify();
                    }
                    Looper.loop();
                }
            }).start();
            if (telnet_write_handler == null) {
                try {
                    lock_wait_handler.wait();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    protected void write() {
        // Each call posts its own drain task. Tasks run in order on the looper thread, and one
        // that finds the queue already empty does nothing.
        telnet_write_handler.post(new Runnable() {
            public void run() {
                // sends all that is queued, also what does not fit in read_buff at once
                while (write_deque.avaliable() > 0) {
                    int r = write_deque.read(read_buff,0,read_buff.length);
                    // Shared with subclasses, so their own direct writes to os do not land inside
                    // a chunk being sent.
                    synchronized (client_write_lock) {
                        try {
                            os.write(read_buff, 0, r);
                            os.flush();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    public int clientWrite(byte[] b) {
        return clientWrite(b, 0, b.length);
    }

    public int clientWrite(byte[] buff, int offset, int count) {
        int r = 0;
        // the queue takes what has room; the rest follows as it is sent
        while (r < count) {
            // write_deque.write blocks while the queue is full and then takes at least one byte,
            // so the method returns count. For example, 5000 bytes into an empty queue takes 4096,
            // posts a drain, then waits for room for the last 904.
            r += write_deque.write(buff,offset+r,count-r);
            write();
        }
        return r;
    }

    public void close_connection() {
        // Pending drain tasks are dropped before the quit task is posted, so queued bytes not yet
        // sent can stay unsent.
        telnet_write_handler.removeCallbacksAndMessages(null);
        telnet_write_handler.post(new Runnable() {
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

}
