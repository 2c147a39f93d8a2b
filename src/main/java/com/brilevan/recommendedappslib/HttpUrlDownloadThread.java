/*
 * Downloads a list of URLs in order on its own thread, writing each into a private file in the
 * app's files directory under the output name at the same index. run calls downloadFile for each
 * index and stops at the first non-success, then posts the last result once to the Handler with
 * the caller's what id. A volatile flag, set from another thread, is polled between reads and
 * turns the current download into deletion of its partial file.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpUrlDownloadThread extends Thread {
	private static final String LOG_TAG = "DownloadThread";
	private final URL[] mUrls;
	private final String[] mOutputFiles;
	private final Handler mHandler;
	private final int mHandlerWhatId;
	private final Context mContext;
	/**
	 * Set on the caller's thread and read in the copy loop on this one; volatile makes the write
	 * visible without locking.
	 */
	private volatile boolean mTerminate; 
	
	
	/**
	 * Posted in arg1 as its ordinal and decoded with values(), so reordering constants changes
	 * what receivers see.
	 */
	public static enum DownloadResult {
		FAILED_FILE_NOT_FOUND,
		FAILED_NO_CONNECTION,
		FAILED_TERMINATED,
		SUCCESS
	}
	
	public HttpUrlDownloadThread(Context context, Handler notifyHandler, int handlerMessageWhatId, URL[] downloadUrls, String[] outputFiles) {
		// URLs and output names pair by index; both arrays are stored as given, not copied.
		if (downloadUrls.length != outputFiles.length) 
			throw new IllegalArgumentException("url and outputFile names array sizes do not match!");
				
		mContext = context;
		mHandler = notifyHandler;
		mHandlerWhatId = handlerMessageWhatId;
		
		mUrls = downloadUrls;
		mOutputFiles = outputFiles;
	}
	
	public void setTerminateFlag(boolean terminate) {
		if (mTerminate != terminate) {
			if (terminate) Log.d(LOG_TAG, "Asked to terminate. One moment...");
		
			
			mTerminate = terminate;
		}
	}
	
	public boolean isTerminating() {
		return mTerminate;
	}

	@Override
	public void run() {
		// Clears any stop request made before the thread began.
		mTerminate = false; 
		// Kept when the URL array is empty, so zero downloads report FAILED_FILE_NOT_FOUND.
		DownloadResult result = DownloadResult.FAILED_FILE_NOT_FOUND;
		
		for (int i = 0; i < mUrls.length; i++) {
			Log.d(LOG_TAG, "downloading file " + (i + 1) + " of " + mUrls.length);
			result = downloadFile(i);
			
			if (result != DownloadResult.SUCCESS) break;
		}
		
		finishWithResult(result);
	}

	
	private DownloadResult downloadFile (int downloadIndex) {
		try {
			String urlStr = mUrls[downloadIndex].toString();
			// Last path segment, used only for the log: a URL ending in /icons/a.png logs a.png.
			String filename = urlStr.substring(urlStr.lastIndexOf('/') + 1);
			
			Log.d(LOG_TAG, "Starting download: " + filename);
		}
		catch (IndexOutOfBoundsException exc) {
			exc.printStackTrace();	
		}
		
		int bufferSize = 1024;
    	byte[] buffer = new byte[bufferSize];
    	HttpURLConnection conn;
		URL url = mUrls[downloadIndex];
		String outputFile= mOutputFiles[downloadIndex];
		DownloadResult downloadResult = DownloadResult.SUCCESS;
		
        try {
        	conn = (HttpURLConnection)url.openConnection();
        	conn.setRequestMethod("GET");
        	conn.setDoOutput(false);
        	// Connect and read each time out after 10000 ms; the resulting IOException is reported
        	// as FAILED_NO_CONNECTION.
        	conn.setConnectTimeout(10000);
        	conn.setReadTimeout(10000);
        	
        	conn.connect();
        	
        	InputStream is = conn.getInputStream();
        	
        	int contentSize = conn.getContentLength();
        	int bytesRead = 0;
        	
        	Log.d(LOG_TAG, "content size: " + contentSize);
        	
        	FileOutputStream fos = mContext.openFileOutput(outputFile, Context.MODE_PRIVATE);
        	
        	// A stop takes effect before the next 1024-byte read; read returns -1 at end of
        	// stream, which ends the loop.
        	while (!mTerminate) {
        		int numRead = is.read(buffer);
        		if (numRead <= 0) break;
        		fos.write(buffer, 0, numRead);
        		bytesRead += numRead;
        	}
        	
        	is.close();
        	fos.close();
        	conn.disconnect();
        }
        catch (FileNotFoundException exc) {
        	// getInputStream raises FileNotFoundException for a missing resource such as HTTP 404;
        	// it and UnknownHostException are IOException subclasses, so they are caught first.
        	Log.d(LOG_TAG, "connection failed, file not found");
        	downloadResult = DownloadResult.FAILED_FILE_NOT_FOUND;
        }
        catch (UnknownHostException exc) {
        	Log.d(LOG_TAG, "connection failed, unknown host: " + exc.getMessage()); 
        	downloadResult = DownloadResult.FAILED_NO_CONNECTION;
        }
        catch (IOException exc) {
			Log.d(LOG_TAG, "connection failed with io exception : " + exc.getMessage());
			exc.printStackTrace();
			downloadResult = DownloadResult.FAILED_NO_CONNECTION;
		}
        
        // if terminated - delete the file
		if (mTerminate) {
			// A stop overrides any earlier result, even a failure, and deletes the partial file.
			boolean res = mContext.deleteFile(outputFile);
			Log.d(LOG_TAG, res ? "cleaning up partly downloaded file... success." : "cleaning up partly downloaded file... oops... failed for some reason.");
			downloadResult = DownloadResult.FAILED_TERMINATED;
		}
		
		return downloadResult;
	}
	
	private void finishWithResult(DownloadResult result) {
		Message msg = new Message();
		msg.what = mHandlerWhatId;
		msg.arg1 = result.ordinal();
		mHandler.sendMessage(msg);
	}
}
