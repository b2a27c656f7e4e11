/*
 * Shows the bundled help pages in a full-screen WebView. On each creation, four raw HTML resources
 * are copied into a help folder under the app's external files directory, and the English or
 * Russian page is loaded from there. The language comes from the stored lang setting or, without
 * one, from the test_locale string. It is kept across recreation in the instance state, and
 * onRestoreInstanceState reloads the page because onCreate loads it only on a fresh start.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class HelpActivity extends Activity
{
	WebView web = null;
	
	/**
	 * Replaced in create_temp_path before any page is loaded.
	 */
	private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/help";//путь к файлам справки
	
    SharedPreferences mSettings;
    
    /**
     * 0 selects the English page, 1 the Russian one.
     */
    int lang_num = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle save)
	{
		super.onSaveInstanceState(save);
		save.putInt("lang", lang_num);
	}
	@Override
	protected void onRestoreInstanceState(Bundle restore)
	{
		super.onRestoreInstanceState(restore);
		lang_num = restore.getInt("lang");
		show_help(lang_num);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.AppThemeNoTitle);
		
		web = new WebView(this);
	    web.setWebViewClient(new WebViewClient()
				{
					@Override

					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Links open inside this WebView instead of handing the URL to another
						// app.
						view.loadUrl(url);
						return true;
					}
				});
		web.getSettings().setAllowFileAccess(true);
		setContentView(web);
		
		mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		if (mSettings.contains("lang"))
		{
			lang_num = mSettings.getInt("lang", 0);
		}
		else
		{
			try
			{
				String loc = getResources().getString(R.string.test_locale);
				// Any locale value other than ru, or a failure to read it, falls back to English.
				if (loc.equals("ru"))
				{
					lang_num = 1;
				}
				else
				{
					lang_num = 0;
				}
			}
			catch (Exception e)
			{
				lang_num = 0;
			}
		}
		
		create_temp_path();
		
		// After recreation, onRestoreInstanceState shows the page instead, with the saved
		// language.
		if (savedInstanceState == null)
		{
			show_help(lang_num);
		}
	}
	
	private void create_temp_path()
	{
		temp_path = getExternalFilesDir(null).getAbsolutePath() + "/help";
		
		//проверка существования файла
		File file = new File(temp_path);
		// mkdir creates only this last folder level.
		if (!file.exists())
			file.mkdir();
			
		Resources res = getResources();
		
		//копируем файлы в сгенерированную папку
		copy_into_raw(res.openRawResource(R.raw.russian_help), temp_path + "/russian_help.html");
		copy_into_raw(res.openRawResource(R.raw.english_help), temp_path + "/english_help.html");
		
		copy_into_raw(res.openRawResource(R.raw.russian_help_macro), temp_path + "/russian_help_macro.html");
		copy_into_raw(res.openRawResource(R.raw.english_help_macro), temp_path + "/english_help_macro.html");
	}
	
	//преобразуем поток в файл, по указанному пути
	private void copy_into_raw(InputStream is, String path)
	{
		// Reads as many bytes as available() reports in one read, decodes them with the platform
		// charset and writes the text to path; IOExceptions are ignored.
		try
		{
			// читаем содержимое потока в массив типа String
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			String in_str = new String(buffer);
			
			FileOutputStream fos = new FileOutputStream(path);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			
			osw.write(in_str);
			
			osw.close();
			is.close();
		}
		catch (IOException e)
		{}
	}
	
	void show_help(int lng)
	{
		String temp_path_l = temp_path;
		
		// Any other value adds no file name, so the folder itself is loaded.
		switch (lng)
		{
			case 0:
				temp_path_l += "/english_help.html";
				break;
			case 1:
				temp_path_l += "/russian_help.html";
				break;
		}
		
		web.loadUrl("file:///" + temp_path_l);
	}
	
	/**
	 * Joins the stream's lines, each followed by a newline, and closes the stream.
	 */
	String readStream(InputStream is) {
	    StringBuffer data = null;
	    try {
	        InputStreamReader isr = new InputStreamReader(is);

	        BufferedReader reader = new BufferedReader(isr); 
	        String line;        
	        data = new StringBuffer();
	        while ((line = reader.readLine()) != null) {
	            data.append(line+"\n");
	        }
	       
	        is.close();
	    } catch (IOException e) {
	    }        

	    return data.toString();
	}
}
