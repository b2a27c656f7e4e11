/*
 * Drives an external hex core process over named pipes so a file can be opened, read, edited,
 * searched and saved. Every request is wrapped in a Runnable and run one at a time on a single
 * worker thread (MyHandler). The calling thread blocks on a per-call Result until the worker has
 * written the request to `os` and decoded the reply from `is`. The order is: construct (which
 * starts the worker), then `init()` (which starts the core and opens FILENAME), then any read,
 * edit or search calls, and finally `close()`. Edits and saves refresh the shared FILE_SIZE on the
 * worker before the caller wakes, and `search_stop` alone bypasses the worker through the second
 * request pipe.
 */
package com.zalneto.hexedit.hexeditor;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.Shell;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexviewer.HexVals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * STATE, FILENAME, FILE_SIZE, CHANGE, START_CHANGE, STOP_CHANGE and updListener are inherited
 * fields. They are written here from both the caller's thread and the worker thread.
 */
public class HexValsEdit extends HexVals {

    /**
     * A worker thread with a FIFO queue of tasks, all guarded by its own monitor. It starts itself
     * in its constructor, so every HexValsEdit owns a live thread from construction until
     * `close()` stops it.
     */
    private static class MyHandler extends Thread {
        /**
         * This queue is only touched inside `synchronized (this)`. `post` appends to the tail and
         * `run` removes from the head, so tasks run in the order they were posted.
         */
        private java.util.LinkedList<Runnable> dequ = new java.util.LinkedList<Runnable>();
        /**
         * This flag is true while a task runs outside the lock. It lets `isReady` and `tryPost`
         * see work in progress after the queue has already been emptied.
         */
        private boolean busy = false;
        /**
         * Once this is true, `run` returns at its next check. Any tasks still queued at that point
         * are never run.
         */
        private boolean stoped = false;
        MyHandler() {
            start();
        }
        /**
         * Reports true only when nothing is queued and nothing is running. `isReaderBusy` is its
         * negation.
         */
        public boolean isReady() {
            boolean ret = false;
            synchronized (this) {
                ret = !busy && dequ.isEmpty();
            }
            return ret;
        }
        /**
         * Drops every pending task and wakes the worker so it sees `stoped` and returns. A task
         * that is already running still finishes first.
         */
        public void clearDequAndExit() {
            synchronized (this) {
                dequ.clear();
                stoped = true;
                notify();
            }
        }
        private void setBusy(boolean val) {
            synchronized (this) {
                busy = val;
            }
        }
        /**
         * The worker waits under the lock until there is a task, takes the head, and runs it after
         * releasing the lock. Releasing first lets `post` add more tasks while a long search is
         * running.
         */
        public void run() {
            Runnable act;
            while (!stoped) {
                synchronized (this) {
                    while (dequ.isEmpty() && !stoped) {
                        try {
                            // `wait` releases the monitor while idle. An interrupt is ignored
                            // because the loop re-checks the queue and the stop flag either way.
                            wait();
                        } catch (java.lang.InterruptedException e) {}
                    }
                    // The flag is re-checked after waking, because `clearDequAndExit` wakes the
                    // thread with an empty queue.
                    if (stoped)
                        return;
                    act = dequ.removeFirst();
                }
                setBusy(true);
                act.run();
                setBusy(false);
            }
        }
        /**
         * Always enqueues, even while busy. This is the path used by every call except the
         * fail-fast `read`.
         */
        public void post (Runnable act) {
            synchronized (this) {
                dequ.add(act);
                notify();
            }
        }
        /**
         * Enqueues only when the worker is completely idle and reports whether it did. For
         * example, while a search is running, `tryPost` returns false and the caller gets
         * ERROR_READER_BUSY instead of waiting behind the search.
         */
        public boolean tryPost (Runnable act) {
            synchronized (this) {
                if (dequ.isEmpty() && !busy) {
                    dequ.add(act);
                    notify();
                    return true;
                }
            }
            return false;
        }
    }

    //Result of a transaction, filled in by the handler thread
    private class Result {
        /**
         * Serves as both the reply holder and the monitor for the caller/worker handshake. The
         * worker stores `result` and then notifies; the caller reads `result` only after `wait`
         * returns.
         */
        public Result() {
        }
        public long result;
    }

    /**
     * These are pipe paths from FifoFile. `outpipename` carries requests to the core, `inpipename`
     * carries its replies, and `out2pipename` carries only the stop byte from `search_stop`.
     */
    private String inpipename, outpipename, out2pipename;
    private DataInputStream is;
    private DataOutputStream os, os2;
    /**
     * This holds the outer instance, because inside the anonymous Runnable in `init`, `this` would
     * be the Runnable rather than this object.
     */
    private Object self = this;
    //Reader/writer thread
    private MyHandler native_handler = null;

    /**
     * Each request starts with one of these codes as a single byte. After OP_SEARCH the next byte
     * is an F_ code, and after OP_EDIT it is an H_ code.
     */
    private static final int OP_OPEN = 0, OP_SIZE = 1, OP_READ = 2,
            OP_SAVE = 3, OP_SEARCH = 4, OP_EDIT = 5, OP_CHECK_CONNECTION = 6;
    private static final int H_OP_EDIT = 0, H_OP_LENGTH = 1,
            H_OP_DELETE_BLOCK = 2, H_OP_PASTE_BLOCK = 3, H_OP_SET_COUNT = 4,
            H_GO_BACK = 5, H_CLEAR = 6, H_FILE_RESTORE = 7, H_IS_REWRITED = 8;
    private static final int F_VAL_TEMPLATE = 0, F_VAL_TEMPLATE_S = 1,
            F_VAL = 2, F_VAL_S = 3, F_STR = 4, F_STR_TEMPLATE = 5;
    /**
     * `init` sets this when the core answers the open with 1. The edit methods then return
     * ERROR_READ_ONLY_MODE, while `clear` does nothing and `was_rewrited` reports false.
     */
    public boolean readonly = false;

    //Edit parameters
    public int edit_bytes = 1;
    //Find parameters
    public String find_str = "";
    public int edit_val_type = 0;
    public int edit_val_bytes = 0;
    public long search_last = 0;
    public boolean in_select = false, back_search = false;
    public String addr_str_save = "", find_str_save = "", edit_str_save = "";
    public int addr_cursor = 0, edit_cursor = 0, find_cursor = 0;

    //Construct object without init core
    public HexValsEdit() {
        // The object stays in the unopened state with size 0 until the task posted by `init`
        // succeeds, but the worker thread is already running.
        STATE = STATE_NO_OPENED;
        FILENAME = "";
        FILE_SIZE = 0;
        init_handler();
    }

    //Construct object for the given file without init core
    public HexValsEdit(String filename) {
        // The name is only stored here. It is sent to the core later by the `open` call inside
        // `init`.
        STATE = STATE_NO_OPENED;
        FILENAME = filename;
        FILE_SIZE = 0;
        init_handler();
    }

    private void init_handler() {
        native_handler = new MyHandler();
    }

    private void destroy_handler() {
        native_handler.clearDequAndExit();
    }

    //Is there an opened file?
    @Override
    public boolean isFileOpened() {
        // STATE becomes STATE_OK only inside `init`'s worker task. So this stays false right after
        // `init()` returns, until that task completes.
        return STATE == STATE_OK;
    }

    //Close file. Use after file editing finished
    @Override
    public void close() {
        // Compare mode is turned off before the pipes go away.
        if (isCompareModeEnabled())
            disableCompareMode();
        // Catching Exception also covers `close()` before `init_core` ran, when the streams and
        // pipe names are still null. Either way, closing goes on to delete the pipe files and stop
        // the worker.
        try {
            is.close();
            os.close();
            os2.close();
        } catch (Exception e) {}
        try {
            new File(inpipename).delete();
            new File(outpipename).delete();
            new File(out2pipename).delete();
        } catch (Exception e) {}
        // The worker is stopped last, so any requests still queued at this point are discarded
        // rather than run against closed streams.
        destroy_handler();
    }

    //Init core to open file in edit mode
    public void init() {
        // Startup runs on the worker, so it is ordered ahead of any read or edit posted after it,
        // and `init()` itself returns at once. Success is reported through `onOpen` and failure
        // through `onInitFailed`.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The open is attempted only if the core started. A negative code from either step
                // is a failure, 1 means the file opened read-only, and any other non-negative code
                // means read-write.
                int err = init_core();
                if (err >= 0)
                    err = open(FILENAME);
                if (err < 0) {
                    if (updListener != null)
                        updListener.onInitFailed(FILENAME, err);
                } else {
                    STATE = STATE_OK;
                    // The size is asked for on the same worker task, right after the open reply,
                    // before any other request can reach the pipe.
                    FILE_SIZE = get_file_size();
                    if (err == 1) {
                        readonly = true;
                    }
                    if (updListener != null)
                        updListener.onOpen(self, true);
                }
            }
        };
        native_handler.post(r);
    }

    /**
     * Runs synchronously on the calling thread. It returns 0 on success, or ERROR_BINARY_EXECUTION
     * if the pipes could not be created or opened.
     */
    public int init_core() {
        Result res = new Result();
        res.result = 0;
        try {
            //create pipes
            inpipename = FifoFile.getFifo();
            outpipename = FifoFile.getFifo();
            out2pipename = FifoFile.getFifo();
            // An empty name from `getFifo` means no pipe was made, so the core is not started and
            // no stream is opened.
            if (inpipename.isEmpty() || outpipename.isEmpty())
                res.result = Errors.ERROR_BINARY_EXECUTION;
            else {
                //start hexcore
                Shell.startCommand(HexStaticVals.libspath
                        + "/libhexcore.so " + outpipename + " " + inpipename
                        + " " + out2pipename);
                //open pipes for read/write
                is = new DataInputStream(new FileInputStream(inpipename));
                // Opening a FIFO blocks until its other end is opened as well. So the order used
                // here (reply pipe first, then request pipe, then stop pipe) has to match the
                // order in which the core opens them, or both sides wait forever.
                os = new DataOutputStream(new FileOutputStream(outpipename));
                os2 = new DataOutputStream(new FileOutputStream(out2pipename));
            }
        } catch (java.io.IOException e) {
            res.result = Errors.ERROR_BINARY_EXECUTION;
        }
        // If the empty-name branch skipped the stream setup, `is` and `os` are still null here and
        // the call is treated as a failure.
        if (is == null || os == null) {
            res.result = Errors.ERROR_BINARY_EXECUTION;
        }
        return (int)res.result;
    }

    //Open file by filename
    private int open(String filename) {
        // The request is the opcode byte, a 4-byte name length and the name bytes, and the reply
        // is a 4-byte status. An IOException gives -1, which `init` treats as a failed open.
        byte[] ret = new byte[4];
        try {
            // `getBytes` uses the platform default charset, so the length sent is a byte count.
            // For example, a name with one two-byte character sends a length one larger than
            // `String.length()`.
            byte[] filename_bytes = filename.getBytes();
            os.write(Utils.int_to_byte(OP_OPEN), 0, 1);
            os.write(Utils.int_to_byte(filename_bytes.length), 0, 4);
            os.write(filename_bytes, 0, filename_bytes.length);

            is.read(ret, 0, 4);
        } catch (java.io.IOException e) {
            return (-1);
        }
        return (Utils.byte_to_int(ret));
    }

    /**
     * Sends OP_SIZE alone and decodes the 8-byte reply. A pipe failure yields Long.MAX_VALUE,
     * which `edit_length`, `paste_block` and `delete_block` treat as an unknown size.
     */
    private long get_file_size() {
        byte[] size = new byte[8];
        try {
            os.write(Utils.int_to_byte(OP_SIZE), 0, 1);
            is.read(size, 0, 8);
        } catch (java.io.IOException e) {
            return Long.MAX_VALUE;
        }
        return Utils.byte_to_long(size);
    }

    //Is there a read transaction running in another thread
    public boolean isReaderBusy() {
        // Returns true while any task is queued or running, which is exactly when the fail-fast
        // `read` would be refused.
        return !native_handler.isReady();
    }
    
    //Save file
    public int save() {
        // This follows the pattern used by every blocking call below. The caller holds `res`'s
        // lock while posting and waiting, so the worker's `synchronized (res)` cannot notify until
        // `wait` has released the lock, and no wake-up is lost. The catch branch and `finally`
        // both notify, and the second notify has no effect.
        Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                byte[] ret = new byte[8];
                try {
                    os.write(Utils.int_to_byte(OP_SAVE), 0, 1);
                    // The save reply and a fresh size query both run in one task, so FILE_SIZE is
                    // current by the time `save` returns.
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return (int)res.result;
    }

    //Read from file
    public int read(byte[] buff, long start, int size) {
        // Fails fast: if the worker is doing anything, this returns ERROR_READER_BUSY without
        // queuing.
        return read(buff, start, size, true);
    }
    /**
     * The core's 4-byte status reply, or -1000 when the pipe is closed, as read gives; a failed
     * pipe throws, and the callers give -1006 for it.
     */
    private int status_reply(byte[] ret) throws java.io.IOException {
        return is.read(ret, 0, 4) > 0 ? Utils.byte_to_int(ret) : Errors.ERROR_BINARY_EXECUTION;
    }

    /** A search's 8-byte reply, or -1000 when the pipe is closed. */
    private long search_reply(byte[] ret) throws java.io.IOException {
        return is.read(ret, 0, 8) > 0 ? Utils.byte_to_long(ret) : Errors.ERROR_BINARY_EXECUTION;
    }

    //Read from file, waiting in the queue if the handler is busy
    public int read2(byte[] buff, long start, int size) {
        // Queues behind whatever the worker is doing and blocks until its own turn comes.
        return read(buff, start, size, false);
    }
    /**
     * The request is the opcode, an 8-byte position and a 4-byte count. The reply is a 4-byte size
     * followed by that many data bytes, which `Utils.read_full` copies into the start of `buff`.
     * For example, read(buff, 4096, 256) answered with 256 fills buff[0..255] and returns what
     * `read_full` reports. A zero or negative size from the core is returned as is.
     */
    private int read(final byte[] buff, final long pos, final int count, final boolean fail_if_busy) {
        Runnable r;
        final Result res = new Result();
        r = new Runnable() {
            public void run() {
                try {
                    byte[] ret;
                    // The do/while(false) exists only so `break` can leave the block early once a
                    // result has been stored.
                    do {
                        ret = new byte[8];
                        os.write(Utils.int_to_byte(OP_READ), 0, 1);
                        os.write(Utils.long_to_byte(pos), 0, 8);
                        os.write(Utils.int_to_byte(count), 0, 4);
                        if (is.read(ret, 0, 4)  > 0) {
                            int size = Utils.byte_to_int(ret);
                            if (size > 0) {
                                size = Utils.read_full(is, buff, size);
                                // A -1 from `read_full` is mapped to the same error a closed pipe
                                // gives.
                                if (size == -1)
                                    size = Errors.ERROR_BINARY_EXECUTION;
                                res.result = size;
                                break;
                            } else {
                                res.result = size;
                                break;
                            }
                        } else
                            res.result = Errors.ERROR_BINARY_EXECUTION;
                    } while (false);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    return;
                } finally {
                    // The worker is free once the reply is in, so a read the caller makes right
                    // after this one is not refused as busy.
                    native_handler.setBusy(false);
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        // Posting happens under `res`'s lock, so even a fast worker must wait for `res.wait()`
        // before it can notify.
        synchronized (res) {
            if (fail_if_busy) {
                // A refused post returns immediately without waiting, since no task exists that
                // would ever notify `res`.
                if (!native_handler.tryPost(r))
                    return Errors.ERROR_READER_BUSY;
            } else
                native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return (int)res.result;
    }
    
    public int edit_bytes(byte[] buff, long pos, int bytes) {
        return edit_bytes(buff, pos, bytes, true);
    }
    public int edit_length(long size) {
        return edit_length(size, true);
    }
    public int delete_block(long start, long end) {
        return delete_block(start, end, true);
    }
    public int paste_block(long start, byte[] data) {
        return paste_block(start, data, true);
    }
    
    //Edit bytes in memory and call updListener
    public int edit_bytes(final byte[] buff, final long pos, final int bytes,
                          boolean update) {
        // The request is H_OP_EDIT, an 8-byte position, a 4-byte count and the first `bytes` bytes
        // of `buff`. The count must not exceed `buff.length`, or `write` throws
        // IndexOutOfBoundsException.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_OP_EDIT), 0, 1);
                    os.write(Utils.long_to_byte(pos), 0, 8);
                    os.write(Utils.int_to_byte(bytes), 0, 4);
                    os.write(buff, 0, bytes);
                    // Reading the status before asking for the size keeps replies in step with
                    // requests, since both share the single reply pipe.
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        // The listener fires on the caller's thread only after the worker is done, so it sees the
        // new FILE_SIZE.
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        // onUpdate fires only when update is true; the 3-argument overloads pass true.
        if ((update) && (updListener != null))
            updListener.onUpdate();
        return (int)res.result;
    }

    //Edit length of file and call updListener
    public int edit_length(final long size, boolean update) {
        // This sets the file length to `size` through H_OP_LENGTH. It is refused while the last
        // size query failed, which is when FILE_SIZE holds Long.MAX_VALUE.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_OP_LENGTH), 0, 1);
                    os.write(Utils.long_to_byte(size), 0, 8);
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        if ((update) && (updListener != null))
            updListener.onUpdate();
        return (int)res.result;
    }

    //paste block and call updListener
    public int paste_block(final long start, final byte[] bytes,
                           boolean update) {
        // The request is H_OP_PASTE_BLOCK, an 8-byte start, a 4-byte length and the whole of
        // `bytes`. It is refused in read-only mode and while the size is unknown.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_OP_PASTE_BLOCK), 0, 1);
                    os.write(Utils.long_to_byte(start), 0, 8);
                    os.write(Utils.int_to_byte(bytes.length), 0, 4);
                    os.write(bytes, 0, bytes.length);
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        if ((update) && (updListener != null))
            updListener.onUpdate();
        return (int)res.result;
    }

    //delete block and call updListener
    public int delete_block(final long start, final long end,
                            boolean update) {
        // The request is H_OP_DELETE_BLOCK with the 8-byte start and end passed through unchanged.
        // The core's status is returned, and FILE_SIZE is refreshed afterwards.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_OP_DELETE_BLOCK), 0, 1);
                    os.write(Utils.long_to_byte(start), 0, 8);
                    os.write(Utils.long_to_byte(end), 0, 8);
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        if ((update) && (updListener != null))
            updListener.onUpdate();
        return (int)res.result;
    }

    //Back last edit operation
    public int go_back() {
        // H_GO_BACK takes no operands. Unlike the edit methods, `go_back` has no update flag and
        // always notifies the listener.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_GO_BACK), 0, 1);
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        if (updListener != null)
            updListener.onUpdate();
        return (int)res.result;
    }

    //create new selection and call updListener
    public void select_set(final long start, final long end) {
        // Stored here too, so the selection reads back at once; the UI draws it later.
        CHANGE = true;
        // The range is stored in ascending order but passed to `onSelect` as given. For example,
        // select_set(300, 100) stores 100..300 while the listener receives (300, 100).
        START_CHANGE = Math.min(start, end);
        STOP_CHANGE = Math.max(start, end);
        if (updListener != null)
            updListener.onSelect(start, end);
    }
    
    //Just call updListener for update
    public void update() {
        // This only forwards to the listener. Nothing is sent to the core.
        if (updListener != null)
            updListener.onUpdate();
    }
    
    /**
     * Sends H_OP_SET_COUNT with a 4-byte count. It neither refreshes FILE_SIZE nor calls the
     * listener.
     */
    public int set_op_count(int count) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        Runnable r;
        final Result res = new Result();
        r = new Runnable() {
            public void run() {
                try {
                    byte[] ret;
                    ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_OP_SET_COUNT), 0, 1);
                    os.write(Utils.int_to_byte(count), 0, 4);
                    res.result = status_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return (int)res.result;
    }

    //Restore original file and call updListener
    public int restore_file() {
        // H_FILE_RESTORE takes no operands. The size is re-queried afterwards, since a restore can
        // change the length, and the listener always fires.
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_FILE_RESTORE), 0, 1);
                    res.result = status_reply(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        if (updListener != null)
            updListener.onUpdate();
        return (int)res.result;
    }

    /**
     * It does nothing in read-only mode. Otherwise it still blocks until the core has answered,
     * refreshes FILE_SIZE, and reports neither a status nor a listener update.
     */
    public void clear() {
        if (readonly)
            return;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_CLEAR), 0, 1);
                    // The reply is read even though `clear` returns nothing, so that the next
                    // request does not pick up this status as its own answer.
                    is.read(ret, 0, 4);
                    res.result = Utils.byte_to_int(ret);
                    FILE_SIZE = get_file_size();
                } catch (java.io.IOException e) {
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
    }
    
    /**
     * This is true when the core's 4-byte answer to H_IS_REWRITED is non-zero. In read-only mode
     * it is always false, and no request is sent.
     */
    public boolean was_rewrited() {
        if (readonly)
            return false;
        final Result res = new Result();
        Runnable r = new Runnable () {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                    os.write(Utils.int_to_byte(H_IS_REWRITED), 0, 1);
                    is.read(ret, 0, 4);
                    res.result = Utils.byte_to_int(ret);
                } catch (java.io.IOException e) {
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result != 0;
    }
    
    /**
     * Request: OP_SEARCH, F_VAL_TEMPLATE, 1-byte back, 8-byte start, end, value and mask, then a
     * 4-byte count.
     */
    public long findValTemplate (long val, long masc, int count,
                                 long start, long end, int back) {
        // The parameters are copied into finals for the anonymous Runnable. The core's 8-byte
        // reply, or an error code, is returned as a long without being interpreted.
        final long fval = val, fmasc = masc, fstart = start, fend = end;
        final int fcount = count, fback = back;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    os.write(Utils.int_to_byte(F_VAL_TEMPLATE), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.long_to_byte(fval), 0, 8);
                    os.write(Utils.long_to_byte(fmasc), 0, 8);
                    os.write(Utils.int_to_byte(fcount), 0, 4);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }

    /**
     * Here the 4-byte count comes before the two length-prefixed strings, whereas in
     * `findValTemplate` it comes last. Both strings are encoded with the default charset.
     */
    public long findValTemplateS (String val, String masc,
                                  int count, long start, long end, int back) {
        final String fval = val, fmasc = masc;
        final int fcount = count, fback = back;
        final long fstart = start, fend = end;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8], aval = fval.getBytes(),
                           amasc = fmasc.getBytes();
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    os.write(Utils.int_to_byte(F_VAL_TEMPLATE_S), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.int_to_byte(fcount), 0, 4);
                    os.write(Utils.int_to_byte(aval.length), 0, 4);
                    os.write(aval, 0, aval.length);
                    os.write(Utils.int_to_byte(amasc.length), 0, 4);
                    os.write(amasc, 0, amasc.length);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }

    /**
     * This sends a single value, with `size` naming its width in bytes for the core, and returns
     * the 8-byte reply unchanged.
     */
    public long findVal(long val, int size, long start, long end, int back) {
        final long fval = val, fstart = start, fend = end;
        final int fback = back, fsize = size;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    // Layout: 1-byte back, 8-byte start, end and value, then a 4-byte size.
                    os.write(Utils.int_to_byte(F_VAL), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.long_to_byte(fval), 0, 8);
                    os.write(Utils.int_to_byte(fsize), 0, 4);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }

    /**
     * After the range, the request carries the 4-byte size and then the 4-byte radix, followed by
     * the length-prefixed text of the value.
     */
    public long findValS(String val, int radix, int size,
                                long start, long end, int back) {
        final String fval = val;
        final long fstart = start, fend = end;
        final int fback = back, fsize = size, fradix = radix;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    byte[] aval = fval.getBytes();
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    os.write(Utils.int_to_byte(F_VAL_S), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.int_to_byte(fsize), 0, 4);
                    os.write(Utils.int_to_byte(fradix), 0, 4);
                    os.write(Utils.int_to_byte(aval.length), 0, 4);
                    os.write(aval, 0, aval.length);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }
    
    /**
     * The search bytes go out as a 4-byte length plus the array itself, in the same order as the
     * other string searches.
     */
    public long findStr (final byte[] input, long start,
                         long end, int back) {
        final long fstart = start, fend = end;
        final int fback = back;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    os.write(Utils.int_to_byte(F_STR), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.int_to_byte(input.length), 0, 4);
                    os.write(input, 0, input.length);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }

    /**
     * The pattern and the mask are sent as two separate length-prefixed arrays, pattern first.
     */
    public long findStrTemplate(final byte[] input, final byte[] masc,
                                long start, long end, int back) {
        final byte[] fin = input, fm = masc;
        final int fback = back;
        final long fstart = start, fend = end;
        final Result res = new Result();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = new byte[8];
                    os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                    os.write(Utils.int_to_byte(F_STR_TEMPLATE), 0, 1);
                    os.write(Utils.int_to_byte(fback), 0, 1);
                    os.write(Utils.long_to_byte(fstart), 0, 8);
                    os.write(Utils.long_to_byte(fend), 0, 8);
                    os.write(Utils.int_to_byte(fin.length), 0, 4);
                    os.write(fin, 0, fin.length);
                    os.write(Utils.int_to_byte(fm.length), 0, 4);
                    os.write(fm, 0, fm.length);
                    res.result = search_reply(ret);
                } catch (java.io.IOException e) {
                    res.result = Errors.ERROR_READER_KILLED;
                    synchronized (res) {
                        res.notify();
                    }
                    return;
                } finally {
                    synchronized (res) {
                        res.notify();
                    }
                }
            }
        };
        synchronized (res) {
            native_handler.post(r);
            try {
                res.wait();
            } catch (java.lang.InterruptedException e) {}
        }
        return res.result;
    }

    /**
     * The stop byte goes to the second pipe and not through the worker, because the worker is busy
     * inside the running search and a queued task would only run after it ended. It is written on
     * a fresh thread so the caller never blocks on that pipe.
     */
    public void search_stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    os2.writeByte(1);
                } catch (java.io.IOException e) {}
            }
        }).start();
    }

    public boolean isEdited() {
        return false;
    }
    
}
