/*
 * Copies a directory tree from a source path to a destination path, at most once per source path,
 * and records in the default shared preferences that the copy was done. replace checks the flag
 * keyed by the source path and then calls copy_dir. copy_dir recurses into subdirectories and
 * hands each plain file to copy_file. The first failure anywhere ends the walk with false.
 */
package com.zalneto.hexedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheReplacer {
    public static void replace(Context context, String s, String dst){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // copy only once per source directory
        if(sp.getBoolean(s, false) == false){
            copy_dir(s, dst);
            // The flag is written whatever copy_dir returns, and commit writes it synchronously,
            // so later calls with the same source skip the copy.
            sp.edit().putBoolean(s, true).commit();
        }
    }

    private static boolean copy_dir(String sd, String dd){
        File FOLDER = new File(sd);
        String[] FILELIST = FOLDER.list();
        // list returns null when the source is not a readable directory.
        if(FILELIST == null) return false;
        File fl = new File(dd);
        if(!fl.exists()){
            // mkdir creates only the last path element, so the parent of the destination must
            // already exist.
            if(!fl.mkdir()) return false;
        }

        for(int i = 0; i < FILELIST.length; i++){
            if (FILELIST[i].equals(".") || FILELIST[i].equals(".."))
            {
                continue;
            }
            String s = sd+"/"+FILELIST[i];
            String d = dd+"/"+FILELIST[i];
            File f = new File(s);
            if(f.isDirectory()){
                // Any failure in a subtree stops the whole copy and leaves the files copied so far
                // in place.
                if(!copy_dir(s, d)){
                    return false;
                }
            }else{
                if(!copy_file(s, d)){
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean copy_file(String src, String dst){
        try
        {
            copy_file(new File(src), new File(dst));
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private static void copy_file(File src, File dst) throws IOException
    {
        if (!dst.exists())
        {
            dst.createNewFile();
        }

        byte[] buff = new byte[4*1024];
        FileInputStream f_in = new FileInputStream(src);
        FileOutputStream f_out = new FileOutputStream(dst);

        int read = 0;
        while ((read = f_in.read(buff, 0, buff.length)) > 0)
        {
            f_out.write(buff, 0, read);
        }
        f_in.close();
        f_out.close();

        // Sizes are compared after both streams are closed, so a short or partial copy still
        // surfaces as an IOException.
        if(src.length() != dst.length()) throw new IOException();
    }
}
