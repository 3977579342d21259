/*
 * Runs the sign-in screen: the email and password fields are validated as the user types, and that
 * result enables the login button. Submitting stores the credentials through AccountHelper, saves
 * them on a background thread and hands a LoginCommand task to the base activity's async task
 * manager. The Facebook path opens a Session, and once the session reports an opened state it
 * sends the access token as a FacebookLoginCommand through the same manager. Both tasks come back
 * through onTaskComplete, where a User result leads to setLogged, which sets the activity result
 * and either finishes or first starts LocationActivity.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.model.AuthSetting;
import com.calvezo.app.util.AsyncTaskManager.Command.FacebookLoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity
{
	/**
	 * Result code this screen sets, and also the code expected back from the register and location
	 * screens. It shares the value 1 with ACTIVITY_REQUEST_REGISTER, which is harmless because
	 * request and result codes are compared separately.
	 */
	public static final int ACTIVITY_RESULT_OK = 0x01;
	public static final int ACTIVITY_REQUEST_REGISTER = 0x01;
	public static final int ACTIVITY_REQUEST_LOCATION = 0x02;
	
	private EditText mEmail, mPassword;
	private CheckBox mStayLogged;
	private Button mLoginButton, mLoginFacebookButton;

	/**
	 * Read when building the menu and the register button; nothing in this class changes it.
	 */
	private boolean isRegistrationEnabled = true;
	/**
	 * While false, validation checks only that the fields are non-empty and
	 * AccountHelper.checkEmail is skipped.
	 */
	private boolean isNeedValidEmail = false;
	
	private boolean mReturnToSubscription;
	/**
	 * Channel id taken from the "needFreeSD" extra; 0 means none, and setLogged copies a positive
	 * value into the result.
	 */
	private int mReturnToFreeChannel;

	private View mRootView;
	private LinearLayout mForm;
	/**
	 * Last non-zero root width seen by the layout listener; it starts at 0, so the first measured
	 * layout always resizes the form.
	 */
	private int mCurrentScreenWidth;
	
	/**
	 * The same callback is passed to open requests and attached or detached in onStart and onStop.
	 */
	private Session.StatusCallback mFacebookStatusCallback = new SessionStatusCallback();
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception ex)
		{
			Log.d("Facebook session call: " + session.toString());
			
		    // The exception is only logged; the session state alone decides what happens next.
		    if (ex != null)
		    {
		    	Log.d("Facebook exception: " + ex.getMessage());
		    }
			
		    // A refreshed token (OPENED_TOKEN_UPDATED) also sends a login request, not only the
		    // first open.
		    if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
		    {
	    		if (session != null && session.getAccessToken() != null)
	    		{
		            String accessToken = session.getAccessToken();
		            Log.d("Facebook login compete");
		            
		            sendFacebookLoginRequest(accessToken);
	    		}
		    }
		    else if (state == SessionState.CLOSED_LOGIN_FAILED)
	        {
		    	// A failed login shows a toast and clears the active session, so the next tap
		    	// starts from a new Session.
		    	Toast.makeText(getContext(), getString(R.string.facebook_login_failed), Toast.LENGTH_LONG).show();
		    	closeFacebookSession();
	        }
		}
	};
	
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
	    public void onGlobalLayout()
	    {
			if (mRootView != null)
			{
				int width = mRootView.getWidth();
				// Layout passes fire often, so the form is resized only when the width actually
				// changes, for example from 800 to 1280 on rotation; a width of 0, before the view
				// is measured, is skipped.
				if (width != 0 && width != mCurrentScreenWidth)
				{
					mCurrentScreenWidth = width;
					updateLoginForm();
				}
			}
	    }
	};
	
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// The Done key submits only when validation passes; returning false lets the framework
			// handle the action as well.
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				if (isLoginValidated())
				{
					// The click listener ignores its view argument, so passing null is enough
					// here.
					mLoginButtonClickListener.onClick(null);
				}
			}
			return false;
	    }       
	};
	
	private TextWatcher mTextChangeTextListener = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Revalidating on every keystroke sets field errors as the user types and turns the
			// login button on or off.
			setStatus(isLoginValidated());
		}
	};
	
	private View.OnFocusChangeListener mTextChangeFocusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Validation also runs when a field loses focus, so moving between fields refreshes
			// the errors.
			if(!hasFocus)
			{
				setStatus(isLoginValidated());
			}
		}
	};
	
	private View.OnClickListener mStayLoggedTitleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(mStayLogged != null)
			{
				// Tapping the label flips the checkbox, so the label acts as part of the checkbox.
				mStayLogged.setChecked(!mStayLogged.isChecked());
			}
		}
	};
		
	private View.OnClickListener mLoginButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String email = mEmail.getText().toString();
			String pwd = mPassword.getText().toString();

			// The credentials and stay-logged choice are handed to AccountHelper before the
			// background save runs, so the save sees the values just entered.
			AccountHelper.setAuthSetting(email, pwd, mStayLogged.isChecked());
			
			saveAuthSettings();
			hideActiveKeyboard();
			
			sendLoginRequest(email, pwd);
		}
	};
	
	private View.OnClickListener mRegisterLinkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			startActivityForResult(getRegisterIntent(), ACTIVITY_REQUEST_REGISTER);
		}
	};
	
	private View.OnClickListener mRemindLinkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			startActivity(new Intent(getContext(), RemindActivity.class));
		}
	};
	
	private Runnable mSaveAuthRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs on its own thread from saveAuthSettings; a failure is only logged and does
				// not affect the login request.
				AccountHelper.saveAuth(getContext());
			}
			catch(Exception e)
			{
				Log.d("saveAuth: " + e.getMessage());
			}
		}
	};
	
	private View.OnClickListener mFacebookLoginButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Session session = Session.getActiveSession();

	    	// Reuses the active session, or creates one and makes it active so that later lookups
	    	// and closeFacebookSession find it.
	    	if(session == null)
	    	{
	    		session = new Session(LoginActivity.this);
	    		Session.setActiveSession(session);
	        }
	    	
	    	// While a session is still opening, a second open is refused with a toast.
	    	if(session.getState() == SessionState.OPENING)
	    	{
	    		Toast.makeText(getContext(), getString(R.string.facebook_login_busy), Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	    	// For opened, closed or token-loaded sessions, a silent reopen without login UI is
	    	// tried first; if it yields an opened session, the status callback sends the login and
	    	// nothing more is done here.
	    	if(session.isOpened() || session.isClosed() || session.getState() == SessionState.CREATED_TOKEN_LOADED)
	    	{
	    		Session openedSession = Session.openActiveSession(LoginActivity.this, false, mFacebookStatusCallback);
		    	if(openedSession != null && openedSession.isOpened())
		    	{
		    		return;
		    	}
	    	}
	    	
	    	try
	    	{
	    		// Otherwise an interactive open asks for the email permission, and state changes
	    		// go to mFacebookStatusCallback. Any exception shows the failure toast and clears
	    		// the session.
	    		session.openForRead( new Session.OpenRequest(LoginActivity.this)
	    								.setPermissions(getFacebookPermissions())
	    								.setCallback(mFacebookStatusCallback));
	    	}
	    	catch(Exception e)
	    	{
	    		Toast.makeText(getContext(), getString(R.string.facebook_login_failed) + "!!", Toast.LENGTH_LONG).show();
	    		closeFacebookSession();
	    	} 
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.activity_login);
		setupBackActionBar(R.string.activity_login);
		
		init(); 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		 
		if(isRegistrationEnabled)
		{
			getMenuInflater().inflate(R.menu.menu_register, menu);
		}
		 
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean result = true;
    	
    	// The register item starts registration for a result; every other item goes to the base
    	// class.
    	if(item.getItemId() == R.id.menu_item_register)
		{
    		startActivityForResult(getRegisterIntent(), ACTIVITY_REQUEST_REGISTER);
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
    
    @Override
	protected boolean isChromecastButtonEnabled()
    {
    	return false;
    }

    private List<String> getFacebookPermissions()
    {
    	List<String> permissions = new ArrayList<String>();
        permissions.add("email");
        
        return permissions;
    }
    
    /**
     * Facebook login counts as enabled only when API.androidFacebookId is non-empty, does not
     * contain "bundle", and the server setting allows it. It is static so that
     * closeFacebookSession can use it without an instance.
     */
    public static boolean isFacebookEnabled()
    {
    	boolean result = false;
    	
    	if(!TextUtils.isEmpty(API.androidFacebookId) && !API.androidFacebookId.contains("bundle"))
    	{
    		result = API.getInstance().getSetting().isFacebookLoginEnabled();
    	}
    	else
    	{
    		Log.d("Facebook app_id is not valid or not provided.");
    	}
    	
    	return result;
    }
    
	private void init()
	{
		// initView must run first because initData writes the saved login into mEmail.
		initView();
		initData();
	}
	
	private void initView()
	{
		// The root view's width drives the form sizing in the layout listener.
		mRootView = findViewById(android.R.id.content).getRootView();
		
		mForm = (LinearLayout) findViewById(R.id.loginform_container);
		if(mForm != null)
		{
			mForm.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		}
		
		mEmail = (EditText) findViewById(R.id.loginform_email_text);
		if(mEmail != null)
		{
			mEmail.addTextChangedListener(mTextChangeTextListener);
			mEmail.setOnFocusChangeListener(mTextChangeFocusListener);
			mEmail.setOnEditorActionListener(mEditorActionListener);
		}
		
		mPassword = (EditText) findViewById(R.id.loginform_password_text);
		if(mPassword != null)
		{
			mPassword.addTextChangedListener(mTextChangeTextListener);
			mPassword.setOnFocusChangeListener(mTextChangeFocusListener);
			mPassword.setOnEditorActionListener(mEditorActionListener);
		}
		
		mStayLogged = (CheckBox) findViewById(R.id.loginform_staylogged_checkbox);
		TextView StayLoggedTitle = (TextView) findViewById(R.id.loginform_staylogged_title);
		if(StayLoggedTitle != null)
		{
			StayLoggedTitle.setOnClickListener(mStayLoggedTitleClickListener);
		}
		
		mLoginButton = (Button) findViewById(R.id.loginform_login_button);
		if(mLoginButton != null)
		{
			// The button stays disabled until the first validation passes.
			mLoginButton.setEnabled(false);
			mLoginButton.setOnClickListener(mLoginButtonClickListener);
		}
		
		RelativeLayout buttonFacebook = (RelativeLayout) findViewById(R.id.loginform_login_facebook_button_holder);
		if(buttonFacebook != null)
		{
			// The Facebook button holder is shown only when isFacebookEnabled passes, otherwise it
			// is removed from layout.
			if(isFacebookEnabled())
			{
				buttonFacebook.setVisibility(View.VISIBLE);
			}
			else
			{
				buttonFacebook.setVisibility(View.GONE);
			}
		}
		
		mLoginFacebookButton = (Button) findViewById(R.id.loginform_login_facebook_button);
		if(mLoginFacebookButton != null)
		{
			mLoginFacebookButton.setOnClickListener(mFacebookLoginButtonClickListener);
		}
		
		Button buttonRegister = (Button) findViewById(R.id.loginform_register_button);
		if(buttonRegister != null)
		{
			buttonRegister.setOnClickListener(mRegisterLinkClickListener);
			
			if(!isRegistrationEnabled)
			{
				buttonRegister.setVisibility(View.GONE);
			}
		}
		
		TextView buttonRemind = (TextView) findViewById(R.id.loginform_remind_button);
		if(buttonRemind != null)
		{
			buttonRemind.setOnClickListener(mRemindLinkClickListener);
		}
	}
	
	private void updateLoginForm()
	{
		if(mForm != null)
		{
			ViewGroup.LayoutParams params = mForm.getLayoutParams();
			// Large screens get half the width in landscape or width minus a third in portrait,
			// using integer division: 1000 gives 1000 - 333 = 667. Other screens use the full
			// width.
			if(ScreenHelper.isLargeScreen())
			{
				if(ScreenHelper.isLandScape())
				{
					params.width = mCurrentScreenWidth / 2;
				}
				else
				{
					params.width = mCurrentScreenWidth - (mCurrentScreenWidth / 3);
				}
			}
			// A separate check rather than an else; for a given screen size the outcome is the
			// same.
			if(!ScreenHelper.isLargeScreen())
			{
				params.width = mCurrentScreenWidth;
			}
			mForm.setLayoutParams(params);
		}
	}
	
	private void initData()
	{
		// Restores the saved login. A stored non-empty password is blanked and stay-logged cleared
		// on the returned object, then a background save is started.
		AuthSetting auth = AccountHelper.getAuthSetting(getContext());
		if(auth != null)
		{
			mEmail.setText(auth.getLogin());
			
			if(auth.getPassword() != null && auth.getPassword().length() > 0)
			{
				auth.setPassword("");
				auth.setStayLogged(false);
				saveAuthSettings();
			}
		}
		
		// Both are reset before the extras are read, so missing extras mean no subscription return
		// and no channel.
		mReturnToSubscription = false;
		mReturnToFreeChannel = 0;
		
		Intent extraIntent = getIntent();
		if(extraIntent != null)
		{
			Bundle extras = extraIntent.getExtras();
			if(extras != null)
			{
				if(extras.getBoolean("needSubscription", false))
				{
					Toast.makeText(getContext(), getContext().getString(R.string.videoplayer_watchtimeout_login), Toast.LENGTH_LONG).show();
				}
				
				if(extras.getBoolean("beforeSubscription", false))
				{
					Toast.makeText(getContext(), getContext().getString(R.string.subscriptions_login), Toast.LENGTH_LONG).show();
					mReturnToSubscription = true;
				}
				
				// A positive "needFreeSD" value is kept as the channel id that setLogged returns
				// as "redirectToFreeChannel".
				int redirectToChannelId = extras.getInt("needFreeSD", 0);
				if(redirectToChannelId > 0)
				{
					Toast.makeText(getContext(), getContext().getString(R.string.videoplayer_freesdmode_return), Toast.LENGTH_LONG).show();
					mReturnToFreeChannel = redirectToChannelId;
				}
			}
		}
	}
	
	private Intent mRegisterIntent;
	/**
	 * Created once and reused by both the menu item and the register button.
	 */
	private Intent getRegisterIntent()
	{
		if(mRegisterIntent == null)
		{
			mRegisterIntent = new Intent(getContext(), RegisterActivity.class);
		}
		return mRegisterIntent;
	}
	
	/**
	 * Returns true only when both fields are non-empty and, if isNeedValidEmail is set, the email
	 * passes checkEmail. Errors are set on the failing fields and cleared from both only on
	 * success. For example, email "a" with an empty password flags only the password while
	 * isNeedValidEmail is false.
	 */
	private boolean isLoginValidated()
	{
		boolean result = false;
		
		String email = mEmail.getText().toString();
		String password = mPassword.getText().toString();
		
		if(email.length() == 0 || password.length() == 0)
		{
			if(email.length() == 0)
			{
				mEmail.setError(getString(R.string.validate_login_email_empty));
			}
			else if(isNeedValidEmail && !AccountHelper.checkEmail(email))
			{
				mEmail.setError(getString(R.string.validate_login_email_notvalid));
			}
			
			if(password.length() == 0)
			{
				mPassword.setError(getString(R.string.validate_login_password_empty));
			}
		}
		else if(isNeedValidEmail && !AccountHelper.checkEmail(email))
		{
			mEmail.setError(getString(R.string.validate_login_email_notvalid));
		}
		else
		{
			mEmail.setError(null);
			mPassword.setError(null);
			result = true;
		}

		return result;
	}
	
	private void setStatus(boolean status)
	{
		mLoginButton.setEnabled(status);
	}

	private void hideActiveKeyboard()
	{
		// The keyboard is hidden only when focus sits in an EditText; otherwise nothing happens.
		View view = getCurrentFocus();
		if(view != null && view instanceof EditText)
		{
			EditText editText = (EditText) view;
			
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Registration that returns "registered" true completes this screen as if the user had
		// logged in.
		if (requestCode == ACTIVITY_REQUEST_REGISTER && resultCode == ACTIVITY_RESULT_OK && data != null)
		{
			boolean registred = data.getBooleanExtra("registered", false);
			if(registred)
			{
				setLogged();
			}
		}
		else if (requestCode == ACTIVITY_REQUEST_LOCATION && resultCode == ACTIVITY_RESULT_OK)
		{
			finish();
		}
		else if(isFacebookEnabled())
		{
			//For Facebook login only
			Session session = Session.getActiveSession();
	        if (session != null)
	        {
	        	session.onActivityResult(this, requestCode, resultCode, data);
	        }
		}
	}
	
	private void setLogged()
	{
		// The result always carries logged=true, plus the channel id when one was requested. It is
		// set before any location step, so it is already in place whenever finish runs.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("logged", true);
		if(mReturnToFreeChannel > 0)
		{
			resultIntent.putExtra("redirectToFreeChannel", mReturnToFreeChannel);
		}
		
		setResult(ACTIVITY_RESULT_OK, resultIntent);
		
		// Users that are not yet located are sent to LocationActivity first, and its OK result
		// finishes this screen.
		if(!API.getInstance().getUser().isLocated())
		{
			Intent intent = new Intent(getContext(), LocationActivity.class);
			startActivityForResult(intent, ACTIVITY_REQUEST_LOCATION);
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The callback is attached while the screen is started and removed in onStop, so session
		// changes while stopped don't reach this activity.
		if(isFacebookEnabled())
		{
			Session session = Session.getActiveSession();
			if(session != null)
			{
				session.addCallback(mFacebookStatusCallback);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(isFacebookEnabled())
		{
			Session session = Session.getActiveSession();
			if(session != null)
			{
				session.removeCallback(mFacebookStatusCallback);
			}
		}
	}
	
	@Override
	public void onTaskComplete(Task task)
	{
		super.onTaskComplete(task);
		
		if(task == null)
		{
			Log.d("Login onTaskComplete: null");
		}
		else
		{
			// Dispatch goes by command name, "Login" or "FacebookLogin"; other tasks are left to
			// the base class.
			if(task.getCommandName().equals("Login"))
			{
				onLogin(task);
			}
			if(task.getCommandName().equals("FacebookLogin"))
			{
				onFacebookLogin(task);
			}
		}
	}

	private void onLogin(Task task)
	{
		// Cancelled tasks are ignored silently. A failing get() is logged and leaves result null,
		// so it shows the error dialog like any other result that is not a User.
		if(task != null && !task.isCancelled())
		{
			Object result = null;
			
			try
			{
				result = task.get();
			}
			catch(Exception e)
			{
				Log.d("onLogin: " + e.getMessage());
			}
			
			if (result != null && result instanceof User)
			{
				setLogged();
			}
			else
			{
				showLoginErrorDialog();
			}
		}
	}
	
	private void onFacebookLogin(Task task)
	{
		// Handled exactly like onLogin, but for the Facebook token command.
		if(task != null && !task.isCancelled())
		{
			Object result = null;
			
			try
			{
				result = task.get();
			}
			catch(Exception e)
			{
				Log.d("onFacebookLogin: " + e.getMessage());
			}
			
			if (result != null && result instanceof User)
			{
				setLogged();
			}
			else
			{
				showLoginErrorDialog();
			}
		}
	}

	private void sendLoginRequest(String login, String password)
	{
		Task task = new Task(new LoginCommand(login, password));
		task.setMessage(getContext().getString(R.string.activity_login) + "...");
		
		// The manager's progress dialog is made cancellable before the task is handed over.
		setAsyncDialogCancelable(true);
		getAsyncTaskManager().setupTask(task);
		
	}
	
	private void sendFacebookLoginRequest(String token)
	{
		Task task = new Task(new FacebookLoginCommand(token));
		task.setMessage(getContext().getString(R.string.activity_login) + "...");
		
		setAsyncDialogCancelable(true);
		getAsyncTaskManager().setupTask(task);
		
	}
	
	private void setAsyncDialogCancelable(boolean cancelable)
	{
		if (getAsyncTaskManager() != null)
        {
            ProgressDialog dialog = getAsyncTaskManager().getDialog();
            if (dialog != null)
            {
            	dialog.setCancelable(cancelable);
            }
        }
	}

	private void saveAuthSettings()
	{
		// Each call starts a new thread; nothing orders one save against another.
		new Thread(mSaveAuthRunnable).start();
	}
	
	private void showLoginErrorDialog()
	{
		try
		{
			// The dialog cannot be dismissed except with OK; any exception while building or
			// showing it is logged rather than thrown.
			new AlertDialog.Builder(getContext())
			.setTitle(R.string.error)
			.setMessage(R.string.api_error_login_message)
			.setPositiveButton(R.string.buttons_ok, null)
			.setCancelable(false)
			.show();
		}
		catch(Exception e)
		{
			Log.d("showLoginErrorDialog(): " + e.getMessage());
		}
	}
	
	public static void closeFacebookSession()
	{
		// Nothing happens unless Facebook is enabled. Otherwise the token is cleared, the session
		// closed and the active session unset, so the next tap creates a new one.
		if(isFacebookEnabled())
		{
			Session session = Session.getActiveSession();
		 	if(session != null)
		 	{
		 		session.closeAndClearTokenInformation();
		 		session.close();
		 	}
	    	
		 	Session.setActiveSession(null);
		}
	}
}
