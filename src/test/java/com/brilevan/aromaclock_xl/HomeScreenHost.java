/*
 * Runs the whole path against the local HTTP directory, with id 1 used for the configure intent,
 * the Add result and the binding. Shared state is the JVM's http proxy properties: useAsProxy sets
 * them before the configure activity starts its sync, and stop clears them once the sync is over.
 * The activity's result is only printed; the widget is then bound and updated as a host would do
 * after an OK result.
 */
package com.brilevan.aromaclock_xl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilevan.clockrecommendedappslib.PreviewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import vendordirectory.RecommendedAppsDirectory;

/**
 * The start: does the home screen's part in Robolectric. It opens the launcher activity, places one
 * widget through the configure activity of the widget's provider xml, with the recommended-apps
 * directory stand-in serving the sync, sends the update broadcast, and prints what each screen shows.
 * Run by the README's start command (-Dtest=HomeScreenHost); "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenHost
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity info = Robolectric.buildActivity(Info.class, launch).setup().get();
		ViewGroup main = (ViewGroup)info.findViewById(R.id.main_layout);
		System.out.println("== Info (" + launch.getComponent().getShortClassName() + ")");
		// Each child of the main layout is cast to TextView, so any other child type throws
		// ClassCastException.
		for (int i = 0; i < main.getChildCount(); i++) System.out.println(((TextView)main.getChildAt(i)).getText());

		ComponentName provider = new ComponentName(app, AromaClockXLWidgetProvider.class);
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
		// The receiver's metaData is filled only when GET_META_DATA is passed; it holds the
		// resource id of the appwidget-provider xml.
		XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the first start tag, the root element, whose android:configure attribute names
		// the configure activity class.
		while (xml.next() != XmlPullParser.START_TAG) { }
		String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");

		RecommendedAppsDirectory directory = new RecommendedAppsDirectory(new File("stubs/recommended-apps"));
		directory.useAsProxy();
		int widgetId = 1;
		// The widget id travels as an extra and comes back in the result intent after Add.
		Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, configureIntent).setup().get();
		// Polls at most 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper so
		// results the sync posts are delivered; it exits early once no sync runs.
		for (int i = 0; i < 1000 && preview.isRecommendedAppsSyncRunning(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Stopping also clears the proxy properties, so later requests in this JVM no longer go
		// through the server.
		directory.stop();
		System.out.println("== " + preview.getTitle() + " (" + configure + "), sync: " + preview.getRecommendedAppsView().getLastSyncResult());
		// Child 1 of the recommended-apps view is a TableLayout whose row 1 holds the titles, as
		// the strip helper in PreviewActivityTest reads it.
		TableRow titles = (TableRow)((TableLayout)preview.getRecommendedAppsView().getChildAt(1)).getChildAt(1);
		for (int i = 0; i < titles.getChildCount(); i++) System.out.println("recommended: " + ((TextView)titles.getChildAt(i)).getText());
		preview.findViewById(R.id.button_add).performClick();
		System.out.println("Add -> result " + shadowOf(preview).getResultCode() + ", widget id "
				+ shadowOf(preview).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// The id is bound only after Add, so the update broadcast below finds a provider for it.
		AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(widgetId, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup widget = (ViewGroup)shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		System.out.println("== Widget " + widgetId + ": clock shown " + (widget.findViewById(R.id.clock) != null)
				+ ", opens an alarm app " + widget.findViewById(R.id.clock).hasOnClickListeners()
				+ ", text \"" + ((TextView)widget.findViewById(R.id.text_hint)).getText() + "\"");
	}
}
