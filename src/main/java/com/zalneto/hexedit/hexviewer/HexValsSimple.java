/*
 * Reads a file through a RandomAccessFile, first opening it for read and write and retrying
 * read-only when that is refused or the file is not found.
 */
package com.zalneto.hexedit.hexviewer;

import com.zalneto.hexedit.errors.Errors;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class HexValsSimple extends HexVals {
    private final static String
        mode_r = "r",
        mode_rw = "rw";
    private RandomAccessFile file;
    public HexValsSimple() {
        super();
    }

    public HexValsSimple(String filename) {
        super(filename);
        // The base constructor marks the file as open; this resets it, so STATE becomes OK only
        // once the RandomAccessFile exists.
        STATE = STATE_NO_OPENED;
        open(filename);
    }

    private void open(String filename) {
        open(filename, mode_rw);
    }

    private void open(String filename, String mode) {
        try {
            file = new RandomAccessFile(filename, mode);
            STATE = STATE_OK;
            try {
                // If length fails, FILE_SIZE stays 0 while STATE is already OK.
                FILE_SIZE = file.length();
            } catch (IOException e) { }
            // When reached from the constructor, updListener is still null, so neither onOpen nor
            // onInitFailed fires there.
            if (updListener!=null)
                updListener.onOpen(this, true);
        } catch (SecurityException e) {
            // A SecurityException or a file not found retries once as read-only; failing that,
            // error -1002 is reported.
            if (!mode.equals(mode_r))
                open(filename, mode_r);
            else
            if (updListener!=null)
                updListener.onInitFailed(FILENAME, Errors.ERROR_FILE_NOT_OPENED);
        } catch (FileNotFoundException e) {
            file = null;
            if (!mode.equals(mode_r))
                open(filename, mode_r);
            else
            if (updListener!=null)
                updListener.onInitFailed(FILENAME, Errors.ERROR_FILE_NOT_OPENED);
        }
    }

    public void close() {
        if (file != null)
            try {
                file.close();
            }
            catch (IOException e) { }
    }

    public int read(byte buffer[], long position, int count) {
        if (file != null) {
            try {
                file.seek(position);
                // RandomAccessFile.read returns -1 at end of file; clamping turns that into 0, so
                // callers get 0 at end of file, on an error and when no file is open.
                return Math.max(0, file.read(buffer, 0, count));
            } catch (IOException e) { }
        }
        return 0;
    }

    public int read2(byte buffer[], long position, int count) {
        // Same as read; this reader has no separate second path.
        return read(buffer, position, count);
    }
}
