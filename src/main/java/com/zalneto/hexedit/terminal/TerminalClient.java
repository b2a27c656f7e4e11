/*
 * Connects a terminal to a client connection. Incoming bytes are queued by termWrite into a
 * 4096-byte blocking queue and consumed one at a time by nextByte. Outgoing bytes go through
 * clientWrite to the registered client, and are also copied into that queue when TELNET_MODE is
 * off. It forwards window-size updates and relays connect and disconnect events to optional
 * listeners.
 */
package com.zalneto.hexedit.terminal;

import java.util.LinkedList;

public class TerminalClient {
    protected volatile boolean WAS_STARTED = false;
    protected volatile boolean TELNET_MODE = true;

    private ByteDeque termDeque = new ByteDeque(4096);

    /**
     * Bytes given back through pushByte; nextByte returns these before any new input.
     */
    private LinkedList<Byte> READ_DEQU = new LinkedList<>();
    private byte[] READ_BUFF = new byte[1024];
    private int position = 0;

    private int read_len=0;

    private TerminalClientTemplate tclient;

    public TerminalClient() {

    }

    public void setClient(TerminalClientTemplate client,boolean tmode) {
        tclient = client;
        TELNET_MODE = tmode;
    }

    /**
     * Blocks inside termDeque.read when nothing is buffered or pushed back. If that read throws,
     * it returns 0 and leaves position unchanged.
     */
    protected final byte nextByte() {
        if (!READ_DEQU.isEmpty()) return READ_DEQU.remove(0);
        else if (position >= read_len) {
            try {
                read_len = termDeque.read(READ_BUFF, 0, READ_BUFF.length);
                position = 0;
            } catch (Exception e) {
                return 0;
            }
        }
        return READ_BUFF[position++];
    }

    public final void pushByte(byte b) {
        READ_DEQU.add(b);
    }

    public interface OnDisconnectListener {
        public void onDisconnect();
    }

    public OnDisconnectListener listener;

    public interface OnConnectListener {
        public void onConnect();
    }

    public OnConnectListener conn_listener;

    public final int termWrite(byte[] b,int offset,int length){
        return termDeque.write(b,offset,length);
    }

    public final int termWrite(byte[] b){
        return termDeque.write(b,0,b.length);
    }

    public int clientWrite(byte[] b) {
        int r = 0;
        if(tclient!=null)r=tclient.clientWrite(b);
        // With TELNET_MODE off, the written bytes also go into the incoming queue, so they appear
        // on the terminal.
        if (!TELNET_MODE) termWrite(b);
        return r;
    }

    public int clientWrite(byte[] buff, int offset, int count) {
        int r = 0;
        if(tclient!=null)r=tclient.clientWrite(buff,offset,count);
        if (!TELNET_MODE) termWrite(buff,offset,count);
        return r;
    }

    public void updateWindowSize(){
        if(tclient!=null)tclient.updateWindowSize();
    }

    public void setOnDisconnectListener(OnDisconnectListener run){
        listener = run;
    }

    public void onDisconnect(){
        if(listener!=null)listener.onDisconnect();
    }

    public void setOnConnectListener(OnConnectListener run){
        conn_listener = run;
    }

    public void onConnect(){
        if(conn_listener!=null)conn_listener.onConnect();
    }
}
