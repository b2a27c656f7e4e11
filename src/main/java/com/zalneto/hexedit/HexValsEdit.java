/*
 * Drives a separate helper command that holds the opened file, talking to it through three paths:
 * requests go out on os, replies come back on is, and os2 carries a one-byte stop signal for a
 * running search. init starts the helper and opens FILENAME on a background thread, then reports
 * the outcome through updListener. After that, every read, edit, search and save writes a one-byte
 * operation code plus fixed-width fields and reads a fixed-width reply on a fresh thread that the
 * caller joins. The shared ReentrantLock keeps these exchanges from interleaving on the streams.
 * In compare mode a second instance is read at the same offsets so that differing bytes can be
 * flagged or searched for.
 */
package com.zalneto.hexedit;

import com.zalneto.hexedit.errors.Errors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * STATE, FILENAME, FILE_SIZE, COMPARE_MODE, compare_vals, NOW_POS, NOW_POS_R and updListener are
 * inherited from HexVals and shared with its other users.
 */
public class HexValsEdit extends HexVals {

    /**
     * STATE stays at this value until init has both started the helper and opened the file;
     * isFileOpened tests only for STATE_OK.
     */
    public static final int STATE_NO_OPENED = -1;
    public static final int STATE_OK = 0;

    /**
     * Reply stream, read after every request; it stays null until init_core has started the
     * helper, and init_core treats that as failure.
     */
    private DataInputStream is;
    private DataOutputStream os;
    /**
     * Used only by search_stop, so that a stop byte can reach the helper while a search is still
     * waiting for its reply on is.
     */
    private DataOutputStream os2;

    /**
     * The helper receives these as arguments in the order outpipename, inpipename, out2pipename,
     * so its first argument is the path this class writes requests to.
     */
    private String inpipename;
    private String outpipename;
    private String out2pipename;

    /**
     * Search sub-codes, sent as the second byte after OP_SEARCH; each one selects a different
     * layout for the fields that follow.
     */
    private static final int F_VAL_TEMPLATE = 0;
    private static final int F_VAL_TEMPLATE_S = 1;
    private static final int F_VAL = 2;
    private static final int F_VAL_S = 3;
    private static final int F_STR = 4;
    private static final int F_STR_TEMPLATE = 5;

    /**
     * Edit sub-codes, sent as the second byte after OP_EDIT.
     */
    private static final int H_OP_EDIT = 0;
    private static final int H_OP_LENGTH = 1;
    private static final int H_OP_DELETE_BLOCK = 2;
    private static final int H_OP_PASTE_BLOCK = 3;
    private static final int H_OP_SET_COUNT = 4;
    private static final int H_GO_BACK = 5;
    private static final int H_CLEAR = 6;
    private static final int H_FILE_RESTORE = 7;
    private static final int H_IS_REWRITED = 8;

    /**
     * Top-level operation codes; each request starts with one of these as a single byte.
     */
    private static final int OP_OPEN = 0;
    private static final int OP_SIZE = 1;
    private static final int OP_READ = 2;
    private static final int OP_SAVE = 3;
    private static final int OP_SEARCH = 4;
    private static final int OP_EDIT = 5;
    private static final int OP_CHECK_CONNECTION = 6;

    /**
     * init_core stops waiting for its start-up thread after 15 000 ms and reports
     * ERROR_BINARY_EXECUTION, although that thread itself keeps running.
     */
    private final int INIT_WAIT_TIME = 15*1000;//(in seconds * 1000)
    /**
     * Serialises whole request/reply exchanges. A reply is matched to its request only by order,
     * so a second request must not be written before the first reply has been read.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Written by the worker threads in read_compare and the compare searches, and read by the
     * caller after join.
     */
    private volatile int compare_result1;
    private volatile int compare_result2;
    /**
     * One flag per byte of the last read_compare window: 1 means the two files differ there, and 0
     * means they match or lie past the shorter read. A new array replaces it on each call.
     */
    private byte[] compare_addrs;

    /**
     * Set by init when open replies 1. Edit calls then return ERROR_READ_ONLY_MODE, clear does
     * nothing and was_rewrited reports false without asking the helper.
     */
    public boolean readonly = false;
    /**
     * Editor and search state kept for callers; none of the methods here read or write these
     * fields.
     */
    public int edit_bytes = 1;
    public String find_str = "";
    public int edit_val_type = 0;
    public int edit_val_bytes = 0;
    public long search_last = 0;
    public boolean in_select = false;
    public boolean back_search = false;
    public String find_str_save = "";
    public String edit_str_save = "";
    public int edit_cursor = 0;
    public int find_cursor = 0;

    /**
     * The Runnable in init has its own this, so the outer instance is kept here and passed to
     * onOpen.
     */
    private Object self = this;

    /**
     * With an empty FILENAME, init sends a zero-length name to open.
     */
    public HexValsEdit() {
        STATE = STATE_NO_OPENED;
        FILENAME = "";
        FILE_SIZE = 0;
    }

    /**
     * Only records the name; nothing is opened until init runs.
     */
    public HexValsEdit(String filename) {
        STATE = STATE_NO_OPENED;
        FILENAME = filename;
        FILE_SIZE = 0;
    }

    /**
     * Sets only this instance's flag. The other instance keeps its own COMPARE_MODE, but
     * disableCompareMode clears both.
     */
    public void enableCompareMode(HexValsEdit vals) {
        COMPARE_MODE = true;
        this.compare_vals = vals;
    }

    /**
     * Needs enableCompareMode to have run first, because it dereferences compare_vals.
     */
    public void disableCompareMode() {
        COMPARE_MODE = false;
        compare_vals.COMPARE_MODE = false;
    }

    /**
     * True only after init has reached its success branch.
     */
    public boolean isFileOpened() {
        return (STATE == STATE_OK);
    }

    /**
     * One failing close skips the remaining closes, because they share one try block. The three
     * paths are still deleted, so init_core must have set their names first.
     */
    public void close() {
        try {
            is.close();
            os.close();
            os2.close();
        }catch(Exception e) {}
        // The names come from FifoFile.getFifo in init_core.
        new File(inpipename).delete();
        new File(outpipename).delete();
        new File(out2pipename).delete();
    }

    /**
     * Returns at once and does its work on a new thread. It runs init_core, then open, then
     * get_file_size, and reports through updListener, which must already be set because it is
     * called without a null check.
     */
    @Override
    public void init() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Blocks this background thread for up to INIT_WAIT_TIME.
                int code = init_core();
                if (code >= 0) {
                    // Skipped when the helper failed to start, so that the negative code reaches
                    // onInitFailed unchanged.
                    code = open(FILENAME);//1 - readonly open
                }
                // Codes 0 and 1 both count as success; only negative codes fail.
                if (code < 0) {
                    updListener.onInitFailed(FILENAME, code);
                } else {
                    STATE = STATE_OK;
                    // If the size query fails, this becomes Long.MAX_VALUE. edit_length,
                    // paste_block and delete_block then refuse with ERROR_UNKNOWN_FILE_SIZE.
                    FILE_SIZE = get_file_size();
                    if (code == 1)
                        readonly = true;
                    updListener.onOpen(self, true);
                }
            }
        });
        t.start();
    }

    /**
     * Returns 0 on success or ERROR_BINARY_EXECUTION. The start-up work runs on its own thread so
     * that this method can stop waiting for it after INIT_WAIT_TIME.
     */
    public int init_core() {
        // A mutable holder, because the anonymous Runnable may only capture effectively final
        // locals and cannot assign to them.
        class Result {
            long result;
        };
        Result result = new Result();
        result.result = 0;

        // Writes is, os, os2 and the three path names as side effects; the waiting loop below
        // checks is and os.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    inpipename = FifoFile.getFifo();
                    outpipename = FifoFile.getFifo();
                    out2pipename = FifoFile.getFifo();

                    // An empty name from getFifo counts as failure, and in that case the helper is
                    // never started.
                    if (inpipename.isEmpty() || outpipename.isEmpty()) {
                        result.result = Errors.ERROR_BINARY_EXECUTION;
                    } else {
                        // Argument order is out, in, out2, which mirrors the names used on this
                        // side.
                        String command = HexStaticVals.libspath+"/libhexcore.so " + outpipename + " " + inpipename + " " + out2pipename;
                        // The three streams are opened only after the command has been started.
                        Shell.startCommand(command);
                        
                        is = new DataInputStream(new FileInputStream(inpipename));
                        // The request stream is opened after the reply stream, and the stop stream
                        // last.
                        os = new DataOutputStream(new FileOutputStream(outpipename));
                        os2 = new DataOutputStream(new FileOutputStream(out2pipename));
                    }
                } catch (IOException ex) {
                    result.result = Errors.ERROR_BINARY_EXECUTION;
                }
            }
        });
        t.start();

        long t1 = System.currentTimeMillis();
        // Polls every 10 ms instead of calling join, so that a start-up that never finishes can be
        // abandoned once INIT_WAIT_TIME has passed.
        while (t.isAlive()){
            try { Thread.currentThread().sleep(10); } catch (InterruptedException e) {}
            if (System.currentTimeMillis() - t1 > INIT_WAIT_TIME) {
                result.result = Errors.ERROR_BINARY_EXECUTION;
                break;
            }
        }
        // Even a start-up thread that ends without an exception fails here if a stream was never
        // opened, for example after an empty name or a timeout.
        if (is == null || os == null) {
            result.result = Errors.ERROR_BINARY_EXECUTION;
        }

        // The holder only ever contains 0 or an error code, so narrowing to int keeps the value.
        return (int)result.result;
    }

    //return  0 - opened in r+w
    //        1 - readonly open
    //        < 0 - can't open file
    private int open(String filename) {
        // Request layout is OP_OPEN (1 byte), name length (4 bytes), then the name bytes. The
        // 4-byte reply is 0 for read/write, 1 for read-only, or negative; any IOException gives
        // -1.
        int i = -1;
        try {
            // Encoded with the platform default charset; the length sent is the byte count, not
            // the character count.
            byte[] b = filename.getBytes();
            byte[] res = new byte[4];
            os.write(Utils.int_to_byte(OP_OPEN), 0, 1);
            os.write(Utils.int_to_byte(b.length), 0, 4);
            os.write(b, 0, b.length);
            is.read(res, 0, 4);
            i = Utils.byte_to_int(res);
        } catch (IOException e) {
            i = -1;
        }
        return i;
    }

    /**
     * Request is OP_SIZE alone, and the reply is 8 bytes. It takes no lock itself: it runs inside
     * other exchanges after their reply has been read, or during init before any other call can
     * happen.
     */
    private long get_file_size() {
        long size = Long.MAX_VALUE;
        try {
            byte[] b = new byte[8];
            // Only the first byte of the encoded code is sent, as in every request here.
            os.write(Utils.int_to_byte(OP_SIZE), 0, 1);
            is.read(b, 0, 8);
            size = Utils.byte_to_long(b);
        } catch (IOException e) {
            // Long.MAX_VALUE stands for an unknown size throughout this class.
            size = Long.MAX_VALUE;
        }
        return size;
    }

    /**
     * Always reads res.length bytes and never uses compare mode. It uses tryLock, so a caller
     * never waits behind a running search or edit and gets ERROR_READER_BUSY instead.
     */
    @Override
    public int read(byte[] res, long pos) {
        // The same pattern is used by every non-blocking read path here.
        if (!lock.tryLock()) {
            return Errors.ERROR_READER_BUSY;
        } else {
            try {
                return read2(res, pos, res.length);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * In compare mode it goes through read_compare, which calls tryLock again. Because the lock is
     * reentrant, the same thread gets it a second time (hold count 2) instead of being refused.
     */
    @Override
    public int read(byte[] res, long pos, int count) {
        if (!lock.tryLock()) {
            return Errors.ERROR_READER_BUSY;
        } else {
            try {
                // COMPARE_MODE is read under the lock, but enableCompareMode and
                // disableCompareMode change it without taking the lock.
                if (!COMPARE_MODE)
                    return read2(res, pos, count);
                else
                    return read_compare(res, pos, count);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Takes no lock, so the caller must hold it. Request: OP_READ, 8-byte pos, 4-byte count.
     * Reply: a 4-byte length, then that many bytes read into res through Utils.read_full. Returns
     * the byte count, ERROR_BINARY_EXECUTION when the length or data is missing, or
     * ERROR_READER_KILLED on an IOException.
     */
    @Override
    public int read2(byte[] res, long pos, int count) {
        // A holder so that the worker thread can hand its result back to the joining caller.
        class Result {
            int result;
        };
        final Result result = new Result();

        // The caller joins at once, so this call blocks just as a direct read would.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] b = new byte[8];
                    os.write(Utils.int_to_byte(OP_READ), 0, 1);
                    os.write(Utils.long_to_byte(pos), 0, 8);
                    os.write(Utils.int_to_byte(count), 0, 4);
                    // is.read returns -1 once the reply stream has ended, which is treated as a
                    // failed helper.
                    if (is.read(b, 0, 4) > 0) {
                        // The byte count comes from the helper's reply, not from count; a short
                        // read near the end of the file returns fewer bytes.
                        int rc = Utils.read_full(is, res, Utils.byte_to_int(b));
                        if (rc == -1) {//read -1 bytes
                            result.result = Errors.ERROR_BINARY_EXECUTION;
                        } else {
                            result.result = rc;
                        }
                    } else {
                        result.result = Errors.ERROR_BINARY_EXECUTION;
                    }
                } catch (IOException e) {
                    result.result = Errors.ERROR_READER_KILLED;
                }
            }
        });
        t.start();
        try { t.join(); } catch (InterruptedException e) {}

        return result.result;
    }

    /**
     * Unlike read, this waits for the lock instead of returning ERROR_READER_BUSY, and it never
     * uses compare mode.
     */
    public int read_blk(byte[] res, long pos, int count) {
        lock.lock();
        try {
            return read2(res, pos, count);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the same window from both instances in parallel and flags differing bytes in
     * compare_addrs. It returns this instance's byte count, or an error code from either side.
     */
    private int read_compare(final byte[] res, final long pos, final int count) {
        // Reached from read while the same thread already holds the lock, so this tryLock succeeds
        // through reentrancy.
        if (!lock.tryLock()) {
            return Errors.ERROR_READER_BUSY;
        } else {
            try {
                // Sized to count, so compare_addrs matches the window that was asked for.
                final byte[] compare_buff = new byte[count];
                compare_addrs = new byte[count];
                // Workers call read2 directly. It takes no lock, and the caller thread's hold
                // covers this instance's streams while it waits in join.
                Thread t1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        compare_result1 = read2(res, pos, count);
                    }
                });
                Thread t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        compare_result2 = compare_vals.read2(compare_buff, pos, count);
                    }
                });
                t1.start();
                t2.start();
                try {
                    t1.join();
                } catch (InterruptedException e) {}
                try {
                    t2.join();
                } catch (InterruptedException e) {}

                // Only bytes that both reads returned are compared. For example, if this side
                // returns 16 bytes and the other returns 10, bytes 0 to 9 are compared and bytes
                // 10 to 15 are flagged 0. If either side is negative, the loop does not run and
                // every flag is 0.
                int cmp_result = Math.min(compare_result1, compare_result2);
                int k;
                for (k = 0; k < cmp_result; k++) {
                    if (res[k] != compare_buff[k])
                        compare_addrs[k] = 1;
                    else
                        compare_addrs[k] = 0;
                }
                // Clears the tail that the comparison above did not reach, so flags from an
                // earlier call cannot remain.
                for (; k < count; k++)
                    compare_addrs[k] = 0;

                // An error from the compare instance replaces this side's count. For example,
                // results 4096 and -1 return -1, so the caller sees a failure even though res was
                // filled.
                if (compare_result2 < 0)
                    compare_result1 = compare_result2;

                return compare_result1;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Always false here.
     */
    public boolean isEdited() {
        return false;
    }

    /**
     * These four overloads pass update=true, so updListener.onUpdate runs after the change.
     */
    public int edit_bytes(byte[] buff, long pos, int count) {
        return edit_bytes(buff, pos, count, true);
    }

    public int edit_length(long new_len) {
        return edit_length(new_len, true);
    }

    public int delete_block(long start, long stop) {
        return delete_block(start, stop, true);
    }

    public int paste_block(long start, byte[] bytes) {
        return paste_block(start, bytes, true);
    }

    /**
     * Request: OP_EDIT, H_OP_EDIT, 8-byte pos, 4-byte count, then the first count bytes of buff.
     * Returns the helper's 4-byte reply. Read-only mode is checked before the lock is taken, so
     * the check does not wait.
     */
    public int edit_bytes(final byte[] buff, final long pos, final int count, boolean update) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        // Waits for the lock instead of returning ERROR_READER_BUSY, so an edit is not dropped
        // while a read is running.
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_OP_EDIT), 0, 1);
                        os.write(Utils.long_to_byte(pos), 0, 8);
                        os.write(Utils.int_to_byte(count), 0, 4);
                        os.write(buff, 0, count);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        // Runs in the same worker, after the edit reply has been read, so the size
                        // query cannot overlap another exchange.
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            // With update=false a caller can apply several edits and notify the listener once. The
            // listener is called whatever the reply code is.
            if (update && updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_EDIT, H_OP_LENGTH, 8-byte new length, with a 4-byte reply. It refuses while
     * FILE_SIZE is unknown.
     */
    public int edit_length(final long new_len, boolean update) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        // Long.MAX_VALUE is the unknown-size value set by get_file_size when its query fails.
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        // It goes through the same lock as reads, so no read can see the file
                        // while its length is half changed.
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_OP_LENGTH), 0, 1);
                        os.write(Utils.long_to_byte(new_len), 0, 8);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            if (update && updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_EDIT, H_OP_PASTE_BLOCK, 8-byte start, 4-byte length, then all of bytes, with a
     * 4-byte reply. FILE_SIZE is refreshed afterwards, because the helper decides how the length
     * changes.
     */
    public int paste_block(final long start, final byte[] bytes, boolean update) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_OP_PASTE_BLOCK), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        // The length is taken from the array, so the whole array is always sent.
                        os.write(Utils.int_to_byte(bytes.length), 0, 4);
                        os.write(bytes, 0, bytes.length);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            if (update && updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_EDIT, H_OP_DELETE_BLOCK, 8-byte start, 8-byte stop, with a 4-byte reply. Whether
     * stop is inclusive is decided by the helper.
     */
    public int delete_block(final long start, final long stop, boolean update) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        if (FILE_SIZE == Long.MAX_VALUE)
            return Errors.ERROR_UNKNOWN_FILE_SIZE;
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_OP_DELETE_BLOCK), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        // Both bounds are sent as full longs, so the block is not limited to an
                        // int range.
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            if (update && updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_EDIT, H_GO_BACK with no fields, and a 4-byte reply. It refreshes FILE_SIZE and
     * always calls onUpdate, because there is no update flag.
     */
    public int go_back() {
    	if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
	    lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_GO_BACK), 0, 1);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            // Called even when the reply is an error code.
            if (updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
		}
    }
    
	/**
	 * Request: OP_EDIT, H_OP_SET_COUNT, 4-byte count, with a 4-byte reply. Unlike the other edit
	 * calls, it neither refreshes FILE_SIZE nor notifies the listener.
	 */
	public int set_op_count(final int count) {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_OP_SET_COUNT), 0, 1);
                        // The count is passed to the helper unchanged, without any range check.
                        os.write(Utils.int_to_byte(count), 0, 4);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
		}
    }

    /**
     * Request: OP_EDIT, H_FILE_RESTORE with no fields, and a 4-byte reply. FILE_SIZE is refreshed
     * and the listener is always notified.
     */
    public int restore_file() {
        if (readonly)
            return Errors.ERROR_READ_ONLY_MODE;
		lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_FILE_RESTORE), 0, 1);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            if (updListener != null) {
                updListener.onUpdate();
            }
            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
		}
	}

    /**
     * Request: OP_EDIT, H_CLEAR with no fields. The reply is read only to keep the stream in step,
     * and then discarded. FILE_SIZE is refreshed, but no listener is called.
     */
    public void clear() {
        // In read-only mode it returns without sending anything, so the caller is given no sign
        // that nothing happened.
        if (readonly)
            return;
        lock.lock();
        try {
            class Result {
                long result;
            };
            Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_CLEAR), 0, 1);
                        is.read(b, 0, 4);
                        // The reply must still be consumed, or the next exchange would read it as
                        // its own answer.
                        result.result = Utils.byte_to_int(b);
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}
        } finally {
            lock.unlock();
        }
     }

    /**
     * Request: OP_EDIT, H_IS_REWRITED with no fields. Any nonzero 4-byte reply gives true. An
     * IOException leaves the holder at 0, so it gives false.
     */
    public boolean was_rewrited() {
        // Read-only mode answers false without asking the helper.
        if (readonly)
            return false;
	    lock.lock();
        try {
            boolean res = false;
            final class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_EDIT), 0, 1);
                        os.write(Utils.int_to_byte(H_IS_REWRITED), 0, 1);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            // For example, replies 1 and -1 both give true.
            if (holder.result != 0)
                res = true;
            return res;
        } finally {
            lock.unlock();
		}
    }

    /**
     * Always false here.
     */
    public boolean is_edited(long addr) {
        return false;
    }

    /**
     * Looks up the flag for an absolute address at index addr minus NOW_POS_R. NOW_POS_R must
     * therefore equal the pos of the last read_compare, and addr must lie inside that window. For
     * example, NOW_POS_R 4096 and addr 4100 read index 4. It returns false outside compare mode or
     * before any comparison.
     */
    public boolean is_not_match_compare(long addr) {
        boolean result = true;
        if (COMPARE_MODE && compare_addrs != null) {
            // The cast assumes that the offset fits in an int, which holds for any window read
            // into a byte array.
            if (compare_addrs[(int)(addr - NOW_POS_R)] == 1)
                result = true;
            else
                result = false;
        } else
            result = false;
        return result;
    }

    /**
     * Compares both files in 64 KiB chunks from NOW_POS up to the shorter file size. Returns the
     * absolute offset of the first differing byte, -1 if none, -1004 if the lock is busy, or a
     * read's error code.
     */
    public long compare_search() {
        // Uses tryLock like the read paths, so a search cannot start while another exchange holds
        // the lock.
        if (!lock.tryLock()) {
            return Errors.ERROR_READER_BUSY;
        } else {
            try {
                byte[] res1 = new byte[65536];
                byte[] res2 = new byte[65536];

                // Only bytes that both files have are compared. For example, sizes 100000 and
                // 70000 give a limit of 70000.
                long size = Math.min(FILE_SIZE, compare_vals.FILE_SIZE);

                // The search starts at NOW_POS itself, so a difference at the current position is
                // found again. Callers must move NOW_POS to reach the next one.
                long pos = NOW_POS;
                while (pos < size) {
                    final long pos2 = pos;
                    // Both chunks are read in parallel. The workers call read2 without locking,
                    // covered by this thread's hold on the lock.
                    Thread t1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            compare_result1 = read2(res1, pos2, 65536);
                        }
                    });
                    Thread t2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            compare_result2 = compare_vals.read2(res2, pos2, 65536);
                        }
                    });
                    t1.start();
                    t2.start();
                    try {
                        t1.join();
                    } catch (InterruptedException e) {}
                    try {
                        t2.join();
                    } catch (InterruptedException e) {}

                    int rc = Math.min(compare_result1, compare_result2);
                    // A read error ends the search with its code; an empty read, as not found.
                    if (rc <= 0)
                        return rc < 0 ? rc : -1;
                    int i;
                    for (i = 0; i < rc; i++)
                        if (res1[i] != res2[i])
                            return pos + i;
                    // The search advances by the common byte count. For example, a read of 4464
                    // bytes on one side moves pos by 4464, not by 65536.
                    pos += rc;
                }
                return -1;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Searches backward from just before NOW_POS in 64 KiB windows, in the same style as
     * compare_search. It returns the absolute offset of the nearest difference below NOW_POS, -1
     * if there is none, or an error code.
     */
    public long compare_search_back() {
        if (!lock.tryLock()) {
            return Errors.ERROR_READER_BUSY;
        } else {
            try {
                byte[] res1 = new byte[65536];
                byte[] res2 = new byte[65536];

                // This is the highest window start at which a full 65536-byte window fits in both
                // files, floored at 0. For example, sizes 200000 and 150000 give min(134464,
                // 84464) = 84464.
                long size = Math.max(0, Math.min(FILE_SIZE - 65536, compare_vals.FILE_SIZE - 65536));

                // The first window ends at NOW_POS and is clamped into range. For example, NOW_POS
                // 100000 gives max(0, 34464) = 34464, and min(84464, 34464) keeps 34464. NOW_POS 0
                // gives 0, the inner loop does not run, and the method returns -1.
                long pos = Math.min(size, Math.max(0, NOW_POS - 65536));
                while (pos >= 0) {
                    final long pos2 = pos;
                    Thread t1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            compare_result1 = read2(res1, pos2, 65536);
                        }
                    });
                    Thread t2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            compare_result2 = compare_vals.read2(res2, pos2, 65536);
                        }
                    });
                    t1.start();
                    t2.start();
                    try {
                        t1.join();
                    } catch (InterruptedException e) {}
                    try {
                        t2.join();
                    } catch (InterruptedException e) {}

                    int rc = Math.min(compare_result1, compare_result2);
                    // A read error ends the search with its code; an empty read, as not found.
                    if (rc <= 0)
                        return rc < 0 ? rc : -1;
                    int i;
                    // Scans the chunk from its end, or from NOW_POS when that is lower, so that the
                    // difference nearest before NOW_POS is found first.
                    for (i = (int) Math.min(rc, NOW_POS - pos) - 1; i >= 0; i--)
                        if (res1[i] != res2[i])
                            return pos + i;
                    // The window at offset 0 is the last one, so the loop ends there whatever rc
                    // was.
                    if (pos == 0)
                        return -1;
                    // Clamping to 0 makes the final window start at the file's beginning. For
                    // example, pos 34464 with rc 65536 goes to 0, and bytes already checked are
                    // checked again, which can only repeat a no-match.
                    pos = Math.max(0, pos - rc);
                }
                return -1;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Request: OP_SEARCH, F_VAL_TEMPLATE, 1-byte back flag, 8-byte start, 8-byte stop, 8-byte val,
     * 8-byte masc, 4-byte size, with an 8-byte reply. It waits for the lock and then blocks until
     * the helper replies, and search_stop can signal the helper meanwhile.
     */
    public long findValTemplate(final long val, final long masc, final int size, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            };
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        // All search requests share the prefix op code, sub-code, back byte, start
                        // and stop; only the fields after it differ.
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_VAL_TEMPLATE), 0, 1);
                        // Only the low byte of back is sent, as a single byte.
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        os.write(Utils.long_to_byte(val), 0, 8);
                        os.write(Utils.long_to_byte(masc), 0, 8);
                        os.write(Utils.int_to_byte(size), 0, 4);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same as findValTemplate, but val and masc are sent as strings in the platform default
     * charset. Each is preceded by its 4-byte byte length, and size comes before them.
     */
    public long findValTemplateS(final String val, final String masc, final int size, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            }
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        // The byte length, not the character length, is sent, so a multi-byte
                        // character counts as several bytes.
                        byte[] bval = val.getBytes();
                        byte[] bmasc = masc.getBytes();
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_VAL_TEMPLATE_S), 0, 1);
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        // Here size precedes the string fields, whereas in findValTemplate it
                        // comes last.
                        os.write(Utils.int_to_byte(size), 0, 4);
                        os.write(Utils.int_to_byte(bval.length), 0, 4);
                        os.write(bval, 0, bval.length);
                        os.write(Utils.int_to_byte(bmasc.length), 0, 4);
                        os.write(bmasc, 0, bmasc.length);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_SEARCH, F_VAL, back byte, start, stop, 8-byte val, 4-byte size, with an 8-byte
     * reply. It is the plain form of findValTemplate without a mask.
     */
    public long findVal(final long val, final int size, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            };
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_VAL), 0, 1);
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        os.write(Utils.long_to_byte(val), 0, 8);
                        os.write(Utils.int_to_byte(size), 0, 4);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends val as text together with its radix, after size: size, radix, byte length, then the
     * bytes in the default charset. The reply is an 8-byte long.
     */
    public long findValS(final String val, final int radix, final int size, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            };
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        byte[] bval = val.getBytes();
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_VAL_S), 0, 1);
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        os.write(Utils.int_to_byte(size), 0, 4);
                        // Radix and size are both sent as 4-byte fields, in this order.
                        os.write(Utils.int_to_byte(radix), 0, 4);
                        os.write(Utils.int_to_byte(bval.length), 0, 4);
                        os.write(bval, 0, bval.length);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_SEARCH, F_STR, back byte, start, stop, 4-byte length, then the raw bytes of val,
     * with an 8-byte reply.
     */
    public long findStr(final byte[] val, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            };
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_STR), 0, 1);
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        // The pattern is sent as raw bytes, so no charset conversion happens here.
                        os.write(Utils.int_to_byte(val.length), 0, 4);
                        os.write(val, 0, val.length);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Request: OP_SEARCH, F_STR_TEMPLATE, back byte, start, stop, then val and masc, each preceded
     * by its 4-byte length. The reply is an 8-byte long.
     */
    public long findStrTemplate(final byte[] val, final byte[] masc, final long start, final long stop, final int back) {
        lock.lock();
        try {
            class Result {
                long result;
            };
            final Result result = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_SEARCH), 0, 1);
                        os.write(Utils.int_to_byte(F_STR_TEMPLATE), 0, 1);
                        os.write(Utils.int_to_byte(back), 0, 1);
                        os.write(Utils.long_to_byte(start), 0, 8);
                        os.write(Utils.long_to_byte(stop), 0, 8);
                        os.write(Utils.int_to_byte(val.length), 0, 4);
                        os.write(val, 0, val.length);
                        // The lengths of val and masc are sent separately; nothing here requires
                        // them to match.
                        os.write(Utils.int_to_byte(masc.length), 0, 4);
                        os.write(masc, 0, masc.length);
                        is.read(b, 0, 8);
                        result.result = Utils.byte_to_long(b);
                    } catch (IOException e) {}
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            return result.result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes byte 1 on the separate stop stream, without the lock, so it can run while a search
     * thread holds the lock and waits for its reply.
     */
    public void search_stop() {
        // A short-lived thread does the write, so the caller returns at once and never waits on
        // the stop stream.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    os2.writeByte(1);
                } catch (IOException e) {}
            }
        }).start();
    }

    /**
     * Request: OP_SAVE alone, with a 4-byte reply, after which FILE_SIZE is refreshed. Unlike the
     * edit calls, it does not check read-only mode and does not notify the listener.
     */
    public int save() {
        lock.lock();
        try {
            long val;

            class Result {
                long result;
            };
            Result holder = new Result();

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] b = new byte[8];
                        os.write(Utils.int_to_byte(OP_SAVE), 0, 1);
                        is.read(b, 0, 4);
                        holder.result = Utils.byte_to_int(b);
                        // The size query runs in the same worker after the save reply, so it stays
                        // inside this lock hold.
                        FILE_SIZE = get_file_size();
                    } catch (IOException e) {}
                }
            });

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {}

            val = holder.result;
            return (int)val;
        } finally {
            lock.unlock();
		}
	}

}
