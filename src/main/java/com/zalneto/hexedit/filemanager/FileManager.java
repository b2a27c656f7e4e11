/*
 * Coordinates file work done by native helper binaries. A listener thread receives progress,
 * dialog and info messages on local UDP port 5010, keeps per-operation progress in parallel lists,
 * and pushes it to registered fragments; dialog answers return on UDP port 5011. File commands
 * start libfm and send it a length-prefixed request over TCP, while listing starts libls over two
 * FIFOs and blocks until every record is read. init must run before removeFragment or destroy can
 * act.
 */
package com.zalneto.hexedit.filemanager;

import android.content.Context;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.Shell;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.errors.Errors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class FileManager {
	
	// all fragments registered
	private static ArrayList<FileFragmentTemplate> fragments;
	
	// lock object
	private static Object lock;

	// add new fragment
	public static void addFragment(FileFragmentTemplate fragment){
		// The first registration creates the shared state and starts the listener thread.
		if(lock==null){ init(); }
		synchronized(lock){ fragments.add(fragment); }
	}
	
	// remove fragment
	public static void removeFragment(FileFragmentTemplate fragment){
		// Requires init to have run, since lock is used here without a null check.
		synchronized(lock){ fragments.remove(fragment); }
	}
	
	// thread gets info about current file operations
	private static FileThread file_op_thread;
	private static class FileThread extends Thread {
		/**
		 * Each datagram holds hex fields joined by this separator: field 0 is the message type and
		 * field 1 the operation id.
		 */
		private static final String SEPARATOR = "\003";

		/**
		 * Loop flag, cleared when a type-3 message arrives.
		 */
		private boolean mog;
		
		/**
		 * These five lists are parallel: index i of each describes the same running operation, so
		 * every add, set and remove must hit all of them at one index.
		 */
		private ArrayList<Long> ID;
		private ArrayList<String> MSG;
		private ArrayList<Integer> MAX;
		private ArrayList<Integer> POS;
		private ArrayList<Boolean> SST;
		
		/**
		 * Ids whose dialog is being handled, so a repeated request for the same id opens no second
		 * dialog.
		 */
		private ArrayList<Long> REQ_ID;
		
		public FileThread(){
			mog = true;
			
			ID = new ArrayList<Long>();
			MSG = new ArrayList<String>();
			MAX = new ArrayList<Integer>();
			POS = new ArrayList<Integer>();
			SST = new ArrayList<Boolean>();
			
			REQ_ID = new ArrayList<Long>();
		}
		
		/**
		 * The long argument boxes to Long, so this removes the id by value rather than by index.
		 * The reply is id, flag and type in hex, separated by spaces and ended by a zero byte; for
		 * example, id 26, yes and type 2 send "1a 1 2".
		 */
		private void send_response(long ident, int type, boolean yes){
			REQ_ID.remove(ident);
			
			new Thread(
				new Runnable(){
					@Override
					public void run(){
						String msg = 	Long.toString(ident, 16) + " " + 
										Integer.toString((yes)?1:0, 16) + " " + 
										Integer.toString(type, 16);
								
						try{ 
							byte[] buffer = new byte[1024];
							byte[] tmp = msg.getBytes();
							
							int c=0;
							for(; c<tmp.length; c++){ buffer[c] = tmp[c]; }
							buffer[c] = 0;
							
							DatagramPacket send_packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("127.0.0.1"), 5011);
							DatagramSocket socket = new DatagramSocket();
							socket.send(send_packet);
							socket.close();
						}catch(IOException c){}
					}
				}
			).start();
		}
		
		/**
		 * The interrupt sets the flag the loop checks, and the datagram to the listener's own port
		 * 5010 makes its blocked receive return so that check is reached.
		 */
		public void stop_thread(){			
			new Thread(
				new Runnable(){
					@Override
					public void run(){
						try{
							file_op_thread.interrupt();
							byte[] buffer = new byte[1024];
							buffer[0] = 0x33; 
							buffer[1] = 0x03; 
							buffer[2] = 0x30; 
							buffer[3] = 0x03; 
							buffer[4] = 0x00;
							DatagramPacket send_packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("127.0.0.1"), 5010);
							DatagramSocket socket = new DatagramSocket();
							socket.send(send_packet);
							socket.close();
						}catch(Exception c){}
					}
				}
			).start();
		}
		
		
		@Override
		public void run(){
			
			try{
				// recieving socket
				byte[] buffer = new byte[1024];
				DatagramPacket received = new DatagramPacket(buffer, buffer.length);
				
				DatagramSocket socket = new DatagramSocket(5010);
				
				// Clears any interrupt status the thread already carries before the loop starts
				// testing it.
				Thread.interrupted();
				
				while(!Thread.currentThread().isInterrupted() && mog){
					socket.receive(received);
					
					// get receiving data
					int c=0;
					// The text ends at the first zero byte; a datagram that starts with zero is
					// skipped.
					for(; c<buffer.length; c++){ if(buffer[c]==0){ break; } }
					if(c==0){ continue; }
					
					String MESSAGE = new String(buffer, 0, c-1);
					
					/// parse all
					String[] data = MESSAGE.split(SEPARATOR);
					if(data.length<2){ continue; }

					// Both fields are hex, so "1f" parses to 31.
					int req = Integer.parseInt(data[0], 16);
					long ident = Long.parseLong(data[1], 16);
					
					// info answer
					if(req==0){
						if(data.length<7){ continue; }
						
						String msg = data[6]; 
						int check = Integer.parseInt(data[2], 16);
						int max = Integer.parseInt(data[4], 16);
						int pos = Integer.parseInt(data[3], 16);
						boolean sst = ((Integer.parseInt(data[5], 16)==0)?true:false);
	
						if(check==1){
							// if new id
							if(!ID.contains(ident)){
								synchronized(lock){
									if(!fragments.isEmpty()){ fragments.get(fragments.size()-1).showProgress(); }
								}
								
								ID.add(ident);
								MSG.add(msg);
								MAX.add(max);
								POS.add(pos);
								SST.add(sst);
							
								synchronized(lock){
									for(FileFragmentTemplate fragment: fragments){ fragment.show_action_button(); }
								}
							}else{		
								int index = ID.indexOf(ident);
								
								MSG.set(index, msg);
								MAX.set(index, max);
								POS.set(index, pos);
								SST.set(index, sst);
							}
							
							synchronized(lock){
								// The top fragment always receives the complete lists, not only
								// the changed entry.
								if(!fragments.isEmpty()){ fragments.get(fragments.size()-1).updateProgress(ID, MSG, POS, MAX, SST); }
							}
						}else{
							// if exists, remove
							if(ID.contains(ident)){
								int index = ID.indexOf(ident);
								
								ID.remove(index);
								MSG.remove(index);
								POS.remove(index);
								MAX.remove(index);
								SST.remove(index);
							}
							
							synchronized(lock){
								if(!fragments.isEmpty()){ fragments.get(fragments.size()-1).updateProgress(ID, MSG, POS, MAX, SST); }
							}
							// hide
							if(ID.size()<1){
								synchronized(lock){ 
									if(!fragments.isEmpty()){ fragments.get(fragments.size()-1).hideProgress(); }
								}
								synchronized(lock){
									for(FileFragmentTemplate fragment: fragments){ fragment.hide_action_button(); }
								}
							}
							
							synchronized(lock){
								for(FileFragmentTemplate fragment: fragments){ fragment.view_files_list_ui(); }
							}
						}
						
					}else if(req==1){
						if(!REQ_ID.contains(ident)){
							if(data.length<7){ continue; }
							
							REQ_ID.add(ident);
							
							String title = data[2]; 
							String text = data[3]; 
							String cancel = data[4]; 
							String retry = data[5]; 
							String disconnect = data[6]; 

							boolean repeat = false;
							synchronized(lock){
								if(!fragments.isEmpty()){
									if(!fragments.get(fragments.size()-1).showUserRequestDialog(title, text, cancel, retry, disconnect, 
											new FileFragmentTemplate.UserRequest(){
												@Override
												public void onClick(boolean yes){
													send_response(ident, 1, yes);
												}
											}, 
											new FileFragmentTemplate.UserRequest(){
												@Override
												public void onClick(boolean yes){
													send_response(ident, 2, yes);
												}
											},
											new FileFragmentTemplate.UserRequest(){
												@Override
												public void onClick(boolean yes){
													send_response(ident, 3, yes);
												}
											})){ repeat=true; }
								}else{ repeat = true; }
							}
							// With no fragment, or when the dialog was not shown, the id is
							// released so a later request with the same id is tried again.
							if(repeat){ REQ_ID.remove(REQ_ID.indexOf(ident)); }
						}
					}else if(req==2){
						// Info message: field 2 is shown by the top fragment.
						if(data.length<3){ continue; }
						
						String msg = data[2]; 
						synchronized(lock){
							if(!fragments.isEmpty()){ fragments.get(fragments.size()-1).showInfo(msg); }
						}
					}else if(req==3){
						mog=false;
						break;
					}
				}
				
				// Reached when the loop ends normally; an IOException skips straight to the catch.
				ID.clear();
				MSG.clear();
				MAX.clear();
				POS.clear();
				SST.clear();
				
				REQ_ID.clear();
				
				socket.close();
				
			}catch(IOException c){}
		}
		
	}
	
	// create lock and fragments list, start file operations thread
	public static void init(){
		lock = new Object();
		fragments = new ArrayList<FileFragmentTemplate>();
		
		file_op_thread = new FileThread();
		file_op_thread.start();
	}
	
	// stop file operations thread
	public static void destroy(){ 
		
		// stop_thread works on its own thread, so this returns before the listener has ended.
		if(file_op_thread!=null){ file_op_thread.stop_thread(); }
	}
	
	/* FILE OPERATIONS */
	public static void newFile(Context context, String path){
		nativeFm(context, 5, null, path, null);
	}
	
	public static void newDir(Context context, String path){
		nativeFm(context, 6, null, path, null);
	}
	
	public static void deleteFile(Context context, ArrayList<String> files, String path, String add){
		nativeFm(context, 1, files, path, add);
	}
	
	public static void copyFile(Context context, ArrayList<String> files, String path, String dir){
		nativeFm(context, 2, files, path, dir);
	}
	
	public static void moveFile(Context context, ArrayList<String> files, String path, String dir){
		nativeFm(context, 3, files, path, dir);
	}
	
	public static void renameFile(Context context, ArrayList<String> files, String path, String name){
		nativeFm(context, 4, files, path, name);
	}
	
	/* FILE OPERATIONS END */
	
	// result from ls command
	private static class Result {
		public long res;
	}
	
	/* START NATIVE FILE MANAGER */
	private static void nativeFm(final Context context, final int cmd, final ArrayList<String> files, final String path, final String dirName){
		
		new Thread(
				new Runnable(){
					@Override
					public void run(){
					
						try{
							// open sockets
							ServerSocket socket = new ServerSocket(0);
							int port = socket.getLocalPort();
														
							// start fm binary
							Shell.startCommand(context.getApplicationInfo().nativeLibraryDir + "/libfm.so " + Integer.toString(port));
												
							// wait for connection
							Socket connection = socket.accept();
												
							// get streams
							DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
							DataInputStream dis = new DataInputStream(connection.getInputStream());
							
							// write command
							dos.write(Utils.int_to_byte(cmd), 0, 4);
							
							if(cmd==5 || cmd==6){
								byte[] buffer = path.getBytes();
								dos.write(Utils.int_to_byte(buffer.length), 0, 4);
								dos.write(buffer, 0, buffer.length);
							}else{
								// write info
								dos.write(Utils.int_to_byte(files.size()), 0, 4);
								
								for(int c=0; c<files.size(); c++){
									// Each entry joins the directory and the name, so path
									// "/sdcard" and file "a.txt" send "/sdcard/a.txt".
									byte[] buffer = (path+"/"+files.get(c)).getBytes();
									dos.write(Utils.int_to_byte(buffer.length), 0, 4);
									dos.write(buffer, 0, buffer.length);
								}
								
								byte[] buffer = dirName.getBytes();
								dos.write(Utils.int_to_byte(buffer.length), 0, 4);
								dos.write(buffer, 0, buffer.length);
							}
														
							// close connections
							dos.close();
							dis.close();
							connection.close();
							socket.close();
								
						}catch(IOException c){}
					}
			}
		).start();
	}	
	
	
	/**
	 * Lists a directory synchronously. A worker gets two FIFO paths, starts libls with them and
	 * both sort values, writes the length-prefixed path to the first, then reads records from the
	 * second: name length, name, a 4-byte type and an 8-byte date. A length of zero or less ends
	 * the list and becomes the return value; a missing FIFO or an I/O failure returns
	 * ERROR_BINARY_EXECUTION. The array is cleared first, so a failure midway leaves only the
	 * entries read so far.
	 */
	private static int nativeFilesList(final Context context, final String path, final int type_sort, final int up_down_sort, final ArrayList<FileHolder> array){
		array.clear();
		final Result result = new Result();
		
		Thread thread = new Thread(
				new Runnable(){
					@Override
					public void run(){
					
						try{
								String fifo1 = FifoFile.getFifo();
								String fifo2 = FifoFile.getFifo();
							
								if(!fifo1.isEmpty() && !fifo2.isEmpty()){
									// start ls binary
									int _path_size;
									
									Shell.startCommand(context.getApplicationInfo().nativeLibraryDir + "/libls.so " + fifo1 + " " + fifo2 + " " +  
											Integer.toString(type_sort) + " " + Integer.toString(up_down_sort));
									
									DataOutputStream dos = new DataOutputStream(new FileOutputStream(fifo1));
									DataInputStream dis = new DataInputStream(new FileInputStream(fifo2));
									
									// send path 
									byte[] temp1 =  path.getBytes();
									
									// buffer to revieve data
									byte[] temp2 =  new byte[256];
									
									byte[] _path = new byte[256];
									// Shared buffer, used for the 4-byte type and then the 8-byte
									// date.
									byte[] _type = new byte[8];
									int _file_type;
									long _date;
									
									dos.write(Utils.int_to_byte(temp1.length), 0, 4);
									dos.write(temp1, 0, temp1.length);
									
									// a lot of responses
									while(true){
										// The first 4 bytes of _path are reused to read each
										// length field.
										dis.readFully(_path, 0, 4);
										_path_size = Utils.byte_to_int(_path);
										
										if(_path_size<=0){ break; }
										
										// Names longer than 256 bytes are cut: for a 300-byte
										// name, 256 bytes are kept and 44 skipped.
										if(temp2.length<_path_size){
											dis.readFully(temp2, 0, temp2.length);
											dis.skip(_path_size-temp2.length);
											_path_size = temp2.length;
										}else{
											dis.readFully(temp2, 0, _path_size); 
										}

										String name = new String(temp2, 0, _path_size);
										
										// get type
										dis.readFully(_type, 0, 4);
										_file_type = Utils.byte_to_int(_type);
										
										// get last date
										dis.readFully(_type, 0, 8);
										_date = Utils.byte_to_long(_type);
										
										
										array.add(new FileHolder(_file_type, _date, name, false));
									}
									
									dis.close();
									dos.close();
									
									// Both FIFOs are deleted only after a full read; when an
									// exception is thrown, these lines are skipped.
									new File(fifo2).delete();
									new File(fifo1).delete();
									
									result.res = _path_size;
								}else{ result.res = Errors.ERROR_BINARY_EXECUTION; }
							
						}catch(IOException c){ result.res = Errors.ERROR_BINARY_EXECUTION; }
					}
			}
		);
		thread.start();
		// If this thread is interrupted while waiting, it returns at once with whatever res holds,
		// 0 when the worker has not set it.
		try{ thread.join();
		}catch(InterruptedException e){}
			
		return (int)result.res;
	}	
	/* END NATIVE FILE MANAGER */
	
	public static int getFilesList(final Context context, final String path, final int type_sort, final int up_down_sort, final ArrayList<FileHolder> array){
		
		return nativeFilesList(context, path, type_sort, up_down_sort, array);
	}
}
