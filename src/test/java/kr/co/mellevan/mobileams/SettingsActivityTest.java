/*
 * Drives the settings screen under Robolectric. After setup its finishing flag is cleared, each
 * button is clicked in turn and the latest alert dialog's message is compared, and back must
 * finish the screen.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings of the menu (APP101): the app version and device dialogs, back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void showsTheAppVersionAndTheDeviceThenGoesBack() {
		SettingsActivity aSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(aSettings).resetIsFinishing(); // the refused licence finished it; its code runs on behind
		aSettings.findViewById(R.id.btn_app_version).performClick();
		assertEquals("Version : 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		aSettings.findViewById(R.id.btn_device_info).performClick();
		// The expected text is built from Build.MODEL and Build.VERSION.RELEASE as Robolectric
		// reports them, so it follows the emulated device.
		assertEquals("모델명 : " + Build.MODEL + "\nOS 버전 : " + Build.VERSION.RELEASE,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		aSettings.findViewById(R.id.btn_back).performClick();
		// Back has to set the finishing flag again, since it was cleared after setup.
		assertTrue(aSettings.isFinishing());
	}
}
