/*
 * Runs a registration form with email, password and repeated password fields. Every keystroke and
 * every focus loss re-validates all three fields, marks errors on them and enables the register
 * button only when all checks pass; the keyboard Done action runs the same click path. The request
 * runs as a RegisterCommand through the async task manager, and onTaskComplete passes the result
 * to onRegister, which on success saves the credentials through AccountHelper and shows a dialog
 * that returns a "registered" result to the caller. A global layout listener resizes the form
 * whenever the window width changes, and back with any text typed asks for confirmation first.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.calvezo.app.api.model.User;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

public class RegisterActivity extends BaseActivity {

    private EditText      mEmail;
    private EditText      mPassword;
    private EditText      mPasswordRepeat;
    private Button        mRegisterButton;
    private LinearLayout  mForm;

    /**
     * The window's top view, whose width drives the form size.
     */
    private View          mRootView;

    /**
     * The last width applied to the form; it starts at 0, so the first layout with a non-zero
     * width triggers a resize.
     */
    private int           mCurrentScreenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // setup back button
        setupBackActionBar(R.string.activity_register);

        // init view
        initView();
    }

    private void initView() {
        // find root view
        mRootView = findViewById(android.R.id.content).getRootView();

        // find form views
        mForm = (LinearLayout)findViewById(R.id.registerform_container);
        if(mForm != null)
            mForm.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        mEmail          = (EditText)findViewById(R.id.registerform_email_text);
        if(mEmail != null) {
            mEmail.addTextChangedListener(mTextChangeTextListener);
            mEmail.setOnFocusChangeListener(mTextChangeFocusListener);
            mEmail.setOnEditorActionListener(mEditorActionListener);
        }

        mPassword       = (EditText)findViewById(R.id.registerform_password_text);
        if(mPassword != null) {
            mPassword.addTextChangedListener(mTextChangeTextListener);
            mPassword.setOnFocusChangeListener(mTextChangeFocusListener);
            mPassword.setOnEditorActionListener(mEditorActionListener);
        }

        mPasswordRepeat = (EditText)findViewById(R.id.registerform_password_repeat_text);
        if(mPasswordRepeat != null) {
            mPasswordRepeat.addTextChangedListener(mTextChangeTextListener);
            mPasswordRepeat.setOnFocusChangeListener(mTextChangeFocusListener);
            mPasswordRepeat.setOnEditorActionListener(mEditorActionListener);
        }

        mRegisterButton = (Button)findViewById(R.id.registerform_register_button);
        if(mRegisterButton != null) {
            // Disabled until isRegisterValidated passes.
            mRegisterButton.setEnabled(false);
            mRegisterButton.setOnClickListener(mRegisterButtonClickListener);
        }

        Button vLoginLink = (Button)findViewById(R.id.registerform_login_button);
        if(vLoginLink != null)
            vLoginLink.setOnClickListener(mLoginLinkClickListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            if(mRootView != null) {
                int lScreenWidth = mRootView.getWidth();
                // resize the form only when the width really changed
                if(lScreenWidth != 0 && lScreenWidth != mCurrentScreenWidth) {
                    // setLayoutParams triggers another layout pass; storing the width first means
                    // that pass sees an equal width and does not resize again.
                    mCurrentScreenWidth = lScreenWidth;
                    updateLoginForm();
                }
            }
        }
    };

    /**
     * Large screens get half the width in landscape and two thirds in portrait: width 1200 gives
     * 600 landscape or 1200 - 400 = 800 portrait; other screens use the full width.
     */
    private void updateLoginForm() {
        if(mForm != null) {
            ViewGroup.LayoutParams lParams = mForm.getLayoutParams();

            // update form size
            if(ScreenHelper.isLargeScreen()) {
                if(ScreenHelper.isLandScape())
                    lParams.width = mCurrentScreenWidth / 2;
                else
                    lParams.width = mCurrentScreenWidth - (mCurrentScreenWidth / 3);
            }

            if(!ScreenHelper.isLargeScreen())
                lParams.width = mCurrentScreenWidth;

            // update form
            mForm.setLayoutParams(lParams);
        }
    }

    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done only acts when the form is valid; returning false lets the editor still apply
            // its default Done handling.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                if(isRegisterValidated()) {
                    // act as if the register button was pressed
                    mRegisterButtonClickListener.onClick(null);
                }
            }
            return false;
        }
    };

    private TextWatcher mTextChangeTextListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // All fields are checked on each keystroke, so typing the first character of the email
            // while the passwords are empty already marks both password fields as empty.
            setStatus(isRegisterValidated());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void afterTextChanged(Editable arg0) { }
    };

    private View.OnFocusChangeListener mTextChangeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validation here runs only when a field loses focus.
            if(!hasFocus)
                setStatus(isRegisterValidated());
        }
    };

    private View.OnClickListener mRegisterButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The repeated password is not sent, since the button is enabled only after validation
            // found it equal to the password.
            String lEmail       = mEmail.getText().toString();
            String lPassword    = mPassword.getText().toString();
            // hide keyboard
            hideActiveKeyboard();
            // send register request (async dialog)
            sendRegisterRequest(lEmail, lPassword);
        }
    };

    private View.OnClickListener mLoginLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // close screen
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        String lEmail           = mEmail.getText().toString();
        String lPassword        = mPassword.getText().toString();
        String lPasswordRepeat  = mPasswordRepeat.getText().toString();

        // Back closes at once only when all three fields are empty; any typed text brings up the
        // confirmation dialog.
        if(lEmail.length() == 0 && lPassword.length() == 0 && lPasswordRepeat.length() == 0)
            finish();
        else
            showCloseDialog();
    }

    private boolean isRegisterValidated() {
        boolean bValidated = false;

        String lEmail           = mEmail.getText().toString();
        String lPassword        = mPassword.getText().toString();
        String lPasswordRepeat  = mPasswordRepeat.getText().toString();

        if(lEmail.length() != 0 && lPassword.length() != 0 && lPasswordRepeat.length() != 0) {
            // check email
            if(!AccountHelper.checkEmail(lEmail))
                mEmail.setError(getString(R.string.validate_login_email_notvalid));
            // check repeat password
            else if(!lPassword.equals(lPasswordRepeat)) {
                mPassword.setError(getString(R.string.validate_register_password_different));
                mPasswordRepeat.setError(getString(R.string.validate_register_password_different));
            }
            // check small password
            else if(lPassword.length() < 6) {
                mPassword.setError(getString(R.string.validate_register_password_small));
                mPasswordRepeat.setError(getString(R.string.validate_register_password_small));
            }
            else {
                mEmail.setError(null);
                mPassword.setError(null);
                mPasswordRepeat.setError(null);
                bValidated = true;
            }
        } else {
            // When any field is empty, each empty field gets the empty error, and a non-empty
            // email is still checked for format.
            if(lEmail.length() == 0)
                mEmail.setError(getString(R.string.validate_login_email_empty));
            else if(!AccountHelper.checkEmail(lEmail))
                mEmail.setError(getString(R.string.validate_login_email_notvalid));
            if(lPassword.length() == 0)
                mPassword.setError(getString(R.string.validate_login_password_empty));
            if(lPasswordRepeat.length() == 0)
                mPasswordRepeat.setError(getString(R.string.validate_login_password_empty));
        }

        return bValidated;
    }

    private void setStatus(boolean bEnabled) {
        mRegisterButton.setEnabled(bEnabled);
    }

    private void hideActiveKeyboard() {
        View lView = getCurrentFocus();
        // Only an EditText focus needs the keyboard hidden; the window token of the focused field
        // identifies which window's keyboard to close.
        if(lView != null && lView instanceof EditText) {
            EditText lEditText = (EditText)lView;
            InputMethodManager lImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            lImm.hideSoftInputFromWindow(lEditText.getWindowToken(), 0);
        }
    }

    @Override
    protected boolean isChromecastButtonEnabled() {
        // disable chromecast button for this activity
        return false;
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);

        // A cancelled task, possible through the cancelable dialog set in sendRegisterRequest, is
        // ignored and leaves the form as it was.
        if(task == null) {
            Log.d("Register onTaskComplete: null");
        }
        else if(task.isCancelled()) {
            // ignore
        }
        else if(task.getCommandName().equals("Register")) {
            onRegister(task);
        }
    }

    private void onRegister(Task task) {
        Object lObject = null;
        try {
            // If get() throws, lObject stays null and the internal-error dialog is shown.
            lObject = task.get();
        } catch (Exception e) {
            Log.d("onRegister: " + e.getMessage());
        }

        if(lObject != null && lObject instanceof User) {
            User lUser = (User)lObject;
            // A server-side failure comes back as a User with its error flag set, and its message
            // is shown as is.
            if(lUser.isError())
                showRegisterErrorDialog(lUser.getError());
            else {
                // set and save auth info
                AccountHelper.setAuthSetting(lUser.getEmail(), lUser.getPlainPassword(), true);
                AccountHelper.saveAuth(getContext());
                // show complete
                showRegisterCompleteDialog();
            }
        }
        else
            // other error
            showRegisterErrorDialog(getContext().getString(R.string.error_internal));
    }

    private void sendRegisterRequest(String aEmail, String aPassword) {
        Task lTask = new Task(new RegisterCommand(aEmail, aPassword));
        lTask.setMessage(getContext().getString(R.string.activity_register) + "...");
        // set cancelable dialog
        setAsyncDialogCancelable(true);
        // run task
        getAsyncTaskManager().setupTask(lTask);
    }

    private void setAsyncDialogCancelable(boolean aCancelable) {
        if(getAsyncTaskManager() != null) {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            // Without a dialog there is nothing to configure, so the call does nothing.
            if(dialog != null)
                dialog.setCancelable(aCancelable);
        }
    }

    private void showCloseDialog() {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_exit_register_title)
                    .setMessage(R.string.dialog_exit_register_message)
                    .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.buttons_no,  new DialogInterface.OnClickListener() {
                        // No just dismisses the dialog and keeps the typed values.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch(Exception e) {
            Log.d("showCloseDialog(): " + e.getMessage());
        }
    }

    private void showRegisterCompleteDialog() {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.api_register_complete_title)
                    .setMessage(R.string.api_register_complete_message)
                    .setPositiveButton(R.string.buttons_ok,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // send registered result to the calling screen
                            Intent lIntent = new Intent();
                            lIntent.putExtra("registered", true);
                            // The calling screen receives result code 1 with the "registered"
                            // extra set to true before this screen closes.
                            setResult(1, lIntent);
                            // close screen
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch(Exception e) {
            Log.d("showRegisterCompleteDialog(): " + e.getMessage());
        }
    }

    private void showRegisterErrorDialog(String message) {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.buttons_ok, null)
                    .setCancelable(false)
                    .show();
        }
        catch(Exception e) {
            Log.d("showRegisterErrorDialog(): " + e.getMessage());
        }
    }
}
