/*
 * Holds one token's kind and its character span in the scanned text, start inclusive and stop
 * exclusive.
 */
package com.zalneto.hexedit.macro;

public class Token {
    public Tokens token;
    public int start;
    public int stop;
    public Token(Tokens token,int start,int stop){
        this.token=token;
        this.start=start;
        this.stop=stop;
    }
}
