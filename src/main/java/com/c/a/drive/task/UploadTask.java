/*
 * Uploads a local file into one Drive folder, naming it after the file and typing it from the
 * extension. It reports 0 on success, or 1 on any IOException, including one that asks for user
 * consent.
 */
package com.c.a.drive.task;

import android.webkit.MimeTypeMap;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class UploadTask extends DriveTask {
	String parentId;
	String localPath;
	
	/**
	 * Maps a path's extension to a MIME type, so "photo.jpg" gives "image/jpeg"; the result is
	 * null when no type is known.
	 */
	public static String mimeTypeOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

	@Override
	protected void execute() {
		File localFile = new File(localPath);
		FileContent mediaContent = new FileContent(mimeTypeOf(localPath),
				localFile);
		com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
		file.setTitle(localFile.getName());
		file.setMimeType(mimeTypeOf(localPath));
		file.setParents(Arrays.asList(new ParentReference().setId(parentId)));		
		try {
			drive.files().insert(file, mediaContent).execute();
			statusListener.onStatus(0);
		} catch (IOException e) {
			statusListener.onStatus(1);
		}
	}

	public UploadTask setParentId(String parentId) {
		this.parentId = parentId;
		return this;
	}

	public UploadTask setLocalPath(String localPath) {
		this.localPath = localPath;
		return this;
	}

}
