/*
 * Shows a URL in a dialog. A full-size WebView sits in a FrameLayout with a centred loading label
 * over it, and the label is hidden once the page finishes loading.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class WebDialog extends Dialog {
	private String mUrl = null;
	private String mLoadingText = null;
	private TextView mLoading = null;

	public WebDialog(Activity activity, String url, String loadingText) {
		super(activity);
		mUrl = url;
		mLoadingText = loadingText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(getContext());

		WebView webview = new WebView(getContext());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// mLoading is assigned below, before loadUrl starts the load, so it is set by the
				// time this callback runs.
				mLoading.setVisibility(View.GONE);
			}
		});
		layout.addView(webview, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLoading = new TextView(getContext());
		mLoading.setText(mLoadingText);
		layout.addView(mLoading, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		setContentView(layout);
		// The load starts only after the content view is set, so the label shows until
		// onPageFinished hides it.
		webview.loadUrl(mUrl);
	}
}
