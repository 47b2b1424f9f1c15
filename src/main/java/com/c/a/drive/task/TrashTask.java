/*
 * Moves a Drive file to the trash. It reports 0 when the service returns the updated file, and 1
 * when it returns null or the request fails.
 */
package com.c.a.drive.task;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class TrashTask extends DriveTask {

	String fileId;
	
	public TrashTask setFileId(String fileId) {
		this.fileId = fileId;
		return this;
	}

	@Override
	protected void execute() {
		try {
			File file = drive.files().trash(fileId).execute();
			if (file != null)
				statusListener.onStatus(0);
			else
				statusListener.onStatus(1);

		} catch (UserRecoverableAuthIOException e) {
			// Only the consent screen is started here; no status is reported.
			if (activity != null)
				activity.startActivityForResult(e.getIntent(), 567);
		} catch (IOException e) {
			e.printStackTrace();
			statusListener.onStatus(1);
		}		
	}

}
