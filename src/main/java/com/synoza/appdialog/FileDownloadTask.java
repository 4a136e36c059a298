/*
 * Downloads a full or incremental update archive described by a SyncState into the storage cache
 * directory, checks its SHA-1 and reports the outcome to a Handler. configure must be called
 * before run. run picks the URL and the file names, clears the cache, and calls downloadFile to
 * stream the data into a ".part" file. That file is renamed to its final name only on success.
 * While streaming, a progress message is posted each time the whole percentage changes; these
 * messages carry no payload, so the receiver reads getLastPercent, a field written on the worker
 * thread.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.SyncState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class FileDownloadTask implements Runnable{
	private final String tag = FileDownloadTask.class.getName();
    private AppdialogApplication app;
    private Handler handler;
    private SyncState updateInfo;
    /**
     * Last whole percentage reported; configure resets it to 0, so a reused task starts its
     * progress over.
     */
    private int lastPercent;

    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_NO_SPACE = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;

    /**
     * Returns an AppConstants status code rather than throwing: every exception is caught and
     * mapped to URL_ERROR for a malformed URL and to ERROR for anything else.
     */
    private int downloadFile(File file, String path) {

        try {
        	long size = updateInfo.getSizeValue();
        	URL url;
        	// The nonce is appended with "?" as the only query parameter, URL-encoded, so this
        	// assumes path carries no query of its own.
        	if(app!=null && app.getNonce()!=null && !app.getNonce().equals("")) {
        		url = new URL(path + "?nonce=" + URLEncoder.encode( app.getNonce(), "UTF-8"));
        		
        	} else {
        		url = new URL(path);
        	}
            
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
            urlConnection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);

            // A 404 is kept apart from other failures so that run can report it with its own code.
            if (urlConnection.getResponseCode()==404) {
                Log.d(tag, "got 404 from http for " + path);
                return AppConstants.HTTP_NOT_FOUND;
            }

            if (urlConnection.getResponseCode()!=200) {
                Log.d(tag, "got non-200 from http for " + path + ": " + urlConnection.getResponseCode());
                return AppConstants.ERROR;
            }

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 10 * 1024);

            if (!file.exists()) {
                file.createNewFile();
            }

            OutputStream outputStream = new FileOutputStream(file, false);

            MessageDigest md = MessageDigest.getInstance("SHA-1");

            byte[] buffer = new byte[4096];
            int len = -1;
            int total = 0;
            int progress;
            // Each chunk goes to both the file and the digest, so the hash covers exactly the
            // bytes written.
            while ((len = inputStream.read(buffer)) != -1) {
                total += len;
                outputStream.write(buffer, 0, len);
                md.update(buffer, 0, len);
                // The percentage is taken against the expected size from SyncState, not the
                // response length: for example, 512000 of 1024000 bytes gives 50.
                progress = (int)((float) total / size * 100);
                // A message is posted only when the whole percentage changes, so a large file
                // sends about a hundred messages rather than one per 4 KB chunk.
                if(progress!=lastPercent) {
                	lastPercent = progress;
                	Message m = new Message();
                	m.what = DOWNLOAD_PROGRESS;
                	handler.sendMessage(m);
                }                
            }

            urlConnection.disconnect();
            inputStream.close();
            outputStream.close();

            byte[] sha1bytes = md.digest();

            String sha1Hash = app.getStorage().bytesToHex(sha1bytes);

            int compareResult = app.getStorage().compareNames(updateInfo.getSha1(), sha1Hash);
            Log.d(tag, "downloading sha1 " + sha1Hash + " original sha1: " + updateInfo.getSha1());
            // The download passes when compareNames returns 0 or when no expected hash is given; a
            // mismatch returns DOWNLOAD_NOT_COMPLETE, which run reports as DOWNLOAD_ERROR.
            if ((compareResult == 0) || (updateInfo.getSha1() == null) || (updateInfo.getSha1().equals(""))) {
                //OK
            } else {
                Log.d(tag, "downloading sha1 " + sha1Hash + " original sha1: " + updateInfo.getSha1());
                return AppConstants.DOWNLOAD_NOT_COMPLETE;
            }
            Log.d(tag, "downloading finish");

            return AppConstants.SUCCESSES;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return AppConstants.URL_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return AppConstants.ERROR;
        }
    }
    
    public int getLastPercent() {
    	return lastPercent;
    }
    
    /**
     * Must run before run(). It binds the app, the handler that receives both result and progress
     * messages, and the update description.
     */
    public void configure(AppdialogApplication app, Handler handler, SyncState updateInfo)
    {
    	this.app = app;
        this.handler = handler;
        this.updateInfo = updateInfo;
        this.lastPercent=0;
    }

    @Override
    public void run() {
    	String path = updateInfo.getPath();
    	String type = updateInfo.getType();
    	// A relative or null path is prefixed with the app's base URL, or with a fixed base when
    	// there is no app.
    	if(path==null || !path.startsWith("http")) {
    		if(app!=null) {
    			path = app.getBaseUrl() + path;
    			
    		}else {
    			path = "https://dev1.service.example" + path;
    		}
    	}
        // Any type other than full or incremental gets DOWNLOAD_ERROR without touching the cache
        // or the network.
        if(type!=null && (type.equals("full") || type.equals("incremental"))) {
	        app.getStorage().clearCache();
	
	        // Writing under a ".part" name keeps an interrupted download from being taken for a
	        // finished full.zip or incremental.zip.
	        File fileOutputParts = new File(app.getStorage().getCacheDir(), (type!=null && type.equals("full")?"full.zip":"incremental.zip") + ".part");
	        File fileOutput = new File(app.getStorage().getCacheDir(), type!=null && type.equals("full")?"full.zip":"incremental.zip");
	        Log.d(tag, "save zip file to: " + fileOutputParts.toString());
	        
	        int result = downloadFile(fileOutputParts, path);
	
	        Message m;
	
	        if (result == AppConstants.SUCCESSES){
	            boolean renameResult = fileOutputParts.renameTo(fileOutput);
	            Log.d(tag, "zip file size: " + fileOutput.length());
	
	            // Size is tested first. If the rename failed, fileOutput may not exist, a missing
	            // file has length 0, and the next branch then reports the rename error.
	            if ( fileOutput.length() > AppConstants.AVAILABLE_SPACE ) {
	                // suppose we have no space for file
	                m = new Message();
	                m.what = DOWNLOAD_NO_SPACE;
	
	            } else if (!renameResult){
	                Log.w(tag, "Could not rename zip file " + fileOutputParts.toString() + " to " + fileOutput.toString());
	
	                m = new Message();
	                m.what = DOWNLOAD_ERROR;
	
	            } else {
	                m = new Message();
	                m.what = DOWNLOAD_OK;
	
	            }
	
	        } else if (result == AppConstants.HTTP_NOT_FOUND){
	
	            m = new Message();
	            // This what code comes from AppConstants, not from the DOWNLOAD_ constants, so the
	            // receiving handler must know both sets.
	            m.what = AppConstants.HTTP_NOT_FOUND;
	
	        } else {
	
	            m = new Message();
	            m.what = DOWNLOAD_ERROR;
	
	        }
	        
	        handler.sendMessage(m);
	        
        } else {
        	 Message m = new Message();
             m.what = DOWNLOAD_ERROR;
            handler.sendMessage(m);
        }
    }

}
