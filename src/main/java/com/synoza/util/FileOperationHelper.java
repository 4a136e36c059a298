/*
 * Manages the app's folders under one data folder, making them on demand, clearing them, measuring
 * them and copying into them. It also keeps the list for lazy loading: a file list in the files
 * folder names every file of the web app. getPendingFiles caches the listed files not yet on disk,
 * and popPendingFile hands them out one at a time. deleteObsoleteFiles removes unlisted files and
 * drops that cache so it is read again. The static helpers copy, move and unzip files, look up
 * mime types and rewrite XML elements. unzip and deleteSyncFile skip paths that lead outside their
 * folder.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The app's folders below one data folder: "files" holds the web app, "sync" the files the pages
 * download, "upload" the files picked for an upload and "cache" the downloaded update zips.
 * The data folder is the app's files folder on the internal storage once the "intStorage"
 * preference is set, else the one on the external storage while that is mounted.
 */
public class FileOperationHelper {
	private static final String LOG_TAG = "FileOperationHelper";

	// the app's file list an update unzips into the files folder, one relative path a line
	private static final String FILE_LIST = "files.txt";

	/**
	 * Used for the preferences and the storage folders. Every folder getter calls getDataDir
	 * again, so a change to the intStorage preference takes effect on the next call.
	 */
	private final Context context;

	// listed files that are not on disk yet, read from the file list on first use
	private List<String> pendingFiles;

	public FileOperationHelper(Context context) {
		this.context = context;
	}

	/**
	 * External storage is used only while the preference is unset and the medium is mounted. If
	 * getExternalFilesDir still gives null, the internal files folder is used instead.
	 */
	public File getDataDir() {
		SharedPreferences prefs = AppConstants.getPreferences(context);
		if (!prefs.getBoolean(AppConstants.PREFTAG_INTSTORAGE, false)
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File external = context.getExternalFilesDir(null);
			if (external != null) {
				return external;
			}
		}
		return context.getFilesDir();
	}

	// the named folder below the data folder, made if missing
	private File getFolder(String name) {
		File folder = new File(getDataDir(), name);
		// The result of mkdirs is ignored; it is also false when the folder already exists.
		folder.mkdirs();
		return folder;
	}

	public File getFilesDir() {
		return getFolder(AppConstants.FILE_FOLDER);
	}

	public File getSyncDir() {
		return getFolder(AppConstants.SYNC_FOLDER);
	}

	public File getUploadDir() {
		return getFolder(AppConstants.UPLOAD_FOLDER);
	}

	public File getCacheDir() {
		return getFolder(AppConstants.CACHE_FOLDER);
	}

	/**
	 * Makes all four folders in one step. The getters also make their own folder on demand.
	 */
	public void initDirs() {
		String[] names = {AppConstants.FILE_FOLDER, AppConstants.SYNC_FOLDER, AppConstants.UPLOAD_FOLDER, AppConstants.CACHE_FOLDER};
		for (String name : names) {
			new File(getDataDir(), name).mkdirs();
		}
	}

	public void clearCache() {
		clearDirectory(getCacheDir());
	}

	public void clearFilesDir() {
		clearDirectory(getFilesDir());
	}

	public void clearSyncDir() {
		clearDirectory(getSyncDir());
	}

	/**
	 * Deletes a file or folder of the sync folder; a name leading outside of it is ignored.
	 */
	public void deleteSyncFile(String name) {
		File syncDir = getSyncDir();
		File file = new File(syncDir, name);
		try {
			// Canonical paths resolve dot-dot segments and links, and the added separator makes
			// the sync folder itself and siblings such as sync2 fail. Example: ../files/index.html
			// resolves outside the folder and is skipped.
			if (!file.getCanonicalPath().startsWith(syncDir.getCanonicalPath() + File.separator)) {
				Log.w(LOG_TAG, "deleteSyncFile: path outside of the sync folder");
				return;
			}
		} catch (IOException e) {
			// When the path cannot be resolved, nothing is deleted.
			return;
		}
		deleteRecursively(file);
	}

	public long getUsableSpace() {
		return getDataDir().getUsableSpace();
	}

	// the paths of the file list, null when there is none
	private Set<String> readFileList() {
		File list = new File(getFilesDir(), FILE_LIST);
		if (!list.exists()) {
			return null;
		}
		// The LinkedHashSet drops duplicate lines and keeps the file's order, so pending files
		// come out in the order they are listed.
		Set<String> names = new LinkedHashSet<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are trimmed and blank ones are skipped. Each path is relative to the
					// files folder, with a slash between folder names.
					line = line.trim();
					if (line.length() > 0) {
						names.add(line);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "Could not read " + FILE_LIST + ": " + e.getLocalizedMessage());
			return null;
		}
		return names;
	}

	/**
	 * Deletes the files of the files folder that the file list no longer names. Without a file
	 * list nothing is deleted. The pending files are read afresh afterwards.
	 */
	public void deleteObsoleteFiles() {
		Set<String> listed = readFileList();
		if (listed != null) {
			// The prefix starts empty so that names match the relative paths in the list, for
			// example js/app.js.
			deleteUnlisted(getFilesDir(), "", listed);
		}
		// Cleared even when there is no list, so the next getPendingFiles reflects what is on disk
		// after the deletion.
		pendingFiles = null;
	}

	private static void deleteUnlisted(File dir, String prefix, Set<String> listed) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Folders are walked but never deleted, even when empty. Only files not named in the
			// list are removed, and the list file at the top level is kept.
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				deleteUnlisted(child, name + "/", listed);
			} else if (!listed.contains(name) && !name.equals(FILE_LIST)) {
				Log.d(LOG_TAG, "Deleting obsolete file " + name);
				child.delete();
			}
		}
	}

	/**
	 * @return the listed files that are not on disk yet, to be loaded lazily; null without a file list
	 */
	public List<String> getPendingFiles() {
		// The list is read once and then kept, and popPendingFile shrinks this same list. Without
		// a file list the field stays null, so the file is looked for again on the next call.
		if (pendingFiles == null) {
			Set<String> listed = readFileList();
			if (listed != null) {
				File filesDir = getFilesDir();
				pendingFiles = new ArrayList<String>();
				for (String name : listed) {
					if (!new File(filesDir, name).exists()) {
						pendingFiles.add(name);
					}
				}
			}
		}
		return pendingFiles;
	}

	/**
	 * Takes the next file to load from the pending files.
	 *
	 * @return its path in the files folder, or null when none is left
	 */
	public String popPendingFile() {
		List<String> pending = getPendingFiles();
		if (pending == null || pending.isEmpty()) {
			return null;
		}
		// Removes from the front, so files come out in list order.
		return pending.remove(0);
	}

	public String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Formatting a byte with %02x gives two lowercase hex digits, and a negative byte is
			// shown as its unsigned value. Example: -1 gives ff and 10 gives 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Compares two names regardless of case.
	 *
	 * @return 0 when equal (also when both are null)
	 */
	public int compareNames(String first, String second) {
		if (first == null || second == null) {
			// A null name sorts before any other name, and two nulls are equal.
			return first == second ? 0 : (first == null ? -1 : 1);
		}
		// Example: Index and index give 0.
		return first.compareToIgnoreCase(second);
	}

	public static void deleteRecursively(File file) {
		// listFiles returns null for a plain file, so a file goes straight to the delete below. A
		// folder is emptied first, because deleting a folder that still has content fails.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	// deletes the content of the folder and keeps the folder
	public static void clearDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
	}

	/**
	 * Copies a folder of the assets with all its content into the target folder.
	 */
	public static void copyAssetsDir(Context context, String assetDir, File target) throws IOException {
		AssetManager assets = context.getAssets();
		target.mkdirs();
		// An asset path with children is copied as a folder, recursively; any other path is copied
		// as a file.
		for (String name : assets.list(assetDir)) {
			String path = assetDir + "/" + name;
			String[] children = assets.list(path);
			if (children != null && children.length > 0) {
				copyAssetsDir(context, path, new File(target, name));
			} else {
				copyStream(assets.open(path), new FileOutputStream(new File(target, name)));
			}
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		copyStream(new FileInputStream(source), new FileOutputStream(target));
	}

	// copies and closes both streams
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			copyContent(in, out);
		} finally {
			in.close();
			// Closing happens in finally, so the streams are released even when copying throws.
			out.close();
		}
	}

	// copies the rest of the input, leaving both streams open
	private static void copyContent(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		// read gives -1 at the end of the input. Only the bytes actually read are written, so the
		// last short chunk is copied exactly.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Copies the given Exif attributes of one image file to another.
	 */
	public static void copyExifAttributes(String sourcePath, String targetPath, String[] tags) throws IOException {
		ExifInterface source = new ExifInterface(sourcePath);
		ExifInterface target = new ExifInterface(targetPath);
		for (String tag : tags) {
			String value = source.getAttribute(tag);
			// Tags that are missing in the source are left unchanged in the target.
			if (value != null) {
				target.setAttribute(tag, value);
			}
		}
		// saveAttributes rewrites the target file once, for all the tags together.
		target.saveAttributes();
	}

	/**
	 * @return the mime type of the file's extension, or null if unknown
	 */
	public static String getMimeType(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// A name without a dot has no extension and gives null. The extension is lower-cased so
		// that JPG finds the same type as jpg. Example: /x/Photo.JPG is looked up as jpg.
		if (dot < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	// the size in bytes of all files in the folder and its sub folders
	public static long getFolderSize(File dir) {
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Sizes add up recursively, and folders themselves count as zero.
				size += child.isDirectory() ? getFolderSize(child) : child.length();
			}
		}
		return size;
	}

	/**
	 * Moves a file or folder into the target folder, made if missing.
	 *
	 * @param fullSource      path of the file to move
	 * @param targetFile      new name, or null to keep the name
	 * @param fullTargetDir   path of the target folder
	 * @param pageToLoadAfter page the caller loads afterwards; not used here
	 */
	public static void moveFile(String fullSource, String targetFile, String fullTargetDir, String pageToLoadAfter) {
		File source = new File(fullSource);
		File targetDir = new File(fullTargetDir);
		targetDir.mkdirs();
		// Example: the source /a/b.txt with a null targetFile and the target folder /c gives
		// /c/b.txt.
		File target = new File(targetDir, targetFile != null ? targetFile : source.getName());
		// renameTo returns false when the move fails; that is only logged, and the caller is not
		// told.
		if (!source.renameTo(target)) {
			Log.w(LOG_TAG, "Could not move " + fullSource + " to " + target);
		}
	}

	/**
	 * Extracts a zip file into the folder; entries that would land outside of it are skipped.
	 */
	public static void unzip(File zipFile, File targetDir) throws IOException {
		// The added separator makes a sibling folder that shares the same prefix fail the check.
		String base = targetDir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				// Entry names come from the zip file, so each one is resolved before writing. An
				// entry such as ../x resolves outside the folder and is skipped, and the rest are
				// still extracted.
				if (!file.getCanonicalPath().startsWith(base)) {
					Log.w(LOG_TAG, "Skipping zip entry outside of the target folder: " + entry.getName());
				} else if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made for every file, because a zip need not list a folder
					// entry before the files inside it.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// On a ZipInputStream, copyContent stops at the end of the current entry
						// and leaves the stream open for the next one.
						copyContent(zip, out);
					} finally {
						out.close();
					}
				}
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Sets the text of every element with the given tag in an XML file and saves it.
	 *
	 * @return 1 when an element was changed, else 0 (also when the file could not be read or written)
	 */
	public static int updateXmlElement(File file, String tag, String value) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList nodes = document.getElementsByTagName(tag);
			int changed = 0;
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only elements whose text differs count as changed, so a file that needs no
				// change is not rewritten.
				if (!value.equals(node.getTextContent())) {
					node.setTextContent(value);
					changed = 1;
				}
			}
			if (changed == 1) {
				// The whole file is replaced by the transformer's output of the changed document.
				OutputStream out = new FileOutputStream(file);
				try {
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
				} finally {
					out.close();
				}
			}
			return changed;
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not update " + tag + " in " + file + ": " + e.getLocalizedMessage());
			return 0;
		}
	}
}
