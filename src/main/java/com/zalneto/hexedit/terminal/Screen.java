/*
 * Holds the visible screen as public rows of characters, foreground and background colours and
 * effects, plus its size.
 */
package com.zalneto.hexedit.terminal;

public class Screen {
    public char[][] lines = null;
    public byte[][] colors_foreground = null;
    public byte[][] colors_background = null;
    public byte[][] effects = null;

    public int width,height;

    public Screen(int width,int height){
    }

    public void resize(int width,int height){

    }

}
