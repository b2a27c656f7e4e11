package com.zalneto.hexedit;

public class FindLib
{
	/**
	 * Implemented in the native "FindLib" library, which is loaded once when this class is first
	 * initialised.
	 */
	public static native byte[] longToByte(String findstring, int bytearray, int mask_position);
	
	static
	{
		System.loadLibrary("FindLib");
	}
}
