package com.zalneto.hexedit.terminal;

/**
 * One terminal session: the screen data, the link to the client and the parser thread that moves
 * the client's output into the data.
 */
public class TerminalSession {
    TerminalData tdata = new TerminalData();
    TerminalClient termclient = new TerminalClient();
    private TerminalParser parser = new TerminalParser(tdata, termclient);
    private TerminalClientTemplate client;

    public interface SessionListener extends TerminalData.SessionListener {
        void onConnect();
        void onDisconnect();
    }

    public TerminalSession() {
        parser.start();
    }

    public void setSessionListener(final SessionListener listener) {
        tdata.listener = listener;
        termclient.setOnConnectListener(new TerminalClient.OnConnectListener() {
            @Override public void onConnect() { listener.onConnect(); }
        });
        termclient.setOnDisconnectListener(new TerminalClient.OnDisconnectListener() {
            @Override public void onDisconnect() { listener.onDisconnect(); }
        });
    }

    public void setClient(TerminalClientTemplate client) {
        this.client = client;
    }

    public int connect() {
        return client.connect();
    }

    /**
     * The client stops before the parser, so the reader never waits on a parser that has gone.
     */
    public void close_connection() {
        if (client != null) client.close_connection();
        parser.stopParser();
    }
}
