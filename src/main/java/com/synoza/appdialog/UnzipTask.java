/*
 * Extracts an update archive from the app's cache directory into its files directory, running on
 * whatever thread executes this Runnable and reporting one result code to a Handler. configure
 * must be called first: it supplies the application, the handler, the optional expanded size and a
 * fresh list of extracted names. run picks the archive, checks space, optionally decrypts it in
 * place, then calls unzip and maps its 1-or-2 result to a message code. The archive is deleted
 * once the message has been sent.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.FileCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

public class UnzipTask implements Runnable {
    /**
     * Codes sent as Message.what by run; unzip's own success value 1 is a separate convention and
     * is translated to UNZIP_OK in run.
     */
    public static final int UNZIP_OK         = 0;
    public static final int UNZIP_ERROR_UNZIP    = 2;
    public static final int UNZIP_ERROR_NOZIP    = 3;
    public static final int UNZIP_NO_SPACE    = 1;
    public static final int UNZIP_ERROR_DECODEZIP    = 4;

	private Handler handler;
	private AppdialogApplication app;
	private Long expandSize;
	private static final String LOG_TAG = "UnZipTask";
	/**
	 * Entry names exactly as stored in the archive, appended by unzip and replaced with an empty
	 * list on every configure call.
	 */
	private ArrayList<String> extractedFiles;

    /** @return 1 if at least one file was extracted, else 2 */
    public int unzip(File targetZipFile, File outputDirectory) {
        try {
            ZipInputStream zipinputstream = new ZipInputStream(new FileInputStream(targetZipFile));
            ZipEntry zipentry;
            boolean extracted = false;
            while ((zipentry = zipinputstream.getNextEntry()) != null) {
                String file = zipentry.getName();
                if (zipentry.isDirectory()) {
                    // Directory entry names end with a separator, so dropping the last character
                    // turns "img/" into "img" before mkdirs.
                    file = file.substring(0, file.length() - 1);
                    File newDirectory = new File(outputDirectory + File.separator + file);
                    newDirectory.mkdirs();
                }
                else {
                    // The canonical check below resolves an entry such as "../x" to a path above
                    // outputDirectory and skips it; appending the separator stops a sibling like
                    // "files2" from passing as a child of "files".
                    File newFile = new File(outputDirectory + File.separator + file);
                    // skip entries that would be written outside the output directory
                    if (!newFile.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath() + File.separator)) {
                        zipinputstream.closeEntry();
                        continue;
                    }
                    try {
                        // A failed mkdirs is ignored here; the following createNewFile or
                        // FileOutputStream then throws an IOException, which returns
                        // UNZIP_ERROR_UNZIP.
                        newFile.getParentFile().mkdirs();
                    } catch (Exception e) {

                    }
                    newFile.createNewFile();
                    FileOutputStream outputstream = new FileOutputStream(newFile, false);
                    byte[] buffer = new byte[1024];
                    int readCount = 0;

                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one file.
                    while ((readCount = zipinputstream.read(buffer)) != -1) {
                        outputstream.write(buffer, 0, readCount);
                        outputstream.flush();
                    }

                    outputstream.close();
                    // add newUnzipped file to list of extracted files
                    extractedFiles.add(file);
                    extracted = true;
                }
                zipinputstream.closeEntry();
            }
            zipinputstream.close();
            // An archive holding only directories or only skipped entries reads without error yet
            // still returns UNZIP_ERROR_UNZIP.
            if (extracted) {
                Log.d(LOG_TAG, "unzip finish");
                return 1;
            } else {
                Log.d(LOG_TAG, "can not unzip");
                return UNZIP_ERROR_UNZIP;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return UNZIP_ERROR_UNZIP;
        }
        catch (IOException e) {
            e.printStackTrace();
            return UNZIP_ERROR_UNZIP;
        }
    }

	/**
	 * Matches the recorded entry name exactly, so a caller must pass the archive-relative form
	 * such as "img/a.png".
	 */
	public boolean wasExtracted(String fileName) {
		return extractedFiles.contains(fileName);
	}

	/**
	 * Must run before run, which uses all four fields; a null expandSize disables the free-space
	 * check.
	 */
	public void configure(AppdialogApplication application, Handler handler, Long expandSize) {
		this.app = application;
		this.handler = handler; 
		this.expandSize = expandSize;
		this.extractedFiles = new ArrayList<String>();
	}
	@Override
	public void run() {
		Message msg = new Message();
		// full.zip wins over incremental.zip; if both exist only the full one is processed in this
		// run.
		File zipFile = new File(app.getStorage().getCacheDir(), "full.zip");
		if(zipFile.exists()) {
			// a full update: clear the files directory first
			app.getStorage().clearFilesDir();
		} else zipFile = new File(app.getStorage().getCacheDir(), "incremental.zip");

		if (!zipFile.exists()) {
			msg.what = UNZIP_ERROR_NOZIP;
			handler.sendMessage(msg);
			return;
		}
		
		// check for enough disk space
		if (expandSize!=null && (app.getStorage().getUsableSpace()<expandSize)) {
			msg.what = UNZIP_NO_SPACE;
		} else {
			// try to unzip the zipfile
	    	File fileListFile = new File(app.getStorage().getFilesDir(), "files.txt");
	    	// Removing the old list means that after extraction files.txt exists only if this
	    	// archive supplied one.
	    	if(fileListFile.exists()){
	    		fileListFile.delete();
	    	}
	    	try {
                if (app!=null && app.getUpdateInfo()!=null && app.getUpdateInfo().getSecret()!=null) {
                    // Decrypts in place, with the same file as source and target, so unzip below
                    // reads the decrypted bytes; an exception thrown here or out of unzip yields
                    // UNZIP_ERROR_DECODEZIP.
                    FileCipher.processFile(Cipher.DECRYPT_MODE, app.getUpdateInfo().getSecret(), zipFile, zipFile, "jKJkljdaLKJAdkla".getBytes());
                }
                if (unzip(zipFile,app.getStorage().getFilesDir()) == 1) {
                    msg.what = UNZIP_OK;
                } else {
                    msg.what = UNZIP_ERROR_UNZIP;
                }
            }
            catch (Exception e) {
                Log.w(LOG_TAG,"Could not decode zip file");
                msg.what = UNZIP_ERROR_DECODEZIP;
            }
		}
		// Every path that gets past the existence check sends exactly one message and then deletes
		// the archive, whether it succeeded or not.
		handler.sendMessage(msg);
		zipFile.delete();

	}
}
