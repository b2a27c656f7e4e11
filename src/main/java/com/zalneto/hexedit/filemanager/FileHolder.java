/*
 * Plain record for one directory entry from the native lister: its type code, date, name and a
 * selection flag.
 */
package com.zalneto.hexedit.filemanager;

public class FileHolder {
	public int type;
	public long date;
	public String name;
	public boolean selected;
	
	public FileHolder(int type, long date, String name, boolean selected){
		this.type = type;
		this.date = date;
		this.name = name;
		this.selected = selected;
	}
}
