package com.zalneto.hexedit.terminal;

/**
 * The xterm 256-colour table. A colour is stored as a signed byte, so only its low 8 bits count:
 * -25 is 231 (white), the default foreground.
 */
public class Colors {
    private static final int[] BASIC = {
            0xFF000000, 0xFFCD0000, 0xFF00CD00, 0xFFCDCD00, 0xFF0000EE, 0xFFCD00CD, 0xFF00CDCD, 0xFFE5E5E5,
            0xFF7F7F7F, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF5C5CFF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF};
    private static final int[] LEVELS = {0, 0x5F, 0x87, 0xAF, 0xD7, 0xFF};

    public static int getColor(int color) {
        int i = color & 0xFF;
        if (i < 16) return BASIC[i];
        if (i < 232) {
            i -= 16;
            return 0xFF000000 | LEVELS[i / 36] << 16 | LEVELS[i / 6 % 6] << 8 | LEVELS[i % 6];
        }
        int grey = 8 + (i - 232) * 10;
        return 0xFF000000 | grey << 16 | grey << 8 | grey;
    }
}
