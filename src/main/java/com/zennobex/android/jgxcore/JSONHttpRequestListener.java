/*
 * Callbacks from JSONHttpRequest; done and error arrive through its Handler, while cancel is
 * called directly from cancel().
 */
package com.zennobex.android.jgxcore;

public interface JSONHttpRequestListener {

	public void OnJSONRequestDone(JSONHttpRequestStub request);
	public void OnJSONRequestError(JSONHttpRequestStub request, int errcode);
	public void OnJSONRequestCancel(JSONHttpRequestStub request);
}
