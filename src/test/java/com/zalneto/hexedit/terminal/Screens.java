/*
 * Copies the session's screen into 200 x 200 buffers and returns each row as text, unset cells as
 * spaces.
 */
package com.zalneto.hexedit.terminal;

/** Reads the rows a TerminalView would draw, trailing blanks cut. */
class Screens {
    static String[] rows(TerminalData tdata) {
        char[][] lines = new char[200][200];
        byte[][] bkg = new byte[200][200], fore = new byte[200][200], fx = new byte[200][200];
        tdata.fillViewBuffer(lines, bkg, fore, fx);
        String[] rows = new String[lines.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = new String(lines[i]).replace('\0', ' ').replaceAll("\\s+$", "");
        return rows;
    }
}
