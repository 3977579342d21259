/*
 * Lets the user enter an email address and send a reminder request through the shared asynchronous
 * task manager. Every text change, and every loss of focus, re-runs validation, and the remind
 * button is enabled only while the address passes. The Done key or the button hides the keyboard
 * and queues a RemindCommand task. onTaskComplete sends the "Remind" result to a success dialog,
 * which closes the screen, or to an error dialog, which keeps it open. A global layout listener
 * resizes the form container whenever the window's root width changes, and the back key asks for
 * confirmation when the field holds text.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.util.AsyncTaskManager.Command.RemindCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

public class RemindActivity extends BaseActivity {
    private View mRootView;
    /**
     * Last non-zero root width applied to the form; it starts at 0, so the first measured layout
     * always triggers a resize.
     */
    private int mCurrentScreenWidth;
    private EditText mEmail;
    private LinearLayout mForm;
    private Button mRemindButton;

    // Resizes the form whenever the root view width changes
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mRootView != null) {
                int layoutWidth = mRootView.getWidth();
                // A width of 0 means the view is not measured yet. The equality check stops the
                // listener from re-applying the same width on every later layout pass, including
                // the pass its own setLayoutParams call causes.
                if (layoutWidth != 0 && layoutWidth != mCurrentScreenWidth) {
                    mCurrentScreenWidth = layoutWidth;
                    RemindActivity.this.updateLoginForm();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind);
        setupBackActionBar(R.string.remind_title);
        initView();
    }

    private void initView() {
        // The width that drives the form size comes from the window's root view, not from the form
        // itself.
        mRootView = findViewById(android.R.id.content).getRootView();

        mForm = (LinearLayout) findViewById(R.id.remindform_container);
        if (mForm != null) {
            mForm.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }

        mEmail = (EditText) findViewById(R.id.remindform_email_text);
        if (mEmail != null) {
            mEmail.addTextChangedListener(mTextChangeTextListener);
            mEmail.setOnFocusChangeListener(mTextChangeFocusListener);
            mEmail.setOnEditorActionListener(mEditorActionListener);
        }

        mRemindButton = (Button) findViewById(R.id.remindform_remind_button);
        if (mRemindButton != null) {
            // Starts disabled; only the validation listeners below turn it on.
            mRemindButton.setEnabled(false);
            mRemindButton.setOnClickListener(mRemindButtonClickListener);
        }

        Button loginLink = (Button) findViewById(R.id.remindform_login_button);
        if (loginLink != null) {
            loginLink.setOnClickListener(mLoginLinkClickListener);
        }
    }

    /**
     * Derives the form width from mCurrentScreenWidth. On a large screen it is half the width in
     * landscape and two thirds in portrait; otherwise it is the full width. With integer division,
     * a 1200 px width gives 600 in landscape and 1200 - 400 = 800 in portrait, and 1000 px
     * portrait gives 1000 - 333 = 667.
     */
    private void updateLoginForm() {
        if (mForm != null) {
            ViewGroup.LayoutParams params = mForm.getLayoutParams();
            if (ScreenHelper.isLargeScreen()) {
                if (ScreenHelper.isLandScape()) {
                    params.width = mCurrentScreenWidth / 2;
                } else {
                    params.width = mCurrentScreenWidth - (mCurrentScreenWidth / 3);
                }
            }
            // Covers the small-screen case by checking again rather than with an else, so
            // params.width stays untouched on a large screen.
            if (!ScreenHelper.isLargeScreen()) {
                params.width = mCurrentScreenWidth;
            }
            mForm.setLayoutParams(params);
        }
    }

    @Override
    public void onBackPressed() {
        // An empty field closes the screen at once; any typed text first goes through the exit
        // confirmation dialog.
        if (mEmail.getText().toString().length() == 0) {
            finish();
            return;
        }
        showCloseDialog();
    }

    /**
     * Besides returning the result, this sets or clears the error shown on the email field.
     * Because the text watcher calls it on each keystroke, the error appears while typing. Empty
     * text gives the "empty" message, text rejected by AccountHelper.checkEmail gives the "not
     * valid" message, and only a passing address clears the error and returns true.
     */
    private boolean isRemindValidated() {
        boolean result = false;
        String email = mEmail.getText().toString();
        if (email.length() == 0) {
            mEmail.setError(getString(R.string.validate_login_email_empty));
        } else if (!AccountHelper.checkEmail(email)) {
            mEmail.setError(getString(R.string.validate_login_email_notvalid));
        } else {
            mEmail.setError(null);
            result = true;
        }
        return result;
    }

    /**
     * The flag enables the remind button when true and disables it when false; callers pass the
     * validation result.
     */
    private void setStatus(boolean isReminded) {
        mRemindButton.setEnabled(isReminded);
    }

    private void hideActiveKeyboard() {
        View view = getCurrentFocus();
        // The keyboard is hidden only when the focused view is an EditText; its window token
        // identifies the input to close.
        if (view != null && view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    ((EditText) view).getWindowToken(),
                    0 // No flags.
            );
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        // The base class handles the task first. A null task is only logged, and a cancelled task
        // is dropped without any dialog.
        if (task == null) {
            Log.d("Remind onTaskComplete: null");
            return;
        }
        if (task.isCancelled()) {
            return;
        }
        if (task.getCommandName().equals("Remind")) {
            onRemind(task);
        }
    }

    /**
     * Any non-null result from task.get() counts as success, whatever its content. An exception
     * from get() is logged and leaves object null, which leads to the error dialog.
     */
    private void onRemind(Task task) {
        Object object = null;
        try {
            object = task.get();
        } catch (Exception e) {
            Log.d("onRemind: " + e.getMessage());
        }
        if (object != null) {
            showRemindCompleteDialog();
        } else {
            showRemindErrorDialog();
        }
    }

    private void sendRemindRequest(String email) {
        Task task = new Task(new RemindCommand(email));
        // The progress message is the remind title followed by "...".
        task.setMessage(getContext().getString(R.string.activity_remind) + "...");
        // The progress dialog is made cancelable so the user can abandon the request;
        // onTaskComplete ignores a cancelled task.
        setAsyncDialogCancelable(true);
        getAsyncTaskManager().setupTask(task);
    }

    /**
     * Does nothing when there is no task manager or it has no progress dialog.
     */
    private void setAsyncDialogCancelable(boolean isCancelable) {
        if (getAsyncTaskManager() != null) {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            if (dialog != null) {
                dialog.setCancelable(isCancelable);
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside or pressing back, so the user must
     * choose: yes closes the screen, no just closes the dialog. Any exception while building or
     * showing it is logged and swallowed.
     */
    private void showCloseDialog() {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_exit_register_title)
                    .setMessage(R.string.dialog_exit_register_message)
                    .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).setCancelable(false).show();
        } catch (Exception e) {
            Log.d("showCloseDialog(): " + e.getMessage());
        }
    }

    /**
     * The only button closes the whole screen after a successful request; the dialog itself is not
     * cancelable.
     */
    private void showRemindCompleteDialog() {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.activity_remind)
                    .setMessage(R.string.api_remind_message)
                    .setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { finish(); }
                    }).setCancelable(false).show();
        } catch (Exception e) {
            Log.d("showRemindCompleteDialog(): " + e.getMessage());
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog and leaves the form open for
     * another try.
     */
    private void showRemindErrorDialog() {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.activity_remind)
                    .setMessage(R.string.api_remind_error)
                    .setPositiveButton(R.string.buttons_ok, null)
                    .setCancelable(false).show();
        } catch (Exception e) {
            Log.d("showRemindErrorDialog(): " + e.getMessage());
        }
    }

    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done validates first and then runs the button's click listener with a null view,
            // which that listener does not use. Returning false leaves the action unconsumed, so
            // default editor handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isRemindValidated()) {
                    mRemindButtonClickListener.onClick(null);
                }
            }
            return false;
        }
    };

    private TextWatcher mTextChangeTextListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-validates on every edit, so the button tracks the field's current contents.
            setStatus(isRemindValidated());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private View.OnFocusChangeListener mTextChangeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (!focused) {
                // Runs only when focus leaves the field, not when it enters.
                setStatus(isRemindValidated());
            }
        }
    };

    private View.OnClickListener mRemindButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This path does not validate again. It relies on the button being enabled only after
            // validation passes and on the Done path checking before calling it.
            final String email = mEmail.getText().toString();
            hideActiveKeyboard();
            sendRemindRequest(email);
        }
    };

    private View.OnClickListener mLoginLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The login link only closes this screen; it starts nothing new.
            finish();
        }
    };
}
