/*
 * Wraps a dialog around a layout supplied by the caller. setup must run first, because it sets the
 * content view and finds the two button views that the text and listener setters use. The message
 * is shown in the view with the id message inside that layout. setSaveListener and
 * setCancelListener only forward to the positive and negative setters.
 */
package com.synoza.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.appdialog.dbvc.R;

/**
 * A dialog that shows a layout of its own with a title, a message (the view with the id
 * "message"), a positive and a negative button.
 */
public class CustomDialog extends Dialog {

	private View content;
	private TextView positiveButton;
	private TextView negativeButton;

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Shows the view as content and takes its buttons by their ids. The title (titleId) keeps
	 * the text the layout gives it.
	 */
	public void setup(View view, int positiveId, int negativeId, int titleId) {
		// Must come before setContentView, or Android throws. Removing the system title leaves the
		// layout's own title as the only one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		content = view;
		// Both ids must name TextViews, or subclasses of TextView, inside the view; the setters
		// below use whatever is found here.
		positiveButton = (TextView) view.findViewById(positiveId);
		negativeButton = (TextView) view.findViewById(negativeId);
	}

	/**
	 * Looks up the message view on every call, so the layout must contain R.id.message.
	 */
	public void setMessage(String message) {
		((TextView) content.findViewById(R.id.message)).setText(message);
	}

	public void setPositiveText(String text) {
		positiveButton.setText(text);
	}

	public void setNegativeText(String text) {
		negativeButton.setText(text);
	}

	public void setPositiveClickListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}

	public void setNegativeClickListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}

	/**
	 * Same as setPositiveClickListener.
	 */
	public void setSaveListener(View.OnClickListener listener) {
		setPositiveClickListener(listener);
	}

	/**
	 * Same as setNegativeClickListener.
	 */
	public void setCancelListener(View.OnClickListener listener) {
		setNegativeClickListener(listener);
	}
}
