/*
 * Calls FileManager.init once, when the application object is created, before any activity runs;
 * attachBaseContext only defers to the superclass.
 */
package com.zalneto.hexedit;

import android.app.Application;
import android.content.Context;

import com.zalneto.hexedit.filemanager.FileManager;

public class App extends Application {
    @Override
    public void onCreate()
    {
        super.onCreate();
        FileManager.init();
    }

    @Override
    protected void attachBaseContext(Context context){
        super.attachBaseContext(context);
    }
}
