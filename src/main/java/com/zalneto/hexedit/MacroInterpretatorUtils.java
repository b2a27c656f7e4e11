/*
 * Helpers for macros: Struct lays named fields of fixed byte size one after another in a single
 * byte array, IFile wraps one file path and reopens the file for each read or write, and two
 * static converters move between long values and bytes, low byte first. Struct.readVal and
 * writeVal go through those converters. IFile methods report failure as -1 instead of throwing.
 */
package com.zalneto.hexedit;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;


public class MacroInterpretatorUtils {

	public static class Struct {


		private byte[] data;
		private int size=0;
		private ArrayList<String> peremenns = new ArrayList<String>();
		private ArrayList<Integer> sizes = new ArrayList<Integer>();
		private ArrayList<Integer> offsets = new ArrayList<Integer>();

		public void setData(byte[] data) {
			this.data=data;
		}

		public byte[] getData() {
			return data;
		}

		public int getSize() {
			return size;
		}

		/**
		 * Parses "name:size;name:size"; for "a:4;b:2" field a gets offset 0, b gets offset 4 and
		 * data becomes 6 zeroed bytes. A field without a size makes parseInt throw
		 * NumberFormatException.
		 */
		public void init(String text) {
			// Layout is "name:size;name:size;..."
			int size_now = 0;
			int len = text.length();
			for (int i=0;i<len;i++) {
				String name="";
				String size="";
				while(i<len&&text.charAt(i)!=':') {
					name+=text.charAt(i);
					i++;
				}
				i++;
				while(i<len&&text.charAt(i)!=';') {
					size+=text.charAt(i);
					i++;
				}
				int s = Integer.parseInt(size);
				peremenns.add(name);
				sizes.add(s);
				offsets.add(size_now);
				size_now+=s;
			}
			size=size_now;
			data = new byte[size];
		}

		/**
		 * Unknown names are ignored; copies at most the field size, so a shorter val leaves the
		 * rest of the field unchanged.
		 */
		public void write(String name, byte[] val) {
			int p=peremenns.indexOf(name);
			if(p!=-1) {
				int size=sizes.get(p);
				int offset=offsets.get(p);
				for(int i=0, k=offset;i<size&&i<val.length;i++,k++) {
					data[k]=val[i];
				}
			}
		}

		/**
		 * Returns a copy of the field's bytes, or null when the name is unknown.
		 */
		public byte[] read(String name) {
			byte[] res=null;
			int p=peremenns.indexOf(name);
			if(p!=-1) {
				int size=sizes.get(p);
				int offset=offsets.get(p);
				res = new byte[size];
				for(int i=0, k=offset;i<size&&i<res.length;i++,k++) {
					res[i]=data[k];
				}
			}
			return res;
		}

		/**
		 * Combines the field low byte first: bytes {0x34, 0x12} give 0x1234.
		 */
		public long readVal(String name) {
			byte[] buff=read(name);
			return byte_to_long(buff, buff.length);
		}

		/**
		 * Always produces 8 bytes, and write keeps only as many as the field holds, so a 2-byte
		 * field stores the low two bytes.
		 */
		public void writeVal(String name, long val) {
			byte[] buff = long_to_byte(val, 8);
			write(name, buff);
		}

	}

	public static class IFile {
		private String filename="";
		private File file;

		/**
		 * Only builds a File object, so 0 is returned even for a missing file; -1 comes only from
		 * an exception such as a null name.
		 */
		public long open(String filename) {
			long res=-1;
			this.filename = filename;
			try {
				file=new File(filename);
				res=0;
			} catch(Exception e){}
			return res;
		}

		public long create() {
			long res = -1;
			try {
				file.createNewFile();
				res=0;
			} catch(IOException e) {}
			return res;
		}



		/**
		 * Returns the number of bytes read, or -1 on error or when offset is at or past the end of
		 * the file.
		 */
		public long read(byte[] arr, int byte_start, int size, long offset) {
			long res = -1;
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					FileChannel ch = in.getChannel();
					ch.position(offset);
					res = ch.read(ByteBuffer.wrap(arr, byte_start, size));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				res = -1;
			}
			return res;
		}

		/**
		 * Mode "rw" creates the file if missing, and writing past the end grows the file.
		 */
		public long write(byte[] arr, int byte_start, int size, long offset) {
			long res = -1;
			try {
				RandomAccessFile out = new RandomAccessFile(file, "rw");
				try {
					FileChannel ch = out.getChannel();
					ch.position(offset);
					res = ch.write(ByteBuffer.wrap(arr, byte_start, size));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				res = -1;
			}
			return res;
		}

		/**
		 * Searches by the stored name through FindLib; note that direction comes before start and
		 * stop in that call.
		 */
		public long search(byte[] arr, int byte_start, int size, long start, long stop, int direction) {
			long result=FindLib.searchBytes(filename, arr, byte_start, size, direction, start, stop);
			return result;
		}

		/**
		 * File.length gives 0 for a missing file.
		 */
		public long size() {
			return file.length();
		}

		/**
		 * Inverted codes: -1 when the file exists, 0 when it does not, -1 being the value of TRUE.
		 */
		public long exists() {
			long res=0;
			if(file.exists()) {
				res=-1;
			}
			return res;
		}
	}

	private static final int TRUE=0xffffffff, FALSE=0x0;

	/**
	 * The length of arr decides how many bytes are combined; size is not read.
	 */
	public static long byte_to_long(byte[] arr, int size) {
		long zn=0;
		for(int i=0;i<arr.length;i++) {
			zn|=(long)(arr[i]&0xff)<<(i*8);
		}
		return zn;
	}

	/**
	 * Takes the low byte first: 0x1234 with size 2 gives {0x34, 0x12}; beyond 8 bytes the
	 * arithmetic shift fills with 0x00, or 0xff for negative values.
	 */
	public static byte[] long_to_byte(long a, int size) {
		byte[] zn = new byte[size];
		long c = 0xff;
		for(int i=0;i<size;i++) {
			zn[i]=(byte)(a & c);
			a >>= 8;
		}
		return zn;
	}
}
