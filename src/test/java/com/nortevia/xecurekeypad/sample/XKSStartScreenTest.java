/*
 * Checks that the start screen moves on to the test menu by itself and finishes. The menu must
 * then open with the qwerty and full-view options checked and all five test buttons present.
 */
package com.nortevia.xecurekeypad.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.nortevia.XSXKXCS_Sample.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XKSStartScreenTest {
    @Test
    public void startScreenOpensTheTestMenu() {
        XKSStartScreen aStart = Robolectric.buildActivity(XKSStartScreen.class).setup().get();
        // idleFor advances the main looper clock by 1000 ms so delayed posted work runs; by then
        // the start screen must have started XKSTestMain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent aNext = shadowOf(aStart).getNextStartedActivity();
        assertEquals(XKSTestMain.class.getName(), aNext.getComponent().getClassName());
        assertTrue(aStart.isFinishing());

        // The menu is built from the very intent the start screen sent.
        XKSTestMain aMain = Robolectric.buildActivity(XKSTestMain.class, aNext).setup().get();
        assertTrue(((RadioButton) aMain.findViewById(R.id.keypadType_qwerty)).isChecked());
        assertTrue(((RadioButton) aMain.findViewById(R.id.keypadViewType_full)).isChecked());
        for (int aId : new int[] {R.id.local_button, R.id.local_dialog_button, R.id.local_webview_button,
                R.id.e2e_button, R.id.e2e_webview_button}) {
            assertNotNull(aMain.findViewById(aId));
        }
    }
}
