/*
 * Holds one recommended app's display data and builds it from plain values, from string resource
 * ids, or from names whose icon is resolved later. The third factory leaves the bitmap empty;
 * loadBitmap then fills it from a drawable resource name or, when no name is set, from a file in
 * the app's files directory.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class RecommendedApp {
	public Bitmap iconBitmap;
	public String iconBitmapResourceName;
	public String iconBitmapFile;
	public String name;
	public String description;
	public String link;
	
	public static RecommendedApp create(Bitmap bitmap, String name, String description, String link) {
		if (name == null) throw new IllegalArgumentException("app name can't be null");
		if (link == null) throw new IllegalArgumentException("app link can't be null");
		
		RecommendedApp a = new RecommendedApp();
		a.iconBitmap = bitmap;
		a.name = name;
		a.description = description;
		a.link = link;
		
		return a;
	}
	
	public static RecommendedApp create(Context context, int iconBitmapRId, int nameRId, int descrRId, int linkRId) {
		// Resource id 0 means absent: name and link are required, while icon and description are
		// optional.
		if (nameRId == 0) throw new IllegalArgumentException("app name can't be null");
		if (linkRId == 0) throw new IllegalArgumentException("app link can't be null");
		
		Bitmap bitmap = null;
		if (iconBitmapRId != 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), iconBitmapRId);
		}
		String name = context.getResources().getString(nameRId);
		String link = context.getResources().getString(linkRId);
		String descr = descrRId != 0 ? context.getResources().getString(descrRId) : null;
		
		return create(bitmap, name, descr, link);
	}
	
	public static RecommendedApp create(String iconBitmapResName, String iconBitmapFile, String name, String description, String link) {
		RecommendedApp a = create(null, name, description, link);
		a.iconBitmapFile = iconBitmapFile;
		a.iconBitmapResourceName = iconBitmapResName;
		return a;
	}
	
	public void loadBitmap(Context context) {
		if (this.iconBitmapResourceName != null) {
			// A set resource name takes precedence; if no drawable has that name the id is 0, the
			// bitmap stays unchanged and the file is not tried.
			int rid = context.getResources().getIdentifier(this.iconBitmapResourceName, "drawable", context.getPackageName());
			if (rid != 0) this.iconBitmap = BitmapFactory.decodeResource(context.getResources(), rid);
		}
		else if (this.iconBitmapFile != null) {
			// loading bitmap from our app directory
			String fullFilePath = context.getFilesDir().getAbsolutePath() + '/' + iconBitmapFile;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDensity = DisplayMetrics.DENSITY_HIGH; // treat the file as hdpi
			// Scales from 240 dpi to the screen's density; for example a 96-pixel-wide file
			// becomes 192 pixels on a 480 dpi screen.
			opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			// decodeFile yields null when the file is missing or undecodable, replacing any
			// previous bitmap.
			this.iconBitmap = BitmapFactory.decodeFile(fullFilePath, opt);
		}
	}
	
	private RecommendedApp() {
		// don't allow empty instances
	}
}
