/*
 * Tests the splash start-up under Robolectric against AMSServer and XASServer. Each case plays
 * V-Guard's answer through BehindLicence.answerVGuard and reads the outcome from the latest dialog
 * and from the intents the screens started. Tests change shared static state: the XAS registered
 * versions, the build digest, the AMS data folder, or a stopped AMS server. setUp records the XAS
 * values before any change, and tearDown puts them back and restarts AMS, so each test begins from
 * the same server state.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.xas.XecureAppShield;
import com.nortevia.xecure.ui.StartScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import servers.AMSServer;
import servers.XASServer;

/** The start-up: licence, V-Guard, the AMS server's XML files, the integrity check, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
	/**
	 * The XAS server's registered version list for this package as found before the test; tests
	 * overwrite it, and tearDown writes it back.
	 */
	private String mVersions;
	/**
	 * The build digest the XAS server holds before the test, kept for the same restore.
	 */
	private String mBuild;

	@Before
	public void setUp() throws Exception {
		AMSServer.start();
		XASServer.start();
		mVersions = XASServer.sApps.getProperty("kr.co.mellevan.mobileams");
		mBuild = XASServer.sBuildDigest;
		Launch.installVGuard();
	}

	@After
	public void tearDown() throws Exception {
		// A test may point the AMS server at a temp copy or stop it; resetting sData before start
		// makes the restarted server serve the shared files again.
		AMSServer.sData = AMSServer.DATA;
		AMSServer.start();
		XASServer.sApps.setProperty("kr.co.mellevan.mobileams", mVersions);
		XASServer.sBuildDigest = mBuild;
		// Cleared after every test so that a value set during one run is not seen by the next.
		XecureAppShield.getInstance().UPDATE_RESULT = false;
	}

	/** Starts the splash screen and plays V-Guard's answer. */
	private Activity splash(String pRooting) throws Exception {
		Activity aSplash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The test fails here if answerVGuard returns false; pRooting is its first answer value,
		// "Y" in the rooted-device case and "N" elsewhere.
		assertTrue(BehindLicence.answerVGuard(aSplash, pRooting, "N"));
		return aSplash;
	}

	private static Intent nextStarted(Activity pActivity) {
		// A start made through the activity is recorded on its own shadow, and one made through
		// the application context only on the application's, so both queues are looked at; null
		// means neither has another intent.
		Intent aNext = shadowOf(pActivity).getNextStartedActivity();
		return aNext != null ? aNext : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The started activity of that class, passing over the others started before it. */
	private static Intent started(Class<? extends Activity> pClass) {
		Intent aNext;
		// Each intent read is removed from the queue, so screens passed over here cannot be found
		// by a later call. For a queue of StartScreen then WebViewMainActivity,
		// started(WebViewMainActivity) returns the second and drops the first; null means the
		// queue ran out first.
		do {
			aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (aNext != null && !aNext.getComponent().getClassName().equals(pClass.getName()));
		return aNext;
	}

	private static String dialogMessage() {
		// Reads the message view of the latest dialog of any kind, so it serves the licence dialog
		// as well as the AlertDialogs.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void startUpReachesTheMainScreenWithItsStartPage() throws Exception {
		// Built without splash() because the licence dialog is checked before V-Guard is answered.
		Activity aSplash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The capture SDK refuses the licence: dialog 101, and the screen finishes (its onCreate goes on).
		assertEquals(aSplash.getString(R.string.dalrinex_error_101), dialogMessage());
		assertTrue(aSplash.isFinishing());
		assertTrue(BehindLicence.answerVGuard(aSplash, "N", "N"));

		// started() passes over any screens started before the main one.
		Activity aMain = Launch.start(started(WebViewMainActivity.class));
		WebView aWeb = aMain.findViewById(R.id.web_view);
		assertEquals(aMain.getString(R.string.start_page_url), shadowOf(aWeb).getLastLoadedUrl());
	}

	@Test
	public void rootedDeviceClosesTheApp() throws Exception {
		// Cleared first so the emptiness check below sees only requests made during this test.
		AMSServer.sRequests.clear();
		Activity aSplash = splash("Y");
		assertTrue(aSplash.isFinishing());
		assertNull(nextStarted(aSplash));
		// A rooted answer must end start-up before any request reaches the AMS server.
		assertTrue(AMSServer.sRequests.isEmpty());
	}

	@Test
	public void declinedRequiredUpdateClosesTheApp() throws Exception {
		File aData = copyOfServerData();
		File aVersion = new File(aData, "Base/Config/AppVersionInfo.xml");
		// String.replace changes every occurrence: the version value goes from 1.0 to 1.0.1, and
		// every value="N" in the file becomes value="Y".
		Files.writeString(aVersion.toPath(), Files.readString(aVersion.toPath())
				.replace("value=\"1.0\"", "value=\"1.0.1\"").replace("value=\"N\"", "value=\"Y\""));
		// Set only after the copy is written; tearDown sets it back to DATA.
		AMSServer.sData = aData;
		Activity aSplash = splash("N");
		assertEquals("A new version is available. Update now?", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining the update ends the splash without starting another screen.
		assertTrue(aSplash.isFinishing());
		assertNull(nextStarted(aSplash));
	}

	@Test
	public void serverDownStopsOnTheSplashWithItsDialog() throws Exception {
		// tearDown restarts the stopped server for the next test.
		AMSServer.stop();
		Activity aSplash = splash("N");
		assertEquals("네트웍 연결상태가 좋지 않습니다. 잠시 후 다시 시도해주세요.", dialogMessage());
		assertNull(nextStarted(aSplash));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The splash stays until the dialog's positive button is pressed, and only then finishes.
		assertTrue(aSplash.isFinishing());
	}

	@Test
	public void olderRegisteredVersionUpdatesTheModuleThenStartsAgain() throws Exception {
		// Lists the app's version 1.0 together with a later 1.1, as one comma-separated value.
		XASServer.sApps.setProperty("kr.co.mellevan.mobileams", "1.0,1.1");
		splash("N");
		// The process then ends (under Robolectric it goes on, so later screens may follow).
		Launch.start(started(StartScreen.class));
		// Lets the update screen's queued work run before the splash's restart is looked for.
		Launch.idle(2);
		assertNotNull(started(SplashScreenActivity.class));
	}

	@Test
	public void unregisteredVersionStopsOnTheSplashWithTheIntegrityError() throws Exception {
		// The list then holds only 0.9, which leaves out the app's version 1.0.
		XASServer.sApps.setProperty("kr.co.mellevan.mobileams", "0.9");
		splash("N");
		assertEquals("This app version is not registered.\n앱을 종료합니다.", dialogMessage());
		assertNull(started(WebViewMainActivity.class));
		assertNull(started(StartScreen.class));
	}

	@Test
	public void appFileOtherThanTheRegisteredBuildStopsOnTheSplash() throws Exception {
		XASServer.sBuildDigest = "0".repeat(64); // the server registered another build
		splash("N");
		assertEquals("This app version is not registered.\n앱을 종료합니다.", dialogMessage());
		assertNull(started(WebViewMainActivity.class));
	}

	/** A copy of the server's XML files, to change one. */
	private static File copyOfServerData() throws Exception {
		// Only Base/Config is copied, each file under its own name, into a new temp folder.
		File aConfig = new File(Files.createTempDirectory("ams").toFile(), "Base/Config");
		aConfig.mkdirs();
		for (File aFile : new File(AMSServer.DATA, "Base/Config").listFiles()) {
			Files.copy(aFile.toPath(), new File(aConfig, aFile.getName()).toPath());
		}
		return aConfig.getParentFile().getParentFile();
	}
}
