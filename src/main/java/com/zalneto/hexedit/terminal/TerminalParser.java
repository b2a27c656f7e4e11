/*
 * Runs as a thread that pulls bytes one at a time from a TerminalClient and turns them into
 * changes on a TerminalData. Printable bytes are decoded (UTF-8 or the special graphics table) and
 * written at the cursor, and control bytes move the cursor or switch G0/G1. In TELNET_MODE, escape
 * sequences are dispatched to the do_* handlers. CSI handlers share the params buffer that
 * read_args fills and get_arg or do_sgr reads back, so a handler works on whatever its latest
 * read_args call stored. OSC data goes through a separate byte buffer with its own read position.
 * Stopping clears WAS_STARTED; the next nextByte call then throws StopException, which ends the
 * loop in parser.
 */
package com.zalneto.hexedit.terminal;

import java.nio.charset.Charset;
import java.util.Arrays;

public class TerminalParser extends Thread
{

    /**
     * Thrown by nextByte once the parser is stopped, so a handler deep inside a sequence unwinds
     * straight to the catch in parser without reading further bytes.
     */
    private class StopException extends RuntimeException
    {
    }

    /**
     * Parameters beyond this many in one CSI sequence are still read by read_args but are neither
     * stored nor counted.
     */
    private static final int MAX_PARAMS_COUNT  = 24;
    /**
     * Marks a parameter slot that was empty or not given; read_args can never produce a negative
     * value from digits, so -1 cannot be confused with a real parameter.
     */
    private static final int PARAM_DEF_VALUE   = -1;
    /**
     * When an OSC payload is longer than this, buffering stops; read_osc_args then returns, and
     * the remaining payload bytes up to the BEL are read by the main loop as ordinary input.
     */
    private static final int MAX_OSC_PARAMS_LENGTH = 256;
    /**
     * Byte handed to tclient.termWrite by stopParser.
     */
    private static final byte PARSER_EXIT_CODE = -1;
    private        int[]     params            = new int[MAX_PARAMS_COUNT]; // ESC's read
    private        byte[]    osc_params        = new byte[MAX_OSC_PARAMS_LENGTH];
    /**
     * Number of payload bytes stored in osc_params by the last read_osc_args call;
     * read_osc_arg_string never reads past it.
     */
    private        int       osc_read_index    = 0;
    /**
     * Read position of read_osc_arg_string within osc_params; each call leaves it just past the
     * separator it stopped on.
     */
    private        int       osc_param_index   = 0;

    /**
     * Parameter count after trailing empty fields are trimmed; do_sgr relies on it to tell a bare
     * ESC[m from a list with empty fields.
     */
    private int params_count; // ESC's read

    private TerminalData tdata;

    /**
     * Cleared by stopParser; both the loop in parser and nextByte test it, so a stop takes effect
     * at the next byte read.
     */
    private boolean WAS_STARTED = true;

    private TerminalClient tclient;

    /**
     * Chooses whether bytes of 0x80 and above start a UTF-8 sequence or are cast to char directly;
     * toggled by ESC % @ and ESC % G.
     */
    private boolean utf8Mode = true; // Use UTF-8 per default

    private static final int CHAR_SET_UK = 0;
    private static final int CHAR_SET_ASCII = 1;
    private static final int CHAR_SET_SPECIAL_GRAPHICS = 2;
    private static final int CHAR_SET_ALT_STANDARD = 3;
    private static final int CHAR_SET_ALT_SPECIAL_GRAPICS = 4;
    /**
     * Which of G0/G1 is currently invoked; set by SI/SO and by SGR 10/11.
     */
    private boolean alternativeCharset = false; // false for G0, true for G1
    /**
     * Cached result of computeEffectiveCharSet, which must run whenever charSet or
     * alternativeCharset changes, otherwise nextChar keeps using the old mapping.
     */
    private boolean useAlternativeCharset = false;
    /**
     * Indexed by alternativeCharset (0 for G0, 1 for G1); with these defaults SO alone switches
     * output to the special graphics table.
     */
    private int[] charSet = {CHAR_SET_ASCII, CHAR_SET_SPECIAL_GRAPHICS}; // character sets of G0 and G1

    /**
     * Lookup used by nextChar for bytes 0 to 127 while special graphics is in effect; entries not
     * overwritten below map a byte to the same character.
     */
    private static final char[] mSpecialGraphicsCharMap = new char[128];

    static
    {
        // Start as identity so any byte without a special glyph prints unchanged.
        for (char i=0 ; i<128 ; ++i)
            mSpecialGraphicsCharMap[i] = i;

        mSpecialGraphicsCharMap['_'] = ' ';
        mSpecialGraphicsCharMap['b'] = '\u2409';
        mSpecialGraphicsCharMap['c'] = '\u240c';
        mSpecialGraphicsCharMap['d'] = '\u240d';
        mSpecialGraphicsCharMap['e'] = '\u240a';
        mSpecialGraphicsCharMap['f'] = '°';
        mSpecialGraphicsCharMap['g'] = '±';
        mSpecialGraphicsCharMap['h'] = '\u2424';
        mSpecialGraphicsCharMap['i'] = '\u240b';
        mSpecialGraphicsCharMap['j'] = '\u2518';
        mSpecialGraphicsCharMap['k'] = '\u2510';
        mSpecialGraphicsCharMap['l'] = '\u250c';
        mSpecialGraphicsCharMap['m'] = '\u2514';
        mSpecialGraphicsCharMap['n'] = '\u253c';
        mSpecialGraphicsCharMap['o'] = '\u23ba';
        mSpecialGraphicsCharMap['p'] = '\u23bb';
        mSpecialGraphicsCharMap['q'] = '\u2500';
        mSpecialGraphicsCharMap['r'] = '\u23bc';
        mSpecialGraphicsCharMap['s'] = '\u23bd';
        mSpecialGraphicsCharMap['t'] = '\u251c';
        mSpecialGraphicsCharMap['u'] = '\u2524';
        mSpecialGraphicsCharMap['v'] = '\u2534';
        mSpecialGraphicsCharMap['w'] = '\u252c';
        mSpecialGraphicsCharMap['x'] = '\u2502';
        mSpecialGraphicsCharMap['y'] = '≤';
        mSpecialGraphicsCharMap['z'] = '≥';
        mSpecialGraphicsCharMap['{'] = 'π';
        mSpecialGraphicsCharMap['|'] = '≠';
        mSpecialGraphicsCharMap['}'] = '£';
        mSpecialGraphicsCharMap['~'] = '\u2022';
        mSpecialGraphicsCharMap['`'] = '\u2b25';   // ◆
        mSpecialGraphicsCharMap['-'] = '\u25b2';   // ▲
        mSpecialGraphicsCharMap['.'] = '\u25bc';   // ▼
        mSpecialGraphicsCharMap[','] = '\u25c0';   // ◀
        mSpecialGraphicsCharMap['+'] = '\u25b6';   // ▶
        mSpecialGraphicsCharMap['a'] = '\u2592';
        mSpecialGraphicsCharMap['0'] = '\u2588';
        // This second assignment to 'h' replaces the one made earlier, so '#' is what the table
        // keeps for 'h'.
        mSpecialGraphicsCharMap['h'] = '#';
    }

    /**
     * Only stores the collaborators; parsing begins when the thread is started and run calls
     * parser.
     */
    public TerminalParser(TerminalData tdata, TerminalClient tclient)
    {
        this.tdata = tdata;
        this.tclient = tclient;
    }

    /**
     * Thread entry point; returns once parser ends after a stop.
     */
    @Override
    public void run()
    {
        parser();
    }

    /**
     * Clears the run flag before writing PARSER_EXIT_CODE through tclient.termWrite, so the next
     * read in nextByte or the check in parser sees the flag already false and stops instead of
     * handling that byte.
     */
    public void stopParser()
    {
        WAS_STARTED = false;
        tclient.termWrite(new byte[]{PARSER_EXIT_CODE});
    }

    /**
     * Returns the stored parameter, or the caller's default when the slot is empty. For example
     * ESC[H leaves slots 0 and 1 at -1, so the 'H' handler gets 1 and 1 and moves the cursor to
     * row 0, column 0. The index must be below MAX_PARAMS_COUNT.
     */
    private int get_arg(int index, int default_value)
    {
        if (params[index] != PARAM_DEF_VALUE)
        {
            return params[index];
        }
        return default_value;
    }

    /**
     * Reads semicolon-separated decimal parameters and returns the first byte that is neither a
     * digit nor ';', which is the final or intermediate byte of the sequence. For "1;;5m" it
     * stores 1, -1, 5 with params_count 3 and returns 'm'; for "5;m" the empty trailing field is
     * trimmed, leaving params_count 1.
     */
    private byte read_args()
    {
        byte ch;
        int value;
        boolean hasDigits;
        params_count = 0;
        // Resetting every slot means get_arg sees the default for any parameter the sequence did
        // not give.
        Arrays.fill(params, PARAM_DEF_VALUE);
        do
        {
            value = 0;
            hasDigits = false;
            for (;;)
            {
                ch = nextByte();
                if ((ch >= '0') && (ch <= '9'))
                {
                    int digit = ch - '0';
                    // Saturates instead of overflowing: value*10+digit fits exactly when value is
                    // at most (MAX_VALUE-digit)/10, otherwise the result is clamped to
                    // Integer.MAX_VALUE.
                    value = (value <= (Integer.MAX_VALUE - digit) / 10) ? value * 10 + digit : Integer.MAX_VALUE;
                    hasDigits = true;
                }
                else
                {
                    break;
                }
            }
            // an empty parameter keeps its slot with the default value
            if (params_count < MAX_PARAMS_COUNT)
            {
                if (hasDigits) params[params_count] = value;
                params_count++;
            }
        } while (ch == ';');
        // trailing empty parameters are not counted
        while ((params_count > 0) && (params[params_count - 1] == PARAM_DEF_VALUE))
            params_count--;
        return ch;
    }

    /**
     * Buffers an OSC payload until BEL (7) or until MAX_OSC_PARAMS_LENGTH bytes, and resets both
     * OSC indexes for the readers. The BEL is consumed but not stored.
     */
    private void read_osc_args()
    {
        byte ch;
        osc_read_index = 0;
        osc_param_index = 0;

        ch = nextByte();
        while ((osc_read_index < MAX_OSC_PARAMS_LENGTH) && (ch != 7))
        {
            osc_params[osc_read_index] = ch;
            ch = nextByte();
            osc_read_index++;
        }

        // The -1 marker after the data is written only when there is room; the readers stop at
        // osc_read_index in any case.
        if (osc_read_index < MAX_OSC_PARAMS_LENGTH)
            osc_params[osc_read_index] = -1;
    }

    /**
     * Collects bytes up to the separator or the end of the buffered data, one char per byte by a
     * plain cast, then steps past the separator so the next call starts on the following field.
     * Passing -1 as separator takes the rest of the data unless a 0xFF byte appears in it.
     */
    private String read_osc_arg_string(int separator)
    {
        String t = "";
        while (osc_param_index < osc_read_index)
        {
            if (osc_params[osc_param_index] == separator)
            {
                break;
            }
            t = t + (char) osc_params[osc_param_index];
            osc_param_index++;
        }
        osc_param_index++;
        return t;
    }

    /**
     * Parses the next field as a decimal number; an empty or non-numeric field gives
     * PARAM_DEF_VALUE, which no OSC code matches.
     */
    private int read_osc_arg_int(int separator)
    {
        try
        {
            return Integer.parseInt(read_osc_arg_string(separator));
        }
        catch (NumberFormatException e)
        {
            return PARAM_DEF_VALUE;
        }
    }

    /**
     * Erases within the cursor's row: mode 0 from the cursor to the display width, mode 1 from
     * column 0 to the cursor, and mode 2 the whole row as a one-row clear_in_term range. Other
     * modes do nothing.
     */
    private void erase_line(int xcursor, int ycursor, int mode)
    {
        switch (mode)
        {
            case 0:
                tdata.clear_in_line(ycursor, xcursor, tdata.getDisplayWidth());
                break;
            case 1:
                tdata.clear_in_line(ycursor, 0, xcursor);
                break;
            case 2:
                tdata.clear_in_term(ycursor,ycursor+1);
        }
    }

    /* Clear the terminal screen:

       0 ... from cursor to end of screen

       1 ... from start of screen to cursor

       2 ... entire screen
     */
    private void clear_term(int x, int y, int mode)
    {
        switch (mode)
        {
            case 0:
                // Mode 0 is passed through, so the cursor row is cleared from the cursor onward
                // before the rows below it.
                erase_line(x, y, mode);
                tdata.clear_in_term(y + 1, tdata.getDisplayHeight());
                break;
            case 1:
                // Mode 1 clears the start of the cursor row, then the rows from 0 up to y.
                erase_line(x, y, mode);
                tdata.clear_in_term(0, y);
                break;
            case 2:
                tdata.clear_in_term(0, tdata.getDisplayHeight());
                break;
        }
    }

    // parser routine
    // not all escape sequences are implemented

    private void parser()
    {
        int ich;
        byte letter;
        try {
            // Each pass reads one byte and handles it completely, reading more bytes itself when
            // that byte starts an escape sequence or a UTF-8 character.
            while (WAS_STARTED)
            {
                ich = nextByte();

                // Checked again after the read returns, because the flag may have been cleared
                // while the read was in progress.
                if (!WAS_STARTED)
                {
                    // Thread must be stopped
                    break;
                }

                if (tclient.TELNET_MODE)
                {
                    // Convert 8bit escape codes to 7bit
                    if( (ich & 0x80) == 0x80)
                    {
                        int code = ich & 0x7F;
                        if(code <= 0x1F)
                        {
                            tclient.pushByte((byte) 0x1B);
                            tclient.pushByte((byte) (code + 0x40));
                            // The original byte is dropped, and need_invalidate is not set on this
                            // pass.
                            continue;
                        }
                    }
                }

                if (ich == 8)
                {
                    // Backspace moves one column left; no clamping at column 0 happens in this
                    // method.
                    tdata.setCursorX(tdata.getCursorX()-1);
                }
                else if (ich == 9)
                    tdata.setCursorX(tdata.next_tab(tdata.getCursorX()));
                else if ((ich == 10) || (ich == 11))
                {
                    line_feed();
                    // Outside TELNET_MODE a line feed also returns to column 0.
                    if (!tclient.TELNET_MODE)
                        tdata.setCursorX(0);
                }
                else if (ich == 13)
                {
                    tdata.setCursorX(0);
                }
                else if (ich == 0x0E)
                {
                    // set g1
                    setAltCharSet(true);
                }
                else if (ich == 0x0F)
                {
                    // set g0
                    setAltCharSet(false);
                }
                else if (ich == 7)
                {
                    // bell is ignored
                    continue;
                }
                else
                {
                // ESC starts a sequence only in TELNET_MODE; otherwise 27 falls through to the
                // else branch and is skipped there as a control byte. An ESC followed by a byte
                // not listed below is consumed together with that byte and ignored.
                if ((tclient.TELNET_MODE) && (ich == 27))
                {
                    letter = nextByte();

                    switch (letter)
                    {
                        case '[':
                            do_esc_left();
                            break;
                        case '%':
                            do_percent();
                            break;
                        case '#': // ignore
                            do_grid();
                            break;
                        case '(': // designate G0 character set
                            do_left_paren();
                            break;
                        case ')': // designate G1 character set
                            do_right_paren();
                            break;
                        case 'E': // Next line
                            tdata.setCursorX(0);
                            line_feed();
                            break;
                        case 'D': // Index
                            line_feed();
                            break;
                        case 'M': // Reverse Index
                            // At or above the top margin, the region scrolls down by inserting a
                            // blank line at the top margin; elsewhere the cursor only moves up a
                            // row.
                            if(tdata.getCursorY() <= tdata.getMarginTop())
                                tdata.insert_lines(tdata.getMarginTop(), 1);
                            else tdata.setCursorY(tdata.getCursorY() - 1);
                            break;
                        case '7': // save terminal state
                            tdata.saveCursor();
                            break;
                        case '8': // load terminal state
                            tdata.restoreCursor();
                            break;
                        case 'H': // tab set
                            tdata.set_tab(tdata.getCursorX());
                            break;
                        case 'F':
                            // Goes to the last row inside the scroll region, since rows run up to
                            // but not including the bottom margin.
                            tdata.setCursorY(tdata.getMarginBottom() - 1);
                            tdata.setCursorX(0);
                            break;
                        case 'Z':
                            // DEC private identification
                            sendDeviceAttributes();
                            break;
                        case ']':
                            // Operating system command
                            do_osc();
                            break;
                    }
                }
                else
                {
                    // It was not the escape symbol
                    int codeValue = ich & 0xFF;

                    // skip control characters
                    if (codeValue < 32)
                    {
                        // Bytes 0 to 31 with no handler above, including ESC outside TELNET_MODE,
                        // are dropped; bytes 0x80 and above become 128 to 255 after the mask and
                        // are kept as text.
                        continue;
                    }

                    // Wrapping is deferred: after a write in the last column the cursor sits at
                    // the display width, and only the next printable byte triggers the line feed
                    // and the return to column 0.
                    if (tdata.getCursorX() >= tdata.getDisplayWidth())
                    {
                        line_feed();
                        tdata.setCursorX(0);
                    }

                    // Usual character
                    tdata.write(nextChar((byte) ich), tdata.getCursorX(), tdata.getCursorY());
                    // nextChar may consume further bytes for a UTF-8 sequence, but the cursor
                    // still advances one column per character written.
                    tdata.setCursorX(tdata.getCursorX() + 1);
                }
            }
                // Reached after every handled byte except those that took a continue, so the
                // display is flagged for repaint once per byte.
                tdata.need_invalidate = true;
            }
        } catch (StopException e) {
            // Exit
        }
    }

    /**
     * Single entry point for input bytes. Because the flag is checked first, no byte is read after
     * stopParser, and the thrown StopException ends parsing from any depth.
     */
    private byte nextByte()
    {
        if (!WAS_STARTED)
            throw new StopException();
        return tclient.nextByte();
    }

    /**
     * Special graphics applies only to bytes 0 to 127, so the table index is always in range.
     * Otherwise a negative byte starts UTF-8 decoding when utf8Mode is on, and any other byte is
     * cast directly.
     */
    private char nextChar(byte firstInputByte)
    {
        if (useAlternativeCharset && firstInputByte >= 0)
            return mSpecialGraphicsCharMap[firstInputByte];

        if (utf8Mode && firstInputByte < 0)
        {
            return nextUTF8Char(firstInputByte);
        } else {
            return (char) firstInputByte;
        }
    }

    /**
     * Reads the continuation bytes that the lead byte announces (110xxxxx one, 1110xxxx two,
     * 11110xxx three), decodes them with the UTF-8 charset and returns the first UTF-16 unit. If
     * any continuation byte lacks the 10xxxxxx pattern, the bytes already read are dropped and a
     * space is returned. A lead byte that fits none of the patterns is decoded alone, and the
     * String constructor turns it into its replacement character. Example: C3 A9 passes the
     * two-byte check and decodes to 'é'.
     */
    private char nextUTF8Char(byte byte1) {
        int length = 1;
        byte buf[] = {byte1, 0, 0, 0};
        // check if start char is UTF-8 char
        if (byte1 < 0)
        {
            // read additional bytes
            if ((byte1 & (byte)0xE0) == (byte)0xC0)
            {
                // two bytes
                buf[1] = nextByte();
                if ((buf[1] & 0xC0) != 0x80)
                    return ' ';
                length = 2;
            } else if ((byte1 & (byte)0xF0) == (byte)0xE0)
            {
                // three bytes
                buf[1] = nextByte();
                buf[2] = nextByte();
                if (((buf[1] & 0xC0) != 0x80) || ((buf[2] & 0xC0) != 0x80))
                    return ' ';
                length = 3;
            } else if ((byte1 & (byte)0xF8) == (byte)0xF0)
            {
                // four bytes
                buf[1] = nextByte();
                buf[2] = nextByte();
                buf[3] = nextByte();
                if (((buf[1] & 0xC0) != 0x80) || ((buf[2] & 0xC0) != 0x80) || ((buf[3] & 0xC0) != 0x80))
                    return ' ';
                length = 4;
            }
        }

        String s = new String(buf, 0, length, Charset.forName("UTF-8"));
        return s.charAt(0);
    }

    /**
     * Moves the cursor one row down. When that would reach the bottom margin, the top row of the
     * region is passed to scrollSave and then deleted, and the cursor stays on the last region
     * row. For example, with margins 0 and 24 and the cursor on row 23, row 24 is out of the
     * region, so the region scrolls and the cursor stays on 23.
     */
    private void line_feed()
    {
        int ycursor = tdata.getCursorY() + 1;
        int bottom  = tdata.getMarginBottom();

        if (ycursor >= bottom)
        {
            tdata.scrollSave(tdata.getMarginTop());
            tdata.delete_lines(tdata.getMarginTop(), 1);
            ycursor = bottom - 1;
        }
        tdata.setCursorY(ycursor);
    }

    private void do_left_paren()
    {
        selectCharSet(0);
    }

    private void do_right_paren()
    {
        selectCharSet(1);
    }

    /**
     * Reads the designator byte after ESC ( or ESC ). Only special graphics changes output; UK and
     * the alternate sets are recorded but print as plain bytes. An unknown designator is consumed
     * and leaves the set unchanged.
     */
    private void selectCharSet(int charSetIndex)
    {
        byte b = nextByte();
        switch (b)
        {
            case 'A' /* UK */: charSet[charSetIndex] = CHAR_SET_UK; break;
            case 'B' /* US */: charSet[charSetIndex] = CHAR_SET_ASCII; break;
            case '0' /* Special Graphics */: charSet[charSetIndex] = CHAR_SET_SPECIAL_GRAPHICS; break;
            case '1' /* Alt Standard */: charSet[charSetIndex] = CHAR_SET_ALT_STANDARD; break;
            case '2' /* Alt Special Graphics */: charSet[charSetIndex] = CHAR_SET_ALT_SPECIAL_GRAPICS; break;
            default: return;
        }
        computeEffectiveCharSet();
    }

    private void setAltCharSet(boolean isAlt)
    {
        alternativeCharset = isAlt;
        computeEffectiveCharSet();
    }

    private void computeEffectiveCharSet()
    {
        int ch = charSet[alternativeCharset ? 1 : 0];
        useAlternativeCharset = (ch == CHAR_SET_SPECIAL_GRAPHICS);
    }

    /**
     * Handles a CSI sequence after ESC [. A leading '?' is not a digit, so read_args returns it at
     * once with no parameters, and do_question then reads the parameters itself; for example
     * ESC[?25h reaches do_question, which reads 25 and 'h'.
     */
    private void do_esc_left()
    {
        byte letter;
        // read the parameters
        letter = read_args();

        // skip intermediate bytes
        while ((letter >= 0x20) && (letter <= 0x2f))
          letter = nextByte();

        switch (letter)
        {
            case 'c':
                // Device attributes
                sendDeviceAttributes();
                break;
            case 'P':
                tdata.delete_characters(tdata.getCursorY(), tdata.getCursorX(), get_arg(0, 1));
                break;
            case 'X': // Erase characters
                // Erases n cells starting at the cursor, with the end capped at the display width.
                tdata.clear_in_line(tdata.getCursorY(), tdata.getCursorX(), Math.min(tdata.getCursorX() + get_arg(0, 1), tdata.getDisplayWidth()));
                break;
            case 'S': // Scroll up
                // Both scroll commands work on the region: lines are deleted or inserted at the
                // top margin, not at the cursor.
                tdata.delete_lines(tdata.getMarginTop(), get_arg(0, 1));
                break;
            case 'T': // Scroll down
                tdata.insert_lines(tdata.getMarginTop(), get_arg(0, 1));
                break;
            case 'Z':
                tdata.setCursorX(tdata.prev_tab(tdata.getCursorX()));
                break;
            case 'g':
                switch(get_arg(0,0))
                {
                    case 0: tdata.clear_tab(tdata.getCursorX()); break;
                    case 3: tdata.clear_all_tabs(); break;
                }
                break;
            case 'F':
                tdata.setCursorX(0);
                tdata.setCursorY(tdata.getCursorY() - get_arg(0, 1));
                break;
            case 'E':
                tdata.setCursorX(0);
                tdata.setCursorY(tdata.getCursorY() + get_arg(0, 1));
                break;
            case 'h': // Set mode
                set_mode(true);
                break;
            case 'l': // Reset mode
                set_mode(false);
                break;
            case '@': // Insert n blank characters
                
                tdata.insert_characters(tdata.getCursorY(),tdata.getCursorX(), get_arg(0, 1));
                break;
            case 'L': // Insert n lines
                tdata.insert_lines(tdata.getCursorY(), get_arg(0, 1));
                break;
            case 'M': // Delete n lines
                tdata.delete_lines(tdata.getCursorY(), get_arg(0, 1));
                break;
            case 'A': // Cursor Up
                // Cursor up and down stop at the scroll margins and cursor forward stops at the
                // last column; cursor backward is not clamped here.
                tdata.setCursorY(Math.max(tdata.getMarginTop(),tdata.getCursorY() - get_arg(0, 1)));
                break;
            case 'B': // Cursor Down
                tdata.setCursorY(Math.min(tdata.getMarginBottom()-1,tdata.getCursorY() + get_arg(0, 1)));
                break;
            case 'C': // Cursor Forward
                tdata.setCursorX(Math.min(tdata.getDisplayWidth()-1,tdata.getCursorX() + get_arg(0, 1)));
                break;
            case 'D': // Cursor Backward
                tdata.setCursorX(tdata.getCursorX() - get_arg(0, 1));
                break;
            case 'H':
            case 'f':
                // Parameters are one-based while TerminalData coordinates are zero-based, so
                // ESC[5;10H puts the cursor on row 4, column 9.
                tdata.setCursorY(get_arg(0, 1) - 1);
                tdata.setCursorX(get_arg(1, 1) - 1);
                break;
            case 'd': // Line position absolute
                tdata.setCursorY(get_arg(0, 1) - 1);
                break;
            case 'G':
                tdata.setCursorX(get_arg(0, 1) - 1);
                break;
            case 'r':   //setup scrolling region: top, bottom
                // The region is forced to at least two rows inside the display. With a height of
                // 24, ESC[5;10r gives top 4 and bottom 10, ESC[r gives 0 and 24, and ESC[10;5r
                // gives top 9 and bottom 11, because bottom is raised to top+2.
                int top = Math.max(0,Math.min(get_arg(0,1)-1,tdata.getDisplayHeight()-2));
                int bottom = Math.max(top+2,Math.min(get_arg(1,tdata.getDisplayHeight()), tdata.getDisplayHeight()));
                tdata.setMargins(top,bottom);
                break;
            case 's':   // Save cursor position
                tdata.saveCursor();
                break;
            case 'u':   // Restore cursor position
                tdata.restoreCursor();
                break;
            case 'J': // Clear parts of the screen, cursor don't move
                // Without a parameter, both J and K default to mode 0, from the cursor to the end.
                clear_term(tdata.getCursorX(), tdata.getCursorY(), get_arg(0, 0));
                break;
            case 'K': // Clear parts of the line, cursor don't move
                erase_line(tdata.getCursorX(), tdata.getCursorY(), get_arg(0, 0));
                break;
            case 'm': // Set attributes
                do_sgr();
                break;
            case '?': // Set private mode
                do_question();
                break;
            case 'n':   //send Device Status Report (DSR)
                switch(get_arg(0,0))
                {
                    case 5: tclient.clientWrite(new byte[]{}); break;
                    // Cursor position report: replies ESC [ row ; column R with one-based values,
                    // for example ESC[3;1R for row 2, column 0.
                    case 6: tclient.clientWrite(("\033[" + Integer.toString(tdata.getCursorY()+1) + ";" + Integer.toString(tdata.getCursorX()+1) + "R").getBytes()); break;
                }

        }
    }

    /**
     * Handles DEC private modes after '?'. Only the first parameter is looked at, so ESC[?1049;25h
     * switches the buffer but leaves cursor visibility alone. Modes 1000 to 1003 store the mode
     * number itself in mouseTracking, and 'l' resets it to 0.
     */
    private void do_question()
    {
        byte letter;
        letter = read_args();
        switch (letter)
        {
            case 'h':
                switch (get_arg(0, 0))
                {
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        tdata.mouseTracking = get_arg(0,0);
                        break;
                    case 1047:
                    case 1049:
                    case 47:
                        tdata.setAltScreenBuffer();
                        break;
                    case 25:
                        tdata.displayCursor = true;
                        break;
                }
                break;
            case 'l':
                switch (get_arg(0, 0))
                {
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        tdata.mouseTracking = 0;
                        break;
                    case 1047:
                    case 1049:
                    case 47:
                        tdata.setMainScreenBuffer();
                        break;
                    case 25:
                        tdata.displayCursor = false;
                        break;
                }
                break;
            case 'm':
                switch (get_arg(0, 0))
                {
                    case 25:
                        tdata.displayCursor = true;
                        break;
                }
                break;
        }
    }

    // mode 4 switches the insert mode
    private void set_mode(boolean insertMode)
    {
        // Only the first parameter is checked, and any mode other than 4 is ignored.
        if (get_arg(0, 0) == 4)
            tdata.insertMode = insertMode;
    }

    /**
     * Handles ESC ] code ; text BEL. The first field is the numeric code, and codes 0, 1 and 2 all
     * set the title from the rest of the payload; for example ESC]2;vim BEL sets the title to
     * "vim". Other codes are read and dropped.
     */
    private void do_osc()
    {
        read_osc_args();
        int code = read_osc_arg_int(59);
        switch(code)
        {
            case 0:
            case 1:
            case 2:
                tdata.setTitle(read_osc_arg_string(-1));
                break;
        }
    }

    /**
     * Consumes the one byte that follows ESC #, for example '8' in ESC # 8, so it is not printed.
     */
    private void do_grid()
    {
        // the argument byte is skipped
        nextByte();
    }

    /**
     * ESC % @ turns UTF-8 decoding off and ESC % G turns it back on; the byte after '%' is
     * consumed in any case.
     */
    private void do_percent()
    {
        byte letter;
        letter = nextByte();
        switch (letter)
        {
            case '@': utf8Mode = false; break;
            case 'G': utf8Mode = true; break;
        }
    }

    private void sendDeviceAttributes()
    {
        // DA (Device Attributes) reply
        tclient.clientWrite(new byte[]{});
    }

    /**
     * Applies each SGR parameter in order. The loop runs up to and including index params_count.
     * When that count is 0 (ESC[m), slot 0 is empty and counts as 0, a full reset; when parameters
     * exist, empty slots, including the one just past the last, are skipped. For 38;5;n and 48;5;n
     * the colour is taken from the third slot and the loop jumps past it, so 38;5;196 sets
     * foreground 196 and resumes after it. Codes not listed are ignored.
     */
    private void do_sgr()
    {
        int attr;
        for (int i = 0; (i <= params_count) && (i < MAX_PARAMS_COUNT); i++)
        {
            attr = params[i];
            if (attr < 0)
            {
                if (params_count > 0)
                {
                    continue;
                }
                else attr = 0;
            }

            if (attr == 0)
            {
                // Code 0 and code 39 set the same foreground value, and code 0 and code 49 set the
                // same background value.
                tdata.setForeColor(-25);
                tdata.setBkgColor(0);
                tdata.setEffect(Styles.fxNormal);
            }
            else if (attr == 1) // bold
                tdata.setEffect(tdata.getEffect() | Styles.fxBold);
            else if(attr == 3) // italic
                tdata.setEffect(tdata.getEffect() | Styles.fxItalic);
            else if (attr == 4) // underline
                tdata.setEffect(tdata.getEffect() | Styles.fxUnderline);
            else if(attr == 5) // blink
                tdata.setEffect(tdata.getEffect() | Styles.fxBlink);
            else if (attr == 7) // reverse
                tdata.setEffect(tdata.getEffect() | Styles.fxInverse);
            else if(attr == 8) // invisible
                tdata.setEffect(tdata.getEffect() | Styles.fxInvisible);
            else if(attr == 10)
                setAltCharSet(false);
            else if(attr == 11)
                setAltCharSet(true);
            else if (attr == 22)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxBold);
            else if(attr == 23)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxItalic);
            else if (attr == 24)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxUnderline);
            else if(attr == 25)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxBlink);
            else if (attr == 27)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxInverse);
            else if(attr == 28)
                tdata.setEffect(tdata.getEffect() & ~Styles.fxInvisible);
            else if ((attr >= 30)&&(attr <= 37))
                tdata.setForeColor(attr-30);
            else if ((attr == 38)&&(i+2 <= params_count)&&(i+2 < MAX_PARAMS_COUNT)&&(params[i+1] == 5))
            {
                tdata.setForeColor(params[i + 2]);
                i+=2;
            }
            else if (attr == 39)
                tdata.setForeColor(-25);
            else if ((attr >= 40)&&(attr <= 47))
                tdata.setBkgColor(attr-40);
            else if ((attr == 48)&&(i+2 <= params_count)&&(i+2 < MAX_PARAMS_COUNT)&&(params[i+1] == 5))
            {
                tdata.setBkgColor(params[i + 2]);
                i+=2;
            }
            else if (attr == 49)
                tdata.setBkgColor(0);
            else if ((attr >= 90) && (attr <= 97))
                tdata.setForeColor(attr-90+8);
            else if ((attr >= 100) && (attr <= 107))
                tdata.setBkgColor(attr-100+8);
        }
    }

}
