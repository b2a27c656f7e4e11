/*
 * Runs a telnet connection over a plain or TLS socket for a TerminalClient. A successful connect
 * marks the client started, starts a thread running telnet_recv_loop and fires the connect
 * listener. That loop passes data bytes to the client's incoming queue and answers IAC commands
 * through negotiate, while outgoing data goes through the inherited write queue. Replies from
 * negotiate are written straight to the socket under client_write_lock, the lock the queue drain
 * also holds, so they are not mixed into a chunk being sent. close_connection stops the writer
 * thread, closes the streams and clears WAS_STARTED, which the receive loop checks before each
 * read.
 */
package com.zalneto.hexedit.terminal;

import com.zalneto.hexedit.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TerminalClientTelnet extends TerminalClientTemplate {


    /**
     * Telnet IAC byte that starts every command; the bytes after it name the verb and the option.
     */
    private static final byte CMD = (byte) 0xff;
    private static final byte SE = (byte) 0xf0;           /* 240: Sub negotiation end */
    private static final byte SB = (byte) 0xfa;           /* 250: Sub negotiation begin */
    private static final byte WILL = (byte) 0xfb;
    private static final byte WONT = (byte) 0xfc;
    private static final byte DO = (byte) 0xfd;
    private static final byte DONT = (byte) 0xfe;
    private static final byte CMD_ECHO = 1;
    private static final byte CMD_WINDOW_SIZE = 31;
    private static final byte CMD_TERMINAL_TYPE = 24;
    private static final byte TERMINAL_TYPE_IS = 0;

    private Socket sock = null;
    private SSLSocket sslsock = null;

    private String host = "";

    public String get_host(){
        return this.host;
    }

    public TerminalClientTelnet(TerminalSession session){
        super(session);
        init();
    }

    public TerminalClientTelnet(TerminalClient tclient,TerminalData tdata){
        super(tdata,tclient);

        init();
    }

    /**
     * Starts with WAS_STARTED cleared and registers this object with the terminal client in
     * TELNET_MODE, so output is sent but not echoed locally until the receive loop changes the
     * mode.
     */
    private void init(){
        this.tclient.WAS_STARTED=false;
        this.tclient.setClient(this,true);
        this.tdata.setWindowSize();
    }

    @Override
    public int ssl_connect(String _host,int port) {
        host = _host;
        int r=-1;

        try {
            sslsock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            sslsock.startHandshake();
            // After the handshake, the certificate is checked against the host name with the
            // default HTTPS verifier. A mismatch closes the socket and throws, and the catch below
            // turns that into a -1 result.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsock.getSession())) {
                sslsock.close();
                sslsock = null;
                throw new SSLPeerUnverifiedException(host);
            }

            is = new DataInputStream(sslsock.getInputStream());
            os = new DataOutputStream(sslsock.getOutputStream());

            r=0;
        } catch (Exception e) {

        }
        // r is 0 only when both streams were opened, so the receive thread and connect listener
        // start only on success; the method returns either 0 or -1.
        if(r!=-1) {
            this.tclient.WAS_STARTED = true;
            new Thread(new Runnable() {
                public void run() {
                    telnet_recv_loop();
                }
            }).start();
            tclient.onConnect();
        }

        return r;
    }

    @Override
    public int connect(String _host,int port) {
        host = _host;
        int r=-1;

        try {
            sock = new Socket();
            // Gives up after 3000 milliseconds if the host does not accept the connection.
            sock.connect(new InetSocketAddress(host, port),3000);

            is = new DataInputStream(sock.getInputStream());
            os = new DataOutputStream(sock.getOutputStream());

            r=0;
        } catch (Exception e) {

        }

        if(r!=-1) {
            this.tclient.WAS_STARTED = true;
            new Thread(new Runnable() {
                public void run() {
                    telnet_recv_loop();
                }
            }).start();
            tclient.onConnect();
        }

        return r;
    }

    @Override
    public void close_connection() {
        super.close_connection();
        try {
            if (is != null) is.close();
            if (os != null) os.close();
            if (sock != null) sock.close();
            if (sslsock != null) sslsock.close();
            is = null;
            os = null;
            sock = null;
            sslsock = null;
        } catch (Exception e) {}
        this.tclient.WAS_STARTED=false;
    }

    private void telnet_recv_loop(){
        // Local echo stays on until the first command byte arrives. Any telnet command from the
        // server switches TELNET_MODE on for the rest of the session.
        this.tclient.TELNET_MODE=false;
        try {
            byte[] buf = new byte[1024];
            // Reads one byte at a time, so a command byte is seen before anything that follows it.
            while (this.tclient.WAS_STARTED && is.read(buf, 0, 1) > 0) {
                if(buf[0]==CMD) {
                    this.tclient.TELNET_MODE = true;
                    // A command is taken as three bytes: IAC, the verb and the option.
                    is.read(buf,1,2);
                    synchronized (client_write_lock) {
                        negotiate(buf, 3);
                    }
                } else {
                    this.tclient.termWrite(buf, 0, 1);
                    // Until a command has arrived, everything else already readable is copied in
                    // bulk. termWrite blocks while the queue is full, so the inner loop runs until
                    // all of it is queued.
                    if(!this.tclient.TELNET_MODE&&is.available()>0){
                        int read = is.read(buf, 0, buf.length);
                        int written=0;
                        int offset=0;
                        while (read>0) {
                            if ((written=this.tclient.termWrite(buf,offset, read))>0) {
                                offset += written;
                                read -= written;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }catch(IOException ignored){}
        // Reached at end of stream, on an I/O error, or once WAS_STARTED is cleared. The notice is
        // queued for display before the disconnect listener runs.
        this.tclient.termWrite("\r\nConnection closed".getBytes());
        this.tclient.WAS_STARTED=false;
        this.tclient.onDisconnect();
    }

    @Override
    public void updateWindowSize(){
        tdata.setWindowSize();

        // Announces and sends the new size only after telnet commands have been seen and while a
        // stream is open. The bytes go through the write queue, with each dimension sent as index
        // 1, then index 0, of the array from Utils.short_to_byte.
        if (this.tclient.TELNET_MODE&& os != null) {
            byte[] width = Utils.short_to_byte(tdata.term_real_width);
            byte[] height = Utils.short_to_byte(tdata.term_real_height);
            clientWrite(new byte[]{CMD, WILL,CMD_WINDOW_SIZE, CMD, SB,CMD_WINDOW_SIZE, width[1], width[0], height[1], height[0], CMD, SE});
        }
    }

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public int get_session_type(){
        return 1;
    }

    private void negotiate(byte[] buf,int length) {
        try {
            // Window-size and terminal-type requests are accepted and answered with the current
            // size or with session_type. Sub-negotiations from the server are skipped up to the
            // next SE byte.
            if (buf[1] == DO && buf[2] == CMD_WINDOW_SIZE) {
                tdata.setWindowSize();
                byte[] width = Utils.short_to_byte(tdata.term_real_width);
                byte[] height = Utils.short_to_byte(tdata.term_real_height);
                os.write(new byte[]{CMD, WILL, CMD_WINDOW_SIZE});
                os.write(new byte[]{CMD, SB, CMD_WINDOW_SIZE, width[1], width[0], height[1], height[0], CMD, SE});
            } else if (buf[1] == DO && buf[2] == CMD_TERMINAL_TYPE) {
                os.write(new byte[]{CMD, WILL, CMD_TERMINAL_TYPE});
                os.write(new byte[]{CMD, SB, CMD_TERMINAL_TYPE, TERMINAL_TYPE_IS});
                os.write(this.session_type.getBytes());
                os.write(new byte[]{CMD, SE});
            } else if(buf[1] == SB) {
                while(is.readByte()!=SE);
            }else {
                // Any other request is answered by rewriting the three bytes in place: DO becomes
                // WONT and WILL becomes DO. So IAC DO 1 is answered with IAC WONT 1, IAC WILL 1
                // with IAC DO 1, and other verbs are sent back unchanged.
                for (int i = 0; i < length; i++) {
                    if (buf[i] == DO) {
                        buf[i] = WONT;
                    } else if (buf[i] == WILL) {
                        buf[i] = DO;
                    }
                }
                os.write(buf,0,length);
            }
        } catch (IOException e) {}
    }
}
