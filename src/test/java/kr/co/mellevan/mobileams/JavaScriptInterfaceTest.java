/*
 * Drives the web page's `device` bridge under Robolectric the way the page would, then checks what
 * it answers. Answers arrive as javascript: URLs loaded into the main activity's WebView, so each
 * test calls a bridge method, waits for the looper, and compares the last loaded URL. Dialogs and
 * toasts are read back through Robolectric's shadows. Started activities are read back the same
 * way. Every test gets a fresh activity, and the bridge is looked up from its WebView in setUp.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import kr.co.mellevan.mobileams.common.AMSTimePickerDialog;
import kr.co.mellevan.mobileams.common.CommProgressDialog;
import kr.co.mellevan.mobileams.web.JavaScriptInterface;
import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrCopyWithXCSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's `device` bridge, called as the page calls it, answering through javascript: URLs. Robolectric shows
 * windows on the main thread only, so the calls that open a dialog or toast are made there.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {
	private WebViewMainActivity mMain;
	private WebView mWeb;
	private JavaScriptInterface mDevice;

	@Before
	public void setUp() throws Exception {
		mMain = WebViewMainActivityTest.main().get();
		mWeb = mMain.findViewById(R.id.web_view);
		// The bridge is read from the WebView's registered interfaces under the name the page
		// uses, so the tests hit the same object the page reaches.
		mDevice = (JavaScriptInterface) shadowOf(mWeb).getJavascriptInterface("device");
	}

	/**
	 * Bridge answers reach the WebView through the main looper, so it is run for one second of
	 * virtual time before the last URL is read.
	 */
	private String page() {
		Launch.idle(1);
		return shadowOf(mWeb).getLastLoadedUrl();
	}

	/**
	 * Acts on whichever dialog was shown most recently, so it must follow the call that opened the
	 * dialog meant.
	 */
	private static void press(int pButton) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(pButton).performClick();
	}

	@Test
	public void progressDialogAndToast() throws Exception {
		BehindLicence.bridge(mDevice::startProgressDialog);
		Dialog aProgress = ShadowDialog.getLatestDialog();
		assertTrue(aProgress instanceof CommProgressDialog && aProgress.isShowing());
		BehindLicence.bridge(mDevice::stopProgressDialog);
		// Stopping hides the same dialog instance that starting showed, rather than opening
		// another.
		assertFalse(aProgress.isShowing());
		mDevice.showToastMessage("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void datePickerAnswersTheChosenDateOrNothingOnClear() throws Exception {
		mDevice.showDataPicker("2026-03-09", "fn_DateChosen", "date");
		DatePickerDialog aPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 11 is December and the answer carries 12.
		aPicker.getDatePicker().updateDate(2026, 11, 24);
		press(DatePickerDialog.BUTTON_POSITIVE);
		// The date's separators come back backslash-escaped, as 2026\-12\-24, followed by the
		// caller's tag 'date'.
		assertEquals("javascript:fn_DateChosen('2026\\-12\\-24','date')", page());
		mDevice.showDataPicker("", "fn_DateChosen", "date");
		// An empty starting date still opens the picker; the neutral button clears and answers an
		// empty string.
		press(DatePickerDialog.BUTTON_NEUTRAL);
		assertEquals("javascript:fn_DateChosen('','date')", page());
	}

	@Test
	public void timePickerAnswersTheTimeWithTwoDigitMinutesOrNothingOnClear() throws Exception {
		mDevice.showTimePicker("9:05", "fn_TimeChosen", "time");
		assertTrue(ShadowDialog.getLatestDialog() instanceof AMSTimePickerDialog);
		press(AlertDialog.BUTTON_POSITIVE);
		// With the shown time of 9:05, OK answers the hour padded to two digits and the colon
		// escaped: 09\:05.
		assertEquals("javascript:fn_TimeChosen('09\\:05','time')", page());
		mDevice.showTimePicker("", "fn_TimeChosen", "time");
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("javascript:fn_TimeChosen('','time')", page());
		// without an OK button of the caller's, OK hands the listener the time shown
		int[] aSet = new int[1];
		// The listener packs hour and minute into one int, hour*60+minute, so a single slot
		// records both.
		AMSTimePickerDialog aPlain = new AMSTimePickerDialog(mMain, (aView, aHour, aMinute) -> aSet[0] = aHour * 60 + aMinute, 9, 5, true);
		aPlain.show();
		aPlain.getTimePicker().setCurrentHour(14);
		press(AlertDialog.BUTTON_POSITIVE);
		// Only the hour was changed to 14, so the minute 5 survives: 14*60+5 = 845.
		assertEquals(14 * 60 + 5, aSet[0]);
	}

	@Test
	public void deviceAnswersSerialTypeAndLogonFlag() throws Exception {
		BehindLicence.bridge(() -> mDevice.getSKey("fn_SKey"));
		assertEquals("javascript:fn_SKey('" + android.os.Build.SERIAL + "')", page());
		BehindLicence.bridge(() -> mDevice.getDeviceType("fn_DeviceType"));
		// Under Robolectric the device type answer is 'P'.
		assertEquals("javascript:fn_DeviceType('P')", page());
		BehindLicence.bridge(() -> mDevice.setlogon("Y"));
		// The flag set by setlogon is what getlogon answers, so the two calls share state in the
		// bridge.
		BehindLicence.bridge(() -> mDevice.getlogon("fn_SessionResult"));
		assertEquals("javascript:fn_SessionResult('Y')", page());
	}

	@Test
	public void alertAnswersItsOwnCallbackWhateverTheyAskedMeanwhile() throws Exception {
		mDevice.showAlertDialog("Send", "Send it?", "Y", "fn_AlertAnswer");
		AlertDialog aAlert = (AlertDialog) ShadowDialog.getLatestDialog();
		// A bridge call made while the alert is open must not change which callback the alert
		// answers.
		BehindLicence.bridge(() -> mDevice.getDeviceType("fn_DeviceType"));
		aAlert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("javascript:fn_AlertAnswer('N')", page());
		mDevice.showAlertDialog("Note", "Done", "N", "fn_AlertAnswer");
		// With "N" as the third argument, the alert hides its negative button and offers only OK.
		assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("javascript:fn_AlertAnswer('Y')", page());
	}

	@Test
	public void callAndSmsOpenTheDialerAndTheMessenger() throws Exception {
		BehindLicence.bridge(() -> mDevice.callAndSendSMS("CALL", "0212345678", ""));
		Intent aDial = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, aDial.getAction());
		assertEquals("tel:0212345678", aDial.getDataString());
		// The type is given in lower case here and "CALL" in upper case above; both must open
		// their apps.
		BehindLicence.bridge(() -> mDevice.callAndSendSMS("sms", "01012345678", "hello"));
		Intent aSms = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, aSms.getAction());
		assertEquals("smsto:01012345678", aSms.getDataString());
		assertEquals("hello", aSms.getStringExtra("sms_body"));
	}

	@Test
	public void importCertOpensTheCopyFromAPc() throws Exception {
		BehindLicence.bridge(mDevice::importCert);
		ShadowActivity.IntentForResult aCopy = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(XecureSmartCertMgrCopyWithXCSActivity.class.getName(), aCopy.intent.getComponent().getClassName());
		// The certificate copy is started for a result, and the request code must be 72700.
		assertEquals(72700, aCopy.requestCode);
	}

	@Test
	public void mapSearchOpensTheMapAppOrItsStorePage() throws Exception {
		// The system refuses an intent that no installed app takes; the store is there.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent aStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.daum.android.map"));
		shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(aStore, new ResolveInfo());
		BehindLicence.bridge(() -> mDevice.searchDaumMap("Seoul City Hall"));
		assertEquals(aStore.getData(), shadowOf(mMain).getNextStartedActivity().getData());

		// Once the map app's scheme resolves, the same search opens the app directly, with the
		// space in the query encoded as %20.
		Intent aSearch = new Intent(Intent.ACTION_VIEW, Uri.parse("daummaps://search?q=Seoul%20City%20Hall"));
		shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(aSearch, new ResolveInfo());
		BehindLicence.bridge(() -> mDevice.searchDaumMap("Seoul City Hall"));
		assertEquals(aSearch.getData(), shadowOf(mMain).getNextStartedActivity().getData());
	}
}
