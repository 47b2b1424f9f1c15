/*
 * Holds the state that every Drive task shares: the client, the launching activity, both kinds of
 * listener, a flag and a task id. Subclasses implement execute and report through whichever
 * listener their operation uses.
 */
package com.c.a.drive.task;

import android.app.Activity;

import com.c.a.drive.DriveHelper.DriveListener;
import com.c.a.drive.DriveHelper.StatusListener;
import com.common.lib.task.BaseTask;
import com.google.api.services.drive.Drive;

import java.util.Random;

/**
 * Base for Drive calls. The setters chain, and run() calls execute and then finish.
 */
public abstract class DriveTask extends BaseTask {
	
	DriveListener listener;
	boolean flag;
	Activity activity;
	Drive drive;
	StatusListener statusListener;
	int taskId;

	public DriveTask setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public DriveTask setListener(DriveListener listener) {
		this.listener = listener;
		return this;
	}

	public DriveTask setStatusListener(StatusListener listener) {
		this.statusListener = listener;
		return this;
	}

	/**
	 * Also draws a fresh id from 1 to 8000, so ids can repeat across tasks, and resets flag to
	 * false; setFlag must therefore come after setDrive in a chain.
	 */
	public DriveTask setDrive(Drive drive) {
		Random rand = new Random();
		taskId = rand.nextInt(8000) + 1;
		flag = false;
		this.drive = drive;
		return this;
	}

	public DriveTask setFlag(boolean flag) {
		this.flag = flag;
		return this;
	}
	
	protected abstract void execute();

	public int getTaskId() {
		return taskId;
	}
	
	@Override
	public void run() {
		// finish is skipped if execute throws an unchecked exception.
		execute();
		finish();
	}
}
