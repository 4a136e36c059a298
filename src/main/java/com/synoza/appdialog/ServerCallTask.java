/*
 * Sends one POST "servercall" request to the app URL, classifies the response and notifies a
 * Handler with RESULT_OK, RESULT_ERROR or RESULT_HTTP_NOT_FOUND. configure or configureWithFiles
 * must run first. With files set, the request is a multipart upload of the first file; otherwise
 * it is a URL-encoded form. From the response, run collects nonces, message and script from
 * cookies and the Location header, then takes JSON or script text, a downloaded file, or XML
 * parsed into fileStore. These results stay in fields that the handler's receiver reads through
 * the getters after the message arrives.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.FileOperationHelper;
import com.synoza.util.NetworkUtils;
import com.synoza.util.SyncState;
import com.synoza.util.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ServerCallTask implements Runnable{
	private final String tag = ServerCallTask.class.getName();
	/**
	 * Location header of the response; redirects are not followed, so a 301 or 302 target is left
	 * here for the caller.
	 */
	private String location = null;
	private String script = null;
	private String message = null;
	private String json = null;
	private String action;
    private AppdialogApplication app;
    private Handler handler;
    private String params;
    /**
     * When non-null, only files[0] is uploaded.
     */
    private String[] files = null;
    /**
     * Filled from an XML response; run sets it to null for debug, JSON, script or file responses,
     * so null here means the answer came in another form.
     */
    private SyncState fileStore;

    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 99;
    public static final int RESULT_HTTP_NOT_FOUND = 98;

    public String getAction()
    {
    	return action;
    }
    
    public String getScript()
    {
    	return script;
    }
    
    public String getJson(){
    	return json;
    }

    public String getLocation(){
    	return location;
    }
    
    public String getMessage()
    {
    	return message;
    }
    
    public SyncState getFileStore()
    {
    	return fileStore;
    }
    
    public void configure(AppdialogApplication app, Handler handler, String params, String action)
    {
    	this.app = app;
        this.handler = handler;
        this.params = params;
        this.action = action;

        // A fresh SyncState for each configuration, so XML results from an earlier call on a
        // reused task are not mixed in.
        this.fileStore = new SyncState(app);
    }

    /**
     * Same as configure, but also sets files, which switches run to a multipart upload.
     */
    public void configureWithFiles(AppdialogApplication app, Handler handler, String params, String[] files, String action){
    	this.app = app;
        this.handler = handler;
        this.params = params;
        this.files = files;
        this.action = action;
		this.fileStore = new SyncState(app);
    }

    // makes sure that target lies within the folder base
    private static void checkInside(File base, File target) throws IOException {
        // Canonical paths resolve ".." and links, so a name such as "../x" taken from a server
        // header is judged by where it really lands.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // A separator is appended to the base before the prefix test, so with base /data/files a
        // target /data/files2/a is rejected instead of passing as a plain string prefix.
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("File name outside of target folder: " + target.getName());
        }
    }

    // reads the whole response body as one string, line breaks dropped
    private String readStream(HttpURLConnection urlConnection) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        // After logging, any failure is rethrown to run's outer catch; the finally block closes
        // the stream on both paths, and a failed close is only logged.
        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.i(tag, "Error reading InputStream");
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }
    }
    
    @Override
    public void run() {
        try {
            if (app == null) {
                Log.w(tag, "CallServer with empty appdialogApplication");
            }

            String baseUrl;

            if (app!=null) {
                baseUrl = app.getAppUrl();
            } else {
                baseUrl = "https://dev1.service.example/app/app.php";
            }

            URL url;
            url = new URL(baseUrl);

            HttpURLConnection urlConnection;

            // Only the first eight characters are compared, so a base URL shorter than that throws
            // StringIndexOutOfBoundsException, which the outer catch turns into RESULT_ERROR.
            if (baseUrl!=null  && baseUrl.substring(0,8).equals("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            urlConnection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Redirects are kept as responses so the caller can see a 301 or 302 and its Location
            // header.
            urlConnection.setInstanceFollowRedirects(false);

            // if files to upload use multipart encoding
            if (files != null) {
                // The form fields collected here are the same ones the URL-encoded branch sends as
                // query parameters; here each becomes its own multipart part.
                urlConnection.setUseCaches(false);
                HashMap<String, String> formFields = new HashMap<String, String>();
                formFields.put("app",app.getConfig().getApp());
                formFields.put("uuid",app.getConfig().getUuid() );
                formFields.put("action", "servercall");
                formFields.put("app_version", "3.2");
                formFields.put("os_version", AppConstants.VALUE_OS_VERSION);
                formFields.put("os_lang", Locale.getDefault().getLanguage());

                // popNonce is called once per request in either branch; a null or empty nonce
                // simply leaves the field out.
                String nonce = app.popNonce();
                if(nonce!=null && !nonce.equals("")){
                	formFields.put("nonce", nonce);
                }

                if (app!=null && app.getConfig()!=null && app.getConfig().getOtpKey()!=null){
                    // otp is sent only when an OTP key is configured, and the app's HTTP client
                    // computes it from that key.
                    formFields.put("otp", "" + app.getHttpClient().generateOtp(app.getConfig().getOtpKey()));
                }
                // add lazy_load param
                if (app!=null && app.getConfig()!=null && app.getConfig().getLazyLoad()!=null && 
                ( app.getConfig().getLazyLoad().equals("all") || app.getConfig().getLazyLoad().equals("nonhtml") )){
                	// lazy_load is passed on only for the values all and nonhtml; any other
                	// setting is not sent.
                	formFields.put("lazy_load", app.getConfig().getLazyLoad());
                }
                // add line type param
                if(!NetworkUtils.isFastConnection(app)) {
                	formFields.put("line", "slow");
                }

                if (this.params!=null){
                    formFields.put("params", this.params);
                }

                String file = files[0];
                File f = new File(file);
                String fileName = f.getName();
                String fileType="image/jpeg";
                if (fileName.contains(".png")){
                    fileType="image/png";
                } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") ){
					fileType="image/jpeg";
                }

                // The boundary uses the current time so that it is unlikely to appear in the file
                // bytes; the same string must appear in the Content-Type header and in every
                // delimiter.
                String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
                String[] pathParts = file.split("/");
                int idx = pathParts.length - 1;
                FileInputStream fileInputStream;

                try {
                // The path from files[0] is appended as given to the upload directory with a "/"
                // between them, so callers pass paths relative to that directory.
                fileInputStream = new FileInputStream(app.getStorage().getUploadDir() + "/" + f );
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8; boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                // The part's name is the file's name, and its filename is the text after the last
                // "/" of the given path; for "photos/a.png" both are a.png.
                request.writeBytes("Content-Disposition: form-data; name=\""+fileName+"\"; filename=\"" + pathParts[idx] + "\"\r\n");
                request.writeBytes("\r\n");

                int bytesRead;
                byte[] buffer;
                int maxBufferSize = 1024 * 1024;
                int bytesAvailable = fileInputStream.available();
                // Reads at most 1 MiB at a time, sized by available(); once available() reports 0,
                // the read returns 0 and the loop ends.
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    request.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                fileInputStream.close();
                request.writeBytes("\r\n");
                // send multipart form data necessary after file data...

                // write the other params as form fields
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(request, "UTF-8"));

                // HashMap gives no fixed order, so the fields may reach the server in any order,
                // each separated by the same boundary.
                Iterator itr_par = formFields.keySet().iterator();
                while (itr_par.hasNext()) {
                    String key = (String)itr_par.next();
                    String value = formFields.get(key);

                    writer.write("--" + boundary + "\r\n");
                    writer.write( "Content-Disposition: form-data; name=\"" + key + "\"\r\n" );
                    writer.write("\r\n");
                    writer.write(value);
                    writer.write("\r\n");

                }
                // The writer must be flushed before the closing boundary is written straight to
                // request, or buffered fields would land after it.
                writer.flush();

                // close message
                request.writeBytes("--" + boundary + "--\r\n");
                request.flush();
                request.close();
                // connect
                urlConnection.connect();

                // Getting a response from server...finally check status...
                if (urlConnection.getResponseCode()!=200 && urlConnection.getResponseCode()!=302 && urlConnection.getResponseCode()!=301) {
                    urlConnection.disconnect();
                    Log.w(tag, "got non-200/non-301/non-301 from multipart http: " + urlConnection.getResponseCode());

                    Message m = new Message();
                    m.what = RESULT_ERROR;
                    handler.sendMessage(m);
                    if( app.analytics!=null ) {
                     	app.analytics.reportError("HTTP multipart error, server responded with " +  urlConnection.getResponseCode());
                    }
                    return;
                }
                }
                catch (Exception e){
                    // Any failure while building or sending the multipart body ends the task here
                    // with RESULT_ERROR, and a stack trace goes to analytics when it is set.
                    urlConnection.disconnect();
                    Log.w(tag, "got error from multipart http: " + e.getLocalizedMessage());

                    Message m = new Message();
                    m.what = RESULT_ERROR;
                    handler.sendMessage(m);
                    if( app.analytics!=null ) {
                    	Writer writer = new StringWriter();
                    	PrintWriter pw = new PrintWriter(writer);
                    	e.printStackTrace(pw);
                    	  String stackTrace = writer.toString();
                    	app.analytics.reportError("HTTP multipart error " + stackTrace);
                    }
                    return;
                }
            }
            // NO FILES SEND
            else {
                // Uri.Builder percent-encodes each value; getEncodedQuery then yields the
                // "a=b&c=d" text that is written as the request body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("action", "servercall");
                        builder.appendQueryParameter("app", app.getConfig().getApp() );
                builder.appendQueryParameter("uuid", app.getConfig().getUuid() );
                builder.appendQueryParameter("app_version", "3.2");
                builder.appendQueryParameter("os_version", AppConstants.VALUE_OS_VERSION);
                builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
                
                String nonce = app.popNonce();
                if(nonce!=null && !nonce.equals("")){
                    builder.appendQueryParameter("nonce", nonce);
                }

                if (app!=null && app.getConfig()!=null && app.getConfig().getOtpKey()!=null){
                    builder.appendQueryParameter("otp", "" + app.getHttpClient().generateOtp(app.getConfig().getOtpKey()));
                }
                // add lazy_load param
                if (app!=null && app.getConfig()!=null && app.getConfig().getLazyLoad()!=null && 
                ( app.getConfig().getLazyLoad().equals("all") || app.getConfig().getLazyLoad().equals("nonhtml") )){
                    builder.appendQueryParameter("lazy_load", app.getConfig().getLazyLoad());
                }
                // add line type param
                if(!NetworkUtils.isFastConnection(app)) {
                    builder.appendQueryParameter("line", "slow");
                }

                if (params!=null){
                    builder.appendQueryParameter("params", params);
                }

                String query = builder.build().getEncodedQuery();


                OutputStream os;
                os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();

                os.close();

                urlConnection.connect();

            }

            // Only the URL-encoded branch can reach here with a 404, since the multipart branch
            // has already returned on it.
            if (urlConnection.getResponseCode() == 404) {
                urlConnection.disconnect();
                Log.d(tag, "got 404 from http");

                Message m = new Message();
                m.what = RESULT_HTTP_NOT_FOUND;
                handler.sendMessage(m);
                return;
            }

            //type of data returned from server
            String contentType = urlConnection.getHeaderField("Content-Type"); 
            String contentDisposition = urlConnection.getHeaderField("Content-Disposition"); 
            this.location = urlConnection.getHeaderField("Location");
            
            String filename = null;
            // indexOf > 0 requires some text before "filename="; the value is everything after it,
            // so "attachment; filename=data.zip" gives data.zip, with any quotes or later
            // parameters kept.
            if ((contentDisposition != null)  && (contentDisposition.indexOf("filename=") > 0)){
                filename = contentDisposition.substring(contentDisposition.indexOf("filename=") + 9);
            }
            
            if(app != null) {
	            Map<String,List<String>> fields = urlConnection.getHeaderFields();
	            // Each Set-Cookie header is matched by its prefix; its value is cut at the first
	            // ";" and URL-decoded, so "message=Hello%20you; Path=/" sets message to "Hello
	            // you".
	            if (fields.containsKey("Set-Cookie")){
	            	List<String> headerValues = fields.get("Set-Cookie");
	    			for (String cookie: headerValues) {
	    				if (cookie.indexOf("nonces=") == 0){ 
	    					String value = cookie.substring(7);
	    					if (value.contains(";")){
	    						value = value.substring(0, value.indexOf(";"));  						
	    					}
	    					String decoded = URLDecoder.decode(value, "UTF-8");
	    					// The decoded nonces value is handed to the app for storage.
	    					app.saveNonces(decoded);  			 
	    				} else if (cookie.indexOf("message=") == 0){
	    					String value = cookie.substring(8);
	    					if (value.contains(";")){
	    						value = value.substring(0, value.indexOf(";"));  						
	    					}
	    					message = URLDecoder.decode(value, "UTF-8");
	    				} else if (cookie.indexOf("script=") == 0){
	    					String value = cookie.substring(7);
	    					if (value.contains(";")){
	    						value = value.substring(0, value.indexOf(";"));  						
	    					}
	    					script = URLDecoder.decode(value, "UTF-8");
	    				}
	    			}
	            }
            }

            // Content types must match exactly; a value with parameters, such as application/json
            // with a charset, is not matched here and falls through to the filename or XML branch.
            if ( (contentType != null) && (contentType.equals("application/debug")) ){
                this.fileStore = null;
                // Debug responses are only logged, and the task still reports RESULT_OK.
                String response = readStream(urlConnection);
                Log.d(tag, "Server response: " + response);
                urlConnection.disconnect();
            	
            } else if ( (contentType != null) && ((contentType.equals("application/json") || contentType.equals("application/javascript"))) ){
                this.fileStore = null;
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                try{
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    // JSON goes to json and JavaScript to script, replacing any script taken from
                    // a cookie.
                    if (contentType != null && contentType.equals("application/json")){
                        this.json = sb.toString();
                    } else {
                        this.script = sb.toString();
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    urlConnection.disconnect();

                    Message m = new Message();
                    m.what = RESULT_ERROR;
                    handler.sendMessage(m);
                    return;
                }
            }

            else if (filename != null ) {
                this.fileStore = null;
                int fullLength = urlConnection.getContentLength();

                File fileOutput;
                // Names containing ".zip" after the first character go to the cache directory to
                // be unzipped below; other files are stored directly in the files directory.
                if (filename.indexOf(".zip") > 0 ){
                    fileOutput = new File(app.getStorage().getCacheDir(), filename);
                    // The check runs before anything is written, so a header name that escapes the
                    // directory throws IOException and the outer catch reports RESULT_ERROR.
                    checkInside(new File(app.getStorage().getCacheDir(), "."), fileOutput);
                }else{
                    fileOutput = new File(app.getStorage().getFilesDir(), filename);
                    checkInside(new File(app.getStorage().getFilesDir(), "."), fileOutput);
                }
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 10 * 1024);
                if (!fileOutput.exists()) {
                    fileOutput.createNewFile();
                }
                OutputStream outputStream = new FileOutputStream(fileOutput, false);
                byte[] buffer = new byte[4096];
                int len = -1;

                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                urlConnection.disconnect();
                inputStream.close();
                outputStream.close();

                Log.d(tag, "downloading finish");

                // Over the AVAILABLE_SPACE limit, the task reports RESULT_ERROR and leaves the
                // written file in place.
                if (fileOutput.length() > AppConstants.AVAILABLE_SPACE) {
                    // assume we have no space
                    Message m = new Message();
                    m.what = RESULT_ERROR;
                    handler.sendMessage(m);
                    return;
                }

                // getContentLength returns -1 when the server sends no length, which skips this
                // check; otherwise a short body, such as 900 of 1000 bytes, is reported as
                // RESULT_ERROR.
                if(fullLength > 0) {
                    if (fileOutput.length() != fullLength) {
                        Message m = new Message();
                        m.what = RESULT_ERROR;
                        handler.sendMessage(m);
                        return;
                    }
                }

                if (filename.indexOf(".zip") > 0 ){
                    // The archive is extracted into the files directory and then deleted from the
                    // cache.
                    FileOperationHelper.unzip(fileOutput, app.getStorage().getFilesDir());//unzip
                    fileOutput.delete();
                }

            } else {
                InputStream stream = urlConnection.getInputStream();
                // The default branch parses the body as XML with root "response" into the
                // fileStore created by configure.
                XmlParser.parseSyncState(fileStore, stream, "response");
                urlConnection.disconnect();
            }
            // Every branch that has not returned, debug included, ends here with RESULT_OK.
            Message m = new Message();
            m.what = RESULT_OK;
            handler.sendMessage(m);

        } catch (Exception e) {
            Message m = new Message();
            m.what = RESULT_ERROR;
            Log.w(tag, "got error in callserver: " + e.getLocalizedMessage());

            handler.sendMessage(m);
            if( app.analytics!=null ) {
            	Writer writer = new StringWriter();
            	PrintWriter pw = new PrintWriter(writer);
            	e.printStackTrace(pw);
            	  String stackTrace = writer.toString();
        		app.analytics.reportError("XML error " + stackTrace);
        	}
        }
    }

}
