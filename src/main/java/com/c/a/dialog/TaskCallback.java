package com.c.a.dialog;

/**
 * doWork runs on a worker thread, while onFinish and getProgress run on the thread that called
 * start.
 */
public interface TaskCallback {

	void onFinish();
	void doWork();
	int getProgress();
	
}
