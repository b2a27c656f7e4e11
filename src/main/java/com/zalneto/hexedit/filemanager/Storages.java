package com.zalneto.hexedit.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

//фс устройства
public class Storages {
	//field separator for saved entries
	private final static String SEPARATOR = "\u0003";

	public static class Storage {
		public String dir;
		public String name;
		public String num;

		public Storage(String num,String name,String dir){
			this.dir = dir;
			this.name = name;
			this.num = num;
		}
	}

	//использовать этот массив всегда
	private ArrayList<Storage> STORAGES = new ArrayList<Storages.Storage>();
	//внешний контекст
	private Context context;
	private SharedPreferences fmSettings;

	public Storages(Context context){
		this.context = context;
		init_storages();
	}

	//добавить хранилище
	public void add(Storage s){
		STORAGES.add(s);
		save_storages();
	}

	//удалить хранилище
	public void remove(int pos){
		STORAGES.remove(pos);
		save_storages();
	}

	public void remove(Storage s){
		STORAGES.remove(s);
		save_storages();
	}

	//получить хранилище
	public Storage get(int pos){
		return STORAGES.get(pos);
	}

	//размер массива с накопителями
	public int size(){
		return STORAGES.size();
	}

	//сохранить хранилища
	private void save_storages(){
		Set<String> set = new HashSet<String>();
		for (int i = 0,sz = STORAGES.size();i<sz;i++){
			Storage st = STORAGES.get(i);
			set.add(st.num + SEPARATOR + st.name + SEPARATOR + st.dir);
		}
		fmSettings.edit().putStringSet("storages",set).apply();
	}

	private void open_storages(){
		STORAGES.clear();
		Set<String> storages = fmSettings.getStringSet("storages",null);
		ArrayList<String> storages_s = new ArrayList<String>(storages);
		Collections.sort(storages_s);
		for (int i = 0,sz = storages_s.size();i<sz;i++){
			String val = storages_s.get(i);
			String[] items = val.split(SEPARATOR);
			STORAGES.add(new Storage(items[0],items[1],items[2]));//создать каталог
		}
	}

	private void init_storages(){
		//перед стартом получаем список устройств
		fmSettings = context.getSharedPreferences("fmstorages", Context.MODE_PRIVATE);
		if (!fmSettings.contains("storages") || !fmSettings.contains("test")){
			//storage
			STORAGES.clear();
			String insdir = Environment.getExternalStorageDirectory().getAbsolutePath();
			String secdir = System.getenv("SECONDARY_STORAGE");
			String emudir = System.getenv("EMULATED_STORAGE_TARGET");
			//инициализация
			STORAGES.add(new Storage(Integer.toString(STORAGES.size(),16),"internal","/"));
			if (insdir != null && !insdir.isEmpty())
				STORAGES.add(new Storage(Integer.toString(STORAGES.size(),16),"external",insdir));
			if (secdir != null && !secdir.isEmpty())
				STORAGES.add(new Storage(Integer.toString(STORAGES.size(),16),"secondary",secdir));
			if (emudir != null && !emudir.isEmpty())
				STORAGES.add(new Storage(Integer.toString(STORAGES.size(),16),"emulated",emudir));
			//перечислить все остальные
			for (String dir : getExternalMounts()){
				boolean noexistdir = true;
				Iterator<Storage> iterator = STORAGES.iterator();
				while (iterator.hasNext()){
					if (iterator.next().dir.equals(dir)){
						noexistdir = false;
						break;
					}
				}
				//если каталог нужный
				if (noexistdir){
					String[] items = dir.split("/");//разбить пути
					STORAGES.add(new Storage(Integer.toString(STORAGES.size(),16),items[items.length-1],dir));
				}
			}
			save_storages();
			fmSettings.edit().putBoolean("test",true).apply();
		}
		open_storages();
	}

	//получить накопители
	private ArrayList<String> getExternalMounts()
	{
		final ArrayList<String> out = new ArrayList<String>();

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder s = new StringBuilder();
				try
				{
					final Process process = new ProcessBuilder().command("mount")
						.redirectErrorStream(true).start();
					final Thread thr = Thread.currentThread();
					//прервать выполнения через 300мс
					(new Thread(new Runnable(){
							@Override
							public void run(){
								try {
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e){}
								thr.interrupt();		
							}					
						})).start();
					try{
						process.waitFor();	
					}
					catch (InterruptedException e){}
					InputStream is = process.getInputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = is.read(buffer)) != -1)
						s.append(new String(buffer, 0, count));
					is.close();
				}
				catch (final Exception e)
				{
				}
				// parse output
				final String[] lines = s.toString().split("\n");
				for (String line : lines)
				{
					if (!line.toLowerCase(Locale.US).contains("asec"))
					{
						if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
						{
							String[] parts = line.split(" ");
							for (String part : parts)
							{
								if (part.startsWith("/"))
									if (!part.toLowerCase(Locale.US).contains("vold"))
									if (!out.contains(part))
									out.add(part);
							}
						}
					}
				}
			}
		});
		th.start();
		try {
			th.join();
		} catch (InterruptedException e){}
		return out;
	}
}
