/*
 * Defines text effects as single-bit flags that combine with bitwise OR into one value, and tests
 * one flag each.
 */
package com.zalneto.hexedit.terminal;

public class Styles {
    public static final int fxNormal = 0;
    public static final int fxBold = 1;
    public static final int fxItalic = 2;
    public static final int fxUnderline = 4;
    public static final int fxBlink = 8;
    public static final int fxInverse = 16;
    public static final int fxInvisible = 32;

    /**
     * Each test masks one bit, so for 5 (bold plus underline) isBold and isUnderline return true
     * and isItalic returns false. For fxNormal, which has no bits set, every test returns false.
     */
    public static boolean isBold(int val) {
        return (val & fxBold) != 0;
    }

    public static boolean isUnderline(int val) {
        return (val & fxUnderline)!=0;
    }

    public static boolean isBlink(int val) {
        return (val & fxBlink)!=0;
    }

    public static boolean isInverse(int val) {
        return (val & fxInverse)!=0;
    }

    public static boolean isInvisible(int val) {
        return (val & fxInvisible)!=0;
    }

    public static boolean isItalic(int val){
        return (val & fxItalic)!=0;
    }

}
