package com.belbelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows in a WebView the page whose URL arrives in the Intent extra MYURL.
 */
public class ActivityWebView extends Activity
{
	/** Extra con la URL que se muestra. */
	private static final String EXTRA_URL = "MYURL";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links opened from the page stay in this WebView instead of leaving for a browser.
		webView.setWebViewClient(new WebViewClient());

		// Without the extra the WebView stays empty.
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null)
		{
			webView.loadUrl(url);
		}
	}
}
