/*
 * Mutable box around one long that any holder can read or set.
 */
package com.zalneto.hexedit;

public class Result {
    public long res;
}
