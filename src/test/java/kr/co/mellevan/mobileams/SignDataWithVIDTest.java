package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xkeypad.XecureSmartInputVIDWithXecureKeypad;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import kr.co.mellevan.mobileams.web.JavaScriptInterface;
import kr.co.mellevan.mobileams.xecure.NHXecureSmart;
import kr.co.mellevan.mobileams.xecure.SignCertPasswordWindowWithXecureKeypadActivity;
import kr.co.mellevan.mobileams.xecure.SignCertSelectWindowActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Signing with identity from the page: device.signDataWithVID, the certificate and password windows, the callback. */
@RunWith(RobolectricTestRunner.class)
public class SignDataWithVIDTest {
	private static final String USER2 = "cn=testuser2()0002,ou=personal,o=TestSign,c=kr";
	private WebView mWeb;
	private JavaScriptInterface mDevice;

	@Before
	public void setUp() throws Exception {
		// The signing libraries are process-wide singletons; each test has a new application.
		ReflectionHelpers.setStaticField(NHXecureSmart.class, "mUniqueXecureSmartInstance", null);
		ReflectionHelpers.setStaticField(XecureSmart.class, "mUniqueXecureSmartInstance", null);
		String aDir = "stubs/data/certs/user1/";
		CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key", null, null);
		mWeb = WebViewMainActivityTest.main().get().findViewById(R.id.web_view);
		mDevice = (JavaScriptInterface) shadowOf(mWeb).getJavascriptInterface("device");
	}

	/** The page asks for a signature with identity, enveloped (option 4) to the server's certificate (user2's). */
	private void sign() throws Exception {
		String aServerPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
				Files.readAllBytes(new File("stubs/data/certs/user2/signCert.der").toPath())) + "\n-----END CERTIFICATE-----";
		BehindLicence.bridge(() -> mDevice.signDataWithVID("127.0.0.1:8080:8080", "", "amount=1000", aServerPem, 4, "", 3, "fn_Signed"));
	}

	/** Waits for the screen the signing worker starts, and brings it up. */
	private static <A extends Activity> A screen(Class<A> pClass) throws Exception {
		Intent[] aStarted = new Intent[1];
		XKKeypadDriver.await(() -> (aStarted[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(pClass.getName(), aStarted[0].getComponent().getClassName());
		return Robolectric.buildActivity(pClass, aStarted[0]).setup().get();
	}

	/** Picks the first certificate; returns the password window it opens, and that request. */
	private static Object[] pick() throws Exception {
		SignCertSelectWindowActivity aWindow = screen(SignCertSelectWindowActivity.class);
		shadowOf(aWindow.getListView()).populateItems();
		shadowOf(aWindow.getListView()).performItemClick(0);
		Intent aAsked = shadowOf(aWindow).getNextStartedActivityForResult().intent;
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start, app-wide
		return new Object[] { aWindow, aAsked, Robolectric.buildActivity(SignCertPasswordWindowWithXecureKeypadActivity.class, aAsked).setup().get() };
	}

	private static void type(Activity pScreen, int pField, String pText) throws Exception {
		XKEditText aField = pScreen.findViewById(pField);
		shadowOf(pScreen).setCurrentFocus(aField); // a tap focuses the field; Robolectric keeps focus apart
		XKKeypadDriver aKeypad = new XKKeypadDriver(pScreen, aField);
		aKeypad.type(pText);
		aKeypad.close();
	}

	/** The password window's answer goes back to the select window, as the system hands it. */
	private static void answer(Object[] pPicked) {
		Activity aPassword = (Activity) pPicked[2];
		shadowOf((Activity) pPicked[0]).receiveResult((Intent) pPicked[1], shadowOf(aPassword).getResultCode(), shadowOf(aPassword).getResultIntent());
	}

	/** What the app last loaded into the page, once the signing worker called back or pSeconds passed. */
	private String page(int pSeconds) throws Exception {
		Launch.waitFor(() -> shadowOf(mWeb).getLastLoadedUrl().startsWith("javascript:"), pSeconds);
		return shadowOf(mWeb).getLastLoadedUrl();
	}

	@Test
	public void signatureAndEnvelopedIdentityGoBackToThePage() throws Exception {
		sign();
		Object[] aPicked = pick();
		type((Activity) aPicked[2], R.id.password_edittext, "abcd1234!");
		answer(aPicked);
		type(screen(XecureSmartInputVIDWithXecureKeypad.class), R.id.vid_edittext, "8001011234567");
		String[] aAnswer = page(20).replaceFirst("^javascript:fn_Signed\\('(.*)'\\)$", "$1").split("','");
		assertEquals("amount=1000", XecureSmart.getInstance().VerifySignedData(aAnswer[0], 0, ""));
		// The server (user2) opens the identity envelope and finds the resident number typed.
		String aDir = "stubs/data/certs/user2/";
		CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key", null, null);
		assertTrue(CoreWrapper.deEnvelopeDataWithCert(aAnswer[1], 101, USER2, "efgh5678!".getBytes()).contains("8001011234567"));
		// Later uploads go to the app's own XGate again, not to the page's domain.
		assertEquals(mWeb.getContext().getString(R.string.x_gate_addr), XecureSmartManager.getInstance(mWeb.getContext()).getXgateAddr());
	}

	@Test
	public void cancelledOrThriceWrongPasswordGivesNoCallback() throws Exception {
		sign();
		screen(SignCertSelectWindowActivity.class).finish(); // left without choosing
		assertEquals(mWeb.getContext().getString(R.string.start_page_url), page(2));

		sign();
		Object[] aPicked = pick();
		for (int i = 0; i < 3; i++) {
			type((Activity) aPicked[2], R.id.password_edittext, "wrong123!");
		}
		assertEquals(SignCertPasswordWindowWithXecureKeypadActivity.RESULT_PASSWD_FAIL, shadowOf((Activity) aPicked[2]).getResultCode());
		answer(aPicked);
		assertEquals(mWeb.getContext().getString(R.string.start_page_url), page(2));
	}
}
