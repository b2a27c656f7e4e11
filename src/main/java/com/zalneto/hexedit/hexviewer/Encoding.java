/*
 * Converts between bytes and displayed text for the hex viewer, using either one of eight built-in
 * Java charset names or a user table file from the charsets folder. setCharset must run before
 * getBytes or getString, because it sets the shared static charset, use_own_table and
 * encoding_bytes that both of them read. For a name not in the built-in list it loads a table file
 * into the 256-entry laters array. That array then serves as the byte-to-char map and, searched
 * backwards, as the char-to-byte map.
 */
package com.zalneto.hexedit.hexviewer;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class Encoding {
    /**
     * Bytes per character unit: 2 for the UTF-16 names, 1 for the other built-in names and for
     * every table file.
     */
    public static int encoding_bytes = 1;
    private static boolean use_own_table;

    /**
     * Char shown for each byte value 0 to 255 while a table file is in use.
     */
    private static char laters[] = new char[256];
    private static String charset_strs[] = {
            "US-ASCII",
            "KOI8-R",
            "KOI8-U",
            "UTF-8",
            "windows-1251",
            "UTF-16",
            "UTF-16LE",
            "UTF-16BE"
    };
    /**
     * Folder scanned for table files; each file name in it becomes a selectable encoding.
     */
    private static String charset_path =
            Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/charsets";

    public static String getCharsetByIndex(int index) {
        return charset_strs[index];
    }

    public static void setTempPath(String path) {
        charset_path = path;
    }

    public static String charset;

    public static void setCharset(String charset_str) {
        charset = charset_str;

        int i = -1, size = charset_strs.length;
        while (++i < size)
            if (charset_strs[i].equals(charset_str)) {
                use_own_table = false;
                // Indices 5 to 7 are the three UTF-16 names, so they take two bytes; UTF-8 at
                // index 3 stays at 1.
                if (i > 4)
                    encoding_bytes = 2;
                else
                    encoding_bytes = 1;
                return;
            }
        use_own_table = true;
        encoding_bytes = 1;

        // Any name not matched above is treated as a table file name inside charset_path.
        open_table(charset_str);
    }

    public static String[] getCharsetList() {
        // Built-in names come first, so their indices stay fixed and match getCharsetByIndex;
        // table files follow in the order File.list returns them.
        ArrayList<String> l = new ArrayList<>(Arrays.asList(charset_strs));
        File file = new File(charset_path);

        String[] strs = file.list();
        if (strs != null) {
            int i = -1, size = strs.length;
            while (++i < size) {
                if (!strs[i].isEmpty() && !strs.equals(".") && !strs.equals(".."))
                    l.add(strs[i]);
            }
        }

        String[] res = new String[l.size()];
        l.toArray(res);
        return res;
    }

    private static void open_table(String file) {
        // Bytes the table does not map show as a space.
        Arrays.fill(laters, ' ');
        TblParser tp = new TblParser(laters);
        tp.open(charset_path +"/"+file);
    }

    /**
     * Searches from the end, so when a char appears at several byte values the highest one wins;
     * returns -1 when the char is absent.
     */
    private static int lastIndexOf(char chars[], int num) {
        int i = chars.length;
        while (--i >= 0)
            if (chars[i] == num)
                break;
        return i;
    }

    /// Get bytes (with an own table, each char is looked up in reverse)
    public static byte[] getBytes(String line) {
        byte bytes[] = null;

        if (use_own_table) {
            int i = -1, size = line.length();
            bytes = new byte[size];
            while (++i < size)
                bytes[i] = (byte) lastIndexOf(laters, line.charAt(i));
        } else
            try {
                bytes = line.getBytes(charset);
            } catch (UnsupportedEncodingException e) { }

        return bytes;
    }

    public static String getString(byte bytes[], int index, int l) {
        String s;

        if (use_own_table) {
            StringBuilder b = new StringBuilder();

            int i = -1;
            // The 0xFF mask turns signed bytes into indices 0 to 255, e.g. byte -1 reads
            // laters[255].
            while (++i < l)
                b.append(laters[0xFF & bytes[index++]]);
            s = b.toString();
        } else {
            if (encoding_bytes == 2) {
                // Keeps whole two-byte units: l = 5 becomes 4, so a trailing half character is not
                // decoded.
                if ((l % 2) != 0)
                    l--;
                if (l<0)
                    l = 0;
            }
            s = new String(bytes, index, l, Charset.forName(charset));
        }

        return s;
    }

    private static class TblParser {
        char laters[];

        public TblParser(char laters[]) {
            this.laters = laters;
        }

        // Returns the number of the first bad line, or -1
        public int open(String file) {
            if (!file.isEmpty()) {
                int line_num = 0;
                try {
                    String line;
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    while ((line = br.readLine())!=null) {
                        if (!line.isEmpty()) {
                            if (!parse_line(line))
                                return line_num;
                        }
                        // Empty lines are skipped but still counted, so the returned number is
                        // zero-based over all lines of the file.
                        line_num++;
                    }
                } catch (IOException e) {}
            }
            // A missing or unreadable file also gives -1, leaving the table as the spaces filled
            // in by open_table.
            return -1;
        }

        private boolean parse_line(String line) {
            try {
                int pos = line.indexOf('=');
                // A line such as "41=A" gives code 0x41 = 65 and stores 'A' at laters[65]; a line
                // with no '=', a code above FF or nothing after '=' throws and is reported as bad,
                // while entries stored from earlier lines remain.
                int code = Integer.parseInt(line.substring(0, pos), 16);
                laters[code] = line.charAt(pos+1);
                return true;
            }
            catch (Exception e) { }
            return false;
        }
    }
}
