/*
 * Lists the untrashed children of a Drive folder, following page tokens until none remain. It then
 * hands each file to the DriveListener with the task id and finishes with onComplete(0). On any
 * failure it calls onComplete(1) and reports no files, because results are delivered only after
 * every page has loaded.
 */
package com.c.a.drive.task;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListFilesTask extends DriveTask{
	String folderId;
	
	public ListFilesTask setFolderId(String folderId) {
		this.folderId = folderId;
		return this;
	}

	@Override
	protected void execute() {
		List<File> result = new ArrayList<File>();
		try {
			Drive.Files.List request = drive.files().list().setQ("'" + folderId
					+ "' in parents AND trashed=false");

			do {
				FileList files = request.execute();				
				result.addAll(files.getItems());
				// A null or empty next-page token ends the loop, so a single-page folder makes
				// exactly one request.
				request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null
					&& request.getPageToken().length() > 0);
		} catch (UserRecoverableAuthIOException e) {
			if (activity != null)
				activity.startActivityForResult(e.getIntent(), 567);
			listener.onComplete(1);
			return;
		} catch (IOException e) {
			listener.onComplete(1);
			return;
		} catch (IllegalArgumentException e) {
			listener.onComplete(1);
			Log.d("GT_GD_FL", e.toString());
			return;
		}
		for(int i=0; i<result.size(); i++){
			listener.onFileFound(result.get(i),taskId);
		}
		//task completed
		listener.onComplete(0);
		
	}

}
