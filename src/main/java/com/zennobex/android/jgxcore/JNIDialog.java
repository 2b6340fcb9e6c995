/*
 * Shows modal alert, prompt, text, password and login dialogs, a progress dialog, a one-line input
 * bar, a web dialog, and image picking or camera capture for the app held in mMainApp. The
 * blocking calls store their inputs in fields, post a message to mDialogHandler and wait on
 * mLocker. The handler calls showDialog on the activity, onCreateDialog and onPrepareDialog fill
 * the shared views from those fields, and the button or dismiss listeners write mReturnCode and
 * the edited text back before notifying mLocker. Image requests return nothing directly:
 * onActivityResult downsamples the chosen or captured picture, writes it as a JPEG in the temp
 * directory and passes that path to onOpenOrTakeDone. onPause and onResume cancel an open blocking
 * dialog so its waiting caller resumes with code 0.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * One set of fields is shared by every dialog kind, so a second blocking call made before the
 * first returns overwrites the first call's inputs and results.
 */
public class JNIDialog {
	/**
	 * Value of mDialogID when no managed dialog is tracked; each blocking call restores it after
	 * waking.
	 */
	final private int DIALOG_NONE = 0;
	
	/**
	 * DIALOG_FIRST to DIALOG_LAST bound the ids that onPause and onResume treat as cancellable;
	 * the range 1 to 7 also covers OPENFILE and CAMERA, which are never shown through showDialog.
	 */
	final private int DIALOG_FIRST = 1;
	final private int DIALOG_ALERT = 1;
	final private int DIALOG_PROMPT = 2;
	final private int DIALOG_TEXT = 3;
	final private int DIALOG_PASSWORD = 4;
	final private int DIALOG_OPENFILE = 5;
	final private int DIALOG_CAMERA = 6;
	final private int DIALOG_LOGIN = 7;

	final private int DIALOG_LAST = 7;
	
	/**
	 * Kept outside the 1 to 7 range, so onPause and onResume never touch a web dialog.
	 */
	final private int DIALOG_WEBDIALOG = 100;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final private int ACTION_OPENFILE = 1;
	final private int ACTION_TAKEPHOTO = 2;

	private JNIApp mMainApp = null;
	private int mDialogID = DIALOG_NONE;
	
	/**
	 * Monitor on which the blocking calls wait and on which the dialog listeners, onPause and
	 * onResume call notifyAll.
	 */
	public Object mLocker = new Object();
	/**
	 * True while a blocking dialog or the progress dialog is up; onPause and onResume cancel only
	 * when this is set and mDialogID is in range.
	 */
	public Boolean mShowDialog = false;
	
	/**
	 * 1 after the positive button, 0 after the negative button, a dismiss or a lifecycle cancel;
	 * onPrepareDialog resets it to 0 before each show.
	 */
	private int mReturnCode = 0;
	private String mTitle = null;
	/**
	 * Input text for the dialog; for the text and password dialogs the OK listener also writes the
	 * entered text back here.
	 */
	private String mText = null;
	/**
	 * -1 selects a spinner; any other value becomes the bar maximum.
	 */
	private int mMaxValue = 0;
	/**
	 * Hints shown in the empty login fields.
	 */
	private String mUIDText = "";
	private String mPWDText = "";
	/**
	 * Login values in both directions: prefilled from the caller's array and replaced by the
	 * edited fields on OK.
	 */
	private String mUID = "";
	private String mPWD = "";
	
	/**
	 * Target file handed to the camera app; onActivityResult reads it, deletes it after use and
	 * clears this field.
	 */
	private File mTakenPhoto = null;

	// for alert
	private LinearLayout mAlertLayout = null;
	private TextView mAlertText = null;
	
	// for prompt
	private LinearLayout mPromptLayout = null;
	private TextView mPromptText = null;

	// for text
	private LinearLayout mTextLayout = null;
	private TextView mTextTitle = null;
	private EditText mTextEdit = null;

	// for password
	private LinearLayout mPasswordLayout = null;
	private TextView mPasswordTitle = null;
	private EditText mPasswordEdit = null;
	
	// for login
	private LinearLayout mLoginLayout = null;
	private TextView mLoginTitle = null;
	private EditText mLoginUIDEdit = null;
	private EditText mLoginPWDEdit = null;

	/**
	 * Current progress dialog or null; at most one exists because showProgressDialog dismisses the
	 * previous one first.
	 */
	private ProgressDialog mProgress = null;
	
	// line input
	private LinearLayout mLineInputLayout = null;
	private EditText mLineInputEditText = null;
	private Button mLineInputButton1 = null;
	private Button mLineInputButton2 = null;
	/**
	 * Text and button labels staged by startLineInput and applied by mLineInputHandler when it
	 * shows the bar.
	 */
	private String mLineInputText = "";
	private String mLineInputButton1Text = "";
	private String mLineInputButton2Text = "";
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
	 * that constructed this object, which must be able to create views and call Activity methods.
	 * Every message id is stored in mDialogID, including the non-blocking ones.
	 */
	public Handler mDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialogID = msg.what;
			switch(msg.what) {
			case DIALOG_ALERT:
			case DIALOG_PROMPT:
			case DIALOG_TEXT:
			case DIALOG_PASSWORD:
			case DIALOG_LOGIN:
				// The five blocking kinds go through the activity's managed dialogs; the Dialog
				// comes from onCreateDialog and is refreshed by onPrepareDialog.
				mMainApp.mMainActivity.showDialog(mDialogID);
				break;
				
			case DIALOG_OPENFILE:
				{
					// Asks any app that can return an image; the result comes back as
					// ACTION_OPENFILE in onActivityResult.
					Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
				}
				break;
				
			case DIALOG_CAMERA:
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Names the capture file after the current time in milliseconds, such as
					// 12345.jpg, so repeated captures normally get distinct files in the temp
					// directory.
					mTakenPhoto = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", System.currentTimeMillis()));
					// With EXTRA_OUTPUT the camera app writes the full image to this file instead
					// of returning a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakenPhoto)); 
					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
				}
				break;

			case DIALOG_WEBDIALOG:
				// The loading label is localized through getProperty and falls back to a fixed
				// English text when the property is absent.
				String loadingmsg = mMainApp.getProperty("Loading");
				if (loadingmsg == null) loadingmsg = "Loading...";
				// Shown directly rather than through showDialog, and nothing waits on it, so
				// openWebDialog returns at once.
				new WebDialog(mMainApp.mMainActivity, msg.obj.toString(), loadingmsg).show();
				break;
			}
		}
	};
	
	/**
	 * Drives the bottom input bar: what 0 hides it together with the keyboard, 1 and 2 both show
	 * it, and any other value is ignored.
	 */
	public Handler mLineInputHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The service may be null, so keyboard calls are guarded; the bar is still shown or
			// hidden without it.
			InputMethodManager imm =
				(InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			switch (msg.what) {
			case 0:
				// hide
				if (mLineInputLayout.getVisibility() != View.INVISIBLE) {
					mLineInputLayout.setVisibility(View.INVISIBLE);
				}
				// hide keyboard
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case 1:
			case 2:
				// show
				mLineInputLayout.setVisibility(View.VISIBLE);
				// Raises the bar above the other children of the game frame so it is drawn on top.
				mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
				mLineInputEditText.setText(mLineInputText);
				// Buttons are at least 4 ems wide and grow with label length, e.g. a 6-character
				// label gives 6 ems while a 2-character one stays at 4.
				mLineInputButton1.setEms(Math.max(4, mLineInputButton1Text.length()));
				mLineInputButton1.setText(mLineInputButton1Text);
				mLineInputButton2.setEms(Math.max(4, mLineInputButton2Text.length()));
				mLineInputButton2.setText(mLineInputButton2Text);
				// show keyboard
				if (imm != null) {
					// SHOW_FORCED opens the keyboard without the user tapping the field.
					imm.showSoftInput(mLineInputEditText, InputMethodManager.SHOW_FORCED);
				}
				mLineInputLayout.refreshDrawableState();
				break;
			}
		}
	};
	
	/**
	 * Builds every dialog body once and reuses it for each show. The app's mMainActivity and
	 * mGameFrame must already be set, and this must run on a thread with a Looper because both
	 * Handler fields are bound while the object is built.
	 */
	public JNIDialog(JNIApp app) {
		mMainApp = app;
		
		mAlertLayout = new LinearLayout(mMainApp.mMainActivity);
		mAlertLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mAlertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mAlertText = new TextView(mMainApp.mMainActivity);
		mAlertText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mAlertLayout.addView(mAlertText);
		
		mPromptLayout = new LinearLayout(mMainApp.mMainActivity);
		mPromptLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mPromptLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mPromptText = new TextView(mMainApp.mMainActivity);
		mPromptText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPromptLayout.addView(mPromptText);
		
		mTextLayout = new LinearLayout(mMainApp.mMainActivity);
		mTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextLayout.setOrientation(LinearLayout.VERTICAL);
		// The text, password and login bodies stack the title above the fields with 20 pixel side
		// padding.
		mTextLayout.setPadding(20, 0, 20, 0);
		
		mTextTitle = new TextView(mMainApp.mMainActivity);
		mTextTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Title size is 1.2 times the current size in pixels, e.g. 20 px becomes 24 px.
		mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextTitle.getTextSize() * 1.2f);
		mTextLayout.addView(mTextTitle);
		
		mTextEdit = new EditText(mMainApp.mMainActivity);
		mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Keeps the text on one line, scrolling sideways instead of wrapping.
		mTextEdit.setHorizontallyScrolling(true);
		mTextLayout.addView(mTextEdit);
		
		mPasswordLayout = new LinearLayout(mMainApp.mMainActivity);
		mPasswordLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mPasswordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mPasswordLayout.setOrientation(LinearLayout.VERTICAL);
		mPasswordLayout.setPadding(20, 0, 20, 0);
		
		mPasswordTitle = new TextView(mMainApp.mMainActivity);
		mPasswordTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mPasswordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPasswordTitle.getTextSize() * 1.2f);
		mPasswordLayout.addView(mPasswordTitle);
		
		mPasswordEdit = new EditText(mMainApp.mMainActivity);
		mPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Masks the typed characters.
		mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordLayout.addView(mPasswordEdit);
		
		mLoginLayout = new LinearLayout(mMainApp.mMainActivity);
		mLoginLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.setOrientation(LinearLayout.VERTICAL);
		mLoginLayout.setPadding(20, 0, 20, 0);
		
		mLoginTitle = new TextView(mMainApp.mMainActivity);
		mLoginTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLoginTitle.getTextSize() * 1.2f);
		mLoginTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.addView(mLoginTitle);

		mLoginUIDEdit = new EditText(mMainApp.mMainActivity);
		mLoginUIDEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginLayout.addView(mLoginUIDEdit);
		
		mLoginPWDEdit = new EditText(mMainApp.mMainActivity);
		mLoginPWDEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginPWDEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mLoginLayout.addView(mLoginPWDEdit);
		
		// line input
		mLineInputLayout = new LinearLayout(mMainApp.mMainActivity);
		// FrameLayout params because the bar is added to mGameFrame; it spans the full width and
		// sits on the bottom edge.
		mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		
		mLineInputEditText = new EditText(mMainApp.mMainActivity);
		// Weight 1 replaces the 16 given in the constructor; with it the field takes whatever
		// width the two buttons leave.
		LinearLayout.LayoutParams lielp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 16.f);
		lielp.weight = 1.f;
		mLineInputEditText.setLayoutParams(lielp);
		mLineInputLayout.addView(mLineInputEditText);
		
		mLineInputButton1 = new Button(mMainApp.mMainActivity);
		mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		mLineInputButton1.setEms(4);
		mLineInputLayout.addView(mLineInputButton1);
		// Button 1 reports code 1 to onLineInput and button 2 reports code 0; both hide the bar
		// and the keyboard first.
		mLineInputButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide
				mLineInputLayout.setVisibility(View.INVISIBLE);
				// hide keyboard
				InputMethodManager imm =
					(InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}
				// call back
				if (mMainApp.mGLView != null) {
					// The callback is queued on mGLView so onLineInput runs on that view's event
					// queue; when mGLView is null the entered text is not reported at all.
					mMainApp.mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							// The text is read when the runnable runs, not at click time.
							mMainApp.onLineInput(1, mLineInputEditText.getText().toString());
						}
					});
				}
			}
		});

		mLineInputButton2 = new Button(mMainApp.mMainActivity);
		mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		mLineInputButton2.setEms(4);
		mLineInputLayout.addView(mLineInputButton2);
		mLineInputButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide
				mLineInputLayout.setVisibility(View.INVISIBLE);
				// hide keyboard
				InputMethodManager imm =
					(InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}
				// call back
				if (mMainApp.mGLView != null) {
					mMainApp.mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							mMainApp.onLineInput(0, mLineInputEditText.getText().toString());
						}
					});
				}
			}
		});
		
		// Starts hidden; only startLineInput with type 1 or 2 shows it.
		mLineInputLayout.setVisibility(View.INVISIBLE);
		mMainApp.mGameFrame.addView(mLineInputLayout);
	}
	
    /**
     * Blocks the calling thread until the alert closes; it must not run on the handler's thread,
     * which has to stay free to show the dialog and deliver the dismiss that ends this wait.
     */
    public void alert(String text) {
    	mShowDialog = true;
    	mText = text;
    	mTitle = "";
    	// The title is blank, so only mText appears in the body.
    	mDialogHandler.sendEmptyMessage(DIALOG_ALERT);
    	synchronized(mLocker) {
    		try {
    			// Returns on the first notifyAll from a button, dismiss or lifecycle listener, or
    			// on interrupt, which is swallowed.
    			mLocker.wait();
    		} catch(InterruptedException e) {}
    	}
    	// Clears the tracking fields so a later onPause does not try to cancel a dialog that is
    	// already gone.
    	mDialogID = DIALOG_NONE;
    	mShowDialog = false;
    }
    
    /**
     * Returns 1 when OK was pressed and 0 for Cancel, a back-key dismiss or a cancel from onPause
     * or onResume.
     */
    public int prompt(String text) {
    	mShowDialog = true;
    	mText = text;
    	mTitle = "";
    	mDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
    	synchronized(mLocker) {
    		try {
    			mLocker.wait();
    		} catch(InterruptedException e) {}
    	}
    	mDialogID = DIALOG_NONE;
    	mShowDialog = false;
    	return mReturnCode;
    }

    /**
     * Returns the edited text on OK and the caller's original text on any other outcome, e.g.
     * initial "abc" edited to "abd" and then cancelled gives "abc".
     */
    public String getText(String title, int maxcnt, int flag, String text) {
    	mShowDialog = true;
    	mTitle = title;
    	mText = text;
    	mDialogHandler.sendEmptyMessage(DIALOG_TEXT);
    	synchronized(mLocker) {
    		try {
    			mLocker.wait();
    		} catch(InterruptedException e) {}
    	}
    	mDialogID = DIALOG_NONE;
    	mShowDialog = false;
    	return (mReturnCode == 1) ? mText : text;
    }
    
    /**
     * Starts with an empty field because mText is cleared and onPrepareDialog copies it into the
     * edit box; returns the typed password on OK and null otherwise.
     */
    public String getPassword(String title, int maxcnt) {
    	mShowDialog = true;
    	mTitle = title;
    	mText = "";
    	mDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
    	synchronized(mLocker) {
    		try {
    			mLocker.wait();
    		} catch(InterruptedException e) {}
    	}
    	mDialogID = DIALOG_NONE;
    	mShowDialog = false;
    	return (mReturnCode == 1) ? mText : null;
    }
    
    /**
     * Shows at once on the calling thread rather than through the handler; any exception while
     * building or showing it is swallowed and leaves no visible dialog.
     */
    public void showProgressDialog(String text, int max) {
    	dimissProgressDialog();
    	mShowDialog = true;
    	mText = text;
    	mMaxValue = max;
    	try {
	    	mProgress = new ProgressDialog(mMainApp.mMainActivity);
	    	// A max of -1 gives an indeterminate spinner; any other value, e.g. 100, gives a
	    	// horizontal bar from 0 to that value.
	    	if (-1 == mMaxValue) { // infinite
	    		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	} else {
	    		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		mProgress.setMax(mMaxValue);
	    	}
	    	mProgress.setMessage(mText);
	        // The back key cannot close it; only dimissProgressDialog does.
	        mProgress.setCancelable(false);
	        mProgress.show();
    	} catch (Exception e) {}
    }
    
    /**
     * Does nothing when no progress dialog exists.
     */
    public void setProgressValue(int value) {
    	if (mProgress != null) {
			mProgress.setProgress(value);
    	}
    }
    
    /**
     * Can be called when nothing is shown; it always clears mShowDialog and mProgress, even if
     * cancel throws.
     */
    public void dimissProgressDialog() {
    	try {
			if (mProgress != null) {
				mProgress.cancel();
			}
    	} catch (Exception e) {}
		mShowDialog = false;
		mProgress = null;
    }
    
    /**
     * Returns at once; the picture path arrives later through onOpenOrTakeDone, and nothing is
     * reported when capture is cancelled or processing fails.
     */
    public void takePhoto() {
    	mDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
    }
    
    public void openFile() {
    	mDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
    }
    
    /**
     * uidpwd must hold at least two non-null entries whose string forms prefill the fields. On
     * return both entries are replaced: by the edited fields after OK, otherwise by those string
     * forms. Returns 1 for OK and 0 otherwise.
     */
    public int login(String title, String uidtext, String pwdtext, Object[] uidpwd) {
    	mShowDialog = true;
    	mTitle = title;
    	mUIDText = uidtext;
    	mPWDText = pwdtext;
    	mUID = uidpwd[0].toString();
    	mPWD = uidpwd[1].toString();
    	mDialogHandler.sendEmptyMessage(DIALOG_LOGIN);
    	synchronized(mLocker) {
    		try {
    			mLocker.wait();
    		} catch(InterruptedException e) {}
    	}
    	mDialogID = DIALOG_NONE;
    	mShowDialog = false;
    	uidpwd[0] = mUID;
    	uidpwd[1] = mPWD;
    	return mReturnCode;
    }
    
    /**
     * Non-blocking; the URL travels in msg.obj and the dialog opens on the handler's thread.
     */
    public void openWebDialog(String url) {
    	Message msg = new Message();
    	msg.what = DIALOG_WEBDIALOG;
    	msg.obj = url;
    	mDialogHandler.sendMessage(msg);
    }
    
    /**
     * Type 0 hides the bar, 1 or 2 show it with the text and two labels; the labels must be
     * non-null because their lengths size the buttons.
     */
    public void startLineInput(int type, String text, String btn1text, String btn2text) {
    	mLineInputText = text;
    	mLineInputButton1Text = btn1text;
    	mLineInputButton2Text = btn2text;
    	mLineInputHandler.sendEmptyMessage(type);
    }
    
    /**
     * Hides the bar without reporting anything to onLineInput.
     */
    public void stopLineInput() {
    	mLineInputHandler.sendEmptyMessage(0);
    }
    
    /**
     * Returns the Dialog for an id that mDialogHandler passes to showDialog, or null for any other
     * id. Managed dialogs are created once per id, so the per-show contents are also set in
     * onPrepareDialog.
     */
    public Dialog onCreateDialog(int id) {
    	// Button labels come from app properties so they can be localized, with OK and Cancel as
    	// fallbacks.
    	String textOK = mMainApp.getProperty("OK");
    	if (textOK == null) textOK = "OK";
    	String textCancel = mMainApp.getProperty("Cancel");
    	if (textCancel == null) textCancel = "Cancel";
    	
    	Dialog dlg = null;
    	
        switch (id) {
        case DIALOG_ALERT:
        	dlg = new AlertDialog.Builder(mMainApp.mMainActivity)
        		.setTitle(mTitle)
        		.setView(mAlertLayout)
	            .setPositiveButton(textOK, new DialogInterface.OnClickListener() {
	                // Empty because the button closes the dialog anyway and the dismiss listener
	                // wakes the caller.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	        	.create();
	        // Each kind also wakes the waiter on dismiss, so closing with the back key or from
	        // onPause releases the blocked caller too.
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized(mLocker) {
						mLocker.notifyAll();
					}
				}
			});
	        break;
        case DIALOG_PROMPT:
        	dlg = new AlertDialog.Builder(mMainApp.mMainActivity)
	            .setTitle(mTitle)
	            .setView(mPromptLayout)
	            .setPositiveButton(textOK, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Set before notifyAll so the woken caller reads the right code; the
	                	// dismiss that follows notifies again, which has no effect once the caller
	                	// has left the wait.
	                	mReturnCode = 1;
	                	synchronized(mLocker) {
	                		mLocker.notifyAll();
	                	}
	                }
	            })
	            .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mReturnCode = 0;
	                	synchronized(mLocker) {
	                		mLocker.notifyAll();
	                	}
	                }
	            })
	        	.create();
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized(mLocker) {
						mLocker.notifyAll();
					}
				}
			});
	        break;
        case DIALOG_TEXT:
        	// Filled here for the first show; onPrepareDialog repeats this for later shows.
        	mTextEdit.setText(mText);
        	mTextTitle.setText(mTitle);
        	dlg = new AlertDialog.Builder(mMainApp.mMainActivity)
        		.setTitle("")
        		.setView(mTextLayout)
        		.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				mReturnCode = 1;
        				// Copies the edit box into mText, which getText returns only when
        				// mReturnCode is 1.
        				mText = mTextEdit.getText().toString();
        				synchronized(mLocker) {
        					mLocker.notifyAll();
        				}
        			}
        		})				
	            .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		mReturnCode = 0;
	            		synchronized(mLocker) {
	            			mLocker.notifyAll();
	            		}
	            	}
	            })
	            .create();
	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized(mLocker) {
						mLocker.notifyAll();
					}
				}
			});
	        break;
        case DIALOG_PASSWORD:
        	mPasswordTitle.setText(mTitle);
    		dlg = new AlertDialog.Builder(mMainApp.mMainActivity)
    			.setTitle("")
    			.setView(mPasswordLayout)
    			.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					mReturnCode = 1;
    					mText = mPasswordEdit.getText().toString();
    					synchronized(mLocker) {
    						mLocker.notifyAll();
    					}
    				}
    			})				
	            .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		mReturnCode = 0;
	            		synchronized(mLocker) {
	            			mLocker.notifyAll();
	            		}
	            	}
	            })
	            .create();
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized(mLocker) {
						mLocker.notifyAll();
					}
				}
			});
    		break;
        case DIALOG_LOGIN:
        	mLoginTitle.setText(mTitle);
        	mLoginUIDEdit.setText(mUID);
        	mLoginUIDEdit.setHint(mUIDText);
        	mLoginPWDEdit.setText(mPWD);
        	mLoginPWDEdit.setHint(mPWDText);
    		dlg = new AlertDialog.Builder(mMainApp.mMainActivity)
    			.setTitle("")
    			.setView(mLoginLayout)
    			.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					mReturnCode = 1;
    					// Both fields are copied only on OK; on Cancel mUID and mPWD keep the
    					// caller's values, and login writes those back.
    					mUID = mLoginUIDEdit.getText().toString();
    					mPWD = mLoginPWDEdit.getText().toString();
    					synchronized(mLocker) {
    						mLocker.notifyAll();
    					}
    				}
    			})				
	            .setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		mReturnCode = 0;
	            		synchronized(mLocker) {
	            			mLocker.notifyAll();
	            		}
	            	}
	            })
	            .create();
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized(mLocker) {
						mLocker.notifyAll();
					}
				}
			});
    		break;
        }
        
        return dlg;
    }
    
    /**
     * Runs before each show of a managed dialog and resets mReturnCode to 0, so a dialog closed
     * without pressing a button counts as cancelled.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
    	mReturnCode = 0;
    	switch (id) {
    	case DIALOG_ALERT:
    		dialog.setTitle(mTitle);
    		mAlertText.setText(mText);
    		break;
    	case DIALOG_PROMPT:
    		dialog.setTitle(mTitle);
    		mPromptText.setText(mText);
    		break;
    	case DIALOG_TEXT:
    		mTextEdit.setText(mText);
    		mTextTitle.setText(mTitle);
    		// The title goes into the body TextView, so the window title is left blank.
    		dialog.setTitle("");
    		break;
    	case DIALOG_PASSWORD:
    		mPasswordTitle.setText(mTitle);
    		// Copies mText into the field; getPassword sets it to an empty string, so an earlier
    		// password is not shown again.
    		mPasswordEdit.setText(mText);
    		dialog.setTitle("");
    		break;
    	case DIALOG_LOGIN:
    		mLoginTitle.setText(mTitle);
    		mLoginUIDEdit.setText(mUID);
        	mLoginUIDEdit.setHint(mUIDText);
    		mLoginPWDEdit.setText(mPWD);
        	mLoginPWDEdit.setHint(mPWDText);
    		break;
    	}
    }

    /**
     * Handles only the two request codes sent by mDialogHandler and ignores non-OK results. Both
     * branches decode twice: a bounds-only pass gives the size that
     * JNIGraphUtils.computeSampleSize turns into a sample size using 800 and 480000, then a second
     * pass decodes at that size and the bitmap is saved as JPEG at quality 50.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case ACTION_OPENFILE:
    		if (resultCode == Activity.RESULT_OK) {
    			try {
	    			// Any exception in this block, such as a null data intent or an unreadable
	    			// stream, drops the result without calling onOpenOrTakeDone.
	    			Uri uri = data.getData();
	    			ContentResolver cr= mMainApp.mMainActivity.getContentResolver();
	    	        BitmapFactory.Options options = new BitmapFactory.Options();
	    	        options.inSampleSize = 1;
	    	        // The first pass only reads width and height into options and allocates no
	    	        // pixels.
	    	        options.inJustDecodeBounds = true;
	    	        InputStream is = cr.openInputStream(uri);
	    	        BitmapFactory.decodeStream(is, null, options);
	    	        is.close();
	    	        // inSampleSize stays 1 when the bounds pass failed, which it reports through
	    	        // mCancel or sizes of -1.
	    	        if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
	    	            options.inSampleSize = JNIGraphUtils.computeSampleSize(options, 800, 480000);
	    	        }
	    	        options.inJustDecodeBounds = false;
	    	        options.inDither = false;
	    	        is = cr.openInputStream(uri);
	    	        // The second pass decodes pixels from a freshly opened stream, because the
	    	        // first pass consumed the earlier one.
	    	        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
	    	        is.close();
	    			// The file name is the hash of the content URI and may be negative, e.g.
	    			// -123.jpg; picking the same URI again replaces that file after the delete
	    			// below.
	    			File file = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", uri.toString().hashCode()));
	    			if (file.exists()) file.delete();
	    			try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
	    				bitmap.compress(CompressFormat.JPEG, 50, os);
	    			}
	    			// Passes the absolute path of the re-encoded copy, not of the original image.
	    			mMainApp.onOpenOrTakeDone(file.getAbsolutePath());
    			} catch (Exception e) {}
    		}
    		break;
    	case ACTION_TAKEPHOTO:
    		if (resultCode == Activity.RESULT_OK) {
    			try {
    				// If the camera left no readable file, nothing is reported and mTakenPhoto is
    				// just cleared.
    				if (mTakenPhoto != null && mTakenPhoto.canRead()) {
    					BitmapFactory.Options options = new BitmapFactory.Options();
    					options.inSampleSize = 1;
    					options.inJustDecodeBounds = true;
    					InputStream is = new FileInputStream(mTakenPhoto);
    					BitmapFactory.decodeStream(is, null, options);
    					is.close();
			        	if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
			                options.inSampleSize = JNIGraphUtils.computeSampleSize(options, 800, 480000);
			            }
			        	options.inJustDecodeBounds = false;
			        	options.inDither = false;
			            is = new FileInputStream(mTakenPhoto);
			            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			            is.close();
			    		// Named by the hash of the capture file's name, in the same temp
			    		// directory.
			    		File file = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", mTakenPhoto.getName().toString().hashCode()));
			    		if (file.exists()) file.delete();
			    		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
			    			bitmap.compress(CompressFormat.JPEG, 50, os);
			    		}
			    		mMainApp.onOpenOrTakeDone(file.getAbsolutePath());
			    		// The full-size capture is deleted only after the app has received the
			    		// smaller copy.
			    		mTakenPhoto.delete();
    				}
					mTakenPhoto = null;
    			} catch (Exception e) {}
    		}
    		break;
    	}
    }
    
    /**
     * Same cancel as onPause: for an open blocking dialog it sets code 0, wakes the waiting
     * caller, then dismisses the dialog. dismissDialog throws for an id never shown through
     * showDialog, such as DIALOG_OPENFILE or DIALOG_CAMERA, and the catch absorbs that.
     */
    public void onResume() {
		if (mShowDialog &&
			mDialogID >= DIALOG_FIRST && 
			mDialogID <= DIALOG_LAST) {
			// Set before notifyAll so the caller sees a cancel even though no button was pressed.
			mReturnCode = 0; // cancel
			mShowDialog = false;
			synchronized(mLocker) {
				mLocker.notifyAll();
			}
			try {
				mMainApp.mMainActivity.dismissDialog(mDialogID);
			} catch(Exception e) {}
			mDialogID = DIALOG_NONE;
		}
    }

    /**
     * Cancels an open blocking dialog rather than keeping it, so the caller thread is not left
     * waiting while the activity is paused.
     */
    public void onPause() {
		if (mShowDialog &&
			mDialogID >= DIALOG_FIRST &&
			mDialogID <= DIALOG_LAST) {
			mReturnCode = 0; // cancel
			mShowDialog = false;
			synchronized(mLocker) {
				mLocker.notifyAll();
			}
			try {
				mMainApp.mMainActivity.dismissDialog(mDialogID);
			} catch(Exception e) {}
			mDialogID = DIALOG_NONE;
		}
    }
}
