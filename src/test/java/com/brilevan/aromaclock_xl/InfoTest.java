/*
 * Checks that the package's launch intent resolves to Info and that Info's main layout shows the
 * app description and then the install info as its first two children.
 */
package com.brilevan.aromaclock_xl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
	@Test
	public void launcherIconOpensInfoWithDescriptionAndHowToAddTheWidget()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Info.class.getName(), launch.getComponent().getClassName());

		Info info = Robolectric.buildActivity(Info.class, launch).setup().get();
		ViewGroup main = (ViewGroup)info.findViewById(R.id.main_layout);
		// Children are read by position, so reordering the layout breaks the test even when both
		// texts remain.
		assertEquals(info.getString(R.string.app_description), ((TextView)main.getChildAt(0)).getText().toString());
		assertEquals(info.getString(R.string.install_info_text), ((TextView)main.getChildAt(1)).getText().toString());
	}
}
