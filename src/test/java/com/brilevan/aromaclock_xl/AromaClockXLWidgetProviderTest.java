/*
 * Checks the widget provider's clock click under Robolectric for widget ids 1 and 2. placeWidgets
 * binds both ids to the provider and sends one update broadcast, after which the shadow
 * AppWidgetManager holds each widget's inflated view. One test installs a package with a content
 * provider and a launcher activity and expects a clock click to start that activity for every
 * widget. The other installs nothing and expects each clock view to exist with no click listener.
 */
package com.brilevan.aromaclock_xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AromaClockXLWidgetProviderTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * getViewFor on this shadow returns a view only for ids that placeWidgets has bound and
	 * updated.
	 */
	private final ShadowAppWidgetManager mHost = shadowOf(AppWidgetManager.getInstance(mApp));
	private final int[] mIds = {1, 2};

	/** Does the host's part: binds the widget ids to the provider and sends the update broadcast. */
	private void placeWidgets()
	{
		for (int id : mIds) {
			// Binding comes before the broadcast so the manager knows the provider of each id when
			// it stores the views.
			AppWidgetManager.getInstance(mApp).bindAppWidgetIdIfAllowed(id, new ComponentName(mApp, AromaClockXLWidgetProvider.class));
		}
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(mApp.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mIds));
		// Broadcasts are delivered on the main looper, so it must be idled before any test reads a
		// widget view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clockClickOpensTheInstalledAlarmApp()
	{
		PackageInfo alarms = new PackageInfo();
		alarms.packageName = "example.alarms";
		ProviderInfo provider = new ProviderInfo();
		provider.packageName = alarms.packageName;
		provider.name = "example.alarms.AlarmProvider";
		alarms.providers = new ProviderInfo[] {provider};
		// The package gets a provider entry here and, below, a MAIN/LAUNCHER activity; the click
		// is expected to resolve to that activity.
		shadowOf(mApp.getPackageManager()).installPackage(alarms);
		ComponentName alarmsActivity = new ComponentName(alarms.packageName, "example.alarms.Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(alarmsActivity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(alarmsActivity, launcher);

		placeWidgets();

		for (int id : mIds) {
			// getNextStartedActivity removes the intent it returns, so each pass checks only the
			// start caused by this widget's click.
			mHost.getViewFor(id).findViewById(R.id.clock).performClick();
			assertEquals(alarmsActivity, shadowOf(mApp).getNextStartedActivity().getComponent());
		}
	}

	@Test
	public void withNoAlarmAppTheClockHasNoClickAndWidgetsStillUpdate()
	{
		placeWidgets();

		for (int id : mIds) {
			View clock = mHost.getViewFor(id).findViewById(R.id.clock);
			assertNotNull(clock);
			// The view still exists, so the update ran for both ids even though no activity
			// matched.
			assertFalse(clock.hasOnClickListeners());
		}
	}
}
