/*
 * Downloads a Drive file's content to a local path. execute fetches the file's metadata, gets the
 * download URL through resolveDownloadUrl, and streams the response into the local file in
 * 1024-byte chunks, overwriting it. It reports 0 on success, or 1 when there is no content or a
 * request fails.
 */
package com.c.a.drive.task;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadTask extends DriveTask{
	String fileId;
	String localPath;
	
	public DownloadTask setFileId(String fileId) {
		this.fileId = fileId;
		return this;
	}
	
	/**
	 * Returns the metadata's URL unchanged; a subclass can override it to fetch from another
	 * address.
	 */
	protected String resolveDownloadUrl(File file) {
		return file.getDownloadUrl();
	}

	@Override
	protected void execute() {
		try {
			File file = drive.files().get(fileId).execute();
			if (file.getDownloadUrl() != null
					&& file.getDownloadUrl().length() > 0) {
				String downloadUrl = resolveDownloadUrl(file);
				if (downloadUrl != null && !downloadUrl.equals("")) {
					HttpResponse resp = drive.getRequestFactory()
							.buildGetRequest(new GenericUrl(downloadUrl))
							.execute();
					java.io.File localFile = new java.io.File(localPath);
					try (InputStream is = resp.getContent();
							FileOutputStream fos = new FileOutputStream(localFile)) {
						byte[] buf = new byte[1024];
						int len;

						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					}
					statusListener.onStatus(0);
					return;
				} else {
					// The file doesn't have any content stored on
					// Drive.
					statusListener.onStatus(1);
					return;
				}
			} else {
				statusListener.onStatus(1);
				return;
			}
		} catch (UserRecoverableAuthIOException e) {
			// After starting the consent screen under code 567, this falls through to report
			// status 1; with no activity it returns without any status.
			if (activity == null)
				return;
			activity.startActivityForResult(e.getIntent(), 567);
		} catch (IOException e) {
			e.printStackTrace();
		}
		statusListener.onStatus(1);
	}

	public DownloadTask setLocalPath(String localPath) {
		this.localPath = localPath;
		return this;
	}
}
