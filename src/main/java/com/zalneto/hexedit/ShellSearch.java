package com.zalneto.hexedit;

import java.io.File;

/**
 * Finds a program in the usual system folders.
 */
public class ShellSearch {
    private static final String[] DIRS = {"/system/bin", "/system/xbin", "/sbin", "/vendor/bin", "/su/bin", "/bin", "/usr/bin"};

    /** The full path of bin, or "" when it is in none of the folders. */
    public String searchBin(String bin) {
        for (String dir : DIRS) {
            File f = new File(dir, bin);
            if (f.isFile()) return f.getAbsolutePath();
        }
        return "";
    }
}
