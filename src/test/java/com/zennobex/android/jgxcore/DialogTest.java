/*
 * Robolectric tests of the engine's dialogs and other UI entry points on JNIApp. Blocking dialog
 * calls run on a worker thread that stays parked until a button, Back or leaving the app answers,
 * while the test drives the dialog from the main looper. The tests also cover the progress dialog,
 * the line input bar and the web dialog. They also check that results from the file picker and the
 * camera reach the engine only on the next rendered frame.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a blocking engine call on its own thread and shows its dialog. */
	private static FutureTask<Object> ask(Callable<Object> c) throws Exception {
		FutureTask<Object> f = new FutureTask<Object>(c);
		Thread t = new Thread(f);
		t.start();
		// Polls until the worker is WAITING, taken as blocked on its answer, then idles the looper
		// so the dialog posted to the UI thread is shown.
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(5);
		idle();
		// The call must still be blocked while its dialog is up.
		assertFalse(f.isDone());
		return f;
	}

	private static ViewGroup view() {
		return (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
	}

	/**
	 * Clicks a button of the latest alert, idles so its handler runs, then waits at most five
	 * seconds for the blocked call's result.
	 */
	private static Object answer(FutureTask<Object> f, int button) throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
		return f.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Child 0 of the dialog's view is a text label, and the input fields follow from child 1.
	 */
	private static void edit(int child, String text) {
		((EditText) view().getChildAt(child)).setText(text);
	}

	@Test
	public void blockingDialogsReturnTheAnswer() throws Exception {
		MainActivity a = TestApp.start();
		final JNIApp app = a.mMainApp;
		FutureTask<Object> f = ask(new Callable<Object>() {
			public Object call() {
				app.showAlertDialog("Hello");
				return "closed";
			}
		});
		assertEquals("Hello", ((TextView) view().getChildAt(0)).getText().toString());
		// The returned string only proves that the positive button unblocked showAlertDialog.
		assertEquals("closed", answer(f, AlertDialog.BUTTON_POSITIVE));

		Callable<Object> prompt = new Callable<Object>() {
			public Object call() {
				return app.showPromptDialog("Sure?");
			}
		};
		assertEquals(1, answer(ask(prompt), AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, answer(ask(prompt), AlertDialog.BUTTON_NEGATIVE));

		Callable<Object> text = new Callable<Object>() {
			public Object call() {
				return app.showGetTextDialog("Name", 16, 0, "old");
			}
		};
		f = ask(text);
		assertEquals("old", ((EditText) view().getChildAt(1)).getText().toString());
		edit(1, "new");
		assertEquals("new", answer(f, AlertDialog.BUTTON_POSITIVE));
		f = ask(text);
		edit(1, "typed");
		// Cancelling returns the initial text and drops what was typed.
		assertEquals("old", answer(f, AlertDialog.BUTTON_NEGATIVE));

		Callable<Object> password = new Callable<Object>() {
			public Object call() {
				return app.showGetPasswordDialog("Password", 8);
			}
		};
		f = ask(password);
		edit(1, "secret");
		assertEquals("secret", answer(f, AlertDialog.BUTTON_POSITIVE));
		// A cancelled password dialog returns null, unlike OK on an empty field, which returns "".
		assertNull(answer(ask(password), AlertDialog.BUTTON_NEGATIVE));

		// Element 0 prefills the user field; OK returns 1 and writes the typed user and password
		// back into this array.
		final Object[] uidpwd = { "bob", "old" };
		f = ask(new Callable<Object>() {
			public Object call() {
				return app.login("Login", "user", "password", uidpwd);
			}
		});
		assertEquals("bob", ((EditText) view().getChildAt(1)).getText().toString());
		edit(1, "alice");
		edit(2, "pw");
		assertEquals(1, answer(f, AlertDialog.BUTTON_POSITIVE));
		assertArrayEquals(new Object[] { "alice", "pw" }, uidpwd);

		// leaving the app cancels an open dialog
		f = ask(prompt);
		TestApp.stop(a);
		assertEquals(0, f.get(5, TimeUnit.SECONDS));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void titlesAreAFifthLargerOnADenseScreen() throws Exception {
		final JNIApp app = TestApp.start().mMainApp;
		FutureTask<Object> f = ask(new Callable<Object>() {
			public Object call() {
				return app.showGetTextDialog("Name", 16, 0, "");
			}
		});
		// Expected size is a default TextView's text size on this xhdpi screen times 1.2.
		float size = new TextView(app.mMainActivity).getTextSize() * 1.2f;
		assertEquals(size, ((TextView) view().getChildAt(0)).getTextSize(), 0.01f);
		// Answering releases the worker so it does not stay blocked after the test.
		answer(f, AlertDialog.BUTTON_NEGATIVE);
	}

	/** Shows a dialog and prepares it, as Android does on every show. */
	private static FutureTask<Object> shown(MainActivity a, int id, Callable<Object> c) throws Exception {
		// The id must match the dialog kind, using the ids listed in the test below.
		FutureTask<Object> f = ask(c);
		a.onPrepareDialog(id, ShadowAlertDialog.getLatestDialog());
		return f;
	}

	/**
	 * Presses Back on the latest dialog, then waits at most five seconds for the blocked call's
	 * result.
	 */
	private static Object back(FutureTask<Object> f) throws Exception {
		ShadowAlertDialog.getLatestDialog().onBackPressed();
		idle();
		return f.get(5, TimeUnit.SECONDS);
	}

	private static String field() {
		return ((EditText) view().getChildAt(1)).getText().toString();
	}

	@Test
	public void backAnswersCancelAndThePasswordOpensEmpty() throws Exception {
		MainActivity a = TestApp.start();
		final JNIApp app = a.mMainApp;
		Callable<Object> prompt = new Callable<Object>() {
			public Object call() {
				return app.showPromptDialog("Sure?");
			}
		};
		Callable<Object> password = new Callable<Object>() {
			public Object call() {
				return app.showGetPasswordDialog("Password", 8);
			}
		};
		Callable<Object> login = new Callable<Object>() {
			public Object call() {
				return app.login("Login", "user", "password", new Object[] { "bob", "pw" });
			}
		};
		// dialog ids: 1 alert, 2 prompt, 4 password, 7 login
		answer(shown(a, 1, new Callable<Object>() {
			public Object call() {
				app.showAlertDialog("Server busy");
				return null;
			}
		}), AlertDialog.BUTTON_POSITIVE);
		FutureTask<Object> f = shown(a, 4, password);
		assertEquals("", field());
		// OK on an empty password field returns an empty string.
		assertEquals("", answer(f, AlertDialog.BUTTON_POSITIVE));
		f = shown(a, 4, password);
		edit(1, "secret");
		assertEquals("secret", answer(f, AlertDialog.BUTTON_POSITIVE));
		// Preparing the reused password dialog empties the field typed into on the previous show.
		f = shown(a, 4, password);
		assertEquals("", field());
		// Back answers as Cancel does: null for the password, and 0 for the prompt and login
		// below.
		assertNull(back(f));

		assertEquals(1, answer(shown(a, 2, prompt), AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, back(shown(a, 2, prompt)));
		assertEquals(1, answer(shown(a, 7, login), AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, back(shown(a, 7, login)));
	}

	@Test
	public void progressLineInputAndWebDialog() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		// The second progress dialog dismisses the first; -1 gives the spinner, and mShowDialog
		// tracks whether one is up.
		app.mDialog.showProgressDialog("Wait", -1);
		Dialog spinner = ShadowDialog.getLatestDialog();
		app.mDialog.showProgressDialog("Load", 10);
		ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(spinner.isShowing());
		assertTrue(p.isShowing() && app.mDialog.mShowDialog);
		app.mDialog.setProgressValue(4);
		assertEquals(4, p.getProgress());
		assertEquals(10, p.getMax());
		app.mDialog.dimissProgressDialog();
		assertFalse(p.isShowing() || app.mDialog.mShowDialog);

		// The line input bar is the game frame's ViewGroup child whose first child is an EditText;
		// child 1 carries the send label.
		ViewGroup line = null;
		for (int i = 0; i < app.mGameFrame.getChildCount(); i++)
			if (app.mGameFrame.getChildAt(i) instanceof ViewGroup
					&& ((ViewGroup) app.mGameFrame.getChildAt(i)).getChildAt(0) instanceof EditText)
				line = (ViewGroup) app.mGameFrame.getChildAt(i);
		EditText e = (EditText) line.getChildAt(0);
		app.startLineInput(1, "hi", "Send", "Close");
		idle();
		assertEquals(View.VISIBLE, line.getVisibility());
		assertEquals("hi", e.getText().toString());
		assertEquals("Send", ((TextView) line.getChildAt(1)).getText().toString());
		e.setText("hello");
		TestApp.clear();
		// Send hides the bar and passes the id given to startLineInput, with the current text, to
		// the engine.
		line.getChildAt(1).performClick();
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnLineInput(1, \"hello\")"));
		assertEquals(View.INVISIBLE, line.getVisibility());
		app.startLineInput(2, "bye", "Send", "Close");
		idle();
		// The other button reports 0 instead of the id, along with the text as it stands.
		line.getChildAt(2).performClick();
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnLineInput(0, \"bye\")"));
		app.startLineInput(1, "", "A", "B");
		// stopLineInput hides the bar even right after a start, once the looper idles.
		app.stopLineInput();
		idle();
		assertEquals(View.INVISIBLE, line.getVisibility());

		app.openWebDialog("http://127.0.0.1/notice");
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof WebDialog && d.isShowing());
		// The dialog's root FrameLayout holds the WebView at child 0 and the loading label at
		// child 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		WebView w = (WebView) root.getChildAt(0);
		TextView loading = (TextView) root.getChildAt(1);
		assertEquals("http://127.0.0.1/notice", shadowOf(w).getLastLoadedUrl());
		assertEquals("Loading...", loading.getText().toString());
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The client's onPageFinished is called directly to end the load, which hides the label.
		shadowOf(w).getWebViewClient().onPageFinished(w, "http://127.0.0.1/notice");
		assertEquals(View.GONE, loading.getVisibility());
	}

	/**
	 * Writes an 8x8 PNG, so the file delivered to the engine is never empty.
	 */
	private static void image(File f) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	/**
	 * One frame must deliver exactly one nativeOnFileOpened with the temp copy's path and length.
	 * The copy is named after the given name's hash code plus ".jpg".
	 */
	private static void opened(MainActivity a, String name) {
		File f = new File(a.mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", name.hashCode()));
		TestApp.clear();
		TestApp.frames(a, 1);
		assertEquals("engine: JNIApp.nativeOnFileOpened(\"" + f.getAbsolutePath() + "\", " + f.length() + ")",
				TestApp.printed().trim());
		assertTrue(f.length() > 0);
	}

	@Test
	public void openFileAndTakePhotoReachTheEngineOnUpdate() throws Exception {
		MainActivity a = TestApp.start();
		File picked = new File(a.getCacheDir(), "picked.png");
		image(picked);
		a.mMainApp.openFile();
		idle();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
		assertEquals("image/*", r.intent.getType());
		// A cancelled pick delivers nothing to the engine on the next frame.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		TestApp.clear();
		TestApp.frames(a, 1);
		assertEquals("", TestApp.printed());
		Uri uri = Uri.fromFile(picked);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// For a picked file, the temp name hashes the whole URI string.
		opened(a, uri.toString());

		// the system's media store, which a file output passes through from API 30
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() { return true; }
			// Answers with a file URI for the path it is given, under EXTRA_STREAM.
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle b = new Bundle();
				b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return b;
			}
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(a, info);
		// Registering under MediaStore.AUTHORITY routes the app's media store calls to this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		a.mMainApp.takePhoto();
		idle();
		r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		// EXTRA_OUTPUT holds a file URI, and the test writes the image there as a camera would.
		File photo = new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		image(photo);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		// For a photo, the temp name hashes only the file name, and the original is gone once it
		// is delivered.
		opened(a, photo.getName());
		assertFalse(photo.exists());
	}
}
