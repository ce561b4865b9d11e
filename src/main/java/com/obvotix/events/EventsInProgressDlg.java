/*
 * Callback for ProgressDlg.showDialog: one method produces a result, the other handles it.
 */
package com.obvotix.events;

public interface EventsInProgressDlg {
	Object doInBackground(String... args);
	void onMainExecute(Object result);
}
