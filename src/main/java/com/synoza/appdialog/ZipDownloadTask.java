/*
 * Downloads one file over HTTP into the app's sync directory as an AsyncTask, showing progress in
 * a notification and a toast. onPreExecute builds the notification, using id 1234, that
 * onProgressUpdate updates and onPostExecute cancels. doInBackground resolves the url and target
 * name, then calls downloadFile, which returns an AppConstants code. On the UI thread,
 * onPostExecute turns that code into a marker file and an optional script run in the web view, or
 * into an error toast.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.AppConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xwalk.core.XWalkView;

/** async task to download a zip file */
public class ZipDownloadTask extends AsyncTask<Integer, Integer, Integer> {

	private final String logTag = ZipDownloadTask.class.getName();
	private Context context;
	private AppdialogApplication app;
	private File saveDirectory;
	private PendingIntent contentIntent = null;
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder;
	private String downloadUrl, saveName;
	private String onCompleteScript;
	private XWalkView webView;
	private int lastProgress; // last published progress, to skip repeated updates


	// -- constructor --------------------------------------------------------

	public ZipDownloadTask(
			Context context, 
			String downloadUrl, 
			String onCompleteScript,
			XWalkView webView,
			String saveName) {
		super();
		this.context = context;
		// The context must be a WebViewActivity whose application is an AppdialogApplication,
		// otherwise these casts throw ClassCastException.
		this.saveDirectory = ((AppdialogApplication)((WebViewActivity) context).getApplication()).getStorage().getSyncDir();
		this.downloadUrl = downloadUrl;
		this.saveName = saveName;
		this.onCompleteScript = onCompleteScript;
		this.webView = webView;
		
		this.notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.lastProgress = 0;
		this.app = (AppdialogApplication)((WebViewActivity) context).getApplication();
	}
	
	
	/**
	 * For example, dir "/sync" and file "/sync/../x" give canonical "/x", which does not start
	 * with "/sync/", so the result is false.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * downloads from the given url to the given file.
	 * 
	 * publishes progress
	 * 
	 * @param file target file, replaced by the server's suggested name if no save name is set
	 * @param urlString url to download from
	 * @return AppConstants.SUCCESSES, ERROR on failure, URL_ERROR if the url can't be parsed, DOWNLOAD_NOT_COMPLETE if incomplete,
	 *         NON_SPACE if there is not enough space, HTTP_NOT_FOUND if the file was not found
	 */
	private int downloadFile(File file, String urlString) {
		// When a debugger is attached this blocks the background thread until it is ready.
		if (android.os.Debug.isDebuggerConnected()) android.os.Debug.waitForDebugger();
		
		try {
			URL url=new URL(urlString);
			HttpURLConnection connection=(HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
			connection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
			Log.i(logTag,"HTTP response code: "+connection.getResponseCode());

			// if we're redirected: follow
			if ((connection.getResponseCode()==301) || (connection.getResponseCode()==302)) {
				Log.i(logTag,"got 301/302 from http");
				String newUrl = connection.getHeaderField("Location");
				url = new URL(newUrl);
				connection=(HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
				connection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
				Log.i(logTag,"following redirect url "+newUrl);
			}

			if (connection.getResponseCode()==404) {
				Log.w(logTag,"got 404 from http for "+urlString);
				return AppConstants.HTTP_NOT_FOUND;
			} else if (connection.getResponseCode()!=200) {
				Log.i(logTag,"got non-200 from http for "+urlString+": "+connection.getResponseCode());
				return AppConstants.ERROR;
			}

			// get stream info
			int fileLength = connection.getContentLength();
			Log.i(logTag,"Content length: "+fileLength);
			String contentDispo = connection.getHeaderField("Content-Disposition");

			// if we're given a suggested file-name, adapt unless fixed saveName is given
			if ((contentDispo!=null) && (contentDispo.indexOf("filename=")>0)) {
				String suggestedName = contentDispo.substring(contentDispo.indexOf("filename=")+9);
				if ((suggestedName.indexOf(".")>0) && (saveName==null)) {
					File suggestedFile = new File(saveDirectory,suggestedName);
					if (isInsideDirectory(saveDirectory, suggestedFile)) {
						file = suggestedFile;
					} else {
						Log.w(logTag,"ignoring suggested file name outside save directory");
					}
				}
			}

			// download the file
			InputStream inputStream = new BufferedInputStream(connection.getInputStream(), 10240); // 10kb buffer

			if (!file.exists()) 
				file.createNewFile();

			FileOutputStream fileOutputStream = new FileOutputStream(file,false);

			int progress = 0;
			int fakeProgress = 0;
			int total = 0;
			int count;
			byte data[]=new byte[4096];

			while ((count = inputStream.read(data)) != -1) {
				total += count;
				fileOutputStream.write(data, 0, count);

				// update progress
				progress = (int)(((float)total)/fileLength*100f);
				if (fileLength<0) {
					// if we don't have a length, fake a progress bar; add 1/5 of the rest per step
					fakeProgress += (100-fakeProgress)/5;
					progress = fakeProgress;
				}

				// Publishing only on change keeps notification rebuilds down to about one per
				// percent.
				if (progress!=lastProgress) {
					lastProgress = progress;
					publishProgress(progress);
				}
			}

			connection.disconnect();
			inputStream.close();
			fileOutputStream.close();
			Log.d(logTag,"downloading finish");

			// The file's size is compared against the fixed AppConstants.AVAILABLE_SPACE value,
			// and an oversized file is removed.
			if (file.length()> AppConstants.AVAILABLE_SPACE) {
				file.delete();
				return AppConstants.NON_SPACE;
			} else if ((total!=fileLength) && (fileLength>=0)) {
				file.delete();
				return AppConstants.DOWNLOAD_NOT_COMPLETE;
			} else {
				return AppConstants.SUCCESSES;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(logTag,e.getMessage());
			return AppConstants.URL_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag,e.getMessage());
			return AppConstants.ERROR;
		}
	}


	@Override
	protected Integer doInBackground(Integer... params) {
		Log.i(logTag,"doInBackground called, downloadUrl="+downloadUrl);

		// relative urls are resolved against the directory of the app url
		String downUrl = downloadUrl;
		// A url not starting with "http" is appended to the app url's directory: for an app url
		// ending in "/app/app.php" and "data.zip", the result ends in "/app/data.zip".
		if (!downUrl.startsWith("http")) {
			String appUrl = (app!=null?app.getAppUrl():"https://dev1.example/app/app.php");
			downUrl = appUrl.substring(0,appUrl.lastIndexOf("/")) + "/"+downUrl;
		}

		// The last path segment of saveName or of the unresolved downloadUrl becomes the file
		// name; downloadFile may still swap it for a server-suggested one.
		String targetFileName = (saveName!=null) ? saveName : downloadUrl;
		if (targetFileName.lastIndexOf("/")>=0) targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/")+1);
		File zipFile = new File(saveDirectory, targetFileName);
		Log.d(logTag,"save zip file to: " + zipFile.toString());

		int backgroundReturn = 0;
		
		// check if task was aborted
		if (isCancelled()) {
			backgroundReturn = AppConstants.TASK_CANCELLED;
		} else {
			Log.i(logTag,"Starting download from "+downUrl);
			backgroundReturn = downloadFile(zipFile, downUrl);
		}
		
		return backgroundReturn;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 *
	 * This is run in the UI thread after doInBackground is done
	 */
	@Override
	protected void onPostExecute(Integer result) {
		Log.i(logTag,"onPostExecute() called");

		// Removes the progress notification posted under the same id by onPreExecute and
		// onProgressUpdate, whatever the result.
		notificationManager.cancel(1234);

		if (result == AppConstants.SUCCESSES) {

			String targetFileName = (saveName!=null)?saveName:downloadUrl;
			if (targetFileName.lastIndexOf("/")>=0) targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/")+1);
			// The extension is swapped for ".complete", so "data.zip" leaves a "data.complete"
			// marker beside it; the name comes from saveName or downloadUrl even if a
			// server-suggested name was used for the download.
			if (targetFileName.lastIndexOf(".")>=0) targetFileName = targetFileName.substring(0,targetFileName.lastIndexOf("."))+".complete";
			File flagfile = new File(saveDirectory, targetFileName);
			try {
				flagfile.createNewFile();
			} catch (IOException e) {
				// the download itself succeeded
			}

			// successfully downloaded the file
			Toast.makeText(context, R.string.sync_file_success, Toast.LENGTH_LONG).show();
			Log.i(logTag,"onPostExecute() succeeded");
			if (onCompleteScript!=null) {
				try {
					webView.evaluateJavascript(onCompleteScript, null);
				} catch (Exception e) {
					// ignore if the webview has died in the meantime
				}
			}

		} else {
			Log.i(logTag,"onPostExecute() failed: "+result);
			
			int errorString;
			
			// Several codes share the generic versioncheck_error text; unknown codes fall to the
			// default.
			switch(result.intValue()){
			case AppConstants.NON_UPDATE:
				errorString = R.string.noneed_update;
				break;
			case AppConstants.HTTP_NOT_FOUND:
				errorString = R.string.versioncheck_error;
				break;
			case AppConstants.URL_ERROR:
				errorString = R.string.versioncheck_error;
				break;
			case AppConstants.DOWNLOAD_NOT_COMPLETE:
				errorString = R.string.downlod_not_complete;
				break;
			case AppConstants.ERROR:
				errorString = R.string.versioncheck_error;
				break;
			case AppConstants.NON_SPACE:
				errorString = R.string.not_enough_space_on_device;
				break;
			case AppConstants.TASK_CANCELLED:
				errorString = R.string.task_cancel;
				break;
			default:
				errorString = R.string.versioncheck_error;
			}
			
			Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();
			this.onCancelled();
		}

	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.i(logTag,"onProgressUpdate() called: "+values[0]+"%");
		super.onProgressUpdate(values);
		
		// notificationBuilder is created in onPreExecute, which the AsyncTask framework runs
		// before any progress update.
		notificationBuilder.setProgress(100, values[0], false);
		notificationManager.notify(1234, notificationBuilder.build());
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		Log.i(logTag,"onPreExecute() called.");
		String notificationString = context.getString(R.string.sync_file_progress);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
		Intent notificationIntent = new Intent(context, WebViewActivity.class);
		contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder
				.setContentTitle("Example App")
				.setContentText(notificationString)
				.setTicker("Example App")
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(largeIcon)
				.setProgress(100, lastProgress, false);
		notificationManager.notify(1234, notificationBuilder.build());

		Toast.makeText(context, R.string.sync_file, Toast.LENGTH_SHORT).show();
	}
}
