package com.zennobex.android.jgxcore;

public abstract interface JSONHttpRequestListener {

	public abstract void OnJSONRequestDone(JSONHttpRequestStub request);
	public abstract void OnJSONRequestError(JSONHttpRequestStub request, int errcode);
	public abstract void OnJSONRequestCancel(JSONHttpRequestStub request);
}
