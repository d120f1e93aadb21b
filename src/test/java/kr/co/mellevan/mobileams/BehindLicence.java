package kr.co.mellevan.mobileams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.nortevia.xecure.ui.crypto.XecureSmartFileUpload;

import kr.co.mellevan.mobileams.camera.AMSCameraActivity;
import kr.co.mellevan.mobileams.camera.AMSCameraView;
import kr.co.mellevan.mobileams.camera.AMSGalleryActivity;
import kr.co.mellevan.mobileams.web.JavaScriptInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * For the app's tests, which begin behind the refused licence check (no licence ships, so every screen of the app
 * shows dialog 101 and finishes): plays the other apps' part (V-Guard), the page's (its script calling the device
 * bridge) and the system's (the camera's surface, results handed back) on those screens, as the jobs behind the check
 * need. The start (Launch) does none of this.
 */
final class BehindLicence {
	private static android.os.HandlerThread sBridge;
	private static Object sBridgeOf;

	private BehindLicence() {
	}

	/**
	 * Plays V-Guard's part: if the screen started its scan (request 1), answers it with the given
	 * rooting_ck and virus_ck, then waits until the screen opens the next one or shows a new
	 * dialog. Returns whether V-Guard was asked.
	 */
	static boolean answerVGuard(Activity pActivity, String pRooting, String pVirus) throws InterruptedException {
		ShadowActivity.IntentForResult aScan = shadowOf(pActivity).peekNextStartedActivityForResult();
		if (aScan == null || !"kr.co.ittech.bank".equals(aScan.intent.getComponent().getPackageName())) {
			return false;
		}
		shadowOf(pActivity).getNextStartedActivityForResult();
		shadowOf(pActivity).getNextStartedActivity();
		Dialog aBefore = ShadowDialog.getLatestDialog();
		shadowOf(pActivity).receiveResult(aScan.intent, Activity.RESULT_OK, new Intent()
				.putExtra("rooting_ck", pRooting).putExtra("virus_ck", pVirus).putExtra("virus_count", "0"));
		Launch.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| shadowOf(pActivity).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != aBefore && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20);
		return true;
	}

	/**
	 * Calls the page's bridge (device, XecureWeb) as the page's script does: on the web view's own
	 * JavaBridge thread, not the UI thread; then runs the UI thread's work it posted.
	 */
	static void bridge(Runnable pCall) throws Exception {
		if (sBridgeOf != RuntimeEnvironment.getApplication()) { // one per test
			sBridgeOf = RuntimeEnvironment.getApplication();
			sBridge = new android.os.HandlerThread("JavaBridge");
			sBridge.start();
		}
		java.util.concurrent.FutureTask<Void> aCall = new java.util.concurrent.FutureTask<>(pCall, null);
		new android.os.Handler(sBridge.getLooper()).post(aCall);
		Launch.waitFor(aCall::isDone, 10);
		aCall.get();
		Launch.idle(1);
	}

	/** The page calls device.openCamera on its own thread (guid g1, ymd 20261217, field file1, manage number 10). */
	static void openCamera(Activity pMain, String pQuality, String pContinue) throws Exception {
		JavaScriptInterface aDevice = (JavaScriptInterface) shadowOf((WebView) pMain.findViewById(R.id.web_view))
				.getJavascriptInterface("device");
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new MediaStoreWithoutPhotos());
		Thread aPage = new Thread(() -> aDevice.openCamera(pQuality, "g1", "20261217", "file1", pContinue, "10", "fn_PhotoDone"));
		aPage.start();
		aPage.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The system's media store as the app finds it: no row for the app's own photos (they are not scanned), so a
	 * delete of one removes nothing (Robolectric's fake store refuses a delete that finds no row).
	 */
	static class MediaStoreWithoutPhotos extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri pUri, String[] pColumns, String pWhere, String[] pArgs, String pOrder) {
			return null;
		}

		@Override
		public String getType(android.net.Uri pUri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri pUri, android.content.ContentValues pValues) {
			return null;
		}

		@Override
		public int delete(android.net.Uri pUri, String pWhere, String[] pArgs) {
			return 0;
		}

		@Override
		public int update(android.net.Uri pUri, android.content.ContentValues pValues, String pWhere, String[] pArgs) {
			return 0;
		}
	}

	/** The camera screen the main screen started, its preview surface made as the system would. */
	static ActivityController<AMSCameraActivity> camera(Activity pParent) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult aStarted = shadowOf(pParent).getNextStartedActivityForResult();
		if (aStarted == null || !aStarted.intent.getComponent().getClassName().equals(AMSCameraActivity.class.getName())) {
			return null;
		}
		ActivityController<AMSCameraActivity> aCamera = keepOpen(Robolectric.buildActivity(AMSCameraActivity.class, aStarted.intent).setup());
		AMSCameraView aView = aCamera.get().findViewById(R.id.preview);
		for (android.view.SurfaceHolder.Callback aCallback : shadowOf(aView).getFakeSurfaceHolder().getCallbacks()) {
			aCallback.surfaceCreated(aView.getHolder());
		}
		shadowOf(aView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		return aCamera;
	}

	/** The camera focuses where the shutter asked it, shoots, and the screen works on the picture. */
	static void focus(AMSCameraActivity pCamera) throws InterruptedException {
		android.hardware.Camera aDevice = ((AMSCameraView) pCamera.findViewById(R.id.preview)).mCamera;
		if (shadowOf(aDevice).hasRequestedAutoFocus()) {
			int aToasts = ShadowToast.shownToastCount();
			while (shadowOf(pCamera).getNextStartedActivityForResult() != null) {
				// earlier screens' requests
			}
			shadowOf(aDevice).invokeAutoFocusCallback(true, aDevice);
			Launch.waitFor(() -> shadowOf(pCamera).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > aToasts, 20);
		}
	}

	/** The editor the camera opened; the camera is paused and stopped behind it. */
	static ActivityController<AMSGalleryActivity> gallery(ActivityController<AMSCameraActivity> pCamera) {
		ShadowActivity.IntentForResult aStarted = shadowOf(pCamera.get()).getNextStartedActivityForResult();
		if (aStarted == null || !aStarted.intent.getComponent().getClassName().equals(AMSGalleryActivity.class.getName())) {
			return null;
		}
		pCamera.pause().stop();
		ActivityController<AMSGalleryActivity> aGallery = keepOpen(Robolectric.buildActivity(AMSGalleryActivity.class, aStarted.intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
		return aGallery;
	}

	/**
	 * The photo screens begin behind the refused licence: the screen has shown dialog 101 and called finish(), and
	 * is kept open from there (the camera drops a shot taken on a finishing screen), so the job behind runs.
	 */
	static <A extends Activity> ActivityController<A> keepOpen(ActivityController<A> pScreen) {
		if (pScreen.get().isFinishing()) {
			ReflectionHelpers.setField(Activity.class, pScreen.get(), "mFinished", false);
		}
		return pScreen;
	}

	/** Hands the finished screen's result to the one under it as the system does: restart, result, resume. */
	static void giveBack(ActivityController<? extends Activity> pParent, Activity pChild) {
		pParent.restart();
		shadowOf(pParent.get()).receiveResult(pChild.getIntent(), shadowOf(pChild).getResultCode(), shadowOf(pChild).getResultIntent());
		pParent.resume();
	}

	/**
	 * The camera's result to the main screen, then the upload screen it opens; returns the javascript: URL the
	 * page's callback got.
	 */
	static String upload(Activity pMain, Activity pCamera) throws Exception {
		WebView aWeb = pMain.findViewById(R.id.web_view);
		String aBefore = shadowOf(aWeb).getLastLoadedUrl();
		Dialog aDialog = ShadowDialog.getLatestDialog();
		shadowOf(pMain).receiveResult(pCamera.getIntent(), shadowOf(pCamera).getResultCode(), shadowOf(pCamera).getResultIntent());
		BooleanSupplier aAnswered = () -> !aBefore.equals(shadowOf(aWeb).getLastLoadedUrl()) || ShadowDialog.getLatestDialog() != aDialog
				&& ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Intent[] aUpload = new Intent[1];
		Launch.waitFor(() -> {
			Intent aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (aNext != null && aNext.getComponent().getClassName().equals(XecureSmartFileUpload.class.getName())) {
				aUpload[0] = aNext;
			}
			return aUpload[0] != null || aAnswered.getAsBoolean();
		}, 20);
		if (aUpload[0] != null) {
			Launch.start(aUpload[0]);
		}
		Launch.waitFor(aAnswered, 20);
		return shadowOf(aWeb).getLastLoadedUrl();
	}
}
