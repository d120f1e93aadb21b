/*
 * Exercises the certificate-sharing screens from start to finish. Each test opens a screen with
 * Robolectric and reads the twelve-character authentication code it shows. It then plays the PC's
 * side with HTTP requests to the local XCS server under that code. Import tests upload a base64
 * certificate and key set before tapping import, and export tests tap export, then download what
 * the phone put on the server and compare bytes. The helpers code, alert and confirm run the main
 * looper until the background work shows its result, so each test calls them in the order the
 * screen reaches those states.
 */
package com.nortevia.xecurecertshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrCopyWithXCS;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportSelectWithXCS;
import com.nortevia.xecure.ui.xcs.XecureSmartCertMgrExportWithXCS;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecurecertshare.sample.XCSExportSelectCertificate;
import com.nortevia.xecurecertshare.sample.XCSMain;
import com.nortevia.xecurecertshare.sample.XCSTestExportCertificate;
import com.nortevia.xecurecertshare.sample.XCSTestImportCertificate;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import servers.XCSServer;

/**
 * The cert-share screens against the XCS server stand-in; the PC's part (its pages' requests) is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class XCSCertShareTest {
	/**
	 * Directory, relative to the working directory, holding the test user's signCert.der and
	 * signPri.key; the export test, file and download all read from it.
	 */
	static final String USER1 = "stubs/data/certs/user1/";

	@Before
	public void setUp() throws Exception {
		XCSServer.start();
		// Stores the server's base address under "url" in the "xcs" preferences before any test
		// builds a screen; commit writes it synchronously, and the SDK screens are built without
		// an address extra.
		RuntimeEnvironment.getApplication().getSharedPreferences("xcs", 0).edit().putString("url", XCSServer.BASE).commit();
	}

	@Test
	public void sdkCopyImportsTheSetThePcSent() throws Exception {
		// setup() drives the activity through create, start and resume, after which code() waits
		// for the code fields to fill.
		XecureSmartCertMgrCopyWithXCS aCopy = Robolectric.buildActivity(XecureSmartCertMgrCopyWithXCS.class).setup().get();
		String aCode = code(aCopy, R.id.GetAuthenticationcode_Import1);
		// The body is text lines of name=base64 joined by a newline; status 200 is required before
		// the phone side is asked to import.
		assertEquals(200, pc("POST", aCode, ("SignCert.der=" + file("signCert.der") + "\nSignPri.key=" + file("signPri.key")).getBytes(StandardCharsets.US_ASCII), null));
		aCopy.findViewById(R.id.ImportCertificatebutton).performClick();
		// confirm taps the alert's positive button and returns the result code the activity
		// finished with.
		assertEquals(Activity.RESULT_OK, confirm(aCopy));
		// The imported certificate must now appear in the tree text that getCertTree returns; the
		// same number is expected in the sample import's success message.
		assertTrue(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains("0001234567890"));
	}

	@Test
	public void sdkCopyWithoutUploadFails() throws Exception {
		XecureSmartCertMgrCopyWithXCS aCopy = Robolectric.buildActivity(XecureSmartCertMgrCopyWithXCS.class).setup().get();
		code(aCopy, R.id.GetAuthenticationcode_Import1);
		aCopy.findViewById(R.id.ImportCertificatebutton).performClick();
		// With nothing uploaded under the code, the import must end with result code 12000 instead
		// of RESULT_OK.
		assertEquals(12000, confirm(aCopy));
	}

	@Test
	public void sdkExportSendsTheChosenCertificate() throws Exception {
		// Imports the user's certificate and key into CertMgr first so the selection list has an
		// entry to pick; 0 is the required return value.
		assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, USER1 + "signCert.der", USER1 + "signPri.key", null, null));
		XecureSmartCertMgrExportSelectWithXCS aSelect = Robolectric.buildActivity(XecureSmartCertMgrExportSelectWithXCS.class).setup().get();
		ListView aList = aSelect.getListView();
		// populateItems makes the ListView create its rows, without which performItemClick(0) has
		// no first row to select.
		shadowOf(aList).populateItems();
		shadowOf(aList).performItemClick(0);
		// The item click starts the password window; its intent is kept both to build that window
		// and later to hand its result back.
		Intent aAsk = shadowOf(aSelect).getNextStartedActivity();
		SignCertPasswordWindowWithXecureKeypad aPassword = Robolectric.buildActivity(SignCertPasswordWindowWithXecureKeypad.class, aAsk).setup().get();
		XKEditText aField = (XKEditText) aPassword.findViewById(R.id.password_edittext);
		// With focus set, the opener takes the click branch; the driver waits until the branch
		// taken has started the keypad screen for a result.
		shadowOf(aPassword).setCurrentFocus(aField);
		XKKeypadDriver aKeypad = new XKKeypadDriver(aPassword, () -> {
			if (aField.hasFocus())
				aField.performClick();
			else
				aField.requestFocus();
		});
		aKeypad.type("abcd1234!");
		aKeypad.close();
		// Delivers the password window's result to the selection screen by hand, after which the
		// selection starts the export screen whose intent is read next.
		shadowOf(aSelect).receiveResult(aAsk, shadowOf(aPassword).getResultCode(), shadowOf(aPassword).getResultIntent());
		Intent aExportIntent = shadowOf(aSelect).getNextStartedActivity();
		XecureSmartCertMgrExportWithXCS aExport = Robolectric.buildActivity(XecureSmartCertMgrExportWithXCS.class, aExportIntent).setup().get();
		String aCode = code(aExport, R.id.GetAuthenticationcode_Export1);
		aExport.findViewById(R.id.ExportCertificatebutton).performClick();
		alert(); // the PC fetches the set while the phone shows its success
		assertArrayEquals(Files.readAllBytes(Paths.get(USER1, "signCert.der")), download(aCode, "SignCert.der"));
		// The key file must equal the mKeyDER bytes the selection screen put in the export intent,
		// not the key file on disk.
		assertArrayEquals(aExportIntent.getByteArrayExtra("mKeyDER"), download(aCode, "SignPri.key"));
		// The success alert was already up before the downloads; only confirming it now finishes
		// the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, confirm(aExport));
	}

	@Test
	public void sampleImportShowsTheSubject() throws Exception {
		Activity aImport = sampleChild(R.id.ImportCertificate, XCSServer.BASE);
		String aCode = code(aImport, R.id.GetAuthenticationcode_Import1);
		pc("POST", aCode, ("SignCert.der=" + file("signCert.der") + "\nSignPri.key=" + file("signPri.key")).getBytes(StandardCharsets.US_ASCII), null);
		aImport.findViewById(R.id.ImportCertificatebutton).performClick();
		// The success alert's message must contain the number that the SDK import test also finds
		// in the certificate tree.
		assertTrue(alert().contains("0001234567890"));
		assertEquals(Activity.RESULT_OK, confirm(aImport));
	}

	@Test
	public void sampleImportWithoutServerEndsInTheCodeFailureThatXCSMainLogs() throws Exception {
		XCSMain aMain = Robolectric.buildActivity(XCSMain.class).setup().get();
		// Port 1 on the loopback address is given so the code request fails; no code is read, and
		// the screen goes straight to its result alert.
		Activity aImport = sampleChild(aMain, R.id.ImportCertificate, "http://127.0.0.1:1/xcs");
		int aResult = confirm(aImport);
		// The screen must finish with 100000; handing that to XCSMain must produce a log line
		// under tag XecureCertShare containing "ErrorCode : 3001".
		assertEquals(100000, aResult);
		// The import screen's own intent is the one XCSMain started, which receiveResult uses as
		// the request.
		shadowOf(aMain).receiveResult(aImport.getIntent(), aResult, null);
		assertTrue(ShadowLog.getLogsForTag("XecureCertShare").stream().anyMatch(l -> l.msg.contains("ErrorCode : 3001")));
	}

	@Test
	public void sampleExportSendsTheChosenSetOnly() throws Exception {
		XCSExportSelectCertificate aSelect = (XCSExportSelectCertificate) sampleChild(R.id.ExportCertificate, XCSServer.BASE);
		// Taps both select buttons and then next; the export screen's intent carries the chosen
		// certificate as a base64 CertString extra.
		aSelect.findViewById(R.id.GPKISelect).performClick();
		aSelect.findViewById(R.id.NPKISelect).performClick();
		aSelect.findViewById(R.id.next_button).performClick();
		Intent aIntent = shadowOf(aSelect).getNextStartedActivity();
		XCSTestExportCertificate aExport = Robolectric.buildActivity(XCSTestExportCertificate.class, aIntent).setup().get();
		String aCode = code(aExport, R.id.GetAuthenticationcode_Export1);
		aExport.findViewById(R.id.ExportCertificatebutton).performClick();
		alert();
		// The extra is decoded with the MIME decoder, which tolerates line breaks, and must equal
		// the uploaded SignCert.der byte for byte.
		assertArrayEquals(Base64.getMimeDecoder().decode(aIntent.getStringExtra("CertString")), download(aCode, "SignCert.der"));
		// No KmCert.der was sent under the code, so the PC's request for it must get 404.
		assertEquals(404, pc("GET", aCode + "/KmCert.der", null, null));
		assertEquals(Activity.RESULT_OK, confirm(aExport));
	}

	private static Activity sampleChild(int pButton, String pUrl) throws Exception {
		// Builds a fresh XCSMain for tests that do not need to see its result handling.
		return sampleChild(Robolectric.buildActivity(XCSMain.class).setup().get(), pButton, pUrl);
	}

	/** On XCSMain, enters the server address and taps the button; the screen it opens. */
	private static Activity sampleChild(XCSMain pMain, int pButton, String pUrl) throws Exception {
		((EditText) pMain.findViewById(R.id.edit_xcsurl)).setText(pUrl);
		pMain.findViewById(pButton).performClick();
		// The click starts exactly the child screen; its class is loaded by name from the intent's
		// component so one helper can build any of them.
		Intent aIntent = shadowOf(pMain).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> aClass = (Class<? extends Activity>) Class.forName(aIntent.getComponent().getClassName());
		return Robolectric.buildActivity(aClass, aIntent).setup().get();
	}

	/** The authentication code the screen shows in its three fields. */
	private static String code(Activity pScreen, int pFirst) throws InterruptedException {
		// The three code fields must have consecutive ids starting at pFirst, so the last field is
		// pFirst + 2; four characters there means the whole code is shown.
		EditText aLast = (EditText) pScreen.findViewById(pFirst + 2);
		// await polls up to 1000 times with 10 ms sleeps, running the main looper each time, and
		// returns even if the condition never held, so the length check below catches a timeout.
		XKKeypadDriver.await(() -> aLast.getText().length() == 4);
		String aCode = "";
		for (int i = 0; i < 3; i++)
			aCode += ((EditText) pScreen.findViewById(pFirst + i)).getText();
		// Three fields of four characters each give 12; for example, "ABCD", "EFGH" and "IJKL"
		// join into one 12-character code.
		assertEquals(12, aCode.length());
		return aCode;
	}

	/** Waits for the screen's result alert; its message. */
	private static String alert() throws InterruptedException {
		// A ProgressDialog is also an AlertDialog, so the wait holds until the latest dialog is
		// something other than a progress dialog.
		XKKeypadDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Confirms the result alert; the screen's result code. */
	private static int confirm(Activity pScreen) throws InterruptedException {
		alert();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts, so the screen can call finish before the check
		// below.
		XKKeypadDriver.idle();
		// Requires the screen to be finishing; otherwise the result code read next would not be
		// the final one.
		assertTrue(pScreen.isFinishing());
		return shadowOf(pScreen).getResultCode();
	}

	private static String file(String pName) throws Exception {
		// Uses the basic encoder, whose output has no line breaks, so each file stays on the
		// single name=value line of the upload body.
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(USER1, pName)));
	}

	private static byte[] download(String pCode, String pFile) throws Exception {
		ByteArrayOutputStream aFile = new ByteArrayOutputStream();
		// Requires 200, so a missing file fails here instead of returning empty bytes.
		assertEquals(200, pc("GET", pCode + "/" + pFile, null, aFile));
		return aFile.toByteArray();
	}

	/** A request of the PC pages to {base}/session/{pPath}: the status, the answer into pAnswer. */
	private static int pc(String pMethod, String pPath, byte[] pBody, ByteArrayOutputStream pAnswer) throws Exception {
		// The code alone addresses the whole set when uploading, and "code/file" addresses one
		// file when downloading.
		HttpURLConnection aConnection = (HttpURLConnection) new URL(XCSServer.BASE + "/session/" + pPath).openConnection();
		aConnection.setRequestMethod(pMethod);
		// Only uploads enable output and write a body; the downloads and the 404 check send GET
		// without one.
		if (pBody != null) {
			aConnection.setDoOutput(true);
			try (OutputStream aOut = aConnection.getOutputStream()) {
				aOut.write(pBody);
			}
		}
		// getResponseCode sends the request and returns error statuses such as 404 as numbers,
		// whereas getInputStream throws for them, so the body is read only on 200.
		int aStatus = aConnection.getResponseCode();
		if (aStatus == 200 && pAnswer != null) {
			try (InputStream aIn = aConnection.getInputStream()) {
				aIn.transferTo(pAnswer);
			}
		}
		return aStatus;
	}
}
