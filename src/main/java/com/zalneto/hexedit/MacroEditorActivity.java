/*
 * Edits macro script files as plain text with on-the-fly syntax coloring and automatic
 * indentation. onCreate picks theme colors, unpacks bundled script resources into a folder on
 * external storage, and opens either the static filename or the last file remembered in
 * preferences; files are read on a background thread and written from the menu, optionally
 * followed by handing the path to the macro interpreter. Coloring runs through parse on a shared
 * thread pool over the visible lines: each task scans a copy of the text into color ranges, merges
 * them into a static list under lock, and posts set_span_run to the UI thread, which turns that
 * list into ForegroundColorSpans. A background loop re-parses every 300 ms, scroll and text-change
 * listeners also call parse, and the text watcher inserts indentation after each typed newline.
 */
package com.zalneto.hexedit;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MacroEditorActivity extends FragmentActivity {
    private Context context;
    private SharedPreferences mSettings;
    private MacroEditorEditText edit1;
    /**
     * Volatile because the refresh thread and pool tasks read it; once onDestroy sets it, the
     * refresh loop exits, parse scans stop early and set_span_run does nothing.
     */
    private volatile boolean destroyed = false;
    /**
     * Bundled scripts are unpacked here, the open dialog starts here, and save-as always writes
     * into this folder.
     */
    private String temp_path = Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.zalneto.hexedit/scr";
    /**
     * Static path of the file being edited; empty means no file yet, so a save goes through the
     * save-as dialog. Parse tasks compare it against the value they started with to discard ranges
     * computed for a file that has since been replaced.
     */
    public static String filename = "";
    /**
     * Both flags are read from the "settings" preferences in onCreate, each defaulting to true.
     */
    private boolean highlite_text = false;
    private boolean autospace = false;
    // Тэг new
    private final String tag_new = "new";
    // Таг конца цикла/условия
    private final String tag_end = "end";
    // Таг until
    final private String tag_until = "until";
    // Таг while
    final private String tag_while = "while";
    // Таг if
    final private String tag_if = "if";
    // Таг else
    final private String tag_else = "else";
    // Таг function
    final private String tag_function = "function";
    // Таг return
    final private String tag_return = "return";
    // Таг repeat
    final private String tag_repeat = "repeat";
    // Таг class
    final private String tag_class = "class";
    // Таг extends
    final private String tag_extends = "extends";
    // Таг switch
    final private String tag_switch = "switch";
    // Тэг case
    final private String tag_case = "case";
    // Тэг default
    final private String tag_default = "default";
    // Тэг begin
    final private String tag_start = "begin";
    // Тэг continue
    final private String tag_continue = "continue";
    // Тэг break
    final private String tag_break = "break";
    // Тэг byte
    final private String tag_byte = "byte";
    // Тэг integer
    final private String tag_integer = "integer";
    // Тэг long
    final private String tag_long = "long";
    // Тэг double
    final private String tag_double = "double";
    // Тэг string
    final private String tag_string = "string";
    // Тэг var
    final private String tag_var = "var";
    // Тэг static
    final private String tag_static = "static";
    // Тэг true
    final private String tag_true = "true";
    // Тэг false
    final private String tag_false = "false";
    // Тэг null
    final private String tag_null = "null";
    // Тэг this
    final private String tag_this = "this";
    // Тэг super
    final private String tag_super = "super";
    // Тэг parent
    final private String tag_parent = "parent";
    // Тэг abstract
    final private String tag_abstract = "abstract";

    /**
     * Only delegates to the superclass; nothing of the editor is written to the bundle here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The "macro" preferences hold last_file and first_launch, written in onBackPressed.
        mSettings = getSharedPreferences("macro", MODE_PRIVATE);
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        this.highlite_text = settings.getBoolean("syntaxcolor", true);
        this.autospace = settings.getBoolean("autospace", true);

        // setTheme has to run before setContentView inflates the layout. For a theme value other
        // than 0 or 1 the five color fields keep their default of 0.
        switch (HexStaticVals.theme) {
            case 1:
                setTheme(R.style.AppThemeDark);
                color_comments = Color.rgb(164, 211, 238);
                color_deyst = Color.rgb(186, 186, 186);
                color_const = Color.rgb(25, 205, 38);
                color_key = Color.rgb(255, 0, 0);
                color_std = Color.rgb(135, 135, 137);
                break;
            case 0:
                setTheme(R.style.AppTheme);
                color_comments = Color.rgb(74, 112, 139);
                color_deyst = Color.rgb(85, 26, 139);
                color_const = Color.rgb(34, 139, 34);
                color_key = Color.rgb(178, 34, 34);
                color_std = Color.rgb(50, 50, 50);
                break;
            default:
                break;
        }

        setContentView(R.layout.activity_macro_editor);

        // configure_editor creates the thread pool and starts the refresh loop before any listener
        // can call parse, which relies on the pool existing.
        edit1 = (MacroEditorEditText) findViewById(R.id.editText1);
        configure_editor();
        edit1.setHorizontallyScrolling(true);
        edit1.setScroller(new Scroller(this));
        edit1.setOnScrollListener(this.onscroll);
        edit1.addTextChangedListener(this.tw);

        // Unpacking and opening happen only on a fresh start; on recreation the editor keeps its
        // state and only the title is refreshed below.
        if (savedInstanceState == null) {
            create_temp_path();

            // Удаляем старые файлы встроенных классов и примеров
            Utils.delete( this.temp_path + "/classes");
            Utils.delete( this.temp_path + "/examples");

            // Распаковка zip файла с функциями
            Utils.unzip(context.getResources().openRawResource(R.raw.macro), this.temp_path);

            // The actions archive is unpacked only when that folder is missing, so existing
            // contents of the folder are left as they are.
            if (!new File(this.temp_path + "/actions").exists()) {
                Utils.unzip(context.getResources().openRawResource(R.raw.macro_actions), this.temp_path);
            }

            // With no file chosen, the last saved path is reopened if it still exists on disk;
            // otherwise only the title is set.
            if (filename.isEmpty()) {
                String last_file = mSettings.getString("last_file", "");

                if (!last_file.isEmpty() && new File(last_file).exists())
                    open_file(last_file);
                 else
                    set_title_open();
            } else {
                open_file(filename);
            }
        }
        // Runs on every creation, so after recreation the title reflects the static filename.
        set_title_open();
    }

    /**
     * The current path is remembered as last_file only here, so leaving by other means does not
     * update what a later fresh start reopens.
     */
    @Override
    public void onBackPressed() {
        HexStaticVals.macro_edit_sost = false;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("last_file", this.filename);
        editor.putBoolean("first_launch", false);
        editor.apply();
        super.onBackPressed();
    }

    /**
     * span_list is static, so pending ranges are cleared before destroyed is set, to keep them
     * from being applied to the text of a later instance.
     */
    @Override
    public void onDestroy() {
        synchronized(lock) {
            span_list.clear();
        }
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * Static value passed to the interpreter when a saved script is executed.
     */
    public static HexValsEdit now_vals;

    /**
     * In the dark theme the icons of the first four menu items are tinted white, which requires
     * the inflated menu to have at least four items with icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.macro_editor_menu_old, menu);

        // Назначение цветов иконкам в меню
        switch (HexStaticVals.theme) {
            case 0:
                break;
            case 1:
                Drawable icon = menu.getItem(0).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(0).setIcon(icon);

                icon = menu.getItem(1).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(1).setIcon(icon);

                icon = menu.getItem(2).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(2).setIcon(icon);

                icon = menu.getItem(3).getIcon();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(3).setIcon(icon);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Exec and save both go through save_file, which falls back to the save-as dialog when no file
     * is set; save-as always asks for a name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Слушатель нажатий на ActionBar
        int id = item.getItemId();

        if (id ==R.id.action_exec) {
            save_file( this.filename, true);
            return true;
        }

        if (id ==R.id.action_save) {
            save_file( this.filename, false);
            return true;
        }

        if (id == R.id.action_saveas) {
            save_dialog(false);
            return true;
        }

        if (id == R.id.action_open) {
            // The chooser opens in temp_path; the chosen path is loaded through open_file and the
            // dialog is closed.
            FileDialog dlg = FileDialog.getInstance(this.temp_path);
            dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
                @Override
                public void onFileChange(String path) {
                    open_file(path);
                    dlg.dismiss();
                }
            });
            dlg.show(  ((FragmentActivity)context).getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * mkdir creates a single level, so the parent folder is created first; a failed mkdir is not
     * reported.
     */
    private void create_temp_path() {
        File path_folder = new File(Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.zalneto.hexedit");
        if (!path_folder.exists()) {
            path_folder.mkdir();
        }

        path_folder = new File(this.temp_path);
        if (!path_folder.exists()) {
            path_folder.mkdir();
        }
    }

    /**
     * A null filename is normalized to empty. The title shows only the last path segment, for
     * example "/x/scr/test" gives "Macro [test]".
     */
    private void set_title_open() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if(this.filename==null) this.filename = "";
            actionBar.setTitle("Macro [" + get_file_name(this.filename) + "]");
        }
    }

    /*
        Функция открывает файл и загружает его текст в редактор
     */
    private void open_file(String filename){
        this.filename = filename;

        set_title_open();

        // The progress dialog cannot be cancelled until the UI-thread step below has loaded the
        // text.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Open...");
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = read_file(filename);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pending ranges belong to the old text and are cleared so they are not
                        // applied to the new one.
                        synchronized(lock) {
                            span_list.clear();
                        }

                        // A file that could not be read is not kept as the one to save to, so a
                        // save cannot write the empty editor over it.
                        if (text == null) {
                            MacroEditorActivity.filename = "";
                            set_title_open();
                            new InfoDialog(context, "Read error", true).show();
                        }
                        edit1.setText(text == null ? "" : text);

                        lineStart = 0;

                        parse(edit1.getText(), lineStart, lineCnt);

                        try {
                            // Dismissing can throw if the activity has gone away meanwhile; that
                            // is ignored.
                            pd.setCancelable(true);
                            pd.dismiss();
                        } catch (Exception ignored) {}
                    }
                });

            }
        }).start();
    }

    /*
        Функция читает файл
     */
    private String read_file(String filename) {
        File file = new File(filename);

        try {
            // Если файла не существует создадим его
            if (!file.exists()) {
                file.createNewFile();
                return "";
            }

            FileInputStream inputstream = new FileInputStream(filename);
            if ( inputstream != null ) {
                InputStreamReader isr = new InputStreamReader ( inputstream );
                BufferedReader reader = new BufferedReader ( isr );
                StringBuffer buffer = new StringBuffer ();

                String str = "";
                while (true) {
                    str = reader.readLine ();
                    if ( str == null ) { break; }
                    buffer.append(str + "\n");
                }

                inputstream.close ();

                return buffer.toString();
            }
        }
        catch (Throwable t) {}

        return null;
    }

    /*
        Функция записи файла
     */
    private void save_file(String filename, boolean exec) {
        if (filename.isEmpty()) {
            // Создаем диалог
            save_dialog(exec);
        } else {
            // When the editor is empty the file is deleted and then recreated just below, leaving
            // an empty file.
            if (edit1.getText().toString().isEmpty()) {
                new File(filename).delete();
            }
            if (!(new File(filename)).exists())
                try {
                    new File(filename).createNewFile();
                } catch (IOException e) {
                }

            FileOutputStream outputstream;
            try {
                outputstream = new FileOutputStream(filename);
                OutputStreamWriter osw = new OutputStreamWriter(outputstream);
                osw.write(edit1.getText().toString());
                osw.close();
            } catch (Throwable t) {
                // On a write failure the method returns before the exec step, so a script is run
                // only after it has been saved.
                new InfoDialog(context, "Write error", true).show();
                return;
            }

            if (exec == true) {
                // Execution receives the saved path, not the editor text, together with now_vals.
                MacroInterpretatorStaticListeners.start_interpretate(context, true, filename, now_vals);
            }
        }
    }

    public interface OnExecListener {
        void onExec(boolean exec, String path);
    }

    private MacroEditorActivity.OnExecListener listener;

    public void setOnExecListener(MacroEditorActivity.OnExecListener l) {
        listener = l;
    }

    /**
     * The name is rebuilt character by character and reset after every '/', so the result is the
     * text after the last slash: "a/b/c" gives "c", "abc" gives "abc", "a/" gives "".
     */
    private String get_file_name(String path) {
        int len =path.length();
        String name = "";
        for (int i=0;i < len;i++) {
            name += path.charAt(i);
            if (path.charAt(i) == '/') name = "";
        }
        return name;
    }

    /*
        Функция класс сохранения файла
     */
    private void save_dialog(final boolean exec) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_template);
        dialog.setCancelable(true);

        final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);

        final Button button1 = (Button) dialog.findViewById(R.id.button1);

        edit1.setHint("Script");
        ((TextView)dialog.findViewById(R.id.header)).setText("Save as");

        // Theme 1 gets the dark button background and a light separator; theme 0 the light button
        // and a dark separator.
        switch (HexStaticVals.theme) {
            case 1:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(Color.rgb(186, 186, 186));
                break;
            case 0:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(Color.rgb(51, 51, 51));
                break;
            default:break;
        }

        button1.setOnClickListener(new View.OnClickListener(){
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                String str = edit1.getText().toString();
                if (str.isEmpty()) str = edit1.getHint().toString();

                // filename is set before save_file runs, so save_file takes its write branch
                // instead of reopening this dialog.
                MacroEditorActivity.filename = temp_path + "/" + str;
                set_title_open();

                save_file( filename, exec);

                dialog.cancel();
            }
        });

        dialog.show();
    }

    /*
        Подготовка редактора к работе:
    */
    private void configure_editor() {
        if ( conveyor == null) conveyor = Executors.newFixedThreadPool( 64);

        // Треад автоматически обновляет интерфейс програмы
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                // The editor is re-parsed every 300 ms until onDestroy, on the UI thread, where
                // its text is read. An exception from posting ends the loop for good.
                while (!destroyed) {
                    try {
                        // sleep is static and always pauses the calling thread; an interrupt just
                        // shortens one wait.
                        Thread.currentThread().sleep(300);
                    }
                    catch (InterruptedException ignored) { }
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parse(edit1.getText(), lineStart, lineCnt);
                            }
                        });
                    } catch (Exception ignored) { break;}
                }
            }
        });
        t1.start();
    }

    /*
        Функция получает начальную позициб первого символа в строке
     */
    private static int getCharNumForLine(CharSequence txt, int line) {
        int res = 0;
        int len = txt.length();
        int cnt = 0;
        while (res < len && cnt < line) {
            if (txt.charAt(res)=='\n') cnt++;
            res++;
        }
        return res;
    }

    /*
        Позиции отображаемых строк
     */
    private int lineStart;
    private int lineCnt;
    /*
        Функция слушатель событий скрорлла в EditText
     */
    private MacroEditorEditText.OnScrollListener onscroll = new MacroEditorEditText.OnScrollListener() {
        @Override
        public void onScroll(int x, int y, int oldx, int oldy) {

        }

        @Override
        public void onScroll(int start, int cnt) {
            lineStart = Math.max(start-2, 0);
            lineCnt = cnt+4;
            parse(edit1.getText(), lineStart, lineCnt);
        }
    };
    /*
        Используемые цвета
     */
    private int color_comments;
    private int color_deyst;
    private int color_const;
    private int color_key;
    private int color_std;
    // Пул потоков для раскраски текста
    private static ExecutorService conveyor;

    /**
     * One color applied to the text range from start up to, not including, stop.
     */
    private class color_holder {
        public int color;
        public int start;
        public int stop;
        public color_holder(int color, int start, int stop) {
            this.color = color;
            this.start = start;
            this.stop = stop;
        }
    }
    /**
     * Static list of ranges waiting to be applied; parse tasks add to it and set_span_run drains
     * it, both only while holding lock.
     */
    private static LinkedList<color_holder> span_list = new LinkedList<color_holder>();
    private static Object lock = new Object();
    /**
     * Runs on the UI thread. A range whose stop is not below the current text length is dropped,
     * since the text may have shrunk since it was computed.
     */
    private Runnable set_span_run = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                ForegroundColorSpan sp;
                Editable s = edit1.getText();
                color_holder sp_temp;
                int len = s.length();
                synchronized(lock) {
                    while (!span_list.isEmpty()) {
                        sp_temp = span_list.removeFirst();
                        if (sp_temp.start < len && sp_temp.stop < len) {
                            // If the first span already present over the range has the same color
                            // and exact bounds, the range is skipped; otherwise that one span is
                            // removed before the new one is set.
                            ForegroundColorSpan[] sp_list = s.getSpans(sp_temp.start, sp_temp.stop, ForegroundColorSpan.class);
                            if (sp_list != null && sp_list.length > 0) {
                                if (sp_list[0].getForegroundColor() == sp_temp.color && s.getSpanStart(sp_list[0]) == sp_temp.start &&
                                        s.getSpanEnd(sp_list[0]) == sp_temp.stop)
                                    continue;
                                else
                                    s.removeSpan(sp_list[0]);
                            }
                            sp = new ForegroundColorSpan(sp_temp.color);
                            s.setSpan(sp, sp_temp.start, sp_temp.stop, 0);
                        }
                    }
                }
            }
        }
    };


    /*
    Функция осуществляет парсинг текста
    и красит колючные слова в нужные цвета
     */
    private void parse(Editable editable, final int lineStart, final int lineCnt) {
        if ( highlite_text == false) return;
        // The task reads a copy, so edits made meanwhile cannot shrink the text under it.
        final String text = editable.toString();
        conveyor.execute(new Runnable() {
            @Override
            public void run() {
                // Captured at the start so results are applied only if the same file is still open
                // when the scan ends.
                final String open_filename = filename;
                LinkedList<color_holder> span_list_thr = new LinkedList<color_holder>();
                String buff = "";
                int start = 0;
                int stop = 0;
                // The scan covers lines lineStart through lineStart+lineCnt; len is the index
                // where line lineStart+lineCnt+1 begins.
                start = stop = getCharNumForLine(text, lineStart);
                int len = getCharNumForLine(text, lineStart+lineCnt+1);
                for (int i = stop;!destroyed && i < len && i < text.length();i++) {
                    // Letters, digits and '_' build the current word, which is classified only
                    // when a following character ends it.
                    if (text.charAt(i) == '_' || (text.charAt(i) >='a' && text.charAt(i) <='z') || (
                            text.charAt(i) >='A' && text.charAt(i) <= 'Z') || (
                            text.charAt(i) >= '0' && text.charAt(i) <= '9')) {
                        buff += text.charAt(i);
                    }
                    else {
                        if (!buff.isEmpty()) {
                            // A word starting with a digit or equal to true, false, null, this,
                            // super or parent gets the constant color, the keyword list gets the
                            // key color, and any other word the standard color. For example "1x"
                            // is constant and "x1" is standard.
                            if ((buff.charAt(0)>='0' && buff.charAt(0) <= '9') ||
                                    buff.equals(tag_true) || buff.equals(tag_false) || buff.equals(tag_null) ||
                                    buff.equals(tag_this) || buff.equals(tag_super) || buff.equals(tag_parent))
                                span_list_thr.add(new color_holder(color_const, start, i));
                            else if (buff.equals(tag_while) || buff.equals(tag_if) ||
                                    buff.equals(tag_else) || buff.equals(tag_repeat) ||
                                    buff.equals(tag_return) || buff.equals(tag_until) ||
                                    buff.equals(tag_class) || buff.equals(tag_function) ||
                                    buff.equals(tag_end) || buff.equals(tag_extends) ||
                                    buff.equals(tag_byte) || buff.equals(tag_integer) ||
                                    buff.equals(tag_long) || buff.equals(tag_double) ||
                                    buff.equals(tag_string) || buff.equals(tag_static) ||
                                    buff.equals(tag_var) || buff.equals(tag_new) ||
                                    buff.equals(tag_start) || buff.equals(tag_switch) ||
                                    buff.equals(tag_case) || buff.equals(tag_default) ||
                                    buff.equals(tag_break) || buff.equals(tag_continue) ||
                                    buff.equals(tag_abstract))
                                span_list_thr.add(new color_holder(color_key, start, i));
                            else
                                span_list_thr.add(new color_holder(color_std, start, i));
                            buff = "";
                        }
                        // ';' starts a comment running to the end of the line; the inner loop
                        // stops on the newline, which the outer loop's i++ then steps past.
                        if (text.charAt(i) == ';') {
                            start = i;
                            for (;i< len && text.charAt(i) != '\n';i++) { }
                            span_list_thr.add(new color_holder(color_comments, start, i));
                        } else {
                            // A quoted string ends at the next unescaped quote or at a newline,
                            // and a backslash skips the character after it. For 'ab' starting at
                            // index 5, the loop stops on the closing quote at 8 and the range is 5
                            // to 9, covering both quotes.
                            if (text.charAt(i) == '\'') {
                                start = i;
                                do {
                                    if (text.charAt(i) == '\\') i++;
                                    i++;
                                }while (i<len && text.charAt(i) != '\'' && text.charAt(i) != '\n');
                                if (i>= len) i = len-1;
                                span_list_thr.add(new color_holder(color_comments, start, Math.min(i+1, len-1)));
                            }
                            else if (is_deyst(text.charAt(i))) {
                                start = i;
                                for (;i< len && is_deyst(text.charAt(i));i++);
                                span_list_thr.add(new color_holder(color_deyst, start, i));
                                i--;
                            }
                            else if (is_spec(text.charAt(i))) {
                                start = i;
                                for (;i< len && is_spec(text.charAt(i));i++);
                                span_list_thr.add(new color_holder(color_deyst, start, i));
                                i--;
                            }
                        }
                        // The next word can begin only after the character just handled.
                        start = i+1;
                    }
                }

                // Zero-length ranges are dropped; a range with the same start and stop as a
                // pending one replaces it, so the newest color wins, and any other range is
                // appended.
                if (filename.equals(open_filename)) {
                    boolean add;
                    int i = 0;
                    synchronized(lock) {
                        for (color_holder sp_thr : span_list_thr) {
                            i = 0;
                            add = true;
                            if (sp_thr.stop - sp_thr.start == 0) add = false;
                            else
                                for (color_holder sp_temp : span_list) {
                                    if (sp_temp.start == sp_thr.start && sp_temp.stop == sp_thr.stop) {
                                        span_list.set(i, sp_thr);
                                        add = false;
                                        break;
                                    }
                                    i++;
                                }
                            if (add)
                                span_list.add(sp_thr);
                        }
                    }

                    // Application is posted to the UI thread because spans can only be changed
                    // there.
                    runOnUiThread( set_span_run);
                }
            }
        });
    }

    /**
     * Operator characters; a run of them gets color_deyst.
     */
    private static boolean is_deyst(char c) {
        return (c == '!' || c == '=' || c == '>' || c == '<' ||
                c == '=' || c == '^' || c == '&' || c == '|' ||
                c == '+' || c == '-' || c == '*' || c == '/' || c == '%');
    }
    /**
     * Brackets, comma, dot and backslash; runs of these also get color_deyst.
     */
    private static boolean is_spec(char c) {
        return (c == '(' || c == ')' || c == '[' || c == ']' || c == '{' ||
                c == '}' || c == ',' || c == '.' || c == '\\');
    }

    /**
     * After each change, indentation is handled first and coloring second. Coloring is skipped
     * while the character before the cursor is a letter or digit, so a word is not re-parsed on
     * every keystroke; the 300 ms loop still colors it.
     */
    private TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // post-processing
            // .. Автопереходы и типо того
            if (autospace) otstups(s);
            // .. Раскрашивание текста
            if (highlite_text) {
                int cursor = edit1.getSelectionStart();
                if (cursor != 0) {
                    char ch = s.charAt(cursor-1);
                    if ((ch >= '0' && ch <= '9') ||
                            (ch >= 'a' && ch <= 'z') ||
                            (ch >= 'A' && ch <= 'Z'))
                        return;
                }
                parse(s, lineStart, lineCnt);
            }
        }
    };

    /**
     * Text length seen at the last call; otstups acts only when the text has grown since then, so
     * deletions never trigger indentation.
     */
    private int len_old = 0;
    /**
     * When a newline has just been typed, the new line copies the leading spaces of the line
     * above. If that line starts with while, if, function, repeat, switch, begin or class, one
     * level is added; for example "    if x" followed by Enter gives 8 spaces. Returns true only
     * when it edited the text.
     */
    private boolean otstups(Editable text){
        int cursor = edit1.getSelectionStart();

        int len = text.length();
        if (cursor < 2) return false;
        if (len_old >= len) {
            len_old = len;
            return false;
        }
        len_old = len;
        // Проверка является ли текущий символ переходом на новую строку
        if (text.charAt(cursor-1) != '\n') return false;

        int old_line_start;

        // Ищем начало предыдущей строки
        int i = cursor-2;
        while (i > 0 && text.charAt(i) != '\n') i--;

        if (text.charAt(i) == '\n') i++;

        old_line_start = i;

        // Ищем количество отступов
        int otstup = 0;
        // Only spaces count as indentation; tabs are not.
        while (i < cursor && text.charAt(i) == ' ') { i++; otstup++; }

        // Ищем слово в предыдущей строке
        String tag = "";
        while (i < cursor && text.charAt(i) != ' ' && text.charAt(i)!='\n') tag += text.charAt(i++);

        // Смотрим тэг конца условия или цикла
        boolean close_tag = false;
        // After end, until, else, case or default the line is treated as closing a block: the
        // target indent drops one level and that line itself is re-indented below.
        if (tag.equals(tag_end) || tag.equals(tag_until) ||
                tag.equals(tag_else) || tag.equals(tag_case) ||
                tag.equals(tag_default)) {
            otstup-=STD_OTSTUP;
            close_tag = true;
        }
        else
            // Проверка тега открытия условия или цикла
            if (tag.equals(tag_while) || tag.equals(tag_if) || tag.equals(tag_function) ||
                    tag.equals(tag_repeat) || tag.equals(tag_switch) || tag.equals(tag_start) ||
                    tag.equals(tag_class)) otstup+=STD_OTSTUP;


        if (close_tag) {
            int otstup1 = 0;
            // Ищем начало предпредыдущей строки
            i=old_line_start-2;
            while (i >= 0 && text.charAt(i) != '\n') i--;
            if (i >= 0) {
                if (text.charAt(i) == '\n') i++;
                otstup1 = 0;
                while (i < cursor && text.charAt(i) == ' ') {
                    i++;
                    otstup1++;
                }
            }
            // If the line above is indented more than one level deeper than the target, the
            // closing line is taken as already dedented and left alone. With 12 spaces above and "
            // end" (8 spaces), the target 4 becomes 8 again and nothing is re-indented; with 8
            // spaces above, "end" is moved to 4 and the new line gets 4.
            if (otstup1 - otstup > STD_OTSTUP) {
                close_tag = false;
                otstup+=STD_OTSTUP;
            }
        }

        // Negative indentation, e.g. "end" at column 0, is clamped to 0.
        if (otstup < 0) otstup = 0;

        int sel;
        if (close_tag) {
            // The watcher is detached during these edits so they do not re-enter otstups or
            // trigger parse; it is attached again afterwards.
            edit1.removeTextChangedListener(tw);
            int otstups_ins = otstup;
            // Выставляем количество отстипов
            int i1 = old_line_start;
            while (i1 < len && text.charAt(i1) == ' ') {
                i1++;
                otstups_ins--;
            }
            // A positive otstups_ins adds the missing spaces at the line start; a negative one
            // deletes the surplus. For 8 spaces and a target of 4 it is -4, and 4 characters are
            // removed.
            if (otstups_ins > 0)
                text.insert(old_line_start, fillString(' ', otstups_ins));
            else
                text.delete(old_line_start, Math.abs(otstups_ins)+old_line_start);
            // else, case and default start a new block, so the line after them goes one level
            // deeper than the re-indented line.
            if (tag.equals(tag_else) || tag.equals(tag_case) || tag.equals(tag_default))
                otstup+=STD_OTSTUP;
            // The cursor position is shifted by the same amount as the re-indented line grew or
            // shrank.
            text.insert(cursor + otstups_ins, fillString(' ', otstup));
            sel = cursor+otstups_ins+otstup;
            edit1.addTextChangedListener(tw);
        } else {
            edit1.removeTextChangedListener(tw);
            // Вставка отступов
            text.insert(cursor, fillString(' ', otstup));
            sel = cursor+otstup;
            edit1.addTextChangedListener(tw);
        }

        // Records the length after the inserted spaces so the next call compares against text that
        // includes them.
        len_old = text.length();
        edit1.setSelection(sel);

        return true;
    }
    /**
     * Spaces per indentation level.
     */
    private final int STD_OTSTUP = 4;
    /**
     * Builds a string of cnt spaces; a cnt of 0 or less gives an empty string.
     */
    private static String fillString(char c, int cnt) {
        String spaces = "";
        for (int j = 0; j < cnt; j++) {
            spaces = spaces + " ";
        }
        return spaces;
    }
}
