/*
 * Runs one Task at a time behind an indeterminate, cancelable ProgressDialog and reports its end
 * to an OnTaskCompleteListener. The Task calls back through IProgressTracker: onProgress shows or
 * updates the dialog, and onComplete dismisses it and notifies the listener. A user cancel of the
 * dialog goes through onCancel instead. To carry a running task across a recreated screen, call
 * retainTask on the old manager and pass its result to handleRetainedTask on the new one.
 * Disabling the manager cancels the current task and refuses new ones.
 */
package com.calvezo.app.util.AsyncTaskManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvezo.util.Log;

public final class AsyncTaskManager implements DialogInterface.OnCancelListener, IProgressTracker {



	/**
	 * Called once per task, after normal completion or after a user cancel; may be null.
	 */
	private final OnTaskCompleteListener mTaskCompleteListener;
	private final ProgressDialog mProgressDialog;
	private Task mAsyncTask;
    /**
     * Manager-wide switch over the dialog; onComplete and onCancel reset it to true, so
     * setDialogHidden(true) covers only the current task.
     */
    private boolean mCanDisplayDialog = true;

    private boolean mEnabled = true;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mTaskCompleteListener = taskCompleteListener;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);

    	mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Returns false and starts nothing while disabled; otherwise the task starts at once. A Task
	 * is an AsyncTask, so the same instance cannot be executed twice.
	 */
	public boolean setupTask(Task asyncTask) {
        if (!mEnabled) {
            Log.d("AsyncTaskManager: Disabled, cant setup task");
            return false;
        }

        // Any previous task is detached and replaced without being cancelled.
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
        }
        mAsyncTask = asyncTask;
        // Attaching before execute makes setProgressTracker call onProgress with the task's
        // message, so the dialog shows before the background work begins.
        this.mAsyncTask.setProgressTracker(this);
        this.mAsyncTask.execute();
        return true;
    }

    public ProgressDialog getDialog() {
        return mProgressDialog;
    }

    public void setDialogHidden(boolean hidden) {
        mCanDisplayDialog = !hidden;
    }

    /**
     * The manager-level flag wins; only when it allows display does the task's own hidden flag
     * decide.
     */
    private boolean isDialogHidden() {
        if (!mCanDisplayDialog) return true;

        if (mAsyncTask != null) {
            return mAsyncTask.isDialogHidden();
        }

        return  false;
    }
	
	public Task getTask(){
		return mAsyncTask;
	}
	
	@Override
	public void onProgress(String message) {
        // While disabled, a progress report cancels the task instead of showing anything.
        if (!mEnabled) {
            Log.d("AsyncTaskManager: Disabled, cant progress task");
            if (mAsyncTask != null) {
                Log.d("AsyncTaskManager: Disabled, on progress cancel task");
                mAsyncTask.cancel(true);
            }
            return;
        } else if (isDialogHidden()) {
                return;
        }

		// Any exception from showing or updating the dialog is logged and swallowed, so it never
		// reaches the task.
		try {
			if(!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			
			mProgressDialog.setMessage(message);
		} catch(Exception e) {
            Log.d("AsyncTaskManager onProgress: " + e.getMessage());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
		}

        if (mTaskCompleteListener != null) {
            mTaskCompleteListener.onTaskComplete(mAsyncTask);
        }

		// Once the reference is cleared, the onComplete that follows from the task's onCancelled
		// finds no task and does not notify the listener a second time.
		mAsyncTask = null;
        mCanDisplayDialog = true;
	}

	@Override
	public void onComplete() {
        // With display switched off, the dialog is left as it is.
        if (mCanDisplayDialog && mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.d(e.getMessage());
            }
        }

        if (mTaskCompleteListener != null && mAsyncTask != null) {
            mTaskCompleteListener.onTaskComplete(mAsyncTask);
        }

        mAsyncTask = null;
        mCanDisplayDialog = true;
	}

	// Detaches the running task from this manager so it can be kept and reattached later
	public Object retainTask() {
		// Returns null when no task is running.
		if (mAsyncTask != null) {
			mAsyncTask.setProgressTracker(null);
		}

		return mAsyncTask;
	}
	
	/**
	 * Anything that is not a Task is ignored. Reattaching replays the current message and, if the
	 * task has already finished, its completion.
	 */
	public void handleRetainedTask(Object item) {
		if (item instanceof Task) {
			mAsyncTask = (Task) item;
			mAsyncTask.setProgressTracker(this);
		}
	}

    public boolean isWorking() {
        return mAsyncTask != null;
    }

    public void setEnabled(boolean enabled) {
        // Cancels only on a change from enabled to disabled with a task present; disabling again
        // does nothing.
        if (enabled == false && mAsyncTask != null && mEnabled != enabled) {
            Log.d("AsyncTaskManager: Disabled, cancel task");
            mAsyncTask.cancel(true);
        }
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
