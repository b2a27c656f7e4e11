/*
 * These tests run macro scripts that fail in different ways against a hex tab on a 16-byte file.
 * They check the toast that shows the reason and that the file's first bytes are left unchanged.
 * In one test, HexStaticVals.libspath points to a temporary folder while it runs. Shell scripts
 * stand in for the interpreter library there: one is missing and two exit partway through a
 * request. The test then checks which requests still reached the editor.
 */
package com.zalneto.hexedit.macro;

import static com.zalneto.hexedit.macro.MacroTestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.hexeditor.HexValsEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Runs that go wrong end with the "Execute..." progress gone and the file left alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MacroErrorsTest {
    /**
     * Holds data.bin and the libs folder; a fresh one is made for each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLineTheInterpreterCannotRunEndsTheRunWithItsReason() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        action(a, "bad", "print('a')\nfoo(1)\n__editorFileWrite(0, 'X')\n");
        run(a, "bad");
        assertEquals("line 2: unknown function foo", ShadowToast.getTextOfLatestToast());
        assertEquals("0123", bytes(a, 4));
    }

    @Test
    public void aFailedReadAnswersAnErrorAndTheScriptGoesOn() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        // Offset 0 - 1 makes the read fail, yet the next line still runs.
        action(a, "read", "var s = __editorFileRead(0 - 1, 4)\nprint('after' + s)\n");
        run(a, "read");
        assertEquals("after", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInterpreterThatCannotStartOrEndsEarlyEndsTheRun() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        HexValsEdit v = vals(a);
        File libs = tmp.newFolder("libs");
        // Links the mkfifo helper into the new folder, so it is still found once libspath points
        // there.
        Files.createSymbolicLink(new File(libs, "libmkfifo.so").toPath(), new File("target/native/libmkfifo.so").getAbsoluteFile().toPath());
        String was = HexStaticVals.libspath;
        HexStaticVals.libspath = libs.getPath();
        try {
            // At this point libs holds no libinterpretator.so, so the interpreter cannot start and
            // the selection stays unchanged.
            run(a, "select_all");
            assertFalse(v.CHANGE);

            // One that asks select(0, 15), then exits without the end request
            File dies = new File(libs, "libinterpretator.so");
            // exec opens the script's first argument for reading on fd 3 and its second for
            // writing on fd 4; the printf bytes go to fd 4.
            Files.write(dies.toPath(), ("#!/bin/sh\nexec 3<\"$1\" 4>\"$2\"\nprintf '\\003\\000\\000\\000"
                    + "\\000\\000\\000\\000\\000\\000\\000\\000\\017\\000\\000\\000\\000\\000\\000\\000' >&4\n").getBytes());
            // Without the executable bit the script could not be started at all.
            assertTrue(dies.setExecutable(true));
            run(a, "select_all");
            assertTrue(v.CHANGE);
            // The select request sent before the early exit is still applied.
            assertEquals(15, v.STOP_CHANGE);

            // One that asks to write 4 bytes at 0, then exits before sending them
            Files.write(dies.toPath(), ("#!/bin/sh\nexec 3<\"$1\" 4>\"$2\"\nprintf '\\002\\000\\000\\000"
                    + "\\000\\000\\000\\000\\000\\000\\000\\000\\004\\000\\000\\000' >&4\n").getBytes());
            run(a, "select_all");
            // The write request arrived without its data, so nothing was written.
            assertEquals("0123", bytes(a, 4));
        } finally {
            // libspath is a static field, so it is restored even when an assertion above fails.
            HexStaticVals.libspath = was;
        }
    }
}
