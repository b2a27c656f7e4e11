package com.zalneto.hexedit;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

// класс для работы с таблицами кодировок
// позволяет задавать системные кодировки и свои таблицы
public class Encoding {
	
	private static boolean use_own_table = false;	// использовать ли свою таблицу
	private static char[] laters = new char[256];	// массив символов таблицы 
	
	private static String [] charset_strs = {
		"US-ASCII",
		"KOI8-R",
		"KOI8-U",
		"UTF-8",
		"windows-1251",
		"UTF-16",
		"UTF-16LE",
		"UTF-16BE",
		};
	
	
	private static String charset_path = Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.zalneto.hexedit/charsets"; // путь к файлам с таблицами	
	public static String charset;					// системная кодировка
	public static int encoding_bytes = 1;			// сколько байтов на символ в текущей кодировке
	
	// функция для получения кодировки заданной системной кодировки
	public static String getCharsetByIndex(int i) {
		return charset_strs[i];
	}
	
	public static void setCharset(String str) {
		charset = str;
		int len = charset_strs.length;
		// проверяем, является ли кодировкой
		for (int i=0;i<len;i++) {
			// The order of charset_strs matters here: indexes 5 to 7 are the UTF-16 entries and
			// get two bytes per character, so a new system charset must go before them.
			if (charset_strs[i].equals(charset)) {
				use_own_table = false;
				// если UTF-16, то кодируем в два байта
				if (i > 4) encoding_bytes = 2;
				else encoding_bytes = 1;
				return;
			}
		}
		// если это не системная кодировка, то это таблица
		use_own_table = true;
		// Table encodings always map one byte to one character.
		encoding_bytes = 1;
		open_table(str);
	}
	
	// функция для получения списка всех кодировок
	// включая системные кодировки и таблицы
	public static String [] getCharsetList() {
		ArrayList<String> arr = new ArrayList<String>(Arrays.asList(charset_strs));
		File d = new File(charset_path);
		String [] files = d.list();
		if (files != null) {
			int len = files.length;
			for (int i=0;i<len;i++) if (!files[i].isEmpty() && !files.equals(".") && !files.equals("..")) arr.add(files[i]);
		}
		String [] r = new String[arr.size()];
		arr.toArray(r);
		return r;
	}
	
	// открыть таблицу с именем name
	private static void open_table(String charset_name) {
		// Codes the table file doesn't list stay a space, and nothing from a previously loaded
		// table survives.
		Arrays.fill(laters, ' ');
		TblParser tp = new TblParser(laters);
		// open returns -1 both after reading the whole file and when it can't be read. Otherwise
		// it returns the count of lines read before the first bad one. Lines before that one are
		// already applied.
		if (tp.open(charset_path+"/"+charset_name) == -1) {
		}
	}
	
	// класс для парсинга файла TBL
	private static class TblParser {
		
		// для задания, куда записыавть прочитанные данные
		public TblParser(char [] laters) {
			this.laters = laters;
		}
		
		// открыть таблицу
		public int open(String tbl_path) {
			BufferedReader br;
			if (!tbl_path.isEmpty()) {
				try {
					br = new BufferedReader(new FileReader(tbl_path));
					int i=0;
					String s;
					while ((s = br.readLine())!=null) {
						if (!s.isEmpty() && !parse_line(s)) return i;
						i++;
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			return -1;
		}
		
		// прочитать строку формата xx=X, где xx - шестнадцатеричый код, X - символ
		private boolean parse_line(String s) {
			try {
				int bpos = s.indexOf('=');
				// The key is hex, so "C0=x" sets laters[0xC0]. A key above FF or a line with no
				// '=' or no character after it throws and counts as a bad line. Only the first
				// character after '=' is kept.
				int b = Integer.parseInt(s.substring(0,bpos),16);
				laters[b]=s.charAt(bpos+1);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		
		char [] laters;
	}
	
	// поиск символа в массиве с конца, возвращает индекс символа в массиве, иначе -1
	private static int lastIndexOf(final char [] arr, int val) {
		// Scanning from the end means that when several codes map to the same character, the
		// highest code wins. A character not in the table gives -1.
		for (int i=arr.length-1;i>=0;--i) {
			if (arr[i] == val) return i;
		}
		return -1;
	}
	
	// преобразование строки в массив байтов
	public static byte[] getBytes(String s) {
		if (use_own_table) {
			byte [ ] res = new byte[s.length()];
			int len = s.length();
			for (int i=0;i<len;i++) {
				// A character missing from the table becomes byte 0xFF, from -1 cast to byte.
				res[i] = (byte)lastIndexOf(laters, s.charAt(i));
			}
			return res;
		}
		
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	// преобразование массива байтов, начиная с позиции pos, длиной len, в строку
	public static String getString(byte[] data,int pos,int len) {
		String str = "";
		if (use_own_table) {
			for (int i=0;i<len;i++) {
				// & 0xff turns the signed byte into an index from 0 to 255, e.g. byte -64 gives
				// 192.
				str += laters[data[pos+i]&0xff];
			}
			return str;
		} 
		
		if (encoding_bytes == 2) {
			// UTF-16 needs whole two-byte units, so an odd trailing byte is dropped: len 5 becomes
			// 4.
			if ((len)%2!=0) len--;
			if (len < 0) len = 0;
		}
		str = new String(data,pos,len,Charset.forName(charset));
		return str;
	}
	
}
