package com.zalneto.hexedit;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.filemanager.FileFragmentTemplate;
import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.macro.FragmentMacroEditor;
import com.zalneto.hexedit.macro.FragmentMacroFileManager;
import com.zalneto.hexedit.macro.FragmentMacroResult;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Hosts three fragments (file list, macro result, macro editor) in one container and shows one at
 * a time.
 */
public class MacroActivity
extends TemplateProgressActivity
{
	/*
		по умолчанию открывается список файлов в временной папке
		для открытия других файлов передается параметр path
	*/
	
	private static String temp_path;//путь к папке с файлами которые можно обработать
	
	/**
	 * These values are also the fragment tags and the indexes into fragments, so init_fragments()
	 * must add the fragments in this order.
	 */
	private static final int VIEW_FRAGMENT_FILE = 0;
	private static final int VIEW_FRAGMENT_RESULT = 1;
	private static final int VIEW_FRAGMENT_EDITOR = 2;

	private SharedPreferences preferences;

	private Context context;
	/**
	 * Static, so getActualContext() returns the most recently created instance, even when called
	 * on an older one.
	 */
	private static Context context_s;
	public Context getActualContext()
	{
		if (context_s == null)
			return context;
		return context_s;
	}

	//Очередь выполнения
	private static LinkedList<Runnable> exec_dequ;
	/**
	 * exec_dequ is static and shared by all instances. getExecDequ() returns null until this has
	 * run.
	 */
	public void initExecDequ()
	{
		exec_dequ = new LinkedList<Runnable>();
	}
	public LinkedList<Runnable> getExecDequ()
	{
		return exec_dequ;
	}
	
	/**
	 * Static. It is read when a new editor fragment is created and on each script run.
	 */
	public static HexValsEdit now_vals;
	
	private ActionBar actionBar;
	private FragmentManager fragmentManager;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	private FragmentMacroFileManager fileManager;//файловый менеджер
	private FragmentMacroResult      macroResult;//результат работы макроса
	private FragmentMacroEditor      macroEditor;//редактор макросов


	//путь к папке с временными файлами
	public static void setTempPath(String path)
	{
		// Affects only fragments created afterwards and later script runs. Existing file-manager
		// and editor fragments keep their path.
		temp_path = path;
	}


	private boolean activity_destroyed = false;
	@Override
	public void onDestroy()
	{
		activity_destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onRestoreInstanceState(), which runs after onCreate and before
		// onPostResume() applies it.
		outState.putInt("view_fragment", viewFragment);
	}
	@Override
	protected void onRestoreInstanceState(Bundle restore)
	{
		super.onRestoreInstanceState(restore);
		
		viewFragment = restore.getInt("view_fragment");
	}

	private int viewFragment = VIEW_FRAGMENT_FILE;
	private void setViewFragment(int numberFragment)
	{
		// Stops fragment transactions after onDestroy, for example from late listener callbacks.
		if (activity_destroyed) return;//активити уничтожено

		Fragment vf = fragments.get(numberFragment);
		
		for (Fragment f: fragments)
		{
			if (f != vf)
				fragmentManager.beginTransaction().hide(f).commitAllowingStateLoss();
		}

		fragmentManager.beginTransaction().show(vf).commitAllowingStateLoss();

		viewFragment = numberFragment;

		//обновим содержимое кнопок
		invalidateOptionsMenu();
	}
	private void showEditorFragment()
	{
		setViewFragment(VIEW_FRAGMENT_EDITOR);
	}
	private void showResultFragment()
	{
		setViewFragment(VIEW_FRAGMENT_RESULT);
	}
	private void showFileFragment()
	{
		setViewFragment(VIEW_FRAGMENT_FILE);
	}
	
	private void init_fragments()
	{
		// Looking up by tag first reuses fragments the FragmentManager restored after recreation.
		// Path and vals are passed only to newly created ones.
		fileManager = (FragmentMacroFileManager) fragmentManager.findFragmentByTag(VIEW_FRAGMENT_FILE + "");
		if (fileManager == null)
		{
			fileManager = new FragmentMacroFileManager();
			//передадим путь к временной папке
			fileManager.setPath(temp_path);
			fragmentManager.beginTransaction().add(R.id.content_frame, fileManager, VIEW_FRAGMENT_FILE + "").commit();
		}

		macroResult = (FragmentMacroResult) fragmentManager.findFragmentByTag(VIEW_FRAGMENT_RESULT + "");
		if (macroResult == null)
		{
			macroResult = new FragmentMacroResult();
			fragmentManager.beginTransaction().add(R.id.content_frame, macroResult, VIEW_FRAGMENT_RESULT + "").commit();
		}

		macroEditor = (FragmentMacroEditor) fragmentManager.findFragmentByTag(VIEW_FRAGMENT_EDITOR + "");
		if (macroEditor == null)
		{
			macroEditor = new FragmentMacroEditor();
			//передадим путь к временной папке
			macroEditor.setPath(temp_path);
			macroEditor.setVals(now_vals);
			fragmentManager.beginTransaction().add(R.id.content_frame, macroEditor, VIEW_FRAGMENT_EDITOR + "").commit();
		}

		fragments.add(fileManager);
		fragments.add(macroResult);
		fragments.add(macroEditor);

		//выбор файла
		fileManager.setOnFileChangeListener(new FileFragmentTemplate.onFileChangeListener()
		{
			public void onFileChange(String file)
			{
				if (activity_destroyed) return;

				showEditorFragment();
				macroEditor.open(file);
			}
		});

		macroEditor.setMacroEditorListener(new FragmentMacroEditor.MacroEditorListener()
		{
			@Override
			public void onExec(String script)
			{
				if (activity_destroyed) return;

				showResultFragment();
				// Class files are looked up under temp_path + "/classes". The current static
				// now_vals is passed with each run.
				macroResult.execute(script, temp_path + "/classes", now_vals);
			}

			@Override
			public void onOpen()
			{
				showFileFragment();
			}
		});
	}
	
	private String pathAtOpen = "";
	@Override
    public void onPostResume() 
    {
        super.onPostResume();

		// The intent path is opened once; later resumes keep the editor as it is.
		if (!pathAtOpen.isEmpty())
		{
			showEditorFragment();
			macroEditor.open(pathAtOpen);
			pathAtOpen = "";
		}
		else
		{
			setViewFragment(viewFragment);
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		context_s = this;

		//Темы
		if (HexStaticVals.theme == 0)//светлая
			setTheme(R.style.AppTheme);
		if (HexStaticVals.theme == 1)//темная
			setTheme(R.style.AppThemeDark);

		setContentView(R.layout.activity_macro);

		fragmentManager = getSupportFragmentManager();

		// The same <extFiles>/scr as macro actions, also when create_temp_path() has not run
		temp_path = getExternalFilesDir(null).getAbsolutePath() + "/scr";
		
		actionBar = getActionBar();
		
		//загрузка фрагментов и отображение главного
		init_fragments();

		//узнаем путь ей надо открыть, если таковой имеется
		Intent intent = getIntent();
		// This runs after init_fragments(); the file itself is opened later, in onPostResume().
		// A recreated activity keeps its editor instead.
		if (intent != null && savedInstanceState == null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				if (bundle.containsKey("path"))
				{
					//пытаемся открыть данный файл в нашем редакторе
					pathAtOpen = bundle.getString("path");
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Sequential ifs: every branch that switches view goes to the editor, which no later
		// branch handles, so at most one acts per press.
		if (viewFragment == VIEW_FRAGMENT_EDITOR)
		{
			//закроем
			super.onBackPressed();
		}
		if (viewFragment == VIEW_FRAGMENT_FILE)
		{
			// The file list goes up a folder first
			if (fileManager.backButtonDevice())
				return;
			if (!macroEditor.getFilename().isEmpty())
				showEditorFragment();
			else
				super.onBackPressed();
		}
		
		// Stops the running macro before going back to the editor.
		if (viewFragment == VIEW_FRAGMENT_RESULT)
		{
			macroResult.stopExec();
			showEditorFragment();
		}
	}
}
