/*
 * Drives a minimal secure screen through Robolectric's lifecycle and checks that, with the licence
 * refused, the SDK reports error 101 through onError and finishes the screen.
 */
package com.dalrinex.m.screen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dalrinex.m.screen.capture.DalrinexSecureListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalrinexSecureActivityTest {
	/** A screen as the app's base screens build it: the listener is set after the SDK's onCreate. */
	public static class Screen extends DalrinexSecureActivity implements DalrinexSecureListener {
		public int mError;
		public int mPrevented;
		public int mClosed;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Because this runs after super.onCreate, any callback the SDK fires during its own
			// onCreate happens before a listener is set.
			setDalrinexSecureListener(this);
		}

		@Override
		protected void onError(int code) {
			mError = code;
		}

		@Override
		public void onPreventedScreenShot() {
			mPrevented++;
		}

		@Override
		public void onCloseActivity() {
			mClosed++;
		}
	}

	@Test
	public void licenceIsRefusedAndTheScreenFinishes() {
		// setup runs create, start and resume, so the assertions see the state after the screen is
		// shown.
		Screen aScreen = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(101, aScreen.mError);
		assertTrue(aScreen.isFinishing());
	}
}
