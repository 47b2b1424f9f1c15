/*
 * Checks whether a Drive file can be fetched. It reports 0 if so, 2 when user consent is needed
 * (and starts the consent screen), and 1 on any other failure.
 */
package com.c.a.drive.task;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

public class FileExistsTask extends DriveTask {
	String fileId;

	public FileExistsTask setFileId(String fileId) {
		this.fileId = fileId;
		return this;
	}

	@Override
	protected void execute() {
		try {
			drive.files().get(fileId).execute();
			statusListener.onStatus(0);
			return;
		} catch (UserRecoverableAuthIOException e) {
			statusListener.onStatus(2);
			if (activity != null)
				activity.startActivityForResult(e.getIntent(), 567);
			return;

		} catch (IOException e) {
			e.printStackTrace();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		statusListener.onStatus(1);
	}
}
