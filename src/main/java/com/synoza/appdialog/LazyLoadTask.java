/*
 * Downloads one named file from the app server on a worker thread and reports the outcome to a
 * Handler as a message whose what field is RESULT_OK, RESULT_ERROR or RESULT_HTTP_NOT_FOUND.
 * configure must be called before run, because run reads the application, handler and file name
 * that configure stores. run posts a form-encoded request and passes any nonces from Set-Cookie
 * headers to the application. It then saves the body under the name given by Content-Disposition.
 * A zip goes to the cache folder and is unzipped into the files folder; any other file goes
 * straight into the files folder.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.FileOperationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class LazyLoadTask implements Runnable {
	private AppdialogApplication application;
	private Handler handler;
	private String fileName;
	private final String logTag = LazyLoadTask.class.getName();
	/**
	 * These are the values of Message.what sent to the handler, and the receiver tells the
	 * outcomes apart by them.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 99;
	public static final int RESULT_HTTP_NOT_FOUND = 98;

	public void configure(AppdialogApplication application, Handler handler, String fileName) {
		this.application = application;
		this.handler = handler;
		this.fileName = fileName;
	}

	/**
	 * Compares canonical paths, so dot-dot segments and symbolic links are resolved before the
	 * check. The separator added to the base stops a sibling such as files2 from matching the
	 * folder files, and it makes the folder itself fail. Example: base /data/files/ with the name
	 * ../x resolves to /data/x, which does not start with the base, so the result is false.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public void run() {
		try {
            if (application == null) Log.w(logTag, "LazyLoad with empty appdialogApplication");

            String url_string = (application!=null?application.getAppUrl():"https://dev1.example/app/app.php");
            URL url = new URL(url_string);
            // An https address gets an HttpsURLConnection and any other address an
            // HttpURLConnection. The settings below are the same for both.
            HttpURLConnection connection = (url_string!=null && url_string.substring(0, 8).equals("https://"))?(HttpsURLConnection) url.openConnection():(HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            connection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            // The parameters travel as the POST body, not in the url. For that reason output has
            // to be enabled before getOutputStream is called.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // block auto-redirects
            connection.setInstanceFollowRedirects(false);

            // Uri.Builder is used for its query encoding. getEncodedQuery later returns the
            // percent-encoded pairs joined by ampersands.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("action", "file");
            builder.appendQueryParameter("app", application.getConfig().getApp());
            builder.appendQueryParameter("uuid", application.getConfig().getUuid());
            builder.appendQueryParameter("app_version", "3.2");
            builder.appendQueryParameter("os_version", AppConstants.VALUE_OS_VERSION);
            builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
            builder.appendQueryParameter("name", fileName);
            // The nonce from popNonce is sent only when it is neither null nor empty.
            String nonce = application.popNonce();
            if ((nonce!=null) && (!nonce.equals(""))) builder.appendQueryParameter("nonce", nonce);
            // The otp parameter is added only when a key is configured. generateOtp yields the
            // current TOTP as an int, which is turned into text by concatenation.
            if (application!=null && application.getConfig()!=null && application.getConfig().getOtpKey()!=null) {
                builder.appendQueryParameter("otp", (application.getHttpClient().generateOtp(application.getConfig().getOtpKey()))+"");
            }
            String query = builder.build().getEncodedQuery();

            // getOutputStream already opens the connection and the body is written here, so the
            // later connect call does nothing more.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            // getResponseCode sends the request if it has not been sent and waits for the status.
            // Only 404 gets a result of its own, and every other status goes on to the header
            // checks below.
            if (connection.getResponseCode() == 404) {
            	connection.disconnect();
            	Log.d(logTag, "got 404 from http");
		        Message msg = new Message();
		        msg.what = RESULT_HTTP_NOT_FOUND;
		        handler.sendMessage(msg);
		        return;
            }

            String contentDispo = connection.getHeaderField("Content-Disposition");
            String suggestedName = null;
            // Everything after filename= is taken as the name, including quotes and any later
            // parameters. Example: attachment; filename=app.zip gives app.zip. The check is
            // greater than zero, so a marker at the very start of the header is ignored.
            if ((contentDispo!=null) && (contentDispo.indexOf("filename=")>0)) suggestedName = contentDispo.substring(contentDispo.indexOf("filename=")+9);

            // see if we received new nonces
            if ((application!=null) && (connection.getHeaderFields().containsKey("Set-Cookie"))) {
                // Only cookies that start with nonces= count. Their value runs up to the first
                // semicolon and is URL-decoded before saveNonces gets it. Example: nonces=a%2Cb;
                // Path=/ gives a,b.
                for (String s : connection.getHeaderFields().get("Set-Cookie")) {
                    if (s.indexOf("nonces=")==0) {
                        String new_nonces = s.substring(7);
                        if (new_nonces.contains(";")) new_nonces = new_nonces.substring(0,new_nonces.indexOf(";"));
                        new_nonces = URLDecoder.decode(new_nonces, "UTF-8");
                        application.saveNonces(new_nonces);
                    }
                }
            }

            // if filename identified: store file
            if (suggestedName!=null) {

                // This is the length from the header, or -1 when the server sends none. In that
                // case the length comparison after the download is skipped.
                int totalSize = connection.getContentLength();

                // if this is a zip, download to cache and unzip later
                File targetFile = null;
                File targetDir = null;
                // A name that contains .zip after its first character goes to the cache folder,
                // where it stays until it is unzipped.
                if (suggestedName.indexOf(".zip")>0) {
                    targetDir = application.getStorage().getCacheDir();
                } else {
                    targetDir = application.getStorage().getFilesDir();
                }
                targetFile = new File(targetDir, suggestedName);
                // The name comes from the server, so it is checked to stay inside the target
                // folder before anything is written. A name such as ../x ends with RESULT_ERROR.
                if (!isInsideDirectory(targetDir, targetFile)) {
                    connection.disconnect();
                    Log.w(logTag, "rejected file name outside target directory");
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    handler.sendMessage(msg);
                    return;
                }

                InputStream inputStream = new BufferedInputStream(connection.getInputStream(), 10240); // 10kb buffer

                if (!targetFile.exists())
                    targetFile.createNewFile();

                // The false argument makes an existing file be overwritten rather than appended
                // to.
                FileOutputStream fileOutputStream = new FileOutputStream(targetFile,false);

                int read;
                byte[] buffer = new byte[4096];
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }

                connection.disconnect();
                inputStream.close();
                fileOutputStream.close();
                Log.d(logTag, "downloading finish");

                // A file larger than AVAILABLE_SPACE, or one whose length differs from a known
                // Content-Length, yields RESULT_ERROR, and nothing is unzipped.
                if (targetFile.length()> AppConstants.AVAILABLE_SPACE) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    handler.sendMessage(msg);
                    return;
                } else if ((totalSize>0) && (targetFile.length()!=totalSize)) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    handler.sendMessage(msg);
                    return;
                }

                // unzip the file into the files directory
                if (suggestedName.indexOf(".zip")>0) {
                    // Unzipping happens only after both checks pass. The zip is deleted
                    // afterwards, so the cache folder keeps no copy.
                    FileOperationHelper.unzip(targetFile, application.getStorage().getFilesDir());
                    targetFile.delete();
                }
            }

            // A response without a file name also ends here with RESULT_OK, and nothing is stored.
            Message msg = new Message();
            msg.what = RESULT_OK;
            handler.sendMessage(msg);

    	} catch (Exception e) {
    		// Any exception, whether from the network, a file or the unzip, ends as RESULT_ERROR.
    		// When analytics is set, the stack trace is also reported there.
    		Message msg = new Message();
    		msg.what = RESULT_ERROR;
    		Log.w(logTag, "got error in callserver: " + e.getLocalizedMessage());
    		handler.sendMessage(msg);

        if (application.analytics != null) {
            Writer traceWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(traceWriter));
            String stacktrace = traceWriter.toString();
            application.analytics.reportError("XML error "+stacktrace);
        }
    	}
	}
}
