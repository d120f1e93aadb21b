/*
 * Robolectric tests for the screen-capture SDK: its data file handling, the folder watch that
 * deletes screenshots, and the checks that close a Screen activity when a capture app is running,
 * the device is rooted or it charges over USB. Every construction of DalrinexSecureCapture in this
 * class goes through ShadowBehindLicence, including the constructions the Screen activities make.
 * That shadow lets the real constructor fail its licence check and then runs initList itself. The
 * SDK keeps its observer list, count and running flag in static fields, so setUp stops and clears
 * them before each test; anything left set would change the next test's outcome.
 */
package com.dalrinex.m.screen.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import com.dalrinex.m.screen.app.DalrinexSecureActivityTest.Screen;
import com.dalrinex.m.screen.capture.license.InvalidSDKDataException;
import com.dalrinex.m.screen.capture.license.NoLatestDataException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The checks behind the licence: each test begins where a passed licence check would go on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DalrinexSecureCaptureTest.ShadowBehindLicence.class)
public class DalrinexSecureCaptureTest {
	/**
	 * Runs DalrinexSecureCapture's constructor, whose licence check refuses every app, and then goes
	 * on behind that check as the constructor does (initList).
	 */
	@Implements(DalrinexSecureCapture.class)
	public static class ShadowBehindLicence {
		/**
		 * Robolectric fills this with the instance under construction, and both the real
		 * constructor and initList run on that same object.
		 */
		@RealObject
		DalrinexSecureCapture mCapture;

		/**
		 * Replaces the Context constructor for every new DalrinexSecureCapture in this class. The
		 * real constructor is expected to throw. If it returns instead, the AssertionError is an
		 * Error and not a RuntimeException, so it escapes the catch below and fails the test.
		 */
		@Implementation
		protected void __constructor__(Context pContext) throws Exception {
			try {
				Shadow.invokeConstructor(DalrinexSecureCapture.class, mCapture, ClassParameter.from(Context.class, pContext));
				throw new AssertionError("licence passed");
			} catch (RuntimeException e) {
				// The real constructor's exception arrives wrapped, so its cause is checked. A
				// failure for any reason other than the missing licence file fails here rather
				// than being passed over.
				assertEquals("NO_LICENSE_FILE", e.getCause().getMessage());
			}
			try {
				// initList is reached by name through reflection, so renaming it breaks every test
				// here at run time, not at compile time.
				ReflectionHelpers.callInstanceMethod(mCapture, "initList");
			} catch (RuntimeException e) {
				// The reflective call wraps whatever initList throws. Unwrapping it lets tests
				// assert on the SDK's own IOException or InvalidSDKDataException, as
				// noDataFileAndAnInvalidOne does.
				throw (Exception) e.getCause();
			}
		}
	}

	/**
	 * Robolectric sets up a new application for each test, so saved() points at a file no earlier
	 * test has written.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** The SDK's watch state is process-wide: each test starts with none. */
	@Before
	public void setUp() {
		// Observers left over from an earlier test would still react to file events, so they are
		// stopped before the list is dropped.
		List<CaptureObserver> aObservers = ReflectionHelpers.getStaticField(DalrinexSecureCapture.class, "fileObserverList");
		if (aObservers != null) {
			aObservers.forEach(CaptureObserver::stopWatching);
		}
		ReflectionHelpers.setStaticField(DalrinexSecureCapture.class, "fileObserverList", null);
		ReflectionHelpers.setStaticField(DalrinexSecureCapture.class, "count", 0);
		ReflectionHelpers.setStaticField(DalrinexSecureCapture.class, "isRunning", false);
		// Each test starts with debug mode off and exception device mode on; only the
		// rooted-device test turns the latter off before planting its su file.
		FSSConfigure.setDebugMode(false);
		FSSConfigure.setExceptionDeviceMode(true);
	}

	/**
	 * Builds the XML the SDK reads, with one revision, the single folder /Shots/ and pApps as the
	 * app list text. For example, data(2, "newapp") gives Revision 2 and AppList newapp.
	 */
	private static byte[] data(int pRevision, String pApps) {
		return ("<DalrinexSecureData><Revision>" + pRevision + "</Revision><FolderList>/Shots/</FolderList><AppList>"
				+ pApps + "</AppList></DalrinexSecureData>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The copy the SDK keeps in the app's files directory. updateData writes it, and the
	 * constructor reads it and can overwrite it.
	 */
	private File saved() {
		return new File(mContext.getFilesDir(), "DalrinexSecureData.xml");
	}

	@Test
	public void higherRevisionWinsAndIsWrittenBackAndUpdatesTakeOnlyNewer() throws Exception {
		// A saved file of revision 0 is laid down first. Constructing then replaces it with the
		// asset byte for byte, so the asset's revision is the higher of the two.
		FSSConfigure.updateData(mContext, data(0, "oldapp"));
		new DalrinexSecureCapture(mContext);
		try (InputStream aAsset = mContext.getAssets().open("DalrinexSecureData.xml")) {
			assertArrayEquals(aAsset.readAllBytes(), Files.readAllBytes(saved().toPath()));
		}
		// Revision 1 is refused as not newer than what is now saved, and plain text without the
		// XML form is refused as invalid data.
		assertThrows(NoLatestDataException.class, () -> FSSConfigure.updateData(mContext, data(1, "newapp")));
		assertThrows(InvalidSDKDataException.class, () -> FSSConfigure.updateData(mContext, "Revision=2".getBytes()));
		// Revision 2 is accepted, and a fresh construction reads its app list, which now holds
		// newapp alone.
		FSSConfigure.updateData(mContext, data(2, "newapp"));
		String[] aApps = ReflectionHelpers.getField(new DalrinexSecureCapture(mContext), "captureAppList");
		assertArrayEquals(new String[] {"newapp"}, aApps);
	}

	@Test
	public void noDataFileAndAnInvalidOne() throws Exception {
		// Assets are looked up through the system resources here, so the constructor finds no data
		// file in either place and fails with NO_DATA_FILE.
		Context aNoAssets = new ContextWrapper(mContext) {
			@Override
			public Resources getResources() {
				return Resources.getSystem();
			}
		};
		IOException e = assertThrows(IOException.class, () -> new DalrinexSecureCapture(aNoAssets));
		assertEquals("NO_DATA_FILE", e.getMessage());
		// A saved copy in key=value text instead of XML makes the same constructor fail on parsing
		// rather than on a missing file.
		Files.write(saved().toPath(), "Revision=1;FolderList=/Shots/;AppList=x".getBytes());
		assertThrows(InvalidSDKDataException.class, () -> new DalrinexSecureCapture(aNoAssets));
	}

	@Test
	public void screenshotInAWatchedFolderIsDeletedUntilTheLastScreenGoes() throws Exception {
		// Two screens are set up so that destroying one still leaves another, and the watch must
		// outlive the first destroy.
		ActivityController<Screen> aFirst = Robolectric.buildActivity(Screen.class).setup();
		ActivityController<Screen> aSecond = Robolectric.buildActivity(Screen.class).setup();
		// The first observer in the list watches this folder: its event alone is what removes the
		// file.
		File aShot = new File(Environment.getExternalStorageDirectory() + "/Pictures/Screenshots/shot.png");
		Files.write(aShot.toPath(), new byte[] {1});
		List<CaptureObserver> aObservers = ReflectionHelpers.getStaticField(DalrinexSecureCapture.class, "fileObserverList");
		// Robolectric's FileObserver reports no CLOSE_WRITE: the test plays the system's part.
		aObservers.get(0).onEvent(FileObserver.CLOSE_WRITE, "shot.png");
		// Idling the main looper runs any work the event posted before the file and the screen are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(aShot.exists());
		// The second, newer screen records exactly one prevented capture.
		assertEquals(1, aSecond.get().mPrevented);
		aFirst.destroy();
		// After the first destroy, a fresh instance still reports the watch as running.
		assertTrue(new DalrinexSecureCapture(mContext).isRunning());
		aSecond.destroy();
		// The last destroy stops the watch on a separate thread kept in a static field. Joining
		// that thread makes the final isRunning check wait for the stop to finish.
		Thread aStop = ReflectionHelpers.getStaticField(DalrinexSecureCapture.class, "mStopThread");
		aStop.join();
		assertFalse(new DalrinexSecureCapture(mContext).isRunning());
	}

	@Test
	public void runningCaptureAppClosesTheScreen() {
		// The ActivityManager shadow reports a running service from this package. The Screen set
		// up next closes once and finishes.
		ActivityManager.RunningServiceInfo aService = new ActivityManager.RunningServiceInfo();
		aService.service = new ComponentName("com.example.screenrecorder", "com.example.screenrecorder.Recorder");
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(aService));
		Screen aScreen = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(1, aScreen.mClosed);
		assertTrue(aScreen.isFinishing());
	}

	@Test
	public void rootedDeviceClosesTheScreenUnlessItIsAnExceptionDevice() throws Exception {
		// With exception device mode on, as setUp leaves it, a Screen is not closed.
		assertFalse(Robolectric.buildActivity(Screen.class).setup().get().isFinishing());
		FSSConfigure.setExceptionDeviceMode(false);
		// An empty su file is written, and below it becomes the only path the root check looks at.
		File aSu = new File(mContext.getFilesDir(), "su");
		Files.write(aSu.toPath(), new byte[0]);
		// Only create runs at first, so the activity's capture field exists and RootFilesPath can
		// be replaced before start, which is where the screen gets closed.
		ActivityController<Screen> aController = Robolectric.buildActivity(Screen.class).create();
		DalrinexSecureCapture aCapture = ReflectionHelpers.getField(aController.get(), "capture");
		aCapture.RootFilesPath = new String[] {aSu.getPath()};
		assertTrue(aController.start().get().isFinishing());
		assertEquals(1, aController.get().mClosed);
	}

	@Test
	public void usbChargingClosesTheScreen() {
		Screen aScreen = Robolectric.buildActivity(Screen.class).setup().get();
		// The broadcast carries only EXTRA_PLUGGED set to USB. Idling the main looper delivers it
		// before the screen is checked.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, aScreen.mClosed);
		assertTrue(aScreen.isFinishing());
	}
}
