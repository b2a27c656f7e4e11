/*
 * Holds one saved row of terminal content as parallel arrays of characters, background and
 * foreground colours and effects. It copies them out into row arrays supplied by the caller.
 */
package com.zalneto.hexedit.terminal;

import java.util.Arrays;

public class History {
    private char[] lines = null;
    private byte[] colors_background=null;
    private byte[] colors_foreground=null;
    private byte[] effects=null;
    /**
     * Character count of the row as given to the constructor.
     */
    public int length;

    public History(char[] lines,byte[] colors_foreground,byte[] colors_background,byte[] effects){
        this.lines = lines;
        this.colors_background = colors_background;
        this.colors_foreground = colors_foreground;
        this.effects = effects;
        this.length = lines.length;
    }

    private void addLine(char[] _lines){
        int j=0;
        for(int i=0;i<this.length;i++){
            if(_lines[i]==' ')j++;
            else break;
        }

        if(j==0){
            this.lines = null;
        }
        else if(j<this.length) {
            this.lines = Arrays.copyOf(_lines,j);
        }
        else{
            this.lines = _lines;
        }
    }

    /**
     * The constructor takes foreground before background, while this method takes background
     * before foreground.
     */
    public void fillLine(char[] lines,byte[] colors_background,byte[] colors_foreground,byte[] effects){
        // Each array is copied up to the shorter of the two lengths. A saved row longer than the
        // target is cut, and a shorter one leaves the target's remaining cells unchanged; a
        // 100-cell row into an 80-cell target copies 80.
        System.arraycopy(this.lines, 0, lines, 0, Math.min(lines.length, this.lines.length));
        System.arraycopy(this.colors_background, 0, colors_background, 0, Math.min(colors_background.length, this.colors_background.length));
        System.arraycopy(this.colors_foreground, 0, colors_foreground, 0, Math.min(colors_foreground.length, this.colors_foreground.length));
        System.arraycopy(this.effects, 0, effects, 0, Math.min(effects.length, this.effects.length));
    }
}
