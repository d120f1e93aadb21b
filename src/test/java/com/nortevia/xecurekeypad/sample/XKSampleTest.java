/*
 * Drives the keypad sample's screens with XKKeypadDriver and checks what each does with the
 * entries. The local screens show plain texts, the dialog screen reads two fields inside an alert,
 * and the WebView screens answer page requests by loading javascript: URLs. The E2E tests use an
 * XKE2EServer started once for the class. The login screen sends the typed password and shows the
 * server's reply, while the web test posts the keypad's session, token and indexed data to the
 * page's form action itself.
 */
package com.nortevia.xecurekeypad.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servers.XKE2EServer;

/** The keypad sample's screens, driven as a user would: keys pressed on the keypad. */
@RunWith(RobolectricTestRunner.class)
public class XKSampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once in @BeforeClass and shared by every test in the class.
        XKE2EServer.start();
    }

    /** The intent XKSTestMain starts a test screen with, the base address from its setting. */
    private static Intent intent(Class<?> pScreen, String pKeypadType, int pViewType) {
        return new Intent(RuntimeEnvironment.getApplication(), pScreen)
                .putExtra("KeypadType", pKeypadType).putExtra("KeypadViewType", pViewType)
                .putExtra("edit_xcsurl", RuntimeEnvironment.getApplication().getString(R.string.demo_select_e2e_server_domain));
    }

    private static String find(String pRegex, String pText) {
        Matcher aMatcher = Pattern.compile(pRegex).matcher(pText);
        // The searched text is the failure message, so a missing match shows what was searched;
        // the first capture group of the first match is returned.
        assertTrue(pText, aMatcher.find());
        return aMatcher.group(1);
    }

    private static String get(String pURL) throws Exception {
        // Fetches the page the WebView last loaded, read whole as UTF-8, so the test can pull
        // links and callback names out of it.
        try (InputStream aIn = new URL(pURL).openStream()) {
            return new String(aIn.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String typeAndConfirm(Activity pScreen, XKEditText pField, String pText) throws Exception {
        XKKeypadDriver aPad = new XKKeypadDriver(pScreen, pField);
        aPad.type(pText);
        aPad.close();
        // Returns the masked text the field shows, one asterisk per character, so "pw#1" gives
        // "****".
        return pField.getText().toString();
    }

    @Test
    public void localTestShowsTheTypedQwertyAndNumberEntries() throws Exception {
        XKSLocalTest aScreen = Robolectric.buildActivity(XKSLocalTest.class, intent(XKSLocalTest.class, "qwertysmart", 1)).setup().get();
        XKEditText aPassword = aScreen.findViewById(R.id.password_xkedittext);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, aPassword);
        // The text needs shift, a digit, symbols and a space, so the driver toggles shift and
        // symbol modes; its seven characters show as seven asterisks.
        aPad.type("Ab3$ z~");
        aPad.close();
        assertEquals("*******", aPassword.getText().toString());
        XKKeypadDriver aConfirm = new XKKeypadDriver(aScreen, (XKEditText) aScreen.findViewById(R.id.password_confirm_xkedittext));
        aConfirm.type("xY");
        aConfirm.close();
        aScreen.findViewById(R.id.get_data_button).performClick();
        String aResult = ((TextView) aScreen.findViewById(R.id.result_textview)).getText().toString();
        // The result lists the plain password line ending in a newline, followed by the confirm
        // line last.
        assertTrue(aResult, aResult.contains("Password Input Text : Ab3$ z~\n"));
        assertTrue(aResult, aResult.endsWith("Password Confirm Input Text : xY"));

        // The number keypad with view type 0 gets digits only; getData must give them back as
        // typed.
        XKSLocalTest aNumber = Robolectric.buildActivity(XKSLocalTest.class, intent(XKSLocalTest.class, "number", 0)).setup().get();
        XKEditText aPin = aNumber.findViewById(R.id.password_xkedittext);
        XKKeypadDriver aNumberPad = new XKKeypadDriver(aNumber, aPin);
        aNumberPad.type("9051");
        aNumberPad.close();
        assertEquals("9051", aPin.getData());
    }

    @Test
    public void dialogFieldsGiveTheirEntries() throws Exception {
        XKSLocalDialogTest aScreen = Robolectric.buildActivity(XKSLocalDialogTest.class, intent(XKSLocalDialogTest.class, "qwertysmart", 0)).setup().get();
        aScreen.findViewById(R.id.dialog_change_password_button).performClick();
        AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fields live in the dialog, but the keypad is started from the screen, so the screen
        // is passed as the caller that receives the result.
        typeAndConfirm(aScreen, (XKEditText) aDialog.findViewById(R.id.password_xkedittext), "new pw");
        typeAndConfirm(aScreen, (XKEditText) aDialog.findViewById(R.id.password_confirm_xkedittext), "new pw");
        aDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's positive button before the result text is
        // read.
        XKKeypadDriver.idle();
        assertEquals("Password Input Text : new pw\nPassword Confirm Input Text : new pw",
                ((TextView) aScreen.findViewById(R.id.result_textview)).getText().toString());
    }

    @Test
    public void localWebPageGetsTheKeypadResult() throws Exception {
        XKSLocalWebView aScreen = Robolectric.buildActivity(XKSLocalWebView.class, intent(XKSLocalWebView.class, "qwertysmart", 1)).setup().get();
        WebView aWebView = aScreen.findViewById(R.id.local_webview_page);
        String aPage = get(shadowOf(aWebView).getLastLoadedUrl());
        // The callback name is taken from the page's requestKeypad.<name> text and prefixed with
        // "javascript:" to form the expected reply.
        String aCallback = "javascript:" + find("requestKeypad\\.(\\w+)", aPage);
        for (String aConfirm : new String[] {"pw#1", "pw#2"}) {
            shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, find("href=\"(userscheme://[^\"]+)\"", aPage));
            Intent aRequest = shadowOf(aScreen).getNextStartedActivityForResult().intent;
            XKSLocalWebViewTest aTest = Robolectric.buildActivity(XKSLocalWebViewTest.class, aRequest).setup().get();
            assertEquals("****", typeAndConfirm(aTest, (XKEditText) aTest.findViewById(R.id.password_fullview_xkedittext), "pw#1"));
            assertEquals("****", typeAndConfirm(aTest, (XKEditText) aTest.findViewById(R.id.password_confirm_normalview_xkedittext), aConfirm));
            aTest.findViewById(R.id.confirm_button).performClick();
            shadowOf(aScreen).receiveResult(aRequest, shadowOf(aTest).getResultCode(), shadowOf(aTest).getResultIntent());
            // Matching entries ("pw#1" twice) must call back with "0", and differing ones ("pw#1"
            // then "pw#2") with "-1".
            assertEquals(aCallback + (aConfirm.equals("pw#1") ? "(\"0\");" : "(\"-1\");"), shadowOf(aWebView).getLastLoadedUrl());
        }
        // a request without a callback still opens the keypad
        shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, "userscheme://requestKeypad");
        assertNotNull(shadowOf(aScreen).getNextStartedActivityForResult());
    }

    @Test
    public void e2eLoginIsRefusedWithAWrongPasswordAndAcceptedWithTheRightOne() throws Exception {
        XKSE2ETest aScreen = Robolectric.buildActivity(XKSE2ETest.class, intent(XKSE2ETest.class, "qwertysmart", 1)).setup().get();
        XKEditText aPassword = aScreen.findViewById(R.id.user_password_edittext);
        TextView aResult = aScreen.findViewById(R.id.e2e_result_textview);
        typeAndConfirm(aScreen, aPassword, "pass123");
        aScreen.findViewById(R.id.login_button).performClick();
        XKKeypadDriver.await(() -> aResult.length() > 0);
        // The wrong password "pass123" must give the server's three reply parts joined by
        // newlines: "fail", "1001" and the message.
        assertEquals("fail\n1001\nwrong user id or password", aResult.getText().toString());

        typeAndConfirm(aScreen, aPassword, "pass1234");
        aScreen.findViewById(R.id.login_button).performClick();
        // Waits for "success" rather than any text, because the result view still holds the first
        // login's failure reply.
        XKKeypadDriver.await(() -> aResult.getText().toString().startsWith("success"));
        assertEquals("success\n0000\nlogin accepted: demouser", aResult.getText().toString());
    }

    @Test
    public void e2eWebPageDrivesTheKeypadAndGetsTheE2EData() throws Exception {
        XKSE2EWebViewTest aScreen = Robolectric.buildActivity(XKSE2EWebViewTest.class, intent(XKSE2EWebViewTest.class, "qwertysmart", 1)).setup().get();
        WebView aWebView = aScreen.findViewById(R.id.e2e_webview_page);
        String aPage = get(shadowOf(aWebView).getLastLoadedUrl());
        shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, find("href=\"(xecurekeypad://[^\"]+)\"", aPage));
        String aSessionID = find("^javascript:xkweb\\.onResult\\(\"(\\d+)\"\\);$", shadowOf(aWebView).getLastLoadedUrl());
        // The start URL is the page's startKeypad prefix followed by the session id and
        // "?type=qwerty".
        String aStart = find("'(xecurekeypad://Keypad\\.startKeypad[^']+)'", aPage) + aSessionID + "?type=qwerty";
        // requests the parser cannot read are left to the WebView: no query, a short path, an argument without a value
        for (String aBad : new String[] {aStart.replace("?type=qwerty", ""), "xecurekeypad://Keypad.startKeypad.cb?type=qwerty",
                aStart.replace("type=qwerty", "qwerty")}) {
            assertFalse(shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, aBad));
        }
        // The opener hands the start URL to the client; the driver then waits until that has
        // started the keypad screen for a result.
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, () -> shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, aStart));
        aPad.type("pass1234");
        aPad.close();
        String aReply = shadowOf(aWebView).getLastLoadedUrl();
        assertEquals(aSessionID, find("^javascript:xkweb\\.onResult\\(\"(\\d+)\",\"onInput\",", aReply));
        // The reply must carry the session id, "onInput" and a count of 8, the number of
        // characters in "pass1234".
        assertEquals("8", find("'count': '(\\d+)'", aReply));

        HttpURLConnection aLogin = (HttpURLConnection) new URL(find("action=\"([^\"]+)\"", aPage)).openConnection();
        aLogin.setDoOutput(true);
        // Posts the page's login form with the keypad's sessionid, token and comma-separated
        // e2edata; URLEncoder turns the commas into %2C, and the server must answer with a
        // "result" header of "success".
        aLogin.getOutputStream().write(("userid=demouser&xksessionid=" + find("'sessionid': '(\\w+)'", aReply)
                + "&xksectoken=" + find("'token': '(\\w+)'", aReply)
                + "&xkindexed=" + URLEncoder.encode(find("'e2edata': '([\\d,]+)'", aReply), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals("success", aLogin.getHeaderField("result"));
    }
}
