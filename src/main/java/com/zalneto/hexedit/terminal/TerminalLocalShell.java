/*
 * Declares static native methods from the TerminalLocalShell library, which the static initializer
 * loads before any call; TerminalLocalClient uses exec, waitFor and setWindowSize.
 */
package com.zalneto.hexedit.terminal;

public class TerminalLocalShell {
	static {
      System.loadLibrary("TerminalLocalShell");
	}
	
	static public native int exec(int fd, String[] options, String[] envList);
	static public native int waitFor(int pid);
	static public native int setWindowSize(int fd, int row, int col, int xpixel, int ypixel);
	static public native int setUtf8Mode(int fd, boolean enable);
	static public native int sendSignal(int pid,int sig);
}
