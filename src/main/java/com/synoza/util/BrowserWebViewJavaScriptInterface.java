/*
 * Provides the JavaScript bridge for pages in the browser activity; its one method lets a page
 * finish that activity. The Resources and the view passed to the constructor are not kept.
 */
package com.synoza.util;

import android.app.Activity;
import android.content.res.Resources;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * The "appdialog" object of the pages shown in the browser activity.
 */
public class BrowserWebViewJavaScriptInterface {

    private final Activity activity;

    public BrowserWebViewJavaScriptInterface(Activity activity, Resources resources, XWalkView webView) {
        this.activity = activity;
    }

    /**
     * Close the browser and go back to the app.
     */
    @JavascriptInterface
    public void close() {
        // finish is posted to the UI thread, since calls from the page need not arrive on that
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
