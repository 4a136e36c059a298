// Stand-in for Crosswalk's page UI callbacks (org.xwalk.core.XWalkUIClient); the app overrides none of them.
package org.xwalk.core;

/**
 * None of Crosswalk's UI callbacks exist here.
 */
public class XWalkUIClient {
	protected final XWalkView view;

	public XWalkUIClient(XWalkView view) {
		this.view = view;
	}
}
