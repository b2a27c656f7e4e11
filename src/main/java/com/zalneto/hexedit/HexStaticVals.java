/*
 * Process-wide static fields that activities and dialogs read and write directly, such as device
 * kind, paths, a byte clipboard, dialog state and the theme.
 */
package com.zalneto.hexedit;

public class HexStaticVals
{
    public static final int DEV_PHONE = 0;//телефон
    public static final int DEV_TABLE = 1;//планшет(ТАБЛЕТ)
    
    public static boolean first_launch;
    public static int device;//телефон или планшет
    public static String datapath;
    public static String pipesdir;//путь к именованым каналам
    public static String libspath;

    public static byte[] CLIPBORD;
    
    public static String address_dlg_addr    = "";
    public static int    address_dlg_spinner = 0;
    
    public static int std_theme = 1;//темная тема
    /**
     * FileInfoDialog and MenuDialog style only 0 and 1, so -1 leaves their defaults.
     */
    public static int theme = -1;//тема  0 - светлая, 1 - темная (-1 - не определена)

    public static boolean address_dlg_sost;
    public static int     address_dlg_tab;
    public static boolean edit_sost;
    public static boolean find_sost;
    public static boolean macro_edit_sost;
}
