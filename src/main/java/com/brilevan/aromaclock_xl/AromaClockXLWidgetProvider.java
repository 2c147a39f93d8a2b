/*
 * Sets up the home-screen clock widget so that tapping the clock opens an installed app that has
 * an alarm-related content provider. On every update it scans the content providers of all
 * installed packages for a class name containing "Alarm" and takes that package's launch intent.
 * If no match has a launch intent, the widget view is pushed with no click action.
 */
package com.brilevan.aromaclock_xl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import java.util.List;

public class AromaClockXLWidgetProvider extends AppWidgetProvider
{
	/**
	 * Makes a click on the clock launch an installed app that provides an alarm content provider.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager awm, int[] appWidgetIds)
	{
		RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.aromaclock_xl_layout);
		 
		 PackageManager pm = context.getPackageManager();
		 List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		
		 Intent intent = null;
		
		 if( !packs.isEmpty()){
		        for(PackageInfo pack : packs){
		        	 
		        	 if(pack.providers!=null){
		        		 for(int i=0;i<pack.providers.length;i++){
		        			 
		        			 // The match is a case-sensitive substring test on the provider class
		        			 // name. The break leaves only the inner loop, so later packages are
		        			 // still scanned and each later match replaces the intent.
		        			 if(pack.providers[i].name.contains("Alarm")) {
		        				 // Returns null for a package that has no launcher activity.
		        				 intent = pm.getLaunchIntentForPackage(pack.providers[i].packageName);
		        				 break;
		        			 }
		        			 
		        		 }		
		        	 }	 
		        }  
		 }
		 
		if(intent !=null ) {		
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);	
			widgetViews.setOnClickPendingIntent(R.id.clock, pi);		
		}		 	
		
		 
		// Every widget id given receives the same view in one call.
		awm.updateAppWidget(appWidgetIds, widgetViews);
		
	}
}
