/*
 * Shows a title banner above a two-row table that holds one column per recommended app, with icons
 * in the top row and names in the bottom row. initApps creates the provider and registers this
 * view for the provider's sync-finished callback. It then loads the stored or default apps and
 * draws them at once. startSync begins an online refresh. When the refresh finishes, the callback
 * records the result and stop time and redraws the table. Tapping an icon or a name first notifies
 * the listener, then opens the app's link with ACTION_VIEW.
 */
package com.brilevan.clockrecommendedappslib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilevan.recommendedappslib.RecommendedApp;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

/**
 * Displays the list of recommended apps, refreshed by an online sync.
 */
public class RecommendedAppsView extends LinearLayout 
implements View.OnClickListener, RecommendedAppsProvider.OnlineSyncFinishedListener
{
	public interface OnAppClickedListener {		
		void onAppClicked(RecommendedApp app);
	}		
	
	private RecommendedAppsProvider mProvider;	
	private Context mContext;
	private TableLayout mTableLayout;
	private OnAppClickedListener mAppClickedListener;
	/**
	 * Times in milliseconds. mSyncStopTime stays 0 until a sync finishes, and getLastSyncDuration
	 * reads 0 as "not finished yet".
	 */
	private long mSyncStartTime, mSyncStopTime;
	/**
	 * Starts as SYNC_FAILED_REASON_UNKNOWN and is reset to it by every startSync, so a sync that
	 * never reports back is not given an earlier result.
	 */
	private RecommendedAppsProvider.SyncResult mLastSyncResult;
	
	public RecommendedAppsView(Context context) 
	{   
        super(context);
        init(context);
    }

    public RecommendedAppsView(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    	init(context);
    }
    
    public int getAppsCount()
    {
    	// Returns 0 before initApps has created the provider.
    	return mProvider != null ? mProvider.getAppsCount() : 0;
    }
    
    private void init(Context context)
    {
    	mContext = context;
    	mLastSyncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_REASON_UNKNOWN;
    	setOrientation(LinearLayout.VERTICAL);    	    	    	
    	mTableLayout = new TableLayout(context);
    	
    	// Makes all app columns share the width equally.
    	mTableLayout.setStretchAllColumns(true);    	

    	TextView bannerView = new TextView(context);
    	bannerView.setText(R.string.recommended_apps_view_title);    	
    	bannerView.setGravity(Gravity.CENTER_HORIZONTAL);
    	bannerView.setTextColor(Color.WHITE);    	
    	bannerView.setPadding(0, 0, 0, 3);
    	
    	addView(bannerView);
    	addView(mTableLayout);
    }
    
    public void initApps(String syncDescriptorName, int defaultAppsResId)
    {    	    
    	mProvider = new RecommendedAppsProvider(mContext, syncDescriptorName);    	    
    	mProvider.setOnlineSyncFinishedListener(this);
    	// The apps load from the last synced file, or else the given raw resource, and are drawn at
    	// once, before any online sync.
    	mProvider.loadApps(defaultAppsResId);
    	updateApps();
    }
    
    public void startSync()
    {
    	if(mProvider!=null) {
    		mLastSyncResult = RecommendedAppsProvider.SyncResult.SYNC_FAILED_REASON_UNKNOWN;
        	mSyncStartTime = System.currentTimeMillis();
    		mProvider.startOnlineSync();
    	}    	
    }
    
    public void stopSync()
    {
    	if(mProvider!=null) {
    		mProvider.stopOnlineSync();
    	}    	
    }
    
    public void setOnAppClickedListener(OnAppClickedListener listener)
    {
    	mAppClickedListener = listener;
    } 
    
    public RecommendedAppsProvider getProvider()
    {
    	return mProvider;
    }
    
    private void updateApps()
    {
    	final int appsCount = getAppsCount();    	
    	
    	// An empty list returns early and leaves any table already drawn as it was.
    	if(appsCount==0) {
    		return;
    	}
    	
    	TableRow  topRow, bottomRow; 
    	
    	// the table holds exactly an icon row and a title row once filled
    	boolean addViews = mTableLayout.getChildCount()!=2;
    	
    	// The first fill creates both rows. Later fills reuse the two existing rows and empty
    	// them, so a redraw after a sync replaces the columns instead of stacking new rows.
    	if(addViews) {
    		topRow = new TableRow(mContext);    		
    	} else {
    		topRow = (TableRow)mTableLayout.getChildAt(0);
    	}
    	
    	if(addViews) {
    		bottomRow = new TableRow(mContext);
    	} else {
    		bottomRow = (TableRow)mTableLayout.getChildAt(1);
    	}
    	
    	topRow.setGravity(Gravity.CENTER);
    	bottomRow.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	if(!addViews) {
    		topRow.removeAllViews();
    		bottomRow.removeAllViews();
    	}
    	
    	final float scale = getResources().getDisplayMetrics().density;    	
    	// Converts 2 dp to pixels with rounding. At density 1.5 this gives 3.5 truncated to 3 px,
    	// and at density 2 it gives 4.5 truncated to 4 px.
    	final int padding = (int)(2*scale + 0.5f);
    		    	
    	for(int i=0; i<appsCount; ++i) {
    		
    		RecommendedApp app = mProvider.getApp(i);
    		    		    		    		    		    	
    		ImageView icon = new ImageView(mContext);
    		icon.setScaleType(ImageView.ScaleType.CENTER);
    		icon.setImageBitmap(app.iconBitmap);       		    		
    		icon.setPadding(padding, padding, padding, 0);    		    		
    		// The tag carries the app to onClick, which is shared by every icon and name.
    		icon.setTag(app);
    		icon.setOnClickListener(this);
    		
    		TextView title = new TextView(mContext);
    		title.setTextSize(12.f);
    		title.setTextColor(Color.WHITE);
    		// The name is parsed as HTML, so markup in it is rendered rather than shown as text.
    		title.setText(Html.fromHtml(app.name));    		    		    		
    		title.setGravity(Gravity.CENTER_HORIZONTAL);
    		title.setPadding(padding, 0, padding, padding);
    		title.setTag(app);    		 
    		title.setOnClickListener(this);
    		
    		topRow.addView(icon);   				
    		bottomRow.addView(title);
    	}
    	
    	if(addViews) {
    		mTableLayout.addView(topRow);
    		mTableLayout.addView(bottomRow);
    	}
    	
    	setBackgroundResource(R.drawable.fon);
    }

	public void onClick(View v) 
	{
		// Views without an app tag are ignored.
		if(v.getTag()!=null) {
			
			RecommendedApp app = (RecommendedApp)v.getTag();
			
			if(mAppClickedListener!=null) {
				// The listener runs before the activity is started, so the click is reported even
				// when no activity can open the link.
				mAppClickedListener.onAppClicked(app);
			}
			
			Intent intent = createIntentForApp(app);
			
			try {
	    	   mContext.startActivity(intent);
	       }
	       catch (ActivityNotFoundException e) {
	    	   // A link that no installed activity can handle is logged and otherwise ignored.
	    	   Log.d(PreviewActivity.LOG_TAG, "warning! failed to find acitivity to handle recommended app link");
	       }
		}
	}
	
	public boolean isSyncRunning()
	{
		// Requires initApps to have run first, because the provider is used without a null check.
		return mProvider.isSyncInProgress();
	}
	
    public static String getShortAppName(Context ctx) 
    {
    	final String app = ctx.getPackageName();	    
	    final String[] packages = app.split("\\.");
	    // For "com.brilevan.aromaclock_xl" this gives "aromaclock_xl"; a name with no dot gives
	    // null.
	    return packages.length > 1 ? packages[packages.length - 1] : null;
    }
    
	public Intent createIntentForApp(RecommendedApp app)
	{
		final String short_name = getShortAppName(getContext());
		// String.replace swaps every "APPNAME" in the link. For example, in package
		// com.brilevan.aromaclock_xl it becomes "aromaclock_xl". With no short name, the link is
		// used unchanged.
		String final_link = short_name!=null ? app.link.replace("APPNAME", short_name) : app.link;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(final_link));
	}
	
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult result)
	{	
		Log.d(PreviewActivity.LOG_TAG, "sync finished with result: " + result.toString());
		mLastSyncResult = result;
		mSyncStopTime = System.currentTimeMillis();
		// Redraws with the list the provider now holds after the sync.
		updateApps();
	}
	
	public int getLastSyncDuration()
	{
		// If no sync has finished yet, the time is measured up to now, and that moment is kept for
		// any later calls.
		if(mSyncStopTime==0) {
			mSyncStopTime = System.currentTimeMillis();
		}
		
		// For example, a start at 1000 and a stop at 4200 give 3200 ms.
		return (int)(mSyncStopTime - mSyncStartTime);
	}
	
	public RecommendedAppsProvider.SyncResult getLastSyncResult()
	{
		return mLastSyncResult;
	}
}
