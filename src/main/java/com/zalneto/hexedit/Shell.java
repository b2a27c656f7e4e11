/*
 * Keeps one process-wide shell in static fields. init picks root or plain mode and records the
 * native library directory. In root mode, getShell starts su once and accepts it only if running
 * libid.so prints the line "0"; startCommand then writes commands to that process and closeShell
 * ends it. In plain mode each command runs as its own process, so init must come before getShell
 * or root_mode is still false.
 */
package com.zalneto.hexedit;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Shell 
{
	private static DataOutputStream os = null;
	private static DataInputStream is = null;
	private static boolean shell_geted = false;
	private static boolean root_mode = false;
	private static Process suProcess = null;
	private static String libspath; 
	
	public static String searchBin(String bin)
	{
		return new ShellSearch().searchBin(bin);
	}
	
	public static boolean shellGetted()
	{
		return shell_geted;
	}
	
	public static void init(Context context, boolean root)
	{
		if(context != null) libspath = context.getApplicationInfo().nativeLibraryDir;
		root_mode = root;
	}
	
	private static boolean check_root()
	{
		try
		{
			// Discards output already waiting so the next line read is the id result; a null line
			// from a dead process ends in the caught NullPointerException and false.
			is.skip(is.available());
			os.writeBytes(libspath + "/libid.so\n");
			os.flush();
			String str = is.readLine();
			if(str.equals("0")) return true;
		}
		catch (IOException | NullPointerException ex) {}
		return false;
	}
	
	public static boolean getShell()
	{
		if(shell_geted) return true;
		if(!root_mode)
		{
			shell_geted = true;
			return true;
		}
		String su = searchBin("su");
		if(su.isEmpty()) su = "su";
		try
		{	
			suProcess = Runtime.getRuntime().exec(su);
			os = new DataOutputStream(suProcess.getOutputStream());
			is = new DataInputStream(suProcess.getInputStream());
			shell_geted = check_root();
		}		
		catch (IOException ex){}
		return shell_geted;
	}
	
	public static void closeShell()
	{
		if(!shell_geted) return;
		if(!root_mode)
		{
			shell_geted = false;
			return;
		}
		try
		{	
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			is.close();
			suProcess.destroy();
		}		
		catch (IOException | NullPointerException ex){}
		shell_geted = false;
	}
    
    /**
     * true only means the command was started or written, not that it succeeded.
     */
    public static boolean startCommand(String command)
	{
		try
		{
			if(!root_mode)
			{
				Runtime.getRuntime().exec(command);
				return true;
			}
			if(!shell_geted) getShell();
			if(shell_geted)
			{	
				os.writeBytes(command + "\n");
				os.flush();
				return true;
			}
		}		
		catch (IOException | NullPointerException ex){}
		return false;
	} 
}
