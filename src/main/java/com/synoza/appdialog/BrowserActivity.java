/*
 * Shows one web page in a Crosswalk XWalkView with home, back and forward buttons. onCreate reads
 * url, title and toolbarPosition from the launching intent, picks a layout, wires the buttons and
 * then loads the page. An empty url closes the activity before any view is looked up.
 * WebResourceClient keeps the screen in step with the page: following a link shows the progress
 * bar, a finished load hides it, and both the start and the end of a load refresh the navigation
 * buttons from the view's history.
 */
package com.synoza.appdialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synoza.util.BrowserWebViewJavaScriptInterface;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class BrowserActivity extends AppCompatActivity
{
	private ProgressBar progressBar;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private XWalkView webView;
	private String url;

	/**
	 * Moves exactly one history entry back and does nothing when there is none; goForward mirrors
	 * this in the other direction.
	 */
	private void goBack()
	{
		if (webView.getNavigationHistory().canGoBack())
		{
			webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD,1);
		}
	}

	private void goForward()
	{
		if (webView.getNavigationHistory().canGoForward())
		{
			webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD,1);
		}
	}

	/**
	 * Must run before loadUrl so that the clients and the "appdialog" JavaScript bridge are in
	 * place for the first page. The JavaScript preference is set through the static
	 * XWalkPreferences, so it is not tied to this view alone.
	 */
	private void setupWebView()
	{
		
		webView.setUIClient(new WebUiClient(webView));
	    XWalkPreferences.setValue("enable-javascript", true);
		webView.setResourceClient(new WebResourceClient(webView));
		webView.addJavascriptInterface(new BrowserWebViewJavaScriptInterface(this, getResources(), webView), "appdialog");
		webView.clearCache(true);
	}

	/**
	 * Enabled buttons get full alpha 255 and disabled ones 130, so their state is visible. The
	 * result is always true and no caller here uses it.
	 */
	public boolean updateNavigationButtons()
	{
		if (webView.getNavigationHistory().canGoBack())
		{
			backButton.setEnabled(true);
			backButton.setImageAlpha(255);
		}
		else
		{
			backButton.setEnabled(false);
			backButton.setImageAlpha(130);
		}

		if (webView.getNavigationHistory().canGoForward())
		{
			forwardButton.setEnabled(true);
			forwardButton.setImageAlpha(255);
		}
		else
		{
			forwardButton.setEnabled(false);
			forwardButton.setImageAlpha(130);
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		String toolbarPosition = getIntent().getStringExtra("toolbarPosition");

		// Any other value, including a missing extra, selects the default layout with the toolbar
		// at the top.
		if (toolbarPosition != null && toolbarPosition.equals("bottom"))
		{
			setContentView(R.layout.activity_browser_view_bottom);
		}
		else
		{
			setContentView(R.layout.activity_browser_view);
		}

		// This runs after setContentView, so an activity closed here never assigns its view
		// fields.
		if (TextUtils.isEmpty(url))
		{ finish(); return; }

		webView = (XWalkView) findViewById(R.id.activity_main_view);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		homeButton = (ImageButton) findViewById(R.id.action_home);
		backButton = (ImageButton) findViewById(R.id.action_back);
		forwardButton = (ImageButton) findViewById(R.id.action_forward);

		TextView titleView = (TextView) findViewById(R.id.title);
		if (title != null)
		{
			titleView.setText(title);
		}

		homeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ finish(); }
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ goBack(); }
		});

		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ goForward(); }
		});

		setupWebView();
		webView.loadUrl(url);
	}

	class WebUiClient extends XWalkUIClient {

	    public WebUiClient(XWalkView view)
	    {
	    	super(view);
		}
	}

	class WebResourceClient extends XWalkResourceClient {

	    public WebResourceClient(XWalkView view)
	    {
	    	super(view);
		}
		
	    /**
	     * Hides the progress bar that shouldOverrideUrlLoading showed, then reflects the new
	     * history in the buttons.
	     */
	    @Override
	    public void onLoadFinished(XWalkView view, String url) {
			progressBar.setVisibility(View.GONE);
			updateNavigationButtons();
	    }
	    @Override
	    public void onLoadStarted(XWalkView view, String url) {
			updateNavigationButtons();
	    }
	    /**
	     * Returning false lets the view load the URL itself; only the progress indicator is
	     * changed here.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
			progressBar.setVisibility(View.VISIBLE);
			return false;
		}

		
	}

    
}
