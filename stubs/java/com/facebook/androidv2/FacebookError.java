// Stand-in for the Facebook SDK (com.facebook.androidv2): an error answered by Facebook.
package com.facebook.androidv2;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
