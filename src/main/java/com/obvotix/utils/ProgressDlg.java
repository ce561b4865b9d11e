/*
 * Runs caller-supplied work on a background thread while optionally showing a modal spinner.
 * showDialog stores the callback, cancels any task still running and starts a new GetDataTask. The
 * task calls the callback's doInBackground off the main thread, then closes the spinner and calls
 * onMainExecute on the main thread. progressDialog is shared by all tasks, while each task also
 * keeps its own in taskDialog.
 */
package com.obvotix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policingcollection.R;

/**
 * 进度条
 */
public class ProgressDlg {
	private ProgressDialog progressDialog;
	private Context ctx;
	private GetDataTask getDataTask;
	private boolean isShowProgress;
	public EventsInProgressDlg eventsInProgressDlg;
	
	public ProgressDlg(Context ctx){
		this.ctx = ctx;
	}
	
    public void showDialog(EventsInProgressDlg eventsInProgressDlg){
    	showDialog(eventsInProgressDlg, true);
    }
    
    public void showDialog(EventsInProgressDlg eventsInProgressDlg, boolean isShowProgress){
    	this.eventsInProgressDlg = eventsInProgressDlg;
    	this.isShowProgress = isShowProgress;
		// A cancelled AsyncTask skips onPostExecute and runs onCancelled instead, so the old
		// callback's onMainExecute does not run.
		if (getDataTask != null) { 
			   getDataTask.cancel(true);
			   getDataTask = null;
		}
		getDataTask = new GetDataTask();
		getDataTask.execute(); 
    }
    
	class GetDataTask extends AsyncTask<String, Void, Object> {
		private ProgressDialog taskDialog; // 本任务弹出的进度框
		
		@Override
		protected void onPreExecute() {
			if(isShowProgress)
			{
				// Closes any spinner still shown so only one is on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(ctx, R.style.themeProgress);
				Drawable d = ctx.getResources().getDrawable(R.drawable.progress_style);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminateDrawable(d);
				progressDialog.setMessage("请等待...");
				progressDialog.setIndeterminate(false);
				progressDialog.show();
				taskDialog = progressDialog;
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			// Reads the callback field when the work runs, not when the task was created.
			return eventsInProgressDlg.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			eventsInProgressDlg.onMainExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Dismisses only the dialog this task opened, leaving a newer task's spinner in place.
			if (taskDialog != null)
				taskDialog.dismiss();
			super.onCancelled();
		}

	}
}
