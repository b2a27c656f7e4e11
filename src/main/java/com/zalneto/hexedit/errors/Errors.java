/*
 * Turns the application's negative error codes into readable messages: six reader and binary codes
 * have fixed texts, and any other code is looked up in Errno.codes by its negated value.
 */
package com.zalneto.hexedit.errors;

public class Errors {
	
	public static final int ERROR_BINARY_EXECUTION = -1000;
	public static final int ERROR_FILE_NOT_OPENED = -1002;
	public static final int ERROR_READ_ONLY_MODE = -1003;
	public static final int ERROR_READER_BUSY = -1004;
	public static final int ERROR_UNKNOWN_FILE_SIZE  = -1005;
	public static final int ERROR_READER_KILLED = -1006;
	
	// get string error from error code
	public static String get_error_string(int error) { 
		try{
			switch(error){
				case ERROR_BINARY_EXECUTION: return "binary execution error";
				case ERROR_FILE_NOT_OPENED: return "file was not opened successfully";
				case ERROR_READ_ONLY_MODE: return "read only mode is active";
				case ERROR_READER_BUSY: return "reader is busy";
				case ERROR_UNKNOWN_FILE_SIZE: return "unknown file size";
				case ERROR_READER_KILLED: return "reader was killed";
			}
			// For example, -2 reads Errno.codes[2]; a positive or out-of-range code throws, and
			// the catch turns that into "unknown error".
			return Errno.codes[-1*error];
		}catch(Exception c){}
		return "unknown error";
	}
	
}
