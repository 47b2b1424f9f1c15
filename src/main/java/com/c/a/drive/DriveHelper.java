/*
 * Connects to Google Drive and runs file operations against one shared client. initDrive builds an
 * OAuth2 credential; when no account name is known and an activity is set, it starts the account
 * chooser under request code 789. onActivityResult then stores the chosen name and calls initDrive
 * again, which builds the Drive client and reports status 0. Each operation method wraps its
 * arguments in a DriveTask, runs it synchronously on the calling thread and returns the task's id,
 * with results arriving through the supplied listener. The tasks use request code 567 when
 * authorization needs user consent.
 */
package com.c.a.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.c.a.drive.task.DownloadTask;
import com.c.a.drive.task.DriveTask;
import com.c.a.drive.task.FileExistsTask;
import com.c.a.drive.task.ListFilesTask;
import com.c.a.drive.task.TrashTask;
import com.c.a.drive.task.UploadTask;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

public class DriveHelper {

	/**
	 * Only useAppDataScope creates this list, so it stays null until that is called.
	 */
	private List<String> scopes;
	private Activity activity;
	private GoogleAccountCredential credential;
	private Context context;
	private String accountName;
	private Drive drive;
	private StatusListener statusListener;
	private String appName;

	private static void runTask(DriveTask task) {
		task.run();
	}

	/**
	 * Picks the appdata folder when the first scope is the app-data scope and the root folder
	 * otherwise, then reports through statusListener whether that folder can be fetched. Scopes
	 * must hold at least one entry, since the first one is read.
	 */
	public int checkAppFolder(StatusListener statusListener) {
		String fileId = "root"; // id for the root folder of Google Drive
		if (scopes.get(0).equals(DriveScopes.DRIVE_APPDATA))
			fileId = "appdata";
		DriveTask task = new FileExistsTask().setFileId(fileId)
				.setActivity(activity).setDrive(drive)
				.setStatusListener(statusListener);
		runTask(task);
		return task.getTaskId();
	}

	public int listChildren(String folderId, DriveListener listener) {
		DriveTask task = new ListFilesTask().setFolderId(folderId)
				.setActivity(activity).setDrive(drive).setListener(listener);
		runTask(task);
		return task.getTaskId();
	}

	public int deleteFile(String fileId, StatusListener statusListener) {
		DriveTask task = new TrashTask().setFileId(fileId).setActivity(activity)
				.setDrive(drive).setStatusListener(statusListener);
		runTask(task);
		return task.getTaskId();
	}

	public int downloadFile(String fileId, String localPath,
			StatusListener statusListener) {
		DriveTask task = new DownloadTask().setFileId(fileId)
				.setLocalPath(localPath).setActivity(activity).setDrive(drive)
				.setStatusListener(statusListener).setFlag(true);
		runTask(task);
		return task.getTaskId();
	}

	public DriveHelper setActivity(Activity activity) {
		this.activity = activity;
		this.context = activity;
		return this;
	}

	public DriveHelper setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * Code 567 follows a consent screen: success reports status 0 to the listener stored by the
	 * last initDrive, and any other result reopens the account chooser. Code 789 returns from the
	 * chooser; if it was cancelled or gave no account name, nothing is reported.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 567:
			if (resultCode == Activity.RESULT_OK) {
				statusListener.onStatus(0);
			} else {
				// This local credential only supplies the chooser intent; the field is rebuilt
				// when initDrive runs.
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
						scopes);
				activity.startActivityForResult(
						credential.newChooseAccountIntent(), 789);
			}
			break;
		case 789:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					this.accountName = accountName;
					initDrive(statusListener);
				}
			}
			break;
		}

	}

	public int uploadFile(String localPath, String parentId,
			StatusListener statusListener) {
		DriveTask task = new UploadTask().setLocalPath(localPath)
				.setParentId(parentId).setActivity(activity).setDrive(drive)
				.setStatusListener(statusListener);
		runTask(task);
		return task.getTaskId();
	}

	public void useAppDataScope() {
		if (scopes == null)
			scopes = new ArrayList<String>();
		scopes.add(DriveScopes.DRIVE_APPDATA);
	}

	public void connect(StatusListener statusListener) {
		initDrive(statusListener);

	}

	public void setAccountName(String name) {
		this.accountName = name;
	}

	/**
	 * A null name is handed to the credential before it is replaced with an empty string, so an
	 * empty name from setAccountName also leads to the chooser when an activity is set.
	 */
	public void initDrive(StatusListener statusListener) {
		this.statusListener = statusListener;
		credential = GoogleAccountCredential.usingOAuth2(context, scopes);
		credential.setSelectedAccountName(accountName);
		if (accountName == null)
			accountName = "";

		if (accountName.equals("") && activity != null) {
			activity.startActivityForResult(credential.newChooseAccountIntent(),
					789);
		} else {
			credential.setSelectedAccountName(accountName);
			Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
					new GsonFactory(), credential);
			builder.setApplicationName(appName);
			// The system property "drive.rootUrl" points the client at another Drive server.
			if (System.getProperty("drive.rootUrl") != null) builder.setRootUrl(System.getProperty("drive.rootUrl"));
			drive = builder.build();
			statusListener.onStatus(0);
		}
	}

	public interface DriveListener {
		void onFileFound(File file, int taskId);

		void onComplete(int taskId);
	}

	public interface StatusListener {
		void onStatus(int status);
	}

}
