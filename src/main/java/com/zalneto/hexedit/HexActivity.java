/*
 * Hosts three fragments in one content frame (a file browser, a multi-tab hex editor and a start
 * screen) and switches among them by index. On each switch it rebuilds the action-bar menu to
 * match the fragment shown and the current tab's state. Creation reads preferences (device class,
 * theme, encoding), tints the icons, finds or adds the fragments, starts the shell helper, checks
 * storage permission and handles an opening intent. After each resume it shows the saved fragment
 * and requests the shell once, opening any path that arrived before the shell was ready. Opening a
 * file or the settings may first pass through a fullscreen ad, which is skipped once purchased.
 */
package com.zalneto.hexedit;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalneto.hexedit.dialogs.DialogConsent;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.Dialogs;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.filemanager.FileFragmentTemplate;
import com.zalneto.hexedit.filemanager.FileFragmentToolbar;
import com.zalneto.hexedit.hexeditor.HexFragmentMultitab;
import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.hexviewer.Encoding;
import com.zalneto.hexedit.macro.MacroInterpreter;
import com.zalneto.hexedit.macro.MacroInterpreterTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

public class HexActivity extends AdActivity {

    @Override
    public Context getActualContext() {
        // The static instance is set by every onCreate, so callbacks created by an earlier
        // instance still reach the newest activity. The instance field is used only before any
        // onCreate has run.
        return context_s == null ? context : context_s;
    }

    /**
     * Static, so it outlives the instance that set it and is replaced by each newly created
     * activity.
     */
    private static Context context_s = null;
    /**
     * A single queue shared by all instances; every call to initExecDequ replaces it with a new,
     * empty one.
     */
    private static LinkedList<Runnable> exec_dequ = null;

    @Override
    public void initExecDequ() {
        exec_dequ = new LinkedList<>();
    }

    @Override
    public LinkedList<Runnable> getExecDequ() {
        return exec_dequ;
    }

    /**
     * Because Shell.init receives the root preference ANDed with this constant, root mode is never
     * requested while it is false.
     */
    public static final boolean root_mode_enabled = false; // Root mode

    private static final int PERM_REQUEST_CODE = 1;                             // Const
    /**
     * These ids are taken once at class load and pair each showProgressBlk call with its matching
     * hideProgressBlk call, so the shell, macro and close dialogs can be hidden independently.
     */
    private static int progress_shell_id = DialogProgress.getID();              // Shell
    private static int progress_macro_id = DialogProgress.getID();              // Macro
    private static int progress_id_close = DialogProgress.getID();              // Close programm

    /**
     * Static, so the shell is requested at most once per fresh launch. It is reset only in
     * onCreate when there is no saved state.
     */
    private static boolean shell_getted = false;                                // Shell

    /**
     * Index into fragments: 0 is the file manager, 1 the hex view and 2 the start screen. It
     * survives recreation through onSaveInstanceState.
     */
    private int viewFragment = 2; // Current fragment
    private HexFragmentMultitab hexFragment; // Hex fragment
    private FileFragmentTemplate fileFragment; // File fragment
    private StartScreenFragment startFragment; // Start fragment
    private ArrayList<Fragment> fragments = new ArrayList<>(); // All fragments

    /**
     * Path from an intent that arrived before the shell was obtained; onPostResume opens it once
     * get_shell succeeds.
     */
    private String atOpenPath = null;

    private FragmentManager fragmentManager;
    private Handler handler;

    // Action bar
    private ActionBar actionBar;

    // Action icons (hex edit)
    private Drawable action_drawer;
    private Drawable action_open;
    private Drawable action_search;
    private Drawable action_save;
    private Drawable action_undo;
    private Drawable action_back;
    private Drawable action_close;
    private Drawable action_select;
    private Drawable action_goto;
    private Drawable action_go_next;
    private Drawable action_go_back;
    private Drawable action_disable;
    private Drawable action_edit;
    private Drawable action_copy;
    private Drawable action_cut;
    private Drawable action_past;

    private SharedPreferences mSettings;
    private Context context;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void new_tab(String path) {
        // The runnable that calls this may run after the activity is gone, so a destroyed activity
        // does nothing. The hex fragment is shown before the tab is added.
        if (!isDestroyed()) {
            showHexFragment();
            hexFragment.newTab(path);
        }
    }

    private void setViewFragment(int id) {
        // Hide and show fragments
        if (isDestroyed()) return;
        // The id must be 0, 1 or 2; any other value throws from fragments.get.
        Fragment fragment = fragments.get(id);

        for (Fragment frag : fragments) {
            if (frag != fragment) {
                // commitAllowingStateLoss lets this run from callbacks that may fire after the
                // state has been saved; a plain commit would throw there.
                fragmentManager.beginTransaction().hide(frag).commitAllowingStateLoss();
            }
        }
        fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();

        // This must be set before invalidateOptionsMenu, because onCreateOptionsMenu picks the
        // menu from viewFragment.
        viewFragment = id; // Set id value

        if (fragment instanceof  HexFragmentMultitab) {
            showBanner();
        } else {
            hideBanner();
        }

        invalidateOptionsMenu();
    }

    private void showStartFragment() {
        setViewFragment(2);
    }

    private void showHexFragment() {
        setViewFragment(1);
    }

    private void showFileManager() {
        setViewFragment(0);
    }

    /**
     * The tags do not match the view indexes: the hex fragment uses tag "0" but index 1, and the
     * file fragment uses tag "1" but index 0. Looking up by tag reuses fragments the
     * FragmentManager restored after recreation instead of adding duplicates. The listeners are
     * set on every call, whether a fragment was found or newly added.
     */
    private void init_fragments() {
        // Find fragment by tag
        hexFragment = (HexFragmentMultitab) fragmentManager.findFragmentByTag("0");
        if (hexFragment == null) {
            hexFragment = new HexFragmentMultitab();
            fragmentManager.beginTransaction().add(R.id.content_frame, hexFragment, "0").commit();
        }
        fileFragment = (FileFragmentTemplate) fragmentManager.findFragmentByTag("1");
        if (fileFragment == null) {
            fileFragment = new FileFragmentToolbar();
            fragmentManager.beginTransaction().add(R.id.content_frame, fileFragment, "1").commit();
        }
        startFragment =  (StartScreenFragment) fragmentManager.findFragmentByTag("2");
        if (startFragment == null) {
            startFragment = new StartScreenFragment();
            fragmentManager.beginTransaction().add(R.id.content_frame, startFragment, "2").commit();
        }

        // Add fragments in the order of their view ids
        fragments.add(fileFragment);
        fragments.add(hexFragment);
        fragments.add(startFragment);

        startFragment.setOnClickListener(new StartScreenFragment.OnClickListener() {
            @Override
            public void onOpenClick() {
                showFileManager();
            }

            @Override
            public void onSettingsClick() {
                HexActivity.this.startActivity(new Intent(context, SettingsActivity.class));
            }
        });

        fileFragment.setOnFileChangeListener(new FileFragmentTemplate.onFileChangeListener() {
            @Override
            public void onFileChange(String path) {
                // A file picked in the browser opens as a new tab, possibly after a fullscreen ad.
                newTabWithAdShowing(path);
            }
        });

        hexFragment.setTabsListener(new HexFragmentMultitab.HexTabListener() {
            @Override
            public void onTabChange() {
                if (!isDestroyed()) invalidateOptionsMenu();
            }

            @Override
            public void onAllTabsClosed() {
                // When the last tab closes, the start screen is shown in place of an empty hex
                // view.
                if (!isDestroyed()) showStartFragment();
            }

            @Override
            public void onFileManagerOpen() {
                if (!isDestroyed()) showFileManager();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Both references are set here; context_s is what getActualContext hands to callbacks that
        // outlive this instance.
        context_s = this;
        handler = new Handler(getMainLooper());

        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        HexStaticVals.first_launch = false;
        // The first launch is detected by the missing "device" key. get_device stores it with
        // apply, which updates the in-memory preferences at once, so the read just below already
        // sees the new value.
        if (!mSettings.contains("device")){ HexStaticVals.first_launch = true; get_device();}

        DEVICE = mSettings.getInt("device", 0);
        HexStaticVals.device = DEVICE;

        // -1 marks the theme as not yet loaded. The value is static, so the preference is read
        // only once per process.
        if (HexStaticVals.theme == -1) HexStaticVals.theme = mSettings.getInt("theme", HexStaticVals.std_theme);

        // The saved encoding name is used, falling back to the first charset in Encoding's list.
        Encoding.setCharset(
                mSettings.getString("encoding_str", Encoding.getCharsetByIndex(0)));

        // Resources ===================

        Resources res = getResources();

        // The icons are loaded here so the switch below can tint them before onCreateOptionsMenu
        // hands them to menu items.
        action_drawer = res.getDrawable(R.drawable.outline_menu_black_36);
        action_open = res.getDrawable(R.drawable.outline_folder_open_black_36);
        action_search = res.getDrawable(R.drawable.outline_search_black_36);
        action_save = res.getDrawable(R.drawable.outline_save_black_36);
        action_undo = res.getDrawable(R.drawable.outline_reply_black_36);
        action_back = res.getDrawable(R.drawable.outline_west_black_36);
        action_close = res.getDrawable(R.drawable.outline_clear_black_36);
        action_select = res.getDrawable(R.drawable.outline_code_black_36);
        action_goto = res.getDrawable(R.drawable.outline_wrap_text_black_36);
        action_go_next = res.getDrawable(R.drawable.outline_east_black_36);
        action_go_back = res.getDrawable(R.drawable.outline_west_black_36);
        action_disable = res.getDrawable(R.drawable.outline_power_settings_new_black_36);
        action_edit = res.getDrawable(R.drawable.outline_create_black_36);
        action_copy = res.getDrawable(R.drawable.outline_file_copy_black_36);
        action_cut = res.getDrawable(R.drawable.outline_content_cut_black_36);
        action_past = res.getDrawable(R.drawable.outline_content_paste_black_36);

        // Theme

        switch(HexStaticVals.theme){
            // Theme 0 is light with dark grey icons. setTheme must run before setContentView so
            // that the views inflated afterwards use it. Any theme value other than 0 or 1 leaves
            // the default theme and untinted icons.
            case 0:{
                this.setTheme(R.style.AppTheme);
                action_drawer.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_open.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_search.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_save.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_back.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_close.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_select.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_goto.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_undo.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_go_next.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_go_back.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_disable.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_edit.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_copy.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_cut.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                action_past.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                break;
            }
            case 1:{
                // Theme 1 is dark with white icons.
                this.setTheme(R.style.AppThemeDark);
                action_drawer.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_open.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_search.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_save.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_back.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_close.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_select.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_goto.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_go_next.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_go_back.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_undo.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_disable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_edit.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_copy.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_cut.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                action_past.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                break;
            }
        }

        // Lockscreen
        if (mSettings.getBoolean("lockscreen", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.activity_hex_n);
        // The ad layout is passed to the superclass right after inflation, since showBanner and
        // hideBanner are later called from setViewFragment.
        setAdLayout(findViewById(R.id.adLayout));

        // Actionbar
        actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment manager must be set before init_fragments, which uses it for every lookup
        // and transaction.
        fragmentManager = getSupportFragmentManager();
        init_fragments();

        // Root is requested only if both the preference and root_mode_enabled are true.
        Shell.init(context, mSettings.getBoolean("root", false) && root_mode_enabled);

        // Permissions
        permissions_check();

        // The intent is handled only on a fresh creation; after recreation the same intent was
        // already handled by the earlier instance.
        if (savedInstanceState == null) {
            // Opened by other app
            Intent intent = getIntent();
            if (intent != null) on_intent(intent);
        }

        if (savedInstanceState == null) {
            // The static flags are reset only for a fresh launch, so a configuration change
            // neither asks for the shell again nor shows another fullscreen ad.
            shell_getted = false;
            FULLSCREEN_AD_SHOWED = false;

            // Show rate dialog
            Dialogs.show_rate_dialog(getActualContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_CODE: {
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    create_temp_path();
                } else {
                    showAccessDeniedNotification();
                }
            }
        }
    }

    private void showAccessDeniedNotification() {
        Toast.makeText(context, R.string.label_file_permissions_denied, Toast.LENGTH_LONG).show();
    }

    private void permissions_check() {
        // Before API 23 storage permission is granted at install, so the folders are created
        // straight away. Otherwise they are created only after the permission is held or granted.
        if (Build.VERSION.SDK_INT >= 23) {
            // Check perm status
            int permissionCheck_1 = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

            if (permissionCheck_1 != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQUEST_CODE);
            } else {
                create_temp_path();
            }
        } else {
            create_temp_path();
        }
    }

    /**
     * Creates the scr and charsets folders under the app-specific external files directory; mkdir
     * creates a single level only. Each folder's counterpart under the shared storage's
     * Android/data path for this package is passed, with the new path, to CacheReplacer. The new
     * paths are then handed to Encoding and MacroActivity.
     */
    private void create_temp_path() {
        File charsets;
        File scr;
        String scr_path = context.getExternalFilesDir(null).getAbsolutePath() + "/scr";
        String charsets_path = context.getExternalFilesDir(null).getAbsolutePath() + "/charsets";

        scr = new File(scr_path);
        if (!scr.exists()) scr.mkdir();
        charsets = new File(charsets_path);
        if (!charsets.exists()) charsets.mkdir();

        CacheReplacer.replace(
                context,
                Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/" + "scr",
                scr_path
        );

        CacheReplacer.replace(
                context,
                Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/" + "charsets",
                charsets_path
        );

        // The temp paths are set only after the folders exist, so on a denied permission they are
        // never set here.
        Encoding.setTempPath(charsets_path);
        MacroActivity.setTempPath(scr_path);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        on_intent(intent);
    }

    /**
     * If the shell is ready, the tab opens on a posted runnable, and an empty path is ignored.
     * Otherwise the path waits in atOpenPath for get_shell in onPostResume. Any exception while
     * reading the intent is swallowed, so a malformed intent opens nothing.
     */
    private void on_intent(Intent intent) {
        try {
            if (intent.getData() != null) {
                if (Shell.shellGetted()) {
                    final String path = intent.getData().getPath();
                    if (path != null && !path.isEmpty()) post(new Runnable() {
                        @Override public void run() { new_tab(path); }
                    });
                } else {
                    atOpenPath = intent.getData().getPath();
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The menu is rebuilt on each invalidateOptionsMenu. In the hex view it depends on the current
     * tab: no tab or plain view mode inflates hex_menu, compare mode inflates hex_compare_menu,
     * and edit mode (CHANGE) inflates hex_edit_menu. Icons are assigned by position, so the first
     * four items of each menu resource must stay in this order.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (viewFragment == 1) {
            if (actionBar != null) {actionBar.setDisplayHomeAsUpEnabled(true); actionBar.setHomeAsUpIndicator(action_drawer);}
            HexValsEdit vals = hexFragment.getNowVals();
            if (vals == null) {
                getMenuInflater().inflate(R.menu.hex_menu, menu);

                menu.getItem(0).setIcon(action_search);
                menu.getItem(1).setIcon(action_goto);
                menu.getItem(2).setIcon(action_undo);
                menu.getItem(3).setIcon(action_save);
            } else {
                if (vals.isCompareModeEnabled()) {
                    getMenuInflater().inflate(R.menu.hex_compare_menu, menu);

                    menu.getItem(0).setIcon(action_go_back);
                    menu.getItem(1).setIcon(action_go_next);
                    menu.getItem(2).setIcon(action_disable);
                    menu.getItem(3).setIcon(action_save);
                } else {
                    if (vals.CHANGE) {
                        getMenuInflater().inflate(R.menu.hex_edit_menu, menu);

                        menu.getItem(0).setIcon(action_edit);
                        menu.getItem(1).setIcon(action_copy);
                        menu.getItem(2).setIcon(action_cut);
                        menu.getItem(3).setIcon(action_past);
                    } else {
                        getMenuInflater().inflate(R.menu.hex_menu, menu);

                        menu.getItem(0).setIcon(action_search);
                        menu.getItem(1).setIcon(action_goto);
                        menu.getItem(2).setIcon(action_undo);
                        menu.getItem(3).setIcon(action_save);
                    }
                }
            }

            // This call expects every hex menu resource to contain action_buy; it is hidden once
            // purchased.
            if (BUY_STATE) menu.findItem(R.id.action_buy).setVisible(false);

        } else if (viewFragment == 0) {
            if (actionBar != null) {actionBar.setDisplayHomeAsUpEnabled(true); actionBar.setHomeAsUpIndicator(action_back);}
            getMenuInflater().inflate(R.menu.files_menu, menu);
            if (BUY_STATE) menu.findItem(R.id.action_buy).setVisible(false);

        } else if (viewFragment == 2) {
            // The start screen inflates no menu and hides the up arrow.
            if (actionBar != null) {actionBar.setDisplayHomeAsUpEnabled(false); actionBar.setTitle(R.string.app_name);}
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case delegates to the hex fragment or opens a screen. super is called for every
        // item, so items not handled here still reach the base class.
        switch(item.getItemId()) {
            // Tool panel
            case R.id.action_tool_panel: {
                // The tool panel opens only from the hex view.
                if (viewFragment == 1) open_tool_panel_hex();
                break;
            }
            case R.id.action_settings: {
                openSettingsWithAd();
                break;
            }
            case R.id.action_about: {
                Dialogs.show_about_dialog(context);
                break;
            }
            case R.id.action_help: {
                startActivity(new Intent(context, HelpActivity.class));
                break;
            }
            case R.id.action_save: {
                hexFragment.save();
                break;
            }
            case R.id.action_buy: {
                Dialogs.show_purchase_dialog(
                        context,
                        "Remove AD license",
                        billingManager,
                        new String[]{
                                "hexedit_unlock_1month",
                                "hexedit_unlock"
                        }
                );
                break;
            }
            case R.id.action_edit: {
                hexFragment.edit_open();
                break;
            }
            case R.id.action_view_mode: {
                hexFragment.view_mode_dialog();
                break;
            }
            case R.id.action_search: {
                hexFragment.search_open();
                break;
            }
            case R.id.action_close: {
                exit();
                break;
            }
            case R.id.action_copy: {
                hexFragment.copy();
                break;
            }
            case R.id.action_compare_disable: {
                hexFragment.disable_compare_mode();
                invalidateOptionsMenu();
                break;
            }
            case R.id.action_compare_back: {
                hexFragment.compare_go_back();
                break;
            }
            case R.id.action_compare_next: {
                hexFragment.compare_go_next();
                break;
            }
            case R.id.action_paste: {
                hexFragment.paste();
                break;
            }
            case R.id.action_cut: {
                hexFragment.cut();
                break;
            }
            case R.id.action_cut_file: {
                hexFragment.cut_file();
                break;
            }
            case R.id.action_back: {
                hexFragment.go_back();
                break;
            }
            // Roll back and back both call go_back.
            case R.id.action_roll_back: {
                hexFragment.go_back();
                break;
            }
            case R.id.action_set_selection: {
                hexFragment.show_select_dialog();
                break;
            }
            case R.id.action_file_struct: {
                hexFragment.address_open();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void close_app() {
        // Tabs and the shell are closed first, because nothing runs once the process is killed.
        hexFragment.closeAllTabs();
        Shell.closeShell(); // Close shell
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A blocking progress dialog is shown first. safeCloseAllTabs is given r, the close-and-kill
     * step, to run after the tabs are closed.
     */
    private void exit() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                close_app();
                hideProgressBlk(context, progress_id_close);
            }
        };
        showProgressBlk(progress_id_close, context, "Close files");
        hexFragment.safeCloseAllTabs(r);
    }

    /**
     * Mirrors the "device" preference, which get_device fills with DEV_PHONE or DEV_TABLE.
     */
    private int DEVICE;
    private final int DEV_PHONE = 0;
    private final int DEV_TABLE = 1;

    /**
     * Item positions map to the switch cases below, so reordering the array means reordering the
     * cases. File info and both macro entries read the current tab's values. The macro editor
     * receives them through the static MacroActivity.now_vals before it starts.
     */
    private void open_tool_panel_hex() {
        String[] items = {
                "File manager",
                "File info",
                "Compare files",
                "Terminal emulator",
                "Macro editor",
                "Macro actions"
        };

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        startActivity(new Intent(context, FileActivity.class));
                        break;
                    }
                    case 1: {
                        new FileInfoDialog(context, hexFragment.getNowVals().FILENAME).show();
                        break;
                    }
                    case 2: {
                        hexFragment.compare_files();
                        break;
                    }
                    case 3: {
                        startActivity(new Intent(context, TerminalEmulatorActivity.class));
                        break;
                    }
                    case 4: {
                        MacroActivity.now_vals = hexFragment.getNowVals();
                        startActivity(new Intent(context, MacroActivity.class));
                        break;
                    }
                    case 5: {
                        macro_actions_open();
                        break;
                    }
                }
            dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Builds the text after the last dot, clearing the buffer at each dot. "a.tar.gz" gives "gz",
     * a name without a dot comes back whole, and a trailing dot gives "".
     */
    private String get_ext(String path){
        int l = path.length();
        String r = "";

        for(int i = 0; i < l; i++){
            r += path.charAt(i);
            if (path.charAt(i) == '.') r = "";
        }

        return r;
    }

    private String get_mime_type(String filename){
        String t;

        MimeTypeMap m = MimeTypeMap.getSingleton();
        // getMimeTypeFromExtension returns null for an unknown extension, and this method passes
        // that null on.
        t = m.getMimeTypeFromExtension(get_ext(filename));

        return t;
    }

    private boolean quit_back = false;
    /**
     * Exits only on a second back press within 1500 ms. The first press shows a toast and arms
     * quit_back, and a delayed runnable disarms it.
     */
    private void backClick(){
        if (quit_back){
            exit();
        } else {
            Toast t = Toast.makeText(getApplicationContext(), "Click again to exit", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 25);
            t.show();

            quit_back = true;

            handler.postDelayed(new Runnable() {
                public void run() {
                    quit_back = false;
                }
            }, 1500);
        }
    }

    @Override
    public void onBackPressed() {
        HexValsEdit vals = hexFragment.getNowVals();

        // The file browser handles back first; backButtonDevice returning false means it did not
        // consume the press. The activity then returns to the hex view if a tab is open, or to the
        // start screen if none is.
        if (viewFragment == 0) { // File manager
            if (!fileFragment.backButtonDevice()) {
                if (vals == null) { // Without tabs
                    showStartFragment();
                } else { // Hex view
                    showHexFragment();
                }
            }
        } else if (viewFragment == 1) { // Hex view
            if (vals != null &&
                    (vals.isEdited() || vals.CHANGE)) { // Edited or in edit mode
                // When a tab is edited or in edit mode, the first back press clears a selection if
                // setSelection reports one. Only if there was none does go_back run.
                if (hexFragment.setSelection(false, 0, 0)) return; // Unselect text

                hexFragment.go_back(); // Disable edit mode
            } else {
                backClick();
            }
        } else if (viewFragment == 2) { // Start screen
            // Back on the start screen exits at once, with no second press.
            exit();
        }
    }

    // Доп функции ===
    private int px_to_dp(int px)
    {
        // Divides by the density and rounds half up. For example, 1600 px at density 2.75 gives
        // 581.8 + 0.5, which truncates to 582 dp.
        float DENSITY = getResources().getDisplayMetrics().density;
        return (int) ((float) px/DENSITY + 0.5f);
    }

    private void macro_actions_open() {
        String scrpath = context.getExternalFilesDir(null).getAbsolutePath() + "/scr";
        String actions_dir;
        String classes_dir;

        File scr = new File(scrpath);
        if (!scr.exists()) scr.mkdir();

        classes_dir = scrpath + "/classes";

        // The bundled archives are unpacked into scr before the actions folder is listed; the
        // actions only while their folder is absent, as the editor does, so that deleted or edited
        // actions stay as the user left them.
        if (!new File(scrpath + "/actions").exists()) Utils.unzip(
                context.getResources().openRawResource(R.raw.macro_actions),
                scrpath);

        // Unlike the actions archive, this one is extracted on every call.
        Utils.unzip(
                context.getResources().openRawResource(R.raw.macro),
                scrpath);

        actions_dir = scrpath + "/actions";
        File actions_file_path = new File(actions_dir);
        // list() returns null if the folder is missing or cannot be read; that case becomes an
        // empty menu.
        String projects_list[] = actions_file_path.list();

        if (projects_list == null) projects_list = new String[0];

        final ArrayList<String> items = new ArrayList<>(Arrays.asList(projects_list));
        // The list is sorted before the dialog is built, so pos in the listeners indexes the same
        // order the user sees.
        Collections.sort(items);

        final MenuDialog dlg = new MenuDialog(context, "Macro actions", items);
        final String a_dir = actions_dir;
        final String c_dir = classes_dir;
        dlg.setOnItemClickListener(new MenuDialog.onItemClickListener() {
            @Override
            public void onItemClick(final int pos) {

                ArrayList<String> l = new ArrayList<>(Arrays.asList(new String[]{
                        "Run",
                        "Edit",
                        "Delete"
                }));

                final MenuDialog dlg2 = new MenuDialog(context, items.get(pos), l);
                dlg2.setOnItemClickListener(new MenuDialog.onItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        switch (which) {
                            case 0: {
                                // The progress dialog blocks input while the action for the
                                // current tab runs. It is hidden from onExec through
                                // runOnUiThread, so the hide happens on the main thread whichever
                                // thread calls onExec.
                                showProgressBlk(progress_macro_id, getActualContext(), "Execute...");
                                MacroInterpreter interp = new MacroInterpreter(
                                        context,
                                        hexFragment.getNowVals(),
                                        a_dir + "/" + items.get(pos),
                                        c_dir
                                        );
                                interp.setInterpreterListener(new MacroInterpreterTemplate.InterpreterListener() {
                                    @Override
                                    public void onExec() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressBlk(getActualContext(), progress_macro_id);
                                            }
                                        });
                                    }
                                });
                                interp.start();
                                break;
                            }
                            case 1: {
                                // The editor receives the current tab's values through the static
                                // field and the action path through the "path" extra.
                                MacroActivity.now_vals = hexFragment.getNowVals();
                                Intent edit_action = new Intent(context, MacroActivity.class);
                                edit_action.putExtra("path", a_dir + "/" + items.get(pos));
                                startActivity(edit_action);
                                break;
                            }
                            case 2: {
                                // The entry is removed from disk and from the outer dialog at the
                                // same position, so the visible list matches the folder.
                                new File(a_dir + "/" + items.get(pos))
                                        .delete();
                                dlg.deleteItem(pos);
                                break;
                            }
                        }
                        dlg2.cancel();
                    }
                });
                dlg2.show();
            }
        });

        dlg.show();
    }

    /**
     * Classifies the screen by its smaller side in dp: 500 dp or more is DEV_TABLE, otherwise
     * DEV_PHONE. For example, 1080×2340 px at density 3.0 gives 360 dp, a phone, and 1600×2560 px
     * at density 2.0 gives 800 dp, a tablet.
     */
    private void get_device() {
        // DP
        int dp_width = px_to_dp(Utils.get_display_width(context));
        int dp_height = px_to_dp(Utils.get_display_height(context));

        int k = Math.min(dp_width, dp_height);

        SharedPreferences.Editor ed = mSettings.edit();

        if (k >= 500) { // Table
            ed.putInt("device", DEV_TABLE);
        } else { // Phone
            ed.putInt("device", DEV_PHONE);
        }

        ed.apply();
    }

    @Override
    public void onFullscreenAdClosed() {
        // The action deferred by doWithAd runs only after the ad is dismissed, and is posted
        // rather than run inside the ad callback.
        if (onAdClosed != null) post(onAdClosed);
    }

    private Runnable onAdClosed = null;
    /**
     * Static and reset only on a fresh launch, so at most one fullscreen ad is shown per launch.
     */
    private static boolean FULLSCREEN_AD_SHOWED = false;

    /**
     * A purchase runs the action immediately. Otherwise, if no fullscreen ad has been shown yet
     * and one is loaded, the action is stored, the ad is shown and onFullscreenAdClosed runs the
     * action later. In every other case the action runs directly, so it always runs exactly once.
     */
    private void doWithAd(Runnable onAdClosed) {
        if (BUY_STATE || SUCCESS_BUY) {
            onAdClosed.run();
        } else {
            if (!FULLSCREEN_AD_SHOWED && isFullscreenAdLoaded()) { // AD is loaded
                this.onAdClosed = onAdClosed;
                showFullscreenAd();
                FULLSCREEN_AD_SHOWED = true;
            } else {
                onAdClosed.run();
            }
        }
    }

    private void newTabWithAdShowing(final String path) {
        // The first file opened with no tab open skips the ad entirely.
        if (hexFragment.getNowVals() == null) { // No ad while no tab is open
            new_tab(path);
        } else {
            doWithAd(new Runnable() {
                // getActualContext is used so that, if the activity was recreated while the ad was
                // showing, the tab opens in the current instance.
                @Override public void run() { ((HexActivity) getActualContext()).new_tab(path); }
            });
        }
    }

    private void openSettingsWithAd() {
        if (hexFragment.getNowVals() == null) { // The same
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            doWithAd(new Runnable() {
                @Override public void run() { ((HexActivity) getActualContext()).startActivity(new Intent(HexActivity.this, SettingsActivity.class)); }
            });
        }
    }

    /**
     * The result may arrive off the main thread, so it is handled on the UI thread. Without a
     * purchase the consent and ad flow starts. With one, the banner is removed and the menu is
     * rebuilt so onCreateOptionsMenu hides the buy item.
     */
    @Override
    public void onPurchasesChecked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!SUCCESS_BUY) {
                    requestAd();
                } else {
                    removeBanner();
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onPurchaseComplete() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Dialogs.close_purchase_dialog(context);
                DialogConsent.close(context);
            }
        });
    }

    /**
     * The single network listed in the consent dialog, with its privacy page.
     */
    public static ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> getAdNetworks() {
        ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks = new ArrayList<>();
        adNetworks.add(new DialogConsent.AdNetworksFragment.AdNetwork("AdMob", "https://policies.google.com/privacy"));
        return adNetworks;
    }

    private void requestAd() {
        if (!BUY_STATE && !SUCCESS_BUY) {
            // The consent choice is recorded before any ad is loaded. Choosing to buy instead
            // opens the same purchase dialog as the menu's buy item.
            DialogConsent.showConsent(context, getAdNetworks(), new DialogConsent.ConsentListener() {
                @Override
                public void onAdChoice(boolean allow) {
                    setUserConsent(allow);
                    requestAdApp();
                }

                @Override
                public void onPurchaseChoice() {
                    // Buy app
                    Dialogs.show_purchase_dialog(
                            context,
                            "Remove AD license",
                            billingManager,
                            new String[]{
                                "hexedit_unlock_1month",
                                "hexedit_unlock"
                            }
                    );
                }
            }, true);
        }
    }

    private void requestAdApp() {
        if (!BUY_STATE && !SUCCESS_BUY) {
            // The banner is loaded on every request, but the fullscreen ad only while none has
            // been shown this launch.
            loadBannerAd();
            if (!FULLSCREEN_AD_SHOWED) loadFullscreenAd();
        }
    }

    // Shell
    private void get_shell(final Runnable r) {
        // The static flag is set before the thread starts, so later onPostResume calls never start
        // a second attempt. It stays true even if the attempt fails, so a retry needs a fresh
        // launch.
        if (!shell_getted) {
            shell_getted = true;
            showProgressBlk(progress_shell_id, getActualContext(), "Getting shell...");
            Thread ths = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Obtaining the shell blocks, so it runs on this background thread; the result
                    // is reported on the UI thread.
                    if (!Shell.shellGetted()) Shell.getShell();
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressBlk(getActualContext(), progress_shell_id);
                                if (!Shell.shellGetted()) {
                                    InfoDialog.getInstance("Error: can not get shell\n\nIf you have non-rooted device, please disable root mode in the settings", true).show(context);
                                } else {
                                    // The pending action, such as opening atOpenPath, runs only
                                    // when the shell was obtained.
                                    if (r != null) r.run();

                                    if (!mSettings.getBoolean("root_removed", false)) { // Show the notice only once
                                        // The notice appears only to users who had the root
                                        // preference set. The flag is written either way, so the
                                        // check happens once.
                                        if (mSettings.getBoolean("root", false)) {
                                            InfoDialog.getInstance(context.getResources().getString(R.string.info_root_mode_removed), false).show(context);
                                        }
                                        mSettings.edit().putBoolean("root_removed", true).apply();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
            ths.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A restored hex view with no open tab falls back to the start screen.
        if (viewFragment == 1) {
            // Fall back to the start screen when no tab is open
            HexValsEdit vals = hexFragment.getNowVals();
            viewFragment = vals == null ? 2 : viewFragment;
        }

        // Re-applies the visibility of every fragment after each resume, including fragments the
        // FragmentManager restored after recreation.
        setViewFragment(viewFragment);

        if (atOpenPath == null) {
            // The shell is requested on every resume, but the static flag limits it to one
            // attempt. A path saved by on_intent is opened only once the shell is ready.
            get_shell(null);
        } else {
            get_shell(new Runnable() {
                @Override
                public void run() {
                    new_tab(atOpenPath);
                }
            });
        }
    }

    @Override
    public void onFullscreenAdLoadError() {
    }

    @Override protected void onStart() { super.onStart(); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreation returns to the same fragment.
        outState.putInt("view_fragment", viewFragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before onPostResume, so setViewFragment there shows the
        // restored index. A missing key yields 0, the file manager.
        viewFragment = savedInstanceState.getInt("view_fragment");
    }
}
