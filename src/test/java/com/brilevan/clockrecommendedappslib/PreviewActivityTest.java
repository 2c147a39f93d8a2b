/*
 * Drives PreviewActivity as the configure activity for widget id 7 and checks its clock preview,
 * its recommended-apps strip, the Add or cancel result and the lines logged under the tracker's
 * tag. Each test picks its network: noNetwork clears the active network, while serve starts a
 * local HTTP directory over a folder and points the http proxy properties at it. stopDirectory
 * undoes both after every test. awaitSync polls the sync flag while idling the main looper, and
 * strip reads the titles from the strip's two-row table.
 */
package com.brilevan.clockrecommendedappslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilevan.recommendedappslib.RecommendedAppsProvider.SyncResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import vendordirectory.RecommendedAppsDirectory;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest
{
	/**
	 * Titles the strip shows when no sync has replaced them, in display order.
	 */
	private static final List<String> DEFAULT_APPS = Arrays.asList("Sand Timer", "Sun Dial", "Tide Table", "Star Chart");
	private static final int WIDGET_ID = 7;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Used as the base name of the directory file (plus ".xml") and of the temp file (plus
	 * "-new.xml"), and as the event category when an app is tapped.
	 */
	private final String mDescriptor = mApp.getString(R.string.recommended_apps_sync_descriptor);
	private RecommendedAppsDirectory mDirectory;

	@After
	public void stopDirectory()
	{
		if (mDirectory != null) mDirectory.stop();
		// Cleared here as well because the last test sets these properties with no directory; if
		// left set, later HTTP requests would go to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void noNetwork()
	{
		// A null active network is what makes the sync report SYNC_FAILED_NO_CONNECTION.
		shadowOf((ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Serves the folder as the vendor's directory; with a descriptor, writes it there first. */
	private void serve(File folder, String descriptorXml) throws IOException
	{
		// A null descriptor leaves the folder as it is, so an empty temp folder makes the server
		// answer 404.
		if (descriptorXml != null) Files.write(new File(folder, mDescriptor + ".xml").toPath(), descriptorXml.getBytes());
		mDirectory = new RecommendedAppsDirectory(folder);
		mDirectory.useAsProxy();
	}

	private ActivityController<PreviewActivity> configure(boolean fakeApps)
	{
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)
				.putExtra("test_put_fake_apps", fakeApps);
		// setup runs create, start and resume, so the strip is built and a sync may already be
		// running when this returns.
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
	}

	private static PreviewActivity awaitSync(PreviewActivity activity) throws InterruptedException
	{
		// Stops after at most 1000 sleeps of 10 ms, about 10 seconds, and returns even if the sync
		// still runs, so later asserts would then fail.
		for (int i = 0; i < 1000 && activity.isRecommendedAppsSyncRunning(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static TableRow stripRow(PreviewActivity activity, int row)
	{
		// Child 1 of the recommended-apps view is a TableLayout; row 0 holds icons and row 1
		// titles, one column per app.
		return (TableRow)((TableLayout)activity.getRecommendedAppsView().getChildAt(1)).getChildAt(row);
	}

	/** The titles of the strip, each checked to stand under an icon that shows. */
	private static List<String> strip(PreviewActivity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < stripRow(activity, 1).getChildCount(); i++) {
			// Each icon must be a BitmapDrawable with a bitmap; any other drawable type fails with
			// ClassCastException.
			assertNotNull(((BitmapDrawable)((ImageView)stripRow(activity, 0).getChildAt(i)).getDrawable()).getBitmap());
			titles.add(((TextView)stripRow(activity, 1).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private static String analytics()
	{
		StringBuilder calls = new StringBuilder();
		// Joins every message under the tracker's tag, one per line, so tests can check an event
		// with contains.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) calls.append(item.msg).append('\n');
		return calls.toString();
	}

	@Test
	public void configureShowsClockAndDefaultAppsAndAddReturnsTheWidgetId()
	{
		noNetwork();
		ActivityController<PreviewActivity> controller = configure(false);
		PreviewActivity activity = controller.get();

		assertNotNull(activity.findViewById(R.id.preview_clock));
		assertEquals(DEFAULT_APPS, strip(activity));
		Button add = (Button)activity.findViewById(R.id.button_add);
		assertEquals("Add", add.getText().toString());

		add.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		// The page view and the close event are checked after destroy, the point where the close
		// event is expected to be logged.
		controller.pause().stop().destroy();
		assertTrue(analytics().contains("trackPageView /aromaclock_xl/previewPage"));
		assertTrue(analytics().contains("trackEvent SyncStatistics PreviewPageClosed WidgetAddedToScreen"));
	}

	@Test
	public void fakeAppsShowWithTheTestExtraAndLeavingWithoutAddCancels()
	{
		noNetwork();
		ActivityController<PreviewActivity> controller = configure(true);

		assertEquals(Arrays.asList("Fake App One", "Fake App Two", "Fake App Three", "Fake App Four"), strip(controller.get()));
		// Leaving by back with no Add is expected to give RESULT_CANCELED and a
		// WidgetAdditionCancelled event.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(analytics().contains("PreviewPageClosed WidgetAdditionCancelled"));
	}

	@Test
	public void tapOnAnAppIsTrackedAndOpensItsLinkForThisApp()
	{
		noNetwork();
		PreviewActivity activity = configure(false).get();

		stripRow(activity, 0).getChildAt(0).performClick();
		assertTrue(analytics().contains("trackEvent " + mDescriptor + " OpenAppMarketPage Sand Timer 0"));
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The expected link carries the app's id and a referrer naming this app.
		assertEquals(Uri.parse("http://apps.example/details?id=example.sandtimer&referrer=aromaclock_xl"), opened.getData());

		// From here startActivity throws when no activity resolves the intent, so the next tap
		// must go down the path that logs "failed to find".
		shadowOf(mApp).checkActivities(true);
		// A tap on a title in row 1 is handled like a tap on an icon in row 0.
		stripRow(activity, 1).getChildAt(1).performClick();
		assertTrue(analytics().contains("OpenAppMarketPage Sun Dial"));
		assertTrue(ShadowLog.getLogsForTag(PreviewActivity.LOG_TAG).stream().anyMatch(item -> item.msg.contains("failed to find")));
	}

	@Test
	public void syncWithNewAppsReplacesTheStripAndKeepsItForTheNextStart() throws Exception
	{
		serve(new File("stubs/recommended-apps"), null);
		PreviewActivity activity = awaitSync(configure(false).get());

		List<String> synced = Arrays.asList("Moon Phase", "Rain Radar", "Bird Song");
		assertEquals(SyncResult.SYNC_OK_NEW_APPS_AVAILABLE, activity.getRecommendedAppsView().getLastSyncResult());
		assertEquals(synced, strip(activity));

		noNetwork();
		// A fresh activity without network still shows the synced titles, so the sync result was
		// stored for the next start.
		assertEquals(synced, strip(configure(false).get()));
	}

	@Test
	public void failedOrEmptySyncKeepsTheStripAndLeavesNoTempFile() throws Exception
	{
		// Each case pairs a descriptor written to a fresh folder (null for none) with the expected
		// result: versionCode 1 gives no new apps, a version with no app entries is a bad format,
		// and an icon file absent from the folder fails.
		Object[][] cases = {
			{"<recommended-apps versionCode=\"1\"><app name=\"Old\" link=\"x\"/></recommended-apps>", SyncResult.SYNC_OK_NO_NEW_APPS},
			{null, SyncResult.SYNC_FAILED_APPS_FILE_NOT_FOUND},
			{"<recommended-apps versionCode=\"5\"/>", SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT},
			{"<recommended-apps versionCode=\"5\"><app iconFile=\"absent.png\" name=\"New\" link=\"x\"/></recommended-apps>", SyncResult.SYNC_FAILED_ICON_FILE_NOT_FOUND},
		};
		for (Object[] c : cases) {
			serve(Files.createTempDirectory("directory").toFile(), (String)c[0]);
			PreviewActivity activity = awaitSync(configure(false).get());
			// Each case stops its own server, since serve starts a new one for the next folder.
			mDirectory.stop();

			assertEquals(c[1], activity.getRecommendedAppsView().getLastSyncResult());
			assertEquals(DEFAULT_APPS, strip(activity));
			// Whatever the failure, the "-new.xml" temp file must not stay in the files dir.
			assertFalse(new File(mApp.getFilesDir(), mDescriptor + "-new.xml").exists());
		}

		noNetwork();
		// With no network the result is read without awaitSync, so it must be set before setup
		// returns.
		assertEquals(SyncResult.SYNC_FAILED_NO_CONNECTION, configure(false).get().getRecommendedAppsView().getLastSyncResult());
	}

	@Test
	public void aSecondStartWithoutNetworkLeavesTheRunningSyncAndClosingReportsStopped() throws Exception
	{
		PreviewActivity activity;
		// The socket never accepts, so a request sent through it as proxy connects into the
		// backlog and gets no reply, keeping the first sync running.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			ActivityController<PreviewActivity> controller = configure(false);
			activity = controller.get();
			assertTrue(activity.isRecommendedAppsSyncRunning());
			noNetwork();
			// A second start with no network while a sync runs must leave that sync running rather
			// than end it.
			activity.getRecommendedAppsView().startSync();
			assertTrue(activity.isRecommendedAppsSyncRunning());
			controller.pause().stop().destroy();
		}
		assertTrue(analytics().contains("trackEvent SyncStatistics SyncFinished SYNC_FAILED_STOPPED"));
		// Closing the socket at the end of the try ends the blocked request; waiting here keeps
		// the sync from running into the next test.
		awaitSync(activity);
	}
}
