/*
 * Hands out named pipes in a shared directory. Names come from a static counter written in hex, so
 * 1 gives "1" and 26 gives "1a". setFifoDir must be called first, and an empty string means
 * creation failed.
 */
package com.zalneto.hexedit;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FifoFile {
    private static long pipeID = 1;
    private static String fifoDir = "";

    public static void setFifoDir(String s)
    {
        fifoDir = s;
    }

    public static String getFifo()
    {
        // The counter advances even when creation fails, so a name is never handed out twice.
        String s = fifoDir+"/"+Long.toString(pipeID++, 16);

        if(mkfifo(s) == 0)
            return s;
        return "";
    }

    private static int mkfifo(String s)
    {
        try
        {
            // run the mkfifo helper
            Process p = Runtime.getRuntime().exec(HexStaticVals.libspath+"/libmkfifo.so "+s);
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            // read the result code printed by the helper
            int ret = Integer.parseInt(br.readLine());

            br.close();
            isr.close();

            return ret;
        }
        catch (Exception ex)
        {}

        return -1;
    }
}
