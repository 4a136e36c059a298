// Stand-in for Crosswalk's navigation history (org.xwalk.core.XWalkNavigationHistory): the pages its XWalkView loaded.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks Crosswalk's size, getItemAt, getCurrentItem and clear.
 */
public class XWalkNavigationHistory {
	public enum Direction {
		BACKWARD,
		FORWARD
	}

	private final XWalkView view;
	private final List<String> urls = new ArrayList<>();
	private int currentIndex = -1;

	XWalkNavigationHistory(XWalkView view) {
		this.view = view;
	}

	/** Records a new load: it follows the current page and drops the pages that were ahead of it. */
	void add(String url) {
		urls.subList(currentIndex + 1, urls.size()).clear();
		urls.add(url);
		currentIndex++;
	}

	/** The url of the current entry, or null while the history is empty. */
	String currentUrl() {
		return currentIndex < 0 ? null : urls.get(currentIndex);
	}

	public boolean canGoBack() {
		return currentIndex > 0;
	}

	public boolean canGoForward() {
		return currentIndex < urls.size() - 1;
	}

	/** Moves the given number of steps back or forward and loads the page found there; a step out of the history does nothing. */
	public void navigate(Direction direction, int steps) {
		int index = currentIndex + (direction == Direction.BACKWARD ? -steps : steps);
		if (index < 0 || index >= urls.size()) {
			return;
		}
		currentIndex = index;
		view.show(urls.get(index));
	}
}
