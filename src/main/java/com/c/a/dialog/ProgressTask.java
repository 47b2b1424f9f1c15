/*
 * Runs a TaskCallback's work on a background thread behind a non-cancelable, indeterminate
 * progress dialog. start shows the dialog, launches the worker and begins a once-a-second refresh
 * that adds the callback's percentage to the message. When doWork returns, the worker posts to a
 * handler that marks the task done, dismisses the dialog and calls onFinish. setCallback must be
 * called before start.
 */
package com.c.a.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressTask  {
	
	private Context context;
	private ProgressDialog dialog;
	private TaskCallback callback;
	private String title;
	private String message;
	private boolean done;
	
	public ProgressTask(Context context){
		this.context = context;
		this.message = "";
	}
		
	private class WorkerThread extends Thread {
		
		@Override
		public void run() {
			Log.d("PROGRESS_DIALOG","Start Processing");
			callback.doWork();
			doneHandler.sendEmptyMessage(0);
		}
		
		/**
		 * This handler is created when WorkerThread is constructed, so it is bound to the thread
		 * that calls start, and onFinish runs there.
		 */
		private Handler doneHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				done = true;
				Log.d("PROGRESS_DIALOG","End Processing");
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException e){
					
				}
				callback.onFinish();
			}
		};
	}
	
	/**
	 * Created with the object, so refresh ticks run on the constructing thread's looper.
	 */
	Handler handler = new Handler();
	
	
	private void scheduleRefresh(){
		if(!done){
			Log.d("PROGRESS_DIALOG","Refreshing");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final int progress = callback.getProgress();
					// Zero or less leaves the plain message; with message "Saving" and progress 40
					// the dialog reads "Saving (40%)".
					if(progress > 0){
						dialog.setMessage(message +" ("+progress+"%)");
					}
					scheduleRefresh();
				}
			}, 1000);
		}
	}
	
	public void start(){
		done = false;
		dialog = ProgressDialog.show(context, title, message, true, false);
		WorkerThread wt = new WorkerThread();
		wt.start();
		scheduleRefresh();
	}
	
	public void setCallback(TaskCallback callback){
		this.callback = callback;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setMessage(String message){
		this.message = message;
	}

}
