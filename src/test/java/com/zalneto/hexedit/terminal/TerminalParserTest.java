package com.zalneto.hexedit.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The session's parser turning shell output into the 40 x 10 screen a TerminalView shows. */
public class TerminalParserTest {
    private TerminalSession session;
    private int marks;

    @Before
    public void setUp() {
        session = new TerminalSession();
        TerminalData d = session.tdata;
        // as TerminalView sizes it
        d.width_cnt = 40;
        d.setMaxTermWidth(40);
        d.lines_count = 10;
        d.setWindowSize();
        d.clear();
    }

    @After
    public void tearDown() {
        session.close_connection();
    }

    /** Feeds output as the read loop does and waits until the parser has taken all of it. */
    private String[] feed(String out) throws InterruptedException {
        String mark = "m" + ++marks;
        session.termclient.termWrite((out + "\033]0;" + mark + "\007").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < 500 && !mark.equals(session.tdata.title); i++) Thread.sleep(10);
        assertEquals(mark, session.tdata.title);
        return Screens.rows(session.tdata);
    }

    @Test
    public void colorsAndEffects() throws InterruptedException {
        feed("\033[31mR\033[1;38;5;200mX\033[48;5;21mY\033[0mZ");
        char[][] l = new char[10][40];
        byte[][] bkg = new byte[10][40], fore = new byte[10][40], fx = new byte[10][40];
        session.tdata.fillViewBuffer(l, bkg, fore, fx);
        assertEquals("RXYZ", new String(l[0], 0, 4));
        assertEquals(0xFFCD0000, Colors.getColor(fore[0][0]));
        assertEquals(0xFFFF00D7, Colors.getColor(fore[0][1]));
        assertEquals(1, fx[0][1]);
        assertEquals(0xFF0000FF, Colors.getColor(bkg[0][2]));
        assertEquals(0xFFFF00D7, Colors.getColor(fore[0][2]));
        // reset: white on black, no effect
        assertEquals(0xFFFFFFFF, Colors.getColor(fore[0][3]));
        assertEquals(0xFF000000, Colors.getColor(bkg[0][3]));
        assertEquals(0, fx[0][3]);
    }

    @Test
    public void cursorMovesWrapAndScroll() throws InterruptedException {
        String[] s = feed("\033[5;10HA\033[2AB\033[99BC\rD\033[3GE\bF\033[1;40HJK");
        assertEquals("         A", s[4]);
        assertEquals("          B", s[2]);
        assertEquals("D F        C", s[9]);
        assertEquals('J', s[0].charAt(39));
        assertEquals("K", s[1]);
        // a line feed on the last row scrolls the screen up; the column stays
        s = feed("\033[10;12H\nL");
        assertEquals("D F        C", s[8]);
        assertEquals("           L", s[9]);
        // an empty first parameter keeps its default row; next line goes to the start of one row below
        s = feed("\033[2J\033[;5HA\033EB");
        assertEquals("    A", s[0]);
        assertEquals("B", s[1]);
        // forward stops at the last column
        s = feed("\033[999CC");
        assertEquals('C', s[1].charAt(39));
    }

    @Test
    public void insertDeleteAndEraseKeepTheRestOfTheScreen() throws InterruptedException {
        feed("r0\r\nr1\r\nr2\r\nr3\r\nr4\r\nr5\r\nr6\r\nr7\r\nr8\r\nr9\033[4;7r");
        // more lines than the scroll region holds below the cursor
        String[] s = feed("\033[6;1H\033[5M");
        assertEquals("r4", s[4]);
        assertEquals("", s[5]);
        s = feed("\033[5;1H\033[9L");
        assertEquals("r3", s[3]);
        assertEquals("", s[6]);
        assertEquals("r7", s[7]);
        // erase one character right of column 1
        s = feed("\033[1;2H\033[X");
        assertEquals("r", s[0]);
    }

    @Test
    public void shrinkingToTheCursorRowBringsTheCursorBack() throws InterruptedException {
        feed("\033[5;1Hfive\r");
        TerminalData d = session.tdata;
        d.lines_count = 4;
        d.setWindowSize();
        assertEquals("x", feed("x")[0]);
    }

    @Test
    public void privateModesSwitchTheScreenAndTheCursor() throws InterruptedException {
        feed("main");
        String[] s = feed("\033[?1049halt");
        assertEquals("alt", s[0]);
        s = feed("\033[?1049l!");
        assertEquals("main!", s[0]);
        // the cursor hidden, then shown again
        feed("\033[?25l\033[?25h");
        assertTrue(session.tdata.displayCursor);
    }

    @Test
    public void aByte0xFFDoesNotStopTheParser() throws InterruptedException {
        String[] s = feed("a\u00FFb");
        assertEquals('b', s[0].charAt(2));
    }
}
