/*
 * Tests the menu's certificate manager against CertMgr's store 101. It imports a pair that a PC
 * sends through a local XCS server, deletes a certificate only after the dialog is confirmed, and
 * changes the password by typing on the secure keypad through XKKeypadDriver. Each test builds a
 * fresh manager screen. Tapping one of the manager's buttons opens the next screen from the intent
 * that was started. stored() looks for user1 by the number in its subject.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrCopyWithXCSActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrUserActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartChangePasswordWithXecureKeypadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.XCSServer;

/** The certificate manager of the menu (APP100): import from a PC, delete, change password, in the SD-card store. */
@RunWith(RobolectricTestRunner.class)
public class CertManagerActivityTest {
	private static final String USER1 = "0001234567890"; // in user1's subject
	private CertManagerActivity mManager;

	@Before
	public void setUp() {
		mManager = Robolectric.buildActivity(CertManagerActivity.class).setup().get();
	}

	private static void putUser1() {
		String aDir = "stubs/data/certs/user1/";
		// Puts user1's signing certificate and key straight into store 101, skipping the import
		// screens.
		CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key", null, null);
	}

	private static boolean stored() {
		return CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains(USER1);
	}

	/** Taps a button of the manager; the screen it opens. */
	private <A extends Activity> A open(int pButton, Class<A> pClass) {
		mManager.findViewById(pButton).performClick();
		Intent aIntent = shadowOf(mManager).getNextStartedActivity();
		// Fails here if the button started a screen other than the one expected.
		assertEquals(pClass.getName(), aIntent.getComponent().getClassName());
		return Robolectric.buildActivity(pClass, aIntent).setup().get();
	}

	/** The user list in the mode of pButton, with its first certificate tapped. */
	private XecureSmartCertMgrUserActivity tapFirst(int pButton) {
		XecureSmartCertMgrUserActivity aList = open(pButton, XecureSmartCertMgrUserActivity.class);
		// populateItems lays out the rows, so performItemClick has a row 0 to tap.
		shadowOf(aList.getListView()).populateItems();
		shadowOf(aList.getListView()).performItemClick(0);
		return aList;
	}

	private static void press(int pButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(pButton).performClick();
		// Idles through XKKeypadDriver so that the button's work runs before the store is checked.
		XKKeypadDriver.idle();
	}

	@Test
	public void importsTheCertificateThePcSent() throws Exception {
		// The XCS address is written to the xcs preferences before the copy screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("xcs", 0).edit().putString("url", XCSServer.BASE).commit();
		XCSServer.start();
		XecureSmartCertMgrCopyWithXCSActivity aCopy = open(R.id.btn_cert_import, XecureSmartCertMgrCopyWithXCSActivity.class);
		EditText aCode = aCopy.findViewById(R.id.GetAuthenticationcode_Import3);
		// Waits for the screen's four-character code to appear before the PC side plays its part.
		XKKeypadDriver.await(() -> aCode.length() == 4);
		assertTrue(Launch.playPc(aCopy, "pc_upload"));
		aCopy.findViewById(R.id.ImportCertificatebutton).performClick();
		// Waits past any progress dialog for the alert that carries the result.
		XKKeypadDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(aCopy).getResultCode());
		assertTrue(stored());
	}

	@Test
	public void deletesOnlyWhenConfirmed() {
		putUser1();
		tapFirst(R.id.btn_cert_remove);
		// The negative button keeps the certificate. The list is then opened again for the
		// positive case, which removes it.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(stored());
		tapFirst(R.id.btn_cert_remove);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(stored());
	}

	@Test
	public void changesThePasswordOnTheKeypad() throws Exception {
		putUser1();
		XecureSmartCertMgrUserActivity aList = tapFirst(R.id.btn_cert_change_password);
		// Tapping a row in password mode starts the change screen for a result, and the test
		// builds that screen from the same intent.
		Intent aAsked = shadowOf(aList).getNextStartedActivityForResult().intent;
		Activity aChange = Robolectric.buildActivity(XecureSmartChangePasswordWithXecureKeypadActivity.class, aAsked).setup().get();
		String[] aTyped = { "abcd1234!", "efgh5678@", "efgh5678@" };
		int[] aFields = { R.id.password_edittext, R.id.new_password_edittext, R.id.new_password_confirm_edittext };
		for (int i = 0; i < 3; i++) {
			XKEditText aField = aChange.findViewById(aFields[i]);
			// Each field is focused before its keypad opens, so the current, new and confirming
			// passwords go into their own fields in order.
			shadowOf(aChange).setCurrentFocus(aField);
			XKKeypadDriver aKeypad = new XKKeypadDriver(aChange, aField);
			aKeypad.type(aTyped[i]);
			aKeypad.close();
		}
		// Once the third keypad is closed, the screen has already finished with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());
		assertEquals(1, shadowOf(aChange).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", 0));
		// The third tab-separated field of the tree listing is the DN passed to verifyPassword.
		String aDN = CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).split("\t")[2];
		// The store must now accept the new password, with verifyPassword returning 0.
		assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aDN, "efgh5678@".getBytes()));
	}
}
