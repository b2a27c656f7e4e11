/*
 * Fixed-capacity first-in-first-out byte queue shared between threads: write blocks while the
 * queue is full, read blocks while it is empty, and each moves as many bytes as fit. Both methods
 * synchronize on the instance, so a waiting side is woken by the other. Stored bytes always sit at
 * the front of buffer, from index 0 up to size.
 */
package com.zalneto.hexedit.terminal;

public class ByteDeque{
    private int size = 0;
    private byte[] buffer;

    public ByteDeque(int size){
        this.buffer = new byte[size];
    }

    public int avaliable() {
        synchronized (this) {
            return this.size;
        }
    }

    public int read(byte[] _buffer, int offset, int count) {
        synchronized (this) {
            while (this.size == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // A writer can only be waiting when the queue was full, so it is woken just on that
            // transition.
            boolean needsNotify = this.size == buffer.length;

            int read = Math.min(count, this.size);
            if (read > 0) {
                System.arraycopy(this.buffer, 0, _buffer, 0 + offset, read);
                // Shifts the unread tail down to index 0. For example, with a, b and c stored and
                // count 2, a and b are returned, c moves to index 0 and size becomes 1.
                System.arraycopy(this.buffer, read, this.buffer, 0, this.size - read);
                this.size -= read;

                if (needsNotify) {
                    this.notify();
                }
            }

            return read;
        }
    }

    public int write(byte[] _buffer, int offset, int count) {
        synchronized (this) {
            while (this.size == this.buffer.length) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // Readers wait only on an empty queue, so only that case needs a wake-up.
            boolean needsNotify = this.size == 0;

            int written = Math.min(count, this.buffer.length - this.size);
            if (written > 0) {
                System.arraycopy(_buffer, offset, this.buffer, this.size, written);
                this.size += written;

                if (needsNotify) {
                    this.notify();
                }
            }

            return written;
        }
    }

}
