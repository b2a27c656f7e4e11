package com.zalneto.hexedit.dialogs;

/**
 * Hands out the ids of blocking progress dialogs (TemplateProgressActivity.showProgressBlk).
 */
public class DialogProgress {
    private static int lastId = 0;

    /** Each call gives a new id. */
    public static synchronized int getID() {
        return ++lastId;
    }
}
