/*
 * Writes the given source files into one zip archive at the output path, copying each through a
 * 2048-byte buffer.
 */
package com.c.a.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
	private static String LOG_TAG = "CTR_COMPRESS";
	private String outputPath;
	private String[] sourcePaths;
	
	public ZipCompressor(String[] files, String zipPath){
		this.sourcePaths = files;
		this.outputPath = zipPath;		
	}
	
	public void compress(){
		try (FileOutputStream fileOut = new FileOutputStream(outputPath);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
						fileOut))) {
			byte data[] = new byte[2048];
			for (int i = 0; i < sourcePaths.length; i++) {
				Log.v("Compress", "Adding: " + sourcePaths[i]);
				try (FileInputStream fi = new FileInputStream(sourcePaths[i]);
						BufferedInputStream origin = new BufferedInputStream(fi, 2048)) {
					// Entries are flattened to the text after the last slash, so
					// "/data/app/notes.db" is stored as "notes.db" and the folder structure is
					// lost.
					ZipEntry entry = new ZipEntry(sourcePaths[i].substring(sourcePaths[i].lastIndexOf("/") + 1));
					// Opening the next entry closes the previous one, so no explicit closeEntry is
					// needed; closing the stream finishes the archive.
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure, such as a duplicate name or a missing source, is only logged; the
			// streams are closed, and the archive may be left partly written.
			Log.d(LOG_TAG, e.toString());
		}
		
	}
	
	

}
