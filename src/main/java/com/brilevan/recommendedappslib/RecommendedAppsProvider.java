/*
 * Keeps the current list of recommended apps and its version code, loading it from a locally
 * synced XML file or a raw-resource default, and refreshes it online. A sync downloads the
 * descriptor to a temporary file on a HttpUrlDownloadThread, and the result comes back through
 * DownloadFinishedHandler on the thread that started the sync. A higher version code triggers a
 * second download of the icon files the new list names; when that succeeds the saved parse result
 * replaces the list and the temporary file is copied over the main one. Finished syncs end in
 * processSyncFinish, which joins the threads, resets the in-progress flags and notifies the
 * listener.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RecommendedAppsProvider {
	public static final String LOG_TAG = "recommendedappslib";
	/**
	 * Inserted before .xml to name the local download target, so a descriptor named apps is
	 * fetched as apps.xml and stored as apps-new.xml until accepted.
	 */
	public static final CharSequence TEMP_FILE_SUFFIX = "-new";
	
	private String mSyncDescriptorName;
	/**
	 * Parse result of a newer descriptor, held between the descriptor and icon phases and applied
	 * only when the icons finish successfully.
	 */
	private RecommendedAppsXmlFileParser.ParsingResult mSavedParseResult;
	private List<RecommendedApp> mAppsList;
	private int mVersionCode;
	private String mSyncDirectoryPath;
	private final Context mContext;
	/**
	 * Set while each worker thread runs; either one blocks a new sync, and finishThreads clears
	 * both.
	 */
	private boolean mIsDescriptorDownloadInProgress;
	private boolean mIsIconDownloadInProgress;
	private HttpUrlDownloadThread mDescriptorDownloadThread;
	private HttpUrlDownloadThread mIconsDownloadThread;
	private DownloadFinishedHandler mHandler;
	private OnlineSyncFinishedListener mOnlineSyncFinishedListener;
	
	public enum SyncResult {
		SYNC_OK_NO_NEW_APPS,
		SYNC_OK_NEW_APPS_AVAILABLE,
		SYNC_FAILED_NO_CONNECTION,
		SYNC_FAILED_APPS_FILE_NOT_FOUND,
		SYNC_FAILED_APPS_FILE_BAD_FORMAT,
		SYNC_FAILED_REASON_UNKNOWN,
		SYNC_FAILED_STOPPED,
		SYNC_FAILED_ICON_FILE_NOT_FOUND
	}
	
	public interface OnlineSyncFinishedListener {
		public void onOnlineSyncFinished(SyncResult result);
	}
	
	public RecommendedAppsProvider(Context context, String syncDescriptorName) {
		mSyncDirectoryPath = "http://www.sample-vendor.example/recommended-apps";
		mContext = context;
		mSyncDescriptorName = syncDescriptorName;
	}
	
	public int getAppsCount() {
		return mAppsList != null ? mAppsList.size() : 0;
	}
	
	public void loadApps(int defaultRecommendationsFileRId) {
		InputStream is;
		// Prefers the last accepted sync file in the app's files directory and falls back to the
		// given raw resource; a parse failure leaves the current list and version untouched.
		String loadFileName = makeSyncFileName(mSyncDescriptorName);
		try {
			Log.d(LOG_TAG, "loading app recommendations from " + loadFileName);
			is = mContext.openFileInput(loadFileName);
		}
		catch (FileNotFoundException exc) {
			Log.d(LOG_TAG, "No existing recommended apps file found, using defaults");
			is = mContext.getResources().openRawResource(defaultRecommendationsFileRId);
		}
		
		try {
			RecommendedAppsXmlFileParser.ParsingResult res = RecommendedAppsXmlFileParser.parse(is);
			setAppsFromParseResult(res);
		}
		catch (RecommendedAppsXmlFileParser.RecommendedAppsParseException exc) {
			Log.d(LOG_TAG, "Failed to parse default recommended apps: " + exc.getMessage());
		}
	}
	
	private void setAppsFromParseResult(RecommendedAppsXmlFileParser.ParsingResult res) {
		if (res != null) {
			mVersionCode = res.versionCode;
			mAppsList = res.appList;
			
			for (RecommendedApp app : mAppsList) {
				// Apps built from names get their icons here, from a drawable or a downloaded
				// file.
				if (app.iconBitmap == null) app.loadBitmap(mContext);
			}
			
			if (mVersionCode != 0) Log.d(LOG_TAG, "recommended apps updated. new versionCode is " + mVersionCode);
		}
	}
	
	public RecommendedApp getApp(int index) {
		// No list loaded yet is reported like an out-of-range index.
		if (mAppsList == null) throw new IndexOutOfBoundsException();
		return mAppsList.get(index);
	}
	
	public void setSyncDescriptorName(String syncDescriptorName) {
		mSyncDescriptorName = syncDescriptorName;
	}
	
	public String getSyncDescriptorName() {
		return mSyncDescriptorName;
	}
	
	public void setSyncDirectoryUrl(String dirUrl) {
		mSyncDirectoryPath = dirUrl;
	}
	
	public String getSyncDirectoryUrl() {
		return mSyncDirectoryPath;
	}
	
	public int getCurrentAppsVersionCode() {
		return mVersionCode;
	}
	
	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener) {
		mOnlineSyncFinishedListener = listener;
	}
	
	
	public void startOnlineSync() {
		// Returns without notifying the listener, so only the running sync's outcome is reported.
		if (mIsIconDownloadInProgress || mIsDescriptorDownloadInProgress) {
			Log.d(LOG_TAG, "Already performing sync, refusing to do it once more");
			return; 
		}
		// check if we are connected to the internet
		if (!isConnectedToInternet()) {
			// Ends at once through processSyncFinish, which still deletes any leftover temp file
			// and calls the listener.
			processSyncFinish(SyncResult.SYNC_FAILED_NO_CONNECTION);
			return;
		}

		// The no-argument Handler binds to the looper of the calling thread, so download results
		// are processed on the thread that first started a sync, which must have a Looper.
		if (mHandler == null) mHandler = new DownloadFinishedHandler();
		
		if (mSyncDescriptorName != null && !mSyncDescriptorName.isEmpty()) {
			
			String remoteDescriptorName = makeSyncFileName(mSyncDescriptorName);
			String localDescriptorName = makeSyncTempFileName(mSyncDescriptorName);
	
			URL url;
			try {
				url = new URL(mSyncDirectoryPath + '/' + remoteDescriptorName);
			}
			catch (MalformedURLException exc) {
				Log.d(LOG_TAG, "I created malformed url !!! error: " + exc.getMessage());
				// A bad URL is reported as a missing descriptor, giving
				// SYNC_FAILED_APPS_FILE_NOT_FOUND.
				processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult.FAILED_FILE_NOT_FOUND);
				return;
			}
			
			URL[] urls = {url};
			String[] outputFiles = {localDescriptorName};
			mDescriptorDownloadThread = new HttpUrlDownloadThread(mContext, mHandler, DownloadFinishedHandler.DESCRIPTOR_DOWNLOAD, urls, outputFiles); 
			mDescriptorDownloadThread.start();
			// Setting the flag after start still precedes the result when this runs on the
			// handler's thread, since the message is handled only after this method returns.
			mIsDescriptorDownloadInProgress = true;
		}
		else {
			processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult.FAILED_FILE_NOT_FOUND);
		}
		
	}
	
	public void stopOnlineSync() {
		// Only raises the flags; a thread still downloading ends with FAILED_TERMINATED, which
		// arrives later through the handler as SYNC_FAILED_STOPPED.
		if (mIconsDownloadThread != null) mIconsDownloadThread.setTerminateFlag(true); 
		if (mDescriptorDownloadThread != null) mDescriptorDownloadThread.setTerminateFlag(true);
	}
	
	public boolean isStoppingSync() {
		return (mIconsDownloadThread != null && mIconsDownloadThread.isTerminating()) || (mDescriptorDownloadThread != null && mDescriptorDownloadThread.isTerminating());
	}
	
	private void finishThreads() {
		// Each worker posts its result as its last step, so by the time a result is handled the
		// joins return promptly; an interrupt just repeats the join.
		boolean retry = mDescriptorDownloadThread != null;
		while (retry) {
			try {
				mDescriptorDownloadThread.join();
				retry = false;
			} 
			catch (InterruptedException exc) {
				Log.d(LOG_TAG, "Interrupted exception! trying once more");
			}
		}
		
		retry = mIconsDownloadThread != null;
		while (retry) {
			try {
				mIconsDownloadThread.join();
				retry = false;
			} 
			catch (InterruptedException exc) {
				Log.d(LOG_TAG, "Interrupted exception! trying once more");
			}
		}
		
		// Clearing references and flags lets startOnlineSync accept a new sync.
		mDescriptorDownloadThread = null;
		mIconsDownloadThread = null;
		mIsDescriptorDownloadInProgress = false;       
		mIsIconDownloadInProgress = false;
	}
		
	public boolean isSyncInProgress() {
		return mIsDescriptorDownloadInProgress || mIsIconDownloadInProgress;
	}
	
	public boolean isIconDownloadInProgress() {
		return mIsIconDownloadInProgress;
	}
	
	private void startIconsDownload(RecommendedAppsXmlFileParser.ParsingResult res) {
		// see if anything can be downloaded - is there at least one new icon bitmap?
		if (res.appList == null) {
			Log.d(LOG_TAG, "this is odd: got empty apps list, returning");
			return;
		}
		
		int count;
		ArrayList<String> iconFileNames = new ArrayList<String>();
		// Only apps with an icon file name need a download; drawable names resolve locally.
		for (RecommendedApp app : res.appList) {
			if (app.iconBitmapFile != null) {
				iconFileNames.add(app.iconBitmapFile);
			}
		}
		
		count = iconFileNames.size();
		if (count == 0) {
			// No icons to fetch counts as icon success, so the saved list is applied straight
			// away.
			processIconsDownloadFinish(HttpUrlDownloadThread.DownloadResult.SUCCESS);
			return;
		}
			
		// prepare urls 
		URL[] urls = new URL[count];
		for (int i = 0; i < count; i++) { 
			try {
				// Each icon is fetched from the sync directory and saved under the same relative
				// name, where loadBitmap later reads it.
				urls[i] = new URL(mSyncDirectoryPath + '/' + iconFileNames.get(i));
			}
			catch (MalformedURLException exc) {
				Log.d(LOG_TAG, "got malformed url exception!");
				exc.printStackTrace();
				processIconsDownloadFinish(HttpUrlDownloadThread.DownloadResult.FAILED_FILE_NOT_FOUND);
				return;
			}
		}
		
		// prepare file names
		String[] files = new String[count]; 
		iconFileNames.toArray(files);
		
		mIconsDownloadThread = new HttpUrlDownloadThread(mContext, mHandler, DownloadFinishedHandler.ICONS_DOWNLOAD, urls, files);
		mIconsDownloadThread.start();
		mIsIconDownloadInProgress = true;
	}
	
	private void processDescriptorDownloadFinish(HttpUrlDownloadThread.DownloadResult res) {
		// Decides the outcome from the download result and the downloaded version code. With
		// current version 3, a file with version 5 gives SYNC_OK_NEW_APPS_AVAILABLE and starts the
		// icon phase, version 3 or lower gives SYNC_OK_NO_NEW_APPS, and version 0 or no app list
		// gives SYNC_FAILED_APPS_FILE_BAD_FORMAT.
		SyncResult syncResult = SyncResult.SYNC_FAILED_REASON_UNKNOWN;
		String newFileName = makeSyncTempFileName(mSyncDescriptorName);
		int newVersionCode = mVersionCode;
		RecommendedAppsXmlFileParser.ParsingResult parseRes = null;
		
		if (res == HttpUrlDownloadThread.DownloadResult.SUCCESS) {
			// actually load versionCode from the downloaded file to decide if we wanna replace
			// existing apps list with newly downloaded one
			InputStream istream;
			try {
				istream = mContext.openFileInput(newFileName);
				parseRes = RecommendedAppsXmlFileParser.parse(istream);
				
				// well we actually consider an empty xml with no apps - a parsing error
				if (parseRes != null) {
					if (parseRes.versionCode == 0 || parseRes.appList == null) {
						Log.d(LOG_TAG, "downloaded spec file is badly formatted or contains no apps");
						syncResult = SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT;
					}
					else {
						newVersionCode = parseRes.versionCode;
					}
				}
			}
			catch (FileNotFoundException exc) {
				Log.d(LOG_TAG, "didn't found downloaded file, strange...");
			}
			catch (RecommendedAppsXmlFileParser.RecommendedAppsParseException exc) {
				// This leaves SYNC_FAILED_REASON_UNKNOWN, which the download-success branch below
				// turns into SYNC_OK_NO_NEW_APPS.
				Log.d(LOG_TAG, "failed to parse downloaded file spec, assuming no updates!");
			}
		}
		else {
			// map download result codes to sync result codes
			switch (res) {
			case FAILED_FILE_NOT_FOUND : {
				syncResult = SyncResult.SYNC_FAILED_APPS_FILE_NOT_FOUND; 
				break; 
			}
			case FAILED_NO_CONNECTION : {
				syncResult = SyncResult.SYNC_FAILED_NO_CONNECTION; 
				break;
			}
			case FAILED_TERMINATED : {
				syncResult = SyncResult.SYNC_FAILED_STOPPED; 
				break;
			}
			}
		}
		
		// Failed downloads keep newVersionCode equal to mVersionCode, so only a parsed newer file
		// reaches this branch.
		if (newVersionCode > mVersionCode) {
			Log.d(LOG_TAG, "recommended apps update detected: " + mVersionCode + "=>" + newVersionCode);
			syncResult = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
		}
		else if (res == HttpUrlDownloadThread.DownloadResult.SUCCESS && syncResult != SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT) {
			Log.d(LOG_TAG, "recommended apps are up to date");
			syncResult = SyncResult.SYNC_OK_NO_NEW_APPS;
		}
		
		// Cleared before the icon phase starts, so isSyncInProgress then reflects only the icon
		// download.
		mIsDescriptorDownloadInProgress = false;
		
		if (syncResult == SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
			// Must be saved before startIconsDownload, which finishes the sync synchronously when
			// there are no icons to fetch.
			mSavedParseResult = parseRes;
			startIconsDownload(parseRes);
		}
		else {
			processSyncFinish(syncResult);
		}
	}
	
	private void processIconsDownloadFinish(HttpUrlDownloadThread.DownloadResult res) {
		SyncResult syncResult = SyncResult.SYNC_FAILED_REASON_UNKNOWN;
		
		// Only SUCCESS maps to SYNC_OK_NEW_APPS_AVAILABLE, the one result that makes
		// processSyncFinish apply the saved list.
		switch (res) {
		case SUCCESS : {
			syncResult = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
			break;
		}
		case FAILED_FILE_NOT_FOUND : {
			syncResult = SyncResult.SYNC_FAILED_ICON_FILE_NOT_FOUND;
			break;
		}
		case FAILED_NO_CONNECTION : {
			syncResult = SyncResult.SYNC_FAILED_NO_CONNECTION;
			break;
		}
		case FAILED_TERMINATED : {
			syncResult = SyncResult.SYNC_FAILED_STOPPED;
			break;
		}
		}
		
		mIsIconDownloadInProgress = false; 
		processSyncFinish(syncResult);
	}	
	
	private void processSyncFinish(SyncResult result) {

		String tempFile = makeSyncTempFileName(mSyncDescriptorName);
		
		// rename temp file back to main file if there are some updates
		if (result == SyncResult.SYNC_OK_NEW_APPS_AVAILABLE && mSavedParseResult != null) {
			// Loads the new list before the copy, so icons come from the files just downloaded;
			// the copy makes the next loadApps read this version.
			setAppsFromParseResult(mSavedParseResult);
			String mainFile = makeSyncFileName(mSyncDescriptorName);
			moveFileInAppDir(mContext, tempFile, mainFile);
		}
		else {
			// delete temp app file, if sync was unsuccessful or if we are not interested in updates
			mContext.deleteFile(tempFile);
		}
		
		// check if threads properly exited
		finishThreads();
		
		// Dropped so a later failed sync cannot apply a stale list.
		mSavedParseResult = null;
		
		if (mOnlineSyncFinishedListener != null) {
			// Called after the flags are reset, so the listener may start another sync.
			mOnlineSyncFinishedListener.onOnlineSyncFinished(result);
		}
	}
	
	private boolean isConnectedToInternet() {
		NetworkInfo ni = null;

		// get connection manager
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active network in state CONNECTED; a missing connectivity service
        // counts as offline.
        if (cm  != null) ni = cm.getActiveNetworkInfo();
        
        // check for active connection
        return (ni != null && ni.getState() == NetworkInfo.State.CONNECTED);
	}
	
	private static String makeSyncFileName(String syncDescriptorName) {
		return syncDescriptorName + ".xml";
	}
	
	private static String makeSyncTempFileName(String syncDescriptorName) {
		return syncDescriptorName + TEMP_FILE_SUFFIX + ".xml";
	}
	
	/**
	 * Copies rather than renames, deleting the source only after a full copy; if opening, reading
	 * or writing fails, the source stays and the method returns after logging.
	 */
	private static void moveFileInAppDir(Context context, String file, String newName) {
		try {
			FileInputStream is = context.openFileInput(file);
			FileOutputStream os = context.openFileOutput(newName, Context.MODE_PRIVATE);
			int buflen = 1024;
			byte[] buf = new byte[buflen];
			
			int read;
			while ((read = is.read(buf)) > 0) {
				os.write(buf, 0, read);
			}
			
			is.close();
			os.close();
		}
		catch (FileNotFoundException exc) {
			Log.d(LOG_TAG, "Failed to open file");
			exc.printStackTrace();
			return;
		}
		catch (IOException exc) {
			Log.d(LOG_TAG, "got io exception while moving " + file + " to " + newName + ": ");
			exc.printStackTrace();
			return;
		}
		
		// if opened files were successfully read/written - delete source file, coz everything was ok
		boolean res = context.deleteFile(file);
		if (!res) {
			Log.d(LOG_TAG, "warning: failed to delete source file while moving: " + file);
		}
	}

	
	
	private class DownloadFinishedHandler extends Handler {
		public static final int DESCRIPTOR_DOWNLOAD = 0;
		public static final int ICONS_DOWNLOAD = 1;
		
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the DownloadResult ordinal and what selects the phase; other what
			// values are ignored.
			HttpUrlDownloadThread.DownloadResult res = HttpUrlDownloadThread.DownloadResult.values()[msg.arg1];
			
			if (msg.what == DESCRIPTOR_DOWNLOAD) {
				processDescriptorDownloadFinish(res);
			}
			else if (msg.what == ICONS_DOWNLOAD) {
				processIconsDownloadFinish(res);
			}
		}	
	};	
	
}
