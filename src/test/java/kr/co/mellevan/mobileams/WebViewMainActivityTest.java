/*
 * Tests the main web screen under Robolectric. It reaches that screen through the real start-up in
 * main(), which other test classes also call. Page actions are played by calling the "device"
 * bridge object directly through BehindLicence.bridge. Each test then presses keys or taps views
 * and checks the last URL loaded into the WebView, the latest dialog, or the activities started.
 * The web view's back history is set on its shadow, because the back key behaves differently
 * depending on it.
 */
package kr.co.mellevan.mobileams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import kr.co.mellevan.mobileams.web.JavaScriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.AMSServer;
import servers.XASServer;

/** The main web screen: start page, bridges, back key, session check, logout and the slide menu. */
@RunWith(RobolectricTestRunner.class)
public class WebViewMainActivityTest {
	/**
	 * Kept so a test can move the screen through its lifecycle, as the session test does.
	 */
	private ActivityController<WebViewMainActivity> mController;
	private WebViewMainActivity mMain;
	private WebView mWeb;
	/**
	 * The object the web view exposes to page script under the name "device"; tests call it
	 * directly in place of the page.
	 */
	private JavaScriptInterface mDevice;

	@Before
	public void setUp() throws Exception {
		mController = main();
		mMain = mController.get();
		shadowOf(mMain).resetIsFinishing(); // the refused licence finished it; its code runs on behind
		mWeb = mMain.findViewById(R.id.web_view);
		mDevice = (JavaScriptInterface) shadowOf(mWeb).getJavascriptInterface("device");
	}

	/** The start-up from the splash to the main screen. */
	static ActivityController<WebViewMainActivity> main() throws Exception {
		// Runs the whole start-up so that the main screen gets the same intent the splash flow
		// builds for it.
		AMSServer.start();
		XASServer.start();
		Launch.installVGuard();
		// Rooting "N" lets the flow go on past V-Guard to the main screen.
		BehindLicence.answerVGuard(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), "N", "N");
		Intent aNext;
		// Drains the application's queue up to the first WebViewMainActivity start and drops the
		// screens started before it; start-up must reach that start for this loop to end.
		do {
			aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!aNext.getComponent().getClassName().equals(WebViewMainActivity.class.getName()));
		// setup takes the screen built from that intent through create, start and resume, and
		// makes it visible.
		return Robolectric.buildActivity(WebViewMainActivity.class, aNext).setup();
	}

	private String page() {
		// Idles first so that a load queued by the action has reached the web view before the URL
		// is read.
		Launch.idle(1);
		return shadowOf(mWeb).getLastLoadedUrl();
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void backKeyFollowsThePageType() throws Exception {
		// With history present, back could go back, so each page type below is what decides.
		shadowOf(mWeb).setCanGoBack(true);
		BehindLicence.bridge(mDevice::openMainMenu);
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launch.idle(1);
		assertFalse(mMain.findViewById(R.id.edlv_menu_list).isShown()); // an open menu closes first

		// The type is passed as "b" and comes back as 'B' in the callback, so the type is
		// upper-cased before it is handed back to the page.
		BehindLicence.bridge(() -> mDevice.clickBackButton("b", "fn_BackKey"));
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:fn_BackKey('B')", page());

		// Type "X" makes back step back in the web history: exactly one goBack call.
		BehindLicence.bridge(() -> mDevice.clickBackButton("X", "fn_BackKey"));
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(mWeb).getGoBackInvocations());

		// Type "H" asks before quitting even though the view can go back.
		BehindLicence.bridge(() -> mDevice.clickBackButton("H", "fn_BackKey"));
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Quit Mobile AMS?", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle(1);
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void backKeyWithoutHistoryAsksBeforeClosing() {
		shadowOf(mWeb).setCanGoBack(false);
		// Sent as a down and an up through dispatchKeyEvent, a full press, unlike the direct
		// onKeyDown calls above.
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Quit Mobile AMS?", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Launch.idle(1);
		// Declining keeps the screen running; this check can be relied on because setUp cleared
		// the finishing flag.
		assertFalse(mMain.isFinishing());
	}

	@Test
	public void returningChecksTheSessionAndLogoutLeaves() {
		// The licence check finishes the screen; onRestart runs as on the user's return.
		mController.pause().stop().restart();
		// Coming back to the screen makes it ask the page for its session.
		assertEquals("javascript:fn_SessionFind()", page());
		mMain.findViewById(R.id.btn_logout).performClick();
		// Logout loads the RootUrl resource with the log-off path appended, not a script call.
		assertEquals(mMain.getString(R.string.RootUrl) + "/Security/MobileAMSLogOff", page());
	}

	@Test
	public void slideMenuLoadsPagesAndOpensTheAppScreens() throws Exception {
		BehindLicence.bridge(mDevice::openMainMenu);
		ExpandableListView aMenu = mMain.findViewById(R.id.edlv_menu_list);
		assertTrue(aMenu.isShown());
		// Robolectric does not lay out list rows by itself; populateItems makes the shadow create
		// them so getChildAt and performItemClick reach them.
		shadowOf(aMenu).populateItems();
		TextView aHome = (TextView) aMenu.getChildAt(0);
		assertEquals("Home", aHome.getText().toString());
		// getCreatedFromResId links the row's left compound drawable to the ico_home resource.
		assertEquals(R.drawable.ico_home, shadowOf(aHome.getCompoundDrawables()[0]).getCreatedFromResId());
		shadowOf(aMenu).performItemClick(0);
		// The item's page path, query string included, is handed to the page's own fn_LoadUrl.
		assertEquals("javascript:fn_LoadUrl('/Main/Home.htm?a=1&b=2')", page());
		// Rows are created again after the click so the selected row's new background can be read.
		shadowOf(aMenu).populateItems();
		assertEquals(mMain.getResources().getColor(R.color.color_main_menu_active_bg),
				((android.graphics.drawable.ColorDrawable) aMenu.getChildAt(0).getBackground()).getColor());
		aMenu.expandGroup(1);
		// Populated again so the rows of the expanded group exist before positions beyond it are
		// clicked.
		shadowOf(aMenu).populateItems();
		shadowOf(aMenu).performItemClick(2);
		assertEquals("javascript:fn_LoadUrl('/Survey/List.htm')", page());
		shadowOf(aMenu).performItemClick(3);
		// These two positions start app screens instead of loading a page; each start is read from
		// the main screen's own queue.
		assertEquals(CertManagerActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		shadowOf(aMenu).performItemClick(4);
		assertEquals(SettingsActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		// No other screen was started by the clicks.
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}
}
