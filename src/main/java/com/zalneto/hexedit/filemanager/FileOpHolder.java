package com.zalneto.hexedit.filemanager;

/**
 * Plain record for one running file operation: id, message, max and current position, and the sst
 * flag.
 */
public class FileOpHolder {
	public long id;
	public String msg;
	public int max, pos;
	public boolean sst;
	
	public FileOpHolder(long id, String msg, int max, int pos, boolean sst){
		this.id=id;
		this.msg = msg;
		this.max = max;
		this.pos = pos;
		this.sst = sst;
	}
}
