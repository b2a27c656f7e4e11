/*
 * Macro file browser; inherits all behaviour from FileFragmentToolbar unchanged.
 */
package com.zalneto.hexedit.macro;

import com.zalneto.hexedit.filemanager.FileFragmentToolbar;

public class FragmentMacroFileManager extends FileFragmentToolbar {

}
