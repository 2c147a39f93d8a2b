/*
 * Runs the configuration screen shown while the clock widget is being added. It shows the
 * recommended apps view and starts its online sync. It returns RESULT_OK with the widget id only
 * when the add button is pressed. An analytics session opened in onCreate is closed in onDestroy.
 * Before that, onDestroy stops a sync that is still running and reports how long the screen stayed
 * open, whether the widget was added, and how the sync ended. mActivityStartTime and mWidgetAdded
 * carry state from onCreate and onClick into that final report.
 */
package com.brilevan.clockrecommendedappslib;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.recommendedappslib.RecommendedApp;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

public class PreviewActivity extends Activity implements View.OnClickListener, RecommendedAppsView.OnAppClickedListener 
{    
    public static final String LOG_TAG = "clockpreview";
    
    /**
     * Read from the launching intent. It is INVALID_APPWIDGET_ID when the extra is absent, and
     * stays 0 when the intent has no extras at all.
     */
    private int mAppWidgetId;                
    private Button mButtonAdd;
    private RecommendedAppsView mRecommendedView;
    private boolean mPutFakeApps;
    private long mActivityStartTime;
    /**
     * Set just before finish() so that the report sent from onDestroy can tell an added widget
     * from a cancelled one.
     */
    private boolean mWidgetAdded;
    private String mAppsSyncDescriptor;
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(getResources().getString(R.string.analytics_id), this);
        
        setContentView(R.layout.preview);              
        
        // Must run before the default apps resource is chosen, because it sets mPutFakeApps.
        parseExtras();                                        
        
        mButtonAdd = findViewById(R.id.button_add);
        mButtonAdd.setOnClickListener(this);
                           
        mAppsSyncDescriptor = getResources().getString(R.string.recommended_apps_sync_descriptor);
        
        // The extra "test_put_fake_apps" swaps in the fake app list as the default list, shown before
        // the sync when no synced list is stored.
        int defaultAppsXmlResource = mPutFakeApps ? R.raw.fake_apps : R.raw.default_apps;
        
        mRecommendedView = findViewById(R.id.recommended_apps);
        mRecommendedView.setOnAppClickedListener(this);
        // initApps must come before startSync, which does nothing while the view has no provider.
        mRecommendedView.initApps(mAppsSyncDescriptor, defaultAppsXmlResource);
        mRecommendedView.startSync();
        
        // Cancelled is the default, so leaving by any path other than the add button reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);                
               
        if(tracker!=null) {                    
        	String analyticsPage ="/" + RecommendedAppsView.getShortAppName(this) + "/previewPage";
            tracker.trackPageView(analyticsPage);
            mActivityStartTime = System.currentTimeMillis();
        }   
    }
    
    @Override 
    protected void onDestroy()
    {
    	super.onDestroy();
   	
    	boolean stoppedBecauseDestroyed = false;
        
        if(mRecommendedView!=null) {
            if(mRecommendedView.isSyncRunning()) {
                Log.d(LOG_TAG, "Activity is being destroyed, stop syncing...");
                mRecommendedView.stopSync();
                // The flag makes the report say SYNC_FAILED_STOPPED instead of the result stored
                // before the sync was interrupted.
                stoppedBecauseDestroyed = true;
            }
        }
    	
    	// Events are queued before dispatch() so that they go out with this session's final
    	// dispatch.
    	trackAnalyticsOnFinish(stoppedBecauseDestroyed);                
                  
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.dispatch();
        tracker.stopSession();
    }    
          
    public void onAppClicked(RecommendedApp app)
    {
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();        
        if(tracker!=null) {        	                    	                
            // The category is the sync descriptor string, the label is the app name, and the value
            // is always 0.
            tracker.trackEvent(mAppsSyncDescriptor, "OpenAppMarketPage", app.name, 0);
        }
    }
        
    private void parseExtras()
    {
        Intent intent = getIntent();            
        Bundle extras = intent.getExtras();
        
        if (extras != null) {               
        	
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);                    
            
            if(extras.getBoolean("test_put_fake_apps")) {
                Log.d(LOG_TAG, "test mode detected, asked to put fake apps, obeying");                
                mPutFakeApps = true;
            }
            
        } else { 
        	
            // Without extras there is no test flag, so the default apps are used.
            mPutFakeApps = false;
        }
        
    }
    
    public int getWidgetId()
    {
    	return mAppWidgetId;
    }
    
    /**
     * Only the add button registers this listener, so any click here means the user confirmed the
     * widget.
     */
    public void onClick(View v)
    {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        mWidgetAdded = true;
        
        finish();
    }        
    
    public RecommendedAppsView getRecommendedAppsView()
    {
    	return mRecommendedView;
    }
    
    public boolean isRecommendedAppsSyncRunning() 
    {
    	return mRecommendedView.isSyncRunning();
    }
          
    private void trackAnalyticsOnFinish(boolean stoppedBecauseDestroyed)
    {
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        if(tracker!=null && mRecommendedView!=null) {
        	
            long activityStopTime = System.currentTimeMillis();
            // The visit length in milliseconds, cast to int. For example, a 12,500 ms visit is
            // reported with the value 12500.
            int timeTrackingActivity = (int)(activityStopTime - mActivityStartTime);
            int timeTrackingSync = mRecommendedView.getLastSyncDuration();
            
            tracker.trackEvent("SyncStatistics", "PreviewPageClosed", mWidgetAdded ? "WidgetAddedToScreen":"WidgetAdditionCancelled", timeTrackingActivity);
            
            RecommendedAppsProvider.SyncResult lastSyncResult = mRecommendedView.getLastSyncResult();          
            if(stoppedBecauseDestroyed) {
                lastSyncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_STOPPED;
            }
            
            // A second event reports the sync outcome as its label and the sync duration in
            // milliseconds as its value.
            tracker.trackEvent("SyncStatistics", "SyncFinished", lastSyncResult.toString(), timeTrackingSync);                                   
        }
    }
    
}
