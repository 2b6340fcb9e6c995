// Stand-in for the Facebook SDK (com.facebook.androidv2): a dialog's failure.
package com.facebook.androidv2;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
