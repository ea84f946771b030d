/*
 * Saves, counts, looks up, deletes and reads JPEG photos kept in a named folder under the public
 * Pictures directory, and reports results to a Unity object named "Platform" through
 * UnitySendMessage. Save, Delete and Get each run on a new background thread, while Count and
 * GetFile run on the caller's thread. GetFile and Delete address a photo by its position among the
 * .jpg files sorted oldest-modified first. Get reads the chosen photo into the shared static
 * cacheData and sends it Base64-encoded, and GetData then hands those bytes over once and clears
 * the cache.
 */
package com.alterex.ar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

@SuppressLint("NewApi")
public class Photo {
	
	/**
	 * Get's worker thread sets this and GetData clears it, so GetData returns null if Get's thread
	 * has not yet set it or the bytes were already taken.
	 */
	private static byte[] cacheData = null;
	
	public static void Save(final String name,final byte[] data){
		new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						File appDir = new File(sdCardDir, name);
						if (!appDir.exists()) {
							appDir.mkdirs();
						}
						// The name is the clock reading in milliseconds, so a reading of 1234
						// gives 1234.jpg, which also makes names sort by save time.
						String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
						File file = new File(appDir, fileName);
						try (FileOutputStream fos = new FileOutputStream(file)) {
							fos.write(data);
							fos.flush();
						} catch (FileNotFoundException e) {
							UnityPlayer.UnitySendMessage("Platform", "OnLog", e.getMessage());
						} catch (IOException e) {
							UnityPlayer.UnitySendMessage("Platform", "OnLog", e.getMessage());
						}
						// 最后通知图库更新
						UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + file.getPath())));
					}
				}
		).start();
	}
	
	public static int Count(final String name){
		int num=0;
		File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File appDir = new File(sdCardDir, name);
		// Count creates a missing folder, so the first call for a new name makes an empty folder
		// and returns 0.
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		File[] files = appDir.listFiles();
		if(files==null)
			return 0;
		for(int i=0;i<files.length;i++ ){
	        // Only regular files whose name ends in lowercase ".jpg" are counted, so "a.JPG" and
	        // subfolders are skipped.
	        if(files[i].isFile()& files[i].getName().endsWith(".jpg")){
	        	num++;
	        }
	    }
		return num;
	}
	
	public static File GetFile(final String name,final int idx){
		File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File appDir = new File(sdCardDir, name);
		int num=0;
		// Unlike Count, this does not create the folder; a missing folder makes listFiles return
		// null and the method return null.
		File[] files = appDir.listFiles();
		if(files==null)
			return null;
		// oldest first
		Arrays.sort(files, new Comparator<File>(){
			     
            @Override
            public int compare(File o1, File o2) {
            	// The long difference is mapped to -1, 0 or 1 instead of being cast to int, so a
            	// large time gap cannot flip the sign.
            	long diff = o1.lastModified() - o2.lastModified();
                if(diff > 0)
                    return 1;
                else if(diff == 0)
                    return 0;
                else
                    return -1;
            }
		             
        });
		for(int i=0;i<files.length;i++ ){
	        if(files[i].isFile()& files[i].getName().endsWith(".jpg")){
	        	// idx counts only .jpg files after sorting: for [a.jpg, b.txt, c.jpg] oldest
	        	// first, idx 1 returns c.jpg, and a negative or too-large idx reaches the final
	        	// null.
	        	if(num==idx)
	        		return files[i];
	        	num++;
	        }
	    }
		return null;
	}
	
	/**
	 * Takes the bytes left by Get and clears the field, so a second call returns null.
	 */
	public static byte[] GetData(){
		byte[] data = cacheData;
		cacheData = null;
		return data;
	}
	
	public static void Delete(final String name,final int idx){
		new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						File appDir = new File(sdCardDir, name);
						int num=0;
						File[] files = appDir.listFiles();
						if(files==null)
							return;
						// oldest first
						Arrays.sort(files, new Comparator<File>(){
							     
				            @Override
				            public int compare(File o1, File o2) {
				            	long diff = o1.lastModified() - o2.lastModified();
				                if(diff > 0)
				                    return 1;
				                else if(diff == 0)
				                    return 0;
				                else
				                    return -1;
				            }
				             
				        });
						for(int i=0;i<files.length;i++ ){
					        if(files[i].isFile()& files[i].getName().endsWith(".jpg")){
					        	// Only the first file at position idx is deleted, and the scanner
					        	// is told about the path captured before deletion.
					        	if(num==idx){
					        		String filepath = files[i].getPath();
					        		files[i].delete();
					        		UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + filepath)));
					        		break;
					        	}
					        	num++;
					        }
					    }
					}
				}
		).start();
	}
	
	public static void Get(final String name,final int idx){
		new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						File file = GetFile(name,idx);
						if(file==null){
							// An empty string tells the Unity side that no photo was found or
							// reading it failed.
							UnityPlayer.UnitySendMessage("Platform", "OnPhotoGet", "");
						}
						else{
							try {
								cacheData = toByteArray(file);
								// Base64.DEFAULT inserts line breaks into the encoded text.
								UnityPlayer.UnitySendMessage("Platform", "OnPhotoGet", new String( Base64.encode(cacheData,Base64.DEFAULT) ));
							} catch (IOException e) {
								e.printStackTrace();
								UnityPlayer.UnitySendMessage("Platform", "OnPhotoGet", "");
							}
						}
					}
				}
		).start();
	}
	
	public static byte[] toByteArray(File file) throws IOException {

		if (!file.exists()) {
			throw new FileNotFoundException("file not exists");
		}
		// The buffer starts at the file's length so that reading a whole file does not have to
		// grow it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				(int) file.length());
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			int buf_size = 1024;
			byte[] buffer = new byte[buf_size];
			int len = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while (-1 != (len = in.read(buffer, 0, buf_size))) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrowing lets Get send its empty-string result.
			throw e;
		} finally {
			// A failure while closing is only printed, so it does not replace the returned bytes
			// or the rethrown read error.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			bos.close();
		}
	}

}
