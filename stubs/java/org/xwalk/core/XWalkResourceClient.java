// Stand-in for Crosswalk's page load callbacks (org.xwalk.core.XWalkResourceClient), called by the XWalkView stand-in.
package org.xwalk.core;

/**
 * Lacks Crosswalk's other hooks, such as onProgressChanged and onReceivedLoadError.
 */
public class XWalkResourceClient {
	protected final XWalkView view;

	public XWalkResourceClient(XWalkView view) {
		this.view = view;
	}

	/** Called once when a load of the url starts; a hook for subclasses, nothing to do by default. */
	public void onLoadStarted(XWalkView view, String url) {
		// no default action
	}

	/** Called once when the load of the url has finished; a hook for subclasses, nothing to do by default. */
	public void onLoadFinished(XWalkView view, String url) {
		// no default action
	}

	/** Returns true when the client handles the url itself; by default the view loads it. */
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}
}
