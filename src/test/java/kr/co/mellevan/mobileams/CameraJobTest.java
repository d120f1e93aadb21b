/*
 * Drives the document-photo job from end to end under Robolectric with native graphics, so bitmaps
 * are really encoded, decoded and measured. Each test reaches the main screen by answering the
 * splash screen's V-Guard scan. It then has the page call device.openCamera and shoots the picture
 * held in ShadowDocumentCamera.sPicture. From there, BehindLicence's helpers follow the editor,
 * the upload and the page callback. Before every test, the local AMS, XAS and gateway servers are
 * started and the XecureSmart singletons are reset.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.xecure.XecureSmart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import kr.co.mellevan.mobileams.camera.AMSCameraActivity;
import kr.co.mellevan.mobileams.camera.AMSCameraView;
import kr.co.mellevan.mobileams.camera.AMSGalleryActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;
import servers.AMSServer;
import servers.GatewayServer;
import servers.XASServer;
import shadows.ShadowDocumentCamera;

/** The document photo: the page's device.openCamera, the camera, ERIS, the editor, the upload and the page callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobTest {
	@Before
	public void setUp() throws Exception {
		AMSServer.start();
		XASServer.start();
		GatewayServer.start();
		// main() asserts that the splash screen asked V-Guard, so this must run before any test
		// builds the splash screen.
		Launch.installVGuard();
		// process-wide singletons; each test has a new application
		ReflectionHelpers.setStaticField(XecureSmart.class, "mUniqueXecureSmartInstance", null);
		ReflectionHelpers.setStaticField(XecureSmartManager.class, "mInstance", null);
		// Tests that need another picture overwrite this after setUp and before the shutter is
		// pressed.
		ShadowDocumentCamera.sPicture = Files.readAllBytes(new File("stubs/data/camera/document.jpg").toPath());
	}

	/**
	 * This class runs in a sandbox of its own (native graphics), whose server classes are not the other classes':
	 * it takes its servers down so that theirs serve their settings.
	 */
	@AfterClass
	public static void tearDownClass() {
		AMSServer.stop();
		XASServer.stop();
	}

	/** The main screen after the start-up (which reads the disabled-device list 1003). */
	private static Activity main() throws Exception {
		Activity aSplash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertTrue(BehindLicence.answerVGuard(aSplash, "N", "N"));
		Intent aNext;
		// Drains the started intents in order, discarding those for other screens, until it
		// reaches the main web screen's intent.
		do {
			aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!aNext.getComponent().getClassName().equals(WebViewMainActivity.class.getName()));
		return Launch.start(aNext);
	}

	/** The shutter, the camera's shot, and the editor it opens (null when none opens). */
	private static ActivityController<AMSGalleryActivity> shoot(ActivityController<AMSCameraActivity> pCamera) throws Exception {
		pCamera.get().findViewById(R.id.btn_shutter).performClick();
		// The click asks the camera to autofocus; focus answers that request, and the shot follows
		// from it.
		BehindLicence.focus(pCamera.get());
		// Returns null when the shot opened no editor, as happens when no page is found or the
		// device is offline.
		return BehindLicence.gallery(pCamera);
	}

	private static void tap(Activity pScreen, int pId) throws InterruptedException {
		pScreen.findViewById(pId).performClick();
		// Waits for the screen to finish so that its result code is set before it is handed back.
		Launch.waitFor(pScreen::isFinishing, 5);
	}

	/** Shoots the document, saves it unedited and hands the results back: the page URL the upload ends in. */
	private static String photo(Activity pMain, ActivityController<AMSCameraActivity> pCamera) throws Exception {
		ActivityController<AMSGalleryActivity> aGallery = shoot(pCamera);
		tap(aGallery.get(), R.id.btn_save);
		// The editor's result goes to the camera first; upload then hands the camera's own result
		// to the main screen.
		BehindLicence.giveBack(pCamera, aGallery.get());
		assertEquals(Activity.RESULT_OK, shadowOf(pCamera.get()).getResultCode());
		return BehindLicence.upload(pMain, pCamera.get());
	}

	/**
	 * The guid, ymd and field id are the ones BehindLicence.openCamera passes, so only the file
	 * names vary between runs.
	 */
	private static String callback(String pFileNames) {
		return "javascript:fn_PhotoDone({\"Guid\":\"g1\",\"FileName\":\"" + pFileNames
				+ "\",\"Ymd\":\"20261217\",\"FileFieldId\":\"file1\"});";
	}

	@Test
	public void photoIsCorrectedUploadedAndHandedToThePage() throws Exception {
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "1500", "N");
		String aPage = photo(aMain, BehindLicence.camera(aMain));
		// Pulls the generated file name out of the URL, so the equality below checks every other
		// part exactly.
		String aName = aPage.replaceAll(".*\"FileName\":\"([^\"]+)\".*", "$1");
		assertEquals(callback(aName), aPage);
		// The gateway stores the upload in a folder named by the ymd, with the guid and an
		// underscore before the file name.
		byte[] aFile = Files.readAllBytes(new File(GatewayServer.UPLOADS, "20261217/g1_" + aName).toPath());
		Bitmap aStored = BitmapFactory.decodeByteArray(aFile, 0, aFile.length);
		// the page warped out of the picture, turned upright, resized to A4 (480 x 480·√2), black and white
		assertEquals(480, aStored.getWidth());
		// 480 × √2 ≈ 678.8, which comes out as 678.
		assertEquals(678, aStored.getHeight());
		// OR-ing with 0x0F0F0F sets the low four bits of each colour channel. The pixel therefore
		// equals opaque white only if every channel is at least 0xF0 (240), so paper that is
		// almost white passes and grey does not.
		assertEquals(Color.WHITE, aStored.getPixel(40, 500) | 0x0F0F0F);
	}

	@Test
	public void pictureWithoutAPageIsTakenAgain() throws Exception {
		// A plain grey 640 × 480 JPEG has no page edges in it; it replaces the document picture
		// for this test only.
		Bitmap aWall = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		aWall.eraseColor(Color.rgb(64, 68, 72));
		ByteArrayOutputStream aJpeg = new ByteArrayOutputStream();
		aWall.compress(Bitmap.CompressFormat.JPEG, 80, aJpeg);
		ShadowDocumentCamera.sPicture = aJpeg.toByteArray();
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "640", "N");
		ActivityController<AMSCameraActivity> aCamera = BehindLicence.camera(aMain);
		// No editor opens, and the camera stays live for another try.
		assertNull(shoot(aCamera));
		assertEquals("No document found. Take the photo again.", ShadowToast.getTextOfLatestToast());
		assertTrue(aCamera.get().findViewById(R.id.btn_shutter).isEnabled());
		assertTrue(shadowOf(((AMSCameraView) aCamera.get().findViewById(R.id.preview)).mCamera).isPreviewing());
	}

	@Test
	public void shotOfflineShowsTheNoticeAndKeepsTheApp() throws Exception {
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "1500", "N");
		ActivityController<AMSCameraActivity> aCamera = BehindLicence.camera(aMain);
		// The network is dropped after the camera screen opens and before the shot is taken.
		shadowOf(aMain.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertNull(shoot(aCamera));
		assertEquals("오!! 노!!", ShadowToast.getTextOfLatestToast());
		// The failure must not kill the app's process.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void editorCancelGoesBackToTheCameraAndSaveKeepsTheBrightness() throws Exception {
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "1500", "N");
		ActivityController<AMSCameraActivity> aCamera = BehindLicence.camera(aMain);
		ActivityController<AMSGalleryActivity> aGallery = shoot(aCamera);
		tap(aGallery.get(), R.id.btn_cancel);
		BehindLicence.giveBack(aCamera, aGallery.get());
		// Cancel returns to a camera that is still running, rather than finishing it.
		assertFalse(aCamera.get().isFinishing());
		assertTrue(aCamera.get().findViewById(R.id.btn_shutter).isEnabled());

		aGallery = shoot(aCamera);
		tap(aGallery.get(), R.id.btn_dark);
		tap(aGallery.get(), R.id.btn_save);
		assertEquals(Activity.RESULT_OK, shadowOf(aGallery.get()).getResultCode());
		// the white page at 0.8 brightness
		Bitmap aSaved = ((AMSApplication) aGallery.get().getApplication()).getBitmap();
		// 255 × 0.8 = 204 on the white page; the delta of 2 allows for rounding.
		assertEquals(204, Color.red(aSaved.getPixel(40, 400)), 2);
	}

	@Test
	public void twoContinuousShotsAreJoinedInOneCallback() throws Exception {
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "1500", "Y");
		String aFirst = photo(aMain, BehindLicence.camera(aMain));
		// With continuous mode set to "Y", the app asks this question after the first upload, and
		// the positive button opens the camera again.
		AlertDialog aAsk = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Take another photo?", ((TextView) aAsk.findViewById(android.R.id.message)).getText().toString());
		aAsk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		photo(aMain, BehindLicence.camera(aMain));
		// The first upload gives the page no callback; the callback waits until the shots are
		// over.
		assertFalse(aFirst.contains("fn_PhotoDone"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After the negative answer to the second question, the one callback carries both file
		// names joined by '$'.
		shadowOf(Looper.getMainLooper()).idle();
		String aPage = shadowOf((android.webkit.WebView) aMain.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertTrue(aPage, aPage.matches("javascript:fn_PhotoDone\\(\\{\"Guid\":\"g1\",\"FileName\":\"IMG_\\d+\\.jpg\\$IMG_\\d+\\.jpg\",.*"));
	}

	@Test
	public void uploadErrorShowsItsDialogAndNoCallback() throws Exception {
		Activity aMain = main();
		BehindLicence.openCamera(aMain, "1500", "N");
		// a gateway that cannot be reached, as the upload's gateway setting may name
		XecureSmartManager.getInstance().setXgateAddr("127.0.0.1:1:1");
		// When the upload fails, the page gets no callback.
		assertFalse(photo(aMain, BehindLicence.camera(aMain)).contains("fn_PhotoDone"));
		String aMessage = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// the code in decimal, as the core gave it, not in binary
		assertTrue(aMessage, aMessage.startsWith("에러코드 : " + XecureSmart.getInstance().LastErrCode() + "\n"));
		assertTrue(aMessage, aMessage.endsWith("\nThe upload failed."));
	}

	@Test
	public void deviceOnTheDisabledListGetsNoCamera() throws Exception {
		Activity aMain = main();
		// The model and release are changed after start-up, so they are checked against the
		// disabled list when the camera is opened.
		ShadowBuild.setModel("sm-x000");
		ShadowBuild.setVersionRelease("4.4.2");
		BehindLicence.openCamera(aMain, "1500", "N");
		assertEquals("The camera cannot be used on this device.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// No camera screen was started.
		assertNull(BehindLicence.camera(aMain));
	}
}
