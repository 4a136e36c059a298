// Stand-in for the Crosswalk web view (org.xwalk.core.XWalkView), over android.webkit.WebView.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web view with Crosswalk's calls. Each load tells the resource client onLoadStarted and then
 * onLoadFinished, once each, posted to the main thread as an engine would after the load call returns.
 * The page's own navigations reach the resource client through the WebViewClient installed here.
 * The navigation history is kept by the view (XWalkNavigationHistory), one entry a load, the page's own
 * navigations (a load started for another url than the current entry) included.
 */
public class XWalkView extends WebView {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> javascriptInterfaces = new HashMap<>();
	private final List<String> evaluatedScripts = new ArrayList<>();
	private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory(this);
	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals(navigationHistory.currentUrl())) {
				navigationHistory.add(url);
			}
			resourceClient.onLoadStarted(XWalkView.this, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			resourceClient.onLoadFinished(XWalkView.this, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
		}
	};
	private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
	private XWalkUIClient uiClient = new XWalkUIClient(this);

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(webViewClient);
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		// Stored but never called here, unlike Crosswalk, which reports UI events to this client.
		uiClient = client;
	}

	/** Loads the url, or, when content is given, the content with the url as its base. */
	public void load(String url, String content) {
		if (content == null) {
			loadUrl(url);
			return;
		}
		navigationHistory.add(url);
		applyPreferences();
		loadDataWithBaseURL(url, content, "text/html", "UTF-8", url);
		announceLoad(url);
	}

	@Override
	public void loadUrl(String url) {
		navigationHistory.add(url);
		show(url);
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return navigationHistory;
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		// Not in Crosswalk's view: the map only serves getJavascriptInterface, a getter Crosswalk
		// lacks.
		synchronized (javascriptInterfaces) {
			javascriptInterfaces.put(name, object);
		}
	}

	/** The object given to the page under the name, or null. */
	public Object getJavascriptInterface(String name) {
		synchronized (javascriptInterfaces) {
			return javascriptInterfaces.get(name);
		}
	}

	@Override
	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		// Also not in Crosswalk: each script is recorded so tests can read it back through
		// getEvaluatedScripts.
		synchronized (evaluatedScripts) {
			evaluatedScripts.add(script);
		}
		super.evaluateJavascript(script, callback);
	}

	/** The scripts given to the page so far, oldest first. */
	public List<String> getEvaluatedScripts() {
		synchronized (evaluatedScripts) {
			return new ArrayList<>(evaluatedScripts);
		}
	}

	public void onShow() {
		onResume();
	}

	public void onHide() {
		onPause();
	}

	public void onDestroy() {
		destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This view starts no activity of its own (it has no file chooser), so no result is its to take.
	}

	public void onNewIntent(Intent intent) {
		// This view keeps no state that an intent drives (no notifications of its own), so it takes nothing from one.
	}

	/** Loads a page of the history without recording it again. */
	void show(String url) {
		applyPreferences();
		super.loadUrl(url);
		announceLoad(url);
	}

	private void applyPreferences() {
		Boolean javascript = XWalkPreferences.getValue(XWalkPreferences.ENABLE_JAVASCRIPT);
		if (javascript != null) {
			getSettings().setJavaScriptEnabled(javascript);
		}
	}

	private void announceLoad(final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Both run back to back without waiting for the page, while Crosswalk reports
				// onLoadFinished only once loading ends.
				webViewClient.onPageStarted(XWalkView.this, url, null);
				webViewClient.onPageFinished(XWalkView.this, url);
			}
		});
	}
}
