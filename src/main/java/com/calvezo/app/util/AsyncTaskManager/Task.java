/*
 * Runs an ICommand's run() on an AsyncTask background thread and reports to an attached
 * IProgressTracker on the UI thread. The tracker can be swapped at any time; the current message
 * and, if needed, the completion are replayed to the new one.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.os.AsyncTask;

import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;

public final class Task extends AsyncTask<Void, String, Object> {

	/**
	 * The only text ever sent to the tracker; progress arguments are ignored.
	 */
	private String mMessage = "Loading ...";
	private IProgressTracker mProgressTracker;
	private Object mResult;
	private ICommand _command;
    private boolean mDialogHidden;
	
	public Task(ICommand command){
		_command = command;
	}
	
	public void setMessage(String message){
		mMessage = message;
	}

    /**
     * A command class named FooCommand yields "Foo".
     */
    public String getCommandName() {
        return _command.getClass()
                .getSimpleName()
                .replace("Command", "")
                .trim();
    }

	public void setProgressTracker(IProgressTracker item) {
		mProgressTracker = item;
		
		// A newly attached tracker gets the current message and, if the task already finished or
		// was cancelled, the completion it missed.
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(mMessage);
			
			if (getStatus() == Status.FINISHED) {
				mProgressTracker.onComplete();
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(String... notificationtype) {
		if (mProgressTracker != null){
			mProgressTracker.onProgress(mMessage);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		mResult = result;
		
		if (mProgressTracker != null) {
			mProgressTracker.onComplete();
		}

		// Dropping the tracker after completion means it is notified at most once.
		mProgressTracker = null;
	}

	@Override
	protected void onCancelled() {
		if (mProgressTracker != null) {
			mProgressTracker.onComplete();
		}

		mProgressTracker = null;
	}

	@Override
	protected Object doInBackground(Void... unused) {
		return _command.run();
	}

    public boolean isDialogHidden() {
        return mDialogHidden;
    }

    public void setDialogHidden(boolean hidden) {
        mDialogHidden = hidden;
    }
}
