/*
 * Unpacks a zip archive into a destination folder, which is created up front. Directory entries
 * are recreated and file entries are copied byte by byte, while any entry whose path would resolve
 * outside the destination is skipped.
 */
package com.c.a.zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	private String zipPath;
	private String destDir;
	
	public ZipExtractor(String zipPath, String extractDir){
		this.zipPath = zipPath;
		this.destDir = extractDir;
		ensureDirectory("");
	}
	
	/**
	 * Joins by plain concatenation, so destDir needs a trailing separator for entries to land
	 * inside it.
	 */
	private void ensureDirectory(String rPath){
		File fd = new File(destDir + rPath);
		if(!fd.isDirectory()){
			fd.mkdirs();
		}
	}
	
	/**
	 * When destDir lacks a trailing separator, concatenated names fall beside it, so its parent
	 * becomes the base. With destDir "/data/out/", the entry "../etc/f" resolves to "/data/etc/f",
	 * which lacks the prefix "/data/out/" and is rejected.
	 */
	private boolean staysInDestination(String rPath) throws IOException {
		File base = new File(destDir);
		if (destDir.length() > 0 && !destDir.endsWith("/") && !destDir.endsWith(File.separator)) {
			base = base.getAbsoluteFile().getParentFile();
		}
		String basePath = base.getCanonicalPath();
		// Canonical paths resolve dots and links; an IOException here stops the whole extraction.
		String targetPath = new File(destDir + rPath).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	public void extract(){
		try (FileInputStream fin = new FileInputStream(zipPath);
		    ZipInputStream zin = new ZipInputStream(fin)) {
		    ZipEntry ze = null;
		    while ((ze = zin.getNextEntry()) != null) {
		        Log.v("Decompress", "Unzipping " + ze.getName());
		        
		        if(!staysInDestination(ze.getName())) {
		        	Log.w("Decompress", "Skipping entry outside destination: " + ze.getName());
		        	zin.closeEntry();
		        } else if(ze.isDirectory()) {
		        	ensureDirectory(ze.getName());
		        } else {
		        	// The parent folder must already exist, for example from an earlier directory
		        	// entry; otherwise this throws and the whole extraction stops with only a log
		        	// entry, the open streams closed.
		        	try (FileOutputStream fout = new FileOutputStream(destDir + ze.getName())) {
		        		for (int c = zin.read(); c != -1; c = zin.read()) {
		        			fout.write(c);
		        		}
		        	}
		        
		        	zin.closeEntry();
		        }	        
		       
		     }
		} catch(Exception e) {
		    Log.e("Decompress", "unzip", e);
		}
	}
	
}
