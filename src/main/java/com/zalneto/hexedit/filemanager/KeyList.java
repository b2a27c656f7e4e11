package com.zalneto.hexedit.filemanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Keeps keys in insertion order. Lookups are linear scans, and adding an existing key replaces its
 * value in place.
 */
public class KeyList<T1,T2> implements Iterable<T2> {
	//ключ,значение
	private class holder {
		T1 key;
		T2 data;
		
		public holder(T1 key, T2 data){
			this.key = key;
			this.data = data;
		}
	}
	//значения
	private ArrayList<holder> list = new ArrayList<holder>();
	
	/*---индексы---*/
	public int indexOf(T1 key){
		int i = 0;
		for (holder h : list){
			// Keys are matched with equals(), so equal but distinct key objects are the same key.
			if (h.key == key || (key != null && key.equals(h.key)))
				return i;
			else i++;
		}
		return -1;
	}
	
	public boolean contains(T1 key){
		return (indexOf(key) >= 0);
	}
	
	public T2 getByIndex(int pos){
		return list.get(pos).data;
	}
	
	public void removeByIndex(int pos){
		list.remove(pos);
	}
	
	public void setByIndex(int pos,T2 data){
		list.get(pos).data = data;
	}
	
	/*---списки---*/
	public int size(){
		return list.size();
	}
	
	public void clear(){
		list.clear();
	}
	
	public boolean isEmpty(){
		return list.isEmpty();
	}
	
	/*---работа с данными---*/
	//добавить - если такой уже есть, то заменить
	public void add(T1 key,T2 data) {
		int pos = indexOf(key);
		if (pos == -1)
			list.add(new holder(key,data));
		else
			list.get(pos).data = data;
	}
	
	//удалить
	public void remove(T1 key) {
		int pos = indexOf(key);
		if (pos != -1)
			list.remove(pos);
	}
	
	//получить
	public T2 get(T1 key) {
		int pos = indexOf(key);
		if (pos != -1)
			return getByIndex(pos);
		else return null;
	}
	
	//переопределение for each
	@Override
	public Iterator<T2> iterator() {
		// Each iterator keeps its own position, so nested loops do not disturb each other.
		return new Iterator<T2>() {
			private int iterator_position = 0;

			@Override
			public boolean hasNext() {
				return iterator_position < list.size();
			}

			@Override
			public T2 next() {
				if (iterator_position >= list.size()) 
					throw new NoSuchElementException();
				return list.get(iterator_position++).data;
			}
		};
	}
}
