/*
 * Native text-to-bytes conversion, loaded from library FindLib at class initialisation.
 */
package com.zalneto.hexedit;

public class FindLib
{
	public static native byte[] longToByte(String text, int radix, int bytes);
	
	static
	{
		System.loadLibrary("FindLib");
	}
}
