/*
 * Keeps a list of named address labels for the file open in the hex editor. The labels are shown
 * in this dialog and stored in a plain-text file under external storage. Each label lives at one
 * index across five parallel string lists, and each field holds empty text, hex digits, or 'M'
 * plus another label's name. Resolving a label turns its fields into numbers, can read a
 * little-endian pointer from the file through now_vals, then subtracts an offset and passes the
 * result to the OnFindListener. Adding, editing, deleting and drag-reordering change all five
 * lists at the same index and then rebuild the adapter. onCreate loads this file's block from the
 * shared temp file, cancel or dismiss writes it back, and templates save or load a single block in
 * their own files.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class LabelAddrDialog extends Dialog {

    /**
     * Receives the address to jump to and a byte count: label jumps pass the label's resolved
     * size, and the hex box passes 1.
     */
    public interface OnFindListener {
        public void onFind(final long addr, final int size);
    }

    /**
     * All label storage sits under this folder. temp_file holds one block per edited file, and
     * template_path holds one file per saved template.
     */
    private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/labels";
    private String temp_file = temp_path + "/labels";
    private String template_path = temp_path + "/templates";

    private final char tag_path = 'P', tag_name = 'N', tag_label = 'L', tag_end = 'E';
    private final char tag_offset = 'O', tag_addr = 'A', tag_indir_size = 'I', tag_size = 'S';

    /**
     * Parallel lists: index i in each list describes the same label, so every add, remove or move
     * must touch all five or the rows fall out of step. Every field except the name holds empty
     * text, hex digits, or 'M' followed by another label's name.
     */
    private ArrayList<String> LABELS_NAMES = new ArrayList<String>();
    private ArrayList<String> LABELS_OFFSET_ADDRS = new ArrayList<String>();
    private ArrayList<String> LABELS_ADDRS = new ArrayList<String>();
    private ArrayList<String> LABELS_SIZES = new ArrayList<String>();
    private ArrayList<String> LABELS_INDERECT_SIZES = new ArrayList<String>();

    /**
     * Panel icons are tinted per theme in onCreate, and three of them become the backgrounds of
     * the add, save and open buttons.
     */
    private Drawable panel_goto, panel_goto_small, panel_add, panel_save, panel_open;

    private Context context;
    private OnFindListener listener;
    /**
     * File bytes for value display and pointer reads come from here, and its FILENAME selects
     * which block of the temp file belongs to this dialog.
     */
    private HexValsEdit now_vals;
    private ImageButton button1;
    private ListView list1;
    /**
     * Row index where the current drag started; the drop handler moves the row at this index.
     */
    private int NOW_ITEM = 0;
    /**
     * Used only for the goto box; label fields are parsed as hex on their own.
     */
    final int radix = 16;

    public void setOnFindListener(OnFindListener l) {
        listener = l;
    }

    /**
     * Stores the context and editor state only; views are built in onCreate.
     */
    public LabelAddrDialog(Context c, HexValsEdit vals) {
        super(c);

        context = c;
        now_vals = vals;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and handlers, then makes sure the storage folders exist, then loads
        // labels. The temp file must exist before view_from_file reads it, and list1 must be found
        // before setupDragDrop attaches its listeners.
        super.onCreate(savedInstanceState);

        Resources r = context.getResources();

        panel_goto = r.getDrawable(R.drawable.go_to);
        panel_goto_small = r.getDrawable(R.drawable.go_to_small);
        panel_add = r.getDrawable(R.drawable.add);
        panel_save = r.getDrawable(R.drawable.save);
        panel_open = r.getDrawable(R.drawable.open);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View v = getLayoutInflater().inflate(R.layout.dialog_file_structure, null);
        setContentView(v);

        Window window = getWindow();

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // The window takes 29/30 of the screen width and 4/5 of its height; for example, 1080x1920
        // gives 1044x1536.
        window.setLayout((width*29)/30, (height*4)/5);
        window.setGravity(Gravity.CENTER);

        button1 = (ImageButton)v.findViewById(R.id.button1);
        final ImageButton button2 = (ImageButton)v.findViewById(R.id.button2);
        final ImageButton button3 = (ImageButton)v.findViewById(R.id.button3);
        Button button5 = (Button)v.findViewById(R.id.button5);
        final EditText view1 = (EditText)v.findViewById(R.id.textEdit1);

        list1 = (ListView)v.findViewById(R.id.listView1);

        buttonEffect(button1);
        buttonEffect(button2);
        buttonEffect(button3);

        // Theme 0 uses dark grey separators and icon tints, and theme 1 uses dark selectors with
        // white tints. Any other theme value keeps the layout's defaults.
        switch (HexStaticVals.theme) {
            case 0:
                v.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
                v.findViewById(R.id.bottom_separator).setBackgroundColor(0xff333333);
                v.findViewById(R.id.bottom_separator1).setBackgroundColor(0xff333333);
                button1.setBackgroundResource(R.drawable.small_button_selector);
                button2.setBackgroundResource(R.drawable.small_button_selector);
                button3.setBackgroundResource(R.drawable.small_button_selector);
                panel_goto.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                panel_goto_small.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                panel_add.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                panel_save.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                panel_open.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
                break;

            case 1:
                v.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
                v.findViewById(R.id.bottom_separator).setBackgroundColor(0xffbababa);
                v.findViewById(R.id.bottom_separator1).setBackgroundColor(0xffbababa);
                button1.setBackgroundResource(R.drawable.small_button_selector_dark);
                button2.setBackgroundResource(R.drawable.small_button_selector_dark);
                button3.setBackgroundResource(R.drawable.small_button_selector_dark);
                panel_goto.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                panel_goto_small.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                panel_add.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                panel_save.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                panel_open.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                break;
        }

        button1.setBackgroundDrawable(panel_add);
        button2.setBackgroundDrawable(panel_save);
        button3.setBackgroundDrawable(panel_open);

        // Each button has its own action: add opens the new-label form, save writes a template,
        // and open loads one.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                new_label_dialog();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                save_template_dialog();
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                open_template_dialog();
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The goto box takes hex without a prefix and jumps with size 1. A parse failure
                // or an unset listener throws, and the catch turns either into the toast.
                final String val = view1.getText().toString();
                if (!(val.isEmpty()))
                    try {
                        listener.onFind(Long.parseLong(val, radix), 1);
                    } catch (Exception e) {
                        Toast.makeText(context, "Uncorrect value", 300).show();
                    }
            }
        });

        // A tap opens the action menu for that row; a long press, set in setupDragDrop, starts a
        // reorder instead.
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                show_menu(position);
            }
        });

        // Both listeners save to the temp file. Dialog.cancel leads on to dismiss, so a cancel
        // writes twice, and the second write produces the same content.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                save_to_file(temp_file, false);
            }
        });

        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                save_to_file(temp_file, false);
            }
        });

        setupDragDrop();
        create_temp_path();
        view_from_file(temp_file, false);
    }

    /**
     * Offers four actions for the tapped row. The index of each entry in my_items is the case
     * number below, so the two must change together.
     */
    private void show_menu (final int pos) {

        String[] my_items = {"Goto", "Show value", "Edit label", "Delete label"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setItems(my_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: go_to_label(pos); break;
                    case 1: show_label_value(pos); break;
                    case 2: edit_label_dialog(pos); break;
                    case 3: delete_item(pos); break;
                }

                dialog.cancel();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Reads the label's value from the open file as little-endian bytes, at most 8 so the result
     * fits a long. For example, size 2 with bytes 34 12 gives 0x1234, shown as "1234". If the
     * address or size resolves to -1, no value is shown.
     */
    private void show_label_value(final int pos) {
        long addr = get_label_addr(pos), zn = 0;
        int size = (int)get_label_addr_str(LABELS_SIZES.get(pos)), i;
        if (addr == -1 || size == -1) return;
        size = size > 8? 8: size;

        byte[] buff = new byte[size];
        now_vals.read(buff, addr);
        for (i = 0; i < buff.length; i++) {
            // Byte i lands at bit 8*i, so the first byte is the least significant.
            zn |= ((long)(buff[i] & 0xFF) << (8*i));
        }

        Toast toast = Toast.makeText(context.getApplicationContext(), Long.toString(zn, 16), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Jumps to the resolved address, using the label's size field as the byte count.
     */
    private void go_to_label(final int position) {
        long addr = get_label_addr(position);
        if (addr != -1)
            listener.onFind(addr, (int)get_label_addr_str(LABELS_SIZES.get(position)));
        else {
            Toast toast = Toast.makeText(context.getApplicationContext(), "Label not found", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Resolves one field value. An empty string gives 0, a plain hex string is parsed, and a
     * string starting with 'M' is looked up as a label name in names (stored with or without the
     * 'M'); the matching entry in mass, the same field's list, is taken, and an empty one gives 0.
     * Only one level is followed, so an entry that starts with 'M' fails the hex check. Returns -1
     * when the name is not found or the text is not hex.
     */
    private long get_val_for_name(final String buff, final ArrayList<String> names, final ArrayList<String> mass) {
        long addr = -1; int i = 0, size = 0;
        String res = "";

        if (buff.isEmpty()) {
            addr = 0;
        }
        else {
            if (buff.charAt(0) == 'M') {
                size = names.size();
                // Accepts either stored form, so "MBase" matches a label named "Base" and also one
                // named "MBase".
                for (i = 0; i < size && !buff.equals("M" + names.get(i)) && !buff.equals(names.get(i)); i++);

                // An unknown name returns -1 without a toast.
                if (i == size) return addr;

                res = mass.get(i);
            }
            else res = buff;

            if (res.isEmpty()) addr = 0;
            else if (constant_check(res)) {
                // Hex that does not fit a positive long is refused like any other bad value.
                try { addr = Long.parseLong(res, 16); }
                catch (NumberFormatException e) { show_msg_incorect_value(res); }
            }
            else show_msg_incorect_value(res);
        }

        return addr;
    }

    /**
     * With a nonzero indir_size, addr is treated as the location of a pointer: that many bytes are
     * read and assembled little-endian, and the offset is then subtracted. Example: addr 0x10,
     * indir_size 4, bytes 00 20 00 00 give 0x2000; offset 0x100 gives 0x1F00. With indir_size 0,
     * only the offset is subtracted.
     */
    private long get_indirect_value(long addr, long indir_size, long offset) {
        int i;
        if (indir_size != 0) {
            byte[] buff = new byte[(int)indir_size];
            now_vals.read(buff, addr);
            addr = 0;

            for (i = 0; i < buff.length; i++) {
                addr |= (long)(buff[i] & 0xFF) << (8*i);
            }
        }
        // A pointer that reads as all 0xFF bytes over 8 bytes stays -1, so callers report it as
        // not found.
        if (addr != -1) addr -= offset;

        return addr;
    }

    /**
     * Resolves all three fields of the row, then applies indirection and offset. Any field at -1
     * makes the whole result -1. Example: address 400, no indirection, offset 10 gives 0x3F0.
     */
    private long get_label_addr(final int position) {
        final long addr = get_label_addr_str(LABELS_ADDRS.get(position)), indir_size = get_label_addr_str(LABELS_INDERECT_SIZES.get(position)),
                   offset = get_label_addr_str(LABELS_OFFSET_ADDRS.get(position));

        if (addr == -1 || indir_size == -1 || offset == -1) return -1;
        return get_indirect_value(addr, indir_size, offset);
    }

    /**
     * Turns one field into a number: empty text gives 0, hex digits are parsed, and 'M' plus a
     * name gives that label's computed address, whichever field the reference sits in. For
     * example, a size of "MLen" becomes the address of label Len, not the bytes stored there.
     */
    private long get_label_addr_str(final String name) {
        long addr = -1, indir_size, offset; int i = 0, size;
        if (name.isEmpty()) addr = 0;
        else
            if (name.charAt(0) != 'M') {
                if (constant_check(name)) {
                    try { addr = Long.parseLong(name, 16); }
                    catch (NumberFormatException e) { show_msg_incorect_value(name); }
                }
                else
                    show_msg_incorect_value(name);
            }
            else {
                size = LABELS_NAMES.size();
                for (; i < size && !name.equals("M" + LABELS_NAMES.get(i)) && !name.equals(LABELS_NAMES.get(i)); i++);

                // A name that matches no label leaves -1, with no toast here.
                if (i == size) ;
                else {
                    // The referenced label's fields go through get_val_for_name. If one of them
                    // refers on to a third label, only that third label's raw hex in the same
                    // field is used, without its offset or indirection.
                    addr = get_val_for_name(LABELS_ADDRS.get(i), LABELS_NAMES, LABELS_ADDRS);

                    offset = get_val_for_name(LABELS_OFFSET_ADDRS.get(i), LABELS_NAMES, LABELS_OFFSET_ADDRS);

                    if (name.charAt(0) == 'M') {
                        indir_size = get_val_for_name(LABELS_INDERECT_SIZES.get(i), LABELS_NAMES, LABELS_INDERECT_SIZES);
                        if (addr == -1 || offset == -1 || indir_size == -1) return -1;
                        // The offset is subtracted once, just below.
                        addr = get_indirect_value(addr, indir_size, 0);
                    }
                    // The offset is skipped when the address is -1, so failure stays -1 rather
                    // than becoming some other negative number.
                    if (addr != -1)
                        addr -= offset;
                }
            }

        return addr;
    }

    /**
     * Shared error toast for field text that is neither empty, hex, nor a known label reference.
     */
    private void show_msg_incorect_value(final String val) {
        Toast toast = Toast.makeText(context.getApplicationContext(), "Incorrect value '" + val + "'\nChange it as label if it exists", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reordering is drag and drop within list1. The long press records the source row in NOW_ITEM,
     * and the drop reads that field rather than the clip's contents.
     */
    private void setupDragDrop() {
        list1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                NOW_ITEM = position;
                TextView txtview = (TextView) v.findViewById(R.id.label);
                String value = txtview.toString();
                ClipData data = ClipData.newPlainText("procedure", value);
                // No local state is passed with the drag; the source row is known only through
                // NOW_ITEM.
                v.startDrag(data, new View.DragShadowBuilder(v), null, 0);
                return true;
            }
        });

        list1.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                int action = event.getAction();
                switch (action) {
                    // Android sends later drag events to a view only if it returned true for
                    // ACTION_DRAG_STARTED.
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return processDragStarted(event);
                    case DragEvent.ACTION_DRAG_ENTERED:
                        return false;
                    case DragEvent.ACTION_DRAG_EXITED:
                        return true;
                    case DragEvent.ACTION_DROP:
                        // The target row is whichever row lies under the drop point. Dropping on
                        // empty space below the last row gives INVALID_POSITION and changes
                        // nothing.
                        v.setBackgroundColor(Color.TRANSPARENT);
                        int newPosition = list1.pointToPosition((int) event.getX(), (int) event.getY());
                        if (newPosition != ListView.INVALID_POSITION) {
                            return processDrop(event, newPosition);
                        }
                        return false;
                    case DragEvent.ACTION_DRAG_ENDED:
                        return true;
                    default:
                        return true;
                }
            }
        });
    }


    /**
     * Accepts the drag only when the clip is plain text, which is what the long press creates.
     */
    private boolean processDragStarted(DragEvent event) {
        boolean ret = false;
        ClipDescription clipDesc = event.getClipDescription();
        if (clipDesc != null) {
            if (clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Requires a clip with at least one item, then moves NOW_ITEM to the drop row in all lists.
     */
    private boolean processDrop(DragEvent event, int newPosition) {
        boolean ret = false;
        ClipData data = event.getClipData();
        if ((data != null) && (data.getItemCount() > 0)) {
            updateViewsAfterDropComplete(NOW_ITEM, newPosition);
            ret = true;
        }

        return ret;
    }

    /**
     * Moves the element at old_index to new_index and shifts the ones between by one place,
     * changing the list in place and returning it. Example: [a,b,c,d] with old 3 and new 1 gives
     * [a,d,b,c]; old 0 and new 2 gives [b,c,a,d]. Equal indices leave the list unchanged.
     */
    private static ArrayList<String> replace_string(final ArrayList<String> list, final int old_index, final int new_index) {
        int i = 0; String buff, buff2, buff3;

        if (old_index > new_index) {
            buff = list.get(old_index);
            buff3 = list.get(new_index);

            for (i = new_index; i < old_index; i++) {
                buff2 = list.get(i+1);
                list.set(i+1, buff3);
                buff3 = buff2;
            }
            list.set(new_index, buff);
        }
        if (old_index < new_index) {
            buff = list.get(old_index);
            buff3 = list.get(new_index);

            for (i = new_index; i > old_index; i--) {
                buff2 = list.get(i-1);
                list.set(i-1, buff3);
                buff3 = buff2;
            }
            list.set(new_index, buff);
        }

        return list;
    }

    /**
     * Removes the row from all five lists so they stay aligned. Other labels that refer to this
     * one by name no longer resolve and give -1.
     */
    private void delete_item(final int pos) {
        LABELS_NAMES.remove(pos);
        LABELS_ADDRS.remove(pos);
        LABELS_SIZES.remove(pos);
        LABELS_INDERECT_SIZES.remove(pos);
        LABELS_OFFSET_ADDRS.remove(pos);
        to_list();
    }

    /**
     * Applies the same move to every list so each row's fields stay together, then redraws the
     * list.
     */
    private void updateViewsAfterDropComplete(int old_index, int new_index) {
        LABELS_NAMES = replace_string(LABELS_NAMES, old_index, new_index);
        LABELS_ADDRS = replace_string(LABELS_ADDRS, old_index, new_index);
        LABELS_OFFSET_ADDRS = replace_string(LABELS_OFFSET_ADDRS, old_index, new_index);
        LABELS_SIZES = replace_string(LABELS_SIZES, old_index, new_index);
        LABELS_INDERECT_SIZES = replace_string(LABELS_INDERECT_SIZES, old_index, new_index);
        to_list();
    }

    /**
     * Writes the label block for the current file. A template write replaces the whole file with
     * that block. Otherwise the file is scanned for a block whose P line equals now_vals.FILENAME,
     * and that block is replaced in place; when no such block exists, the new block is appended.
     * With no labels, this file's block is removed from the temp file, and a template is left as
     * it was.
     */
    private void save_to_file(final String path, final boolean template) {
        String tofile;

        // Creates an empty file first so the read below has something to scan; creation errors are
        // ignored.
        if (!new File(path).exists()) {
            try {
                new File(path).createNewFile();
            }
            catch (IOException ex) {

            }
        }

        // Temp saves always run, so an empty list can remove this file's block. Template saves run
        // only when there are labels.
        if (LABELS_NAMES.size() > 0 || !template) {

            tofile = get_save_string();
            if (!template) {

                String infile, buff; char tag; int start = 0, stop = 0, i = 0, len, llen, j, old_pos;
                boolean label_exists = false, label = false;
                infile = read_file(path);
                len = infile.length();

                // Walks the text line by line. start is set at each L line, and label_exists
                // becomes true when a P line inside the block equals FILENAME. The E line that
                // follows closes the matching block.
                while (i < len) {
                    if (infile.charAt(i) == '\n') i++;
                    else
                    {
                        tag = infile.charAt(i);
                        old_pos = i;
                        String line = ""; i++;
                        while (i < len && infile.charAt(i) != '\n') {
                            line += infile.charAt(i);
                            i++;
                        }

                        if (tag == tag_label) {
                            start = old_pos;
                            label = true;
                        } else if (tag == tag_end) {
                            label = false;
                            if (label_exists) {
                                // stop points just past the newline after E, so the replaced block
                                // takes its line ending with it.
                                stop = i + 1;
                                break;
                            }
                        } else if (label && !label_exists) {
                            if (tag == tag_path && line.equals(now_vals.FILENAME)) {
                                label_exists = true;
                            }
                        }
                    }
                }

                // With no matching block, the new block is added at the end. Otherwise the text
                // before start and after stop is kept around the new block.
                if (!label_exists) {
                    write_to_file(path, infile + tofile);
                } else {
                    buff = "";

                    for (i = 0, len = infile.length(); i < start; i++) {
                        buff += infile.charAt(i);
                    }
                    for (j = 0, llen = tofile.length(); j < llen; j++) {
                        buff += tofile.charAt(j);
                    }
                    for (i = stop; i < len; i++) {
                        buff += infile.charAt(i);
                    }
                    write_to_file(path, buff);
                }
            }
            else write_to_file(path, tofile);
        }
    }

    /**
     * Returns the file with each line ending in '\n', including the last. Any read error gives an
     * empty string.
     */
    private String read_file(final String filename) {
        if (!new File(filename).exists()) return "ERROR: Can't open file";

        try {
            FileInputStream inputstream = new FileInputStream(filename);
            String ret = "";
            if (inputstream != null) {
                InputStreamReader isr = new InputStreamReader(inputstream);
                BufferedReader reader = new BufferedReader(isr);
                String str;
                StringBuffer buffer = new StringBuffer();

                while ((str = reader.readLine()) != null) buffer.append(str + "\n");
                inputstream.close();
                ret = buffer.toString();
            }

            return ret;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Replaces the file's whole contents; write errors are ignored.
     */
    private void write_to_file(final String path, final String buff) {
        try {
            FileOutputStream outputstream = new FileOutputStream(path);
            OutputStreamWriter osw = new OutputStreamWriter(outputstream);
            osw.write(buff);
            osw.close();
        }
        catch (IOException ex) {
        }
    }

    /**
     * Builds one block for FILENAME, or an empty string when there are no labels. Example: label
     * hp with address 1A0 and size 4 for /a.bin gives "L\nP/a.bin\nNhp\nA1A0\nO\nS4\nI\nE\n".
     */
    private String get_save_string() {
        String tofile = "";
        int i, len = LABELS_NAMES.size();

        if (len > 0) {
            tofile += tag_label + "\n";
            tofile += tag_path + (now_vals.FILENAME) + "\n";
            for (i = 0; i < len; i++) {
                tofile += tag_name + LABELS_NAMES.get(i) + "\n";
                tofile += tag_addr + LABELS_ADDRS.get(i) + "\n";
                tofile += tag_offset + LABELS_OFFSET_ADDRS.get(i) + "\n";
                tofile += tag_size + LABELS_SIZES.get(i) + "\n";
                tofile += tag_indir_size + LABELS_INDERECT_SIZES.get(i) + "\n";
            }
            tofile += tag_end + "\n";
        }

        return tofile;
    }

    /**
     * Clears all five lists, then refills them from one block. In temp mode the block is the one
     * whose P line equals FILENAME. In template mode, path starts true, so the first block is read
     * whatever its P line says. Reading stops at that block's E line.
     */
    private void view_from_file(final String file_path, boolean template) {

        LABELS_NAMES.clear(); LABELS_ADDRS.clear(); LABELS_SIZES.clear(); LABELS_INDERECT_SIZES.clear(); LABELS_OFFSET_ADDRS.clear();

        try {
            FileInputStream inputstream = new FileInputStream(file_path);
            String str;
            if (inputstream != null) {
                InputStreamReader isr = new InputStreamReader(inputstream);
                BufferedReader reader = new BufferedReader(isr);
                String buff;
                boolean label = false, path = template;
                char tag;

                while ((str = reader.readLine()) != null) {
                    // The tag is the first character of the line, and cut_first_simb gives its
                    // value.
                    tag = str.charAt(0);

                        if (tag == tag_label) label = true;

                        else if (label) {
                            buff = cut_first_simb(str);

                                if (tag == tag_path) {
                                    if (buff.equals(now_vals.FILENAME)) path = true;
                                } else if (path) {
                                        if (tag == tag_end) break;

                                        else {
                                        // Each tag appends to its own list, so rows stay aligned
                                        // only when every label in the block has all five tags.
                                        switch (tag) {
                                            case tag_name:
                                                LABELS_NAMES.add(buff);
                                                break;

                                            case tag_addr:
                                                LABELS_ADDRS.add(buff);
                                                break;

                                            case tag_indir_size:
                                                LABELS_INDERECT_SIZES.add(buff);
                                                break;

                                            case tag_offset:
                                                LABELS_OFFSET_ADDRS.add(buff);
                                                break;

                                            case tag_size:
                                                LABELS_SIZES.add(buff);
                                                break;
                                        }
                                    }
                                }
                        }
                }

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread through the Activity cast, so context must be an
                        // Activity.
                        to_list();
                    }
                });

                inputstream.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Asks for a template name and writes the current labels as a single block to that file under
     * template_path. An existing template of the same name is overwritten.
     */
    private void save_template_dialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_template);
        dialog.setCancelable(true);

        final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);
        final Button button1 = (Button) dialog.findViewById(R.id.button1);
        final TextView title = (TextView) dialog.findViewById(R.id.header);
        title.setText("Save template");

        switch (HexStaticVals.theme) {
            case 0:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
                break;

            case 1:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
                break;
        }

        // The hint is the open file's name, and it is used as the template name when the box is
        // left empty.
        edit1.setHint(get_file_name(now_vals.FILENAME));

        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                String str = edit1.getText().toString();
                if (str.isEmpty()) str = edit1.getHint().toString();
                save_to_file(template_path + "/" + str, true);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick a template file and loads its block in place of the current labels. The
     * loaded labels are saved under the current file's path when this dialog is later cancelled or
     * dismissed. context must be a FragmentActivity for the cast below.
     */
    private void open_template_dialog() {
        final FileDialog dlg = FileDialog.getInstance(template_path);

        dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
            @Override
            public void onFileChange(String path) {

                view_from_file(path, true);
                dlg.dismiss();
            }
        });

        dlg.show(((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager(), null);
    }

    /**
     * Returns the text without its first character; empty or one-character text gives "".
     */
    private String cut_first_simb(final String name) {
        int len = name.length(), i = 1; String res = "";

        while (i < len) {
            res += name.charAt(i);
            i++;
        }

        return res;
    }

    /**
     * Strips the leading 'M' of a reference so the edit box shows the bare name; empty text stays
     * empty.
     */
    private String real_label_name(final String name) {
        return name.isEmpty() || name.charAt(0) == 'M'? cut_first_simb(name): name;
    }

    /**
     * True when every character is a hex digit, in either case. Empty text also passes, but
     * callers check for empty first.
     */
    private boolean constant_check(String constant) {
        int len = constant.length(), i = 0; char symb;

        while (i < len) {
            symb = constant.charAt(i);
            if ((symb < '0' || symb > '9') && (symb < 'a' || symb > 'f') && (symb < 'A' || symb > 'F')) break;
            i++;
        }
        return i == len;
    }

    /**
     * Opens the same form as new_label_dialog, filled from row pos, and writes the changes back
     * into that row in place.
     */
    private void edit_label_dialog(final int pos) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_label);
        dialog.setCancelable(true);

        final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1),
                edit2 = (EditText) dialog.findViewById(R.id.textEdit2),
                edit3 = (EditText) dialog.findViewById(R.id.textEdit3),
                edit4 = (EditText) dialog.findViewById(R.id.textEdit4),
                edit5 = (EditText) dialog.findViewById(R.id.textEdit5);

        final Button button1 = (Button) dialog.findViewById(R.id.button1);
        final CheckBox check1 = (CheckBox) dialog.findViewById(R.id.checkBox1), check2 = (CheckBox) dialog.findViewById(R.id.checkBox2),
                check3 = (CheckBox) dialog.findViewById(R.id.checkBox3), check4 = (CheckBox) dialog.findViewById(R.id.checkBox4),
                check5 = (CheckBox) dialog.findViewById(R.id.checkBox5), check6 = (CheckBox) dialog.findViewById(R.id.checkBox6);

        switch (HexStaticVals.theme) {
            case 0:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
                break;

            case 1:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
                break;
        }

        edit1.setText(LABELS_NAMES.get(pos));
        // The address field is read without an empty check, which relies on both forms refusing to
        // save an empty address.
        if (LABELS_ADDRS.get(pos).charAt(0) == 'M') check2.setChecked(true);
        if (!LABELS_SIZES.get(pos).isEmpty() && LABELS_SIZES.get(pos).charAt(0) == 'M') check6.setChecked(true);
        if (!LABELS_INDERECT_SIZES.get(pos).isEmpty() && LABELS_INDERECT_SIZES.get(pos).charAt(0) == 'M') check4.setChecked(true);
        if (!LABELS_OFFSET_ADDRS.get(pos).isEmpty() && LABELS_OFFSET_ADDRS.get(pos).charAt(0) == 'M') check5.setChecked(true);

        // Each box holds the bare value, and the matching check box records whether the stored
        // field started with 'M'.
        edit2.setText(real_label_name(LABELS_ADDRS.get(pos)));
        // The offset and indirect-size rows are shown, and their check boxes ticked, only when the
        // stored field is non-empty.
        if (!(LABELS_OFFSET_ADDRS.get(pos).equals(""))) {
            edit5.setVisibility(View.VISIBLE); check5.setVisibility(View.VISIBLE);
            edit5.setText(real_label_name(LABELS_OFFSET_ADDRS.get(pos)));
            check3.setChecked(true);
        }

        edit3.setText(real_label_name(LABELS_SIZES.get(pos)));
        if (!(LABELS_INDERECT_SIZES.get(pos).isEmpty())) {
            edit4.setVisibility(View.VISIBLE); check4.setVisibility(View.VISIBLE);
            edit4.setText(real_label_name(LABELS_INDERECT_SIZES.get(pos)));
            check1.setChecked(true);
        }


        // check1 shows or hides the indirect-size row, and check3 does the same for the offset
        // row.
        check1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(check1.isChecked())) {
                    check4.setVisibility(View.GONE);
                    edit4.setVisibility(View.GONE);
                } else {
                    check4.setVisibility(View.VISIBLE);
                    edit4.setVisibility(View.VISIBLE);
                }
            }
        });

        check3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(check3.isChecked())) {
                    check5.setVisibility(View.GONE);
                    edit5.setVisibility(View.GONE);
                } else {
                    check5.setVisibility(View.VISIBLE);
                    edit5.setVisibility(View.VISIBLE);
                }
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Saves only when name, address and size are filled, and the indirect size too
                // when its row is ticked.
                if (!(edit1.getText().toString().isEmpty() || edit2.getText().toString().isEmpty() ||
                        edit3.getText().toString().isEmpty() || (check1.isChecked() && edit4.getText().toString().isEmpty()))) {
                    LABELS_NAMES.set(pos, edit1.getText().toString());
                    if (check2.isChecked()) LABELS_ADDRS.set(pos, "M" + edit2.getText().toString());
                    else LABELS_ADDRS.set(pos, edit2.getText().toString());
                    // An unticked section stores an empty field, whatever its edit still holds.
                    if (!check1.isChecked()) LABELS_INDERECT_SIZES.set(pos, "");
                    else if (check4.isChecked()) LABELS_INDERECT_SIZES.set(pos, "M" + edit4.getText().toString());
                    else LABELS_INDERECT_SIZES.set(pos, edit4.getText().toString());
                    if (!check3.isChecked()) LABELS_OFFSET_ADDRS.set(pos, "");
                    else if (check5.isChecked()) LABELS_OFFSET_ADDRS.set(pos, "M" + edit5.getText().toString());
                    else LABELS_OFFSET_ADDRS.set(pos, edit5.getText().toString());
                    // A ticked check6 stores the size as a reference, so it resolves to another
                    // label's address.
                    if (check6.isChecked()) LABELS_SIZES.set(pos, "M" + edit3.getText().toString());
                    else LABELS_SIZES.set(pos, edit3.getText().toString());
                    to_list();
                    dialog.cancel();
                }
            }
        });

        dialog.show();
    }

    /**
     * Collects a new label's fields and appends one entry to each of the five lists. Each ticked
     * reference box stores its field as 'M' plus the typed name.
     */
    private void new_label_dialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_label);
        dialog.setCancelable(true);

        final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1),
                edit2 = (EditText) dialog.findViewById(R.id.textEdit2),
                edit3 = (EditText) dialog.findViewById(R.id.textEdit3),
                edit4 = (EditText) dialog.findViewById(R.id.textEdit4),
                edit5 = (EditText) dialog.findViewById(R.id.textEdit5);

        final Button button1 = (Button) dialog.findViewById(R.id.button1);
        final CheckBox check1 = (CheckBox) dialog.findViewById(R.id.checkBox1), check2 = (CheckBox) dialog.findViewById(R.id.checkBox2),
                check3 = (CheckBox) dialog.findViewById(R.id.checkBox3), check4 = (CheckBox) dialog.findViewById(R.id.checkBox4),
                check5 = (CheckBox) dialog.findViewById(R.id.checkBox5), check6 = (CheckBox) dialog.findViewById(R.id.checkBox6);

        switch (HexStaticVals.theme) {
            case 0:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
                break;

            case 1:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
                break;
        }

        check1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(check1.isChecked())) {
                    check4.setVisibility(View.GONE);
                    edit4.setVisibility(View.GONE);
                } else {
                    check4.setVisibility(View.VISIBLE);
                    edit4.setVisibility(View.VISIBLE);
                }
            }
        });

        check3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(check3.isChecked())) {
                    check5.setVisibility(View.GONE);
                    edit5.setVisibility(View.GONE);
                } else {
                    check5.setVisibility(View.VISIBLE);
                    edit5.setVisibility(View.VISIBLE);
                }
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Refuses to save while the name, address or size is empty, or while a ticked
                // indirect-size or offset row is empty.
                if (!(edit1.getText().toString().isEmpty() || edit2.getText().toString().isEmpty() ||
                        edit3.getText().toString().isEmpty() || (check1.isChecked() && edit4.getText().toString().isEmpty()) ||
                        (check3.isChecked() && edit5.getText().toString().isEmpty()))) {
                    // All five lists grow by one together; each field is stored as typed, or with
                    // 'M' in front when its reference box is ticked.
                    LABELS_NAMES.add(edit1.getText().toString());

                    if (check2.isChecked()) LABELS_ADDRS.add("M" + edit2.getText().toString());
                    else LABELS_ADDRS.add(edit2.getText().toString());

                    if (!check1.isChecked()) LABELS_INDERECT_SIZES.add("");
                    else if (check4.isChecked()) LABELS_INDERECT_SIZES.add("M" + edit4.getText().toString());
                    else LABELS_INDERECT_SIZES.add(edit4.getText().toString());

                    if (!check3.isChecked()) LABELS_OFFSET_ADDRS.add("");
                    else if (check5.isChecked()) LABELS_OFFSET_ADDRS.add("M" + edit5.getText().toString());
                    else LABELS_OFFSET_ADDRS.add(edit5.getText().toString());

                    if (check6.isChecked()) LABELS_SIZES.add("M" + edit3.getText().toString());
                    else LABELS_SIZES.add(edit3.getText().toString());
                    to_list();
                    dialog.cancel();
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds a new adapter over LABELS_NAMES after every change. Moves and deletes change the
     * lists in place, so the new adapter sees the current names.
     */
    private void to_list() {
        MyListAdapter adapter = new MyListAdapter(context, LABELS_NAMES);
        list1.setAdapter(adapter);
    }

    /**
     * Shows only the label names, each row with the go-to icon.
     */
    private class MyListAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;

        public MyListAdapter(Context context, ArrayList<String> values) {
            super(context, R.layout.labels_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.labels_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            textView.setText(values.get(position));
            imageView.setImageResource(R.drawable.go_to);

            return rowView;
        }
    }

    /**
     * Returns the text after the last '/'. For example, "/sd/dump/game.bin" gives "game.bin", text
     * with no slash is returned whole, and a trailing slash gives "".
     */
    private String get_file_name(final String path) {
        final int len = path.length(); int i = 0; String name = "";

        while (i < len) {
            name += path.charAt(i);
            if (path.charAt(i) == '/') name = "";
            i++;
        }
        return name;
    }

    /**
     * Creates the folders one level at a time, parent first, because File.mkdir makes a single
     * directory. It then creates the empty temp file so the first load finds it.
     */
    private void create_temp_path() {
        File path_folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");

        if (!path_folder.exists()) {
            path_folder.mkdir();
        }

        path_folder = new File(temp_path);
        if (!path_folder.exists()) {
            path_folder.mkdir();
        }

        path_folder = new File(template_path);
        if (!path_folder.exists()) {
            path_folder.mkdir();
        }

        path_folder = new File(temp_file);
        if (!path_folder.exists()) {
            try {
                path_folder.createNewFile();
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 3 dp at density 1.5 gives 4.5 + 0.5, which
     * is 5 px.
     */
    private int dp_to_px(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Tints the button's background red while pressed. On release it restores the theme-1 white
     * tint, and under any other theme it clears the tint.
     */
    private void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (HexStaticVals.theme == 1) v.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                        else v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the click listener still runs.
                return false;
            }
        });
    }
}
