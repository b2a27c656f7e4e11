package com.zalneto.hexedit.filemanager;

/**
 * Has the same simple name as com.zalneto.hexedit.Utils, so code here qualifies that one fully.
 */
public class Utils {
}
