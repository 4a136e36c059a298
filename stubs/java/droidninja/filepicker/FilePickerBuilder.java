// Stand-in for the file picker's builder (droidninja.filepicker.FilePickerBuilder); it starts the system's content picker.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.models.sort.SortingTypes;

/**
 * Starts the pick for a result: request code 233 for photos, 234 for documents. The answer carries
 * the picked paths as a string list under "SELECTED_PHOTOS" or "SELECTED_DOCS". The builder's
 * settings go with the request as extras.
 */
public class FilePickerBuilder {
	public static final Companion Companion = new Companion();

	private static final int REQUEST_CODE_PHOTO = 233;
	private static final int REQUEST_CODE_DOC = 234;
	private static final String[] DOC_TYPES = {
		"application/pdf",
		"application/msword",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"application/vnd.ms-powerpoint",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation",
		"application/vnd.ms-excel",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"text/plain"
	};

	private int maxCount;
	private int theme;
	private SortingTypes sortingType;

	private FilePickerBuilder() {
	}

	public FilePickerBuilder setMaxCount(int maxCount) {
		this.maxCount = maxCount;
		return this;
	}

	public FilePickerBuilder setActivityTheme(int theme) {
		this.theme = theme;
		return this;
	}

	/**
	 * Only sent along as an extra here; the library sorts its own document list by it.
	 */
	public FilePickerBuilder sortDocumentsBy(SortingTypes sortingType) {
		this.sortingType = sortingType;
		return this;
	}

	public void pickPhoto(Activity activity) {
		Intent intent = pickIntent("image/*");
		activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
	}

	public void pickFile(Activity activity) {
		Intent intent = pickIntent("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, DOC_TYPES);
		activity.startActivityForResult(intent, REQUEST_CODE_DOC);
	}

	private Intent pickIntent(String type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		// EXTRA_ALLOW_MULTIPLE sets no upper limit, so the system picker may return more than
		// maxCount, whereas the library's picker stops at it.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
		intent.putExtra("MAX_COUNT", maxCount);
		intent.putExtra("ACTIVITY_THEME", theme);
		if (sortingType != null) {
			intent.putExtra("SORT_DOCUMENTS_BY", sortingType.name());
		}
		return intent;
	}

	public static final class Companion {
		private Companion() {
		}

		/** A new builder for one pick. */
		public FilePickerBuilder getInstance() {
			return new FilePickerBuilder();
		}
	}
}
