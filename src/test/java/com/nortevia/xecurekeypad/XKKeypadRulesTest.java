/*
 * Checks keypad rules through XKKeypadDriver. Each test builds a sample screen from keypad-type
 * and view-type extras, opens the keypad from a password field and presses keys. It then compares
 * the masked text the field shows with the plain text getData returns. Whether the key table was
 * redrawn is judged by the order of the non-blank key tokens. Cancel, back, long press and
 * configuration change are called directly on the keypad screen or view.
 */
package com.nortevia.xecurekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.sample.XKSE2ETest;
import com.nortevia.xecurekeypad.sample.XKSLocalTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The keypad's rules: refresh, delete and long press, maximum length, cancel and back, index failure, top strip height. */
@RunWith(RobolectricTestRunner.class)
public class XKKeypadRulesTest {

    /**
     * Only the index-failure test passes an address; the others pass null for the "edit_xcsurl"
     * extra.
     */
    private static <T extends Activity> T screen(Class<T> pScreen, String pKeypadType, int pViewType, String pURL) {
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), pScreen).putExtra("KeypadType", pKeypadType)
                .putExtra("KeypadViewType", pViewType).putExtra("edit_xcsurl", pURL);
        return Robolectric.buildActivity(pScreen, aIntent).setup().get();
    }

    private static XKEditText field(Activity pScreen) {
        return pScreen.findViewById(R.id.password_xkedittext);
    }

    /** The tokens of the keys that are not blank, in key order (blank positions are drawn anew each time). */
    private static List<Integer> tokens(XKKeypadDriver pPad) {
        List<Integer> aTokens = new ArrayList<>();
        for (XKKey aKey : pPad.keypad().getXKKeys()) {
            // An index of -1 marks a blank key; skipping these leaves only the shown keys, whose
            // order is expected to change when the table is redrawn.
            if (aKey.getIndex() != -1) {
                aTokens.add(aKey.getIndex());
            }
        }
        return aTokens;
    }

    @Test
    public void refreshMakesANewTableAndClearsTheInput() throws Exception {
        XKSLocalTest aScreen = screen(XKSLocalTest.class, "qwertysmart", 1, null);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, field(aScreen));
        aPad.type("ab");
        List<Integer> aBefore = tokens(aPad);
        aPad.press(aPad.keypad().getRefreshKey());
        // Refresh must produce a different token order and empty both the field and the keypad's
        // full-view edit text, so after typing "c" the data is "c", not "abc".
        assertNotEquals(aBefore, tokens(aPad));
        assertEquals("", field(aScreen).getText().toString());
        assertEquals("", ((EditText) aPad.mKeypad.findViewById(aPad.id("xk_keypad_fullview_edittext"))).getText().toString());
        aPad.type("c");
        aPad.close();
        assertEquals("c", field(aScreen).getData());
    }

    @Test
    public void aConfigurationChangeKeepsTheTableAndTheInput() throws Exception {
        XKSLocalTest aScreen = screen(XKSLocalTest.class, "qwertysmart", 1, null);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, field(aScreen));
        aPad.type("ab");
        List<Integer> aBefore = tokens(aPad);
        // Passes a copy of the current configuration directly; the token order must stay the same
        // and the typed "ab" must survive, so the data ends as "abc".
        aPad.mKeypad.onConfigurationChanged(new Configuration(aPad.mKeypad.getResources().getConfiguration()));
        assertEquals(aBefore, tokens(aPad));
        aPad.type("c");
        aPad.close();
        assertEquals("abc", field(aScreen).getData());
    }

    @Test
    public void deleteRemovesTheLastKeyAndALongPressClearsAll() throws Exception {
        XKSLocalTest aScreen = screen(XKSLocalTest.class, "number", 0, null);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, field(aScreen));
        aPad.type("123");
        aPad.press(aPad.keypad().getDeleteKey());
        // The field shows one asterisk per key while getData holds the plain text: after "123" and
        // one delete, "**" and "12".
        assertEquals("**", field(aScreen).getText().toString());
        assertEquals("12", field(aScreen).getData());
        // Invokes the view's onLongPress with the delete key by reflection; both the shown text
        // and the data must become empty.
        ReflectionHelpers.callInstanceMethod(aPad.mView, "onLongPress",
                ClassParameter.from(Keyboard.Key.class, aPad.keypad().getDeleteKey()));
        assertEquals("", field(aScreen).getText().toString());
        assertEquals("", field(aScreen).getData());
    }

    @Test
    public void inputStopsAtTheMaximumLength() throws Exception {
        XKSLocalTest aScreen = screen(XKSLocalTest.class, "qwertysmart", 0, null);
        // The limit is set before the keypad opens; of "abcdef" only "abcd" is kept, delete frees
        // one place, and "Z" fills it, giving "abcZ".
        field(aScreen).setXKKeypadMaxLength(4);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, field(aScreen));
        aPad.type("abcdef");
        assertEquals("****", field(aScreen).getText().toString());
        aPad.press(aPad.keypad().getDeleteKey());
        aPad.type("Z");
        aPad.close();
        assertEquals("abcZ", field(aScreen).getData());
    }

    @Test
    public void cancelAndBackClearTheEntry() throws Exception {
        XKSLocalTest aScreen = screen(XKSLocalTest.class, "number", 1, null);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, field(aScreen));
        aPad.type("42");
        aPad.mKeypad.findViewById(aPad.id("cancel_button")).performClick();
        // Cancel must finish the keypad with RESULT_CANCELED and leave the field empty even though
        // no result is delivered to the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(aPad.mKeypad).getResultCode());
        assertTrue(aPad.mKeypad.isFinishing());
        assertEquals("", field(aScreen).getText().toString());
        assertEquals("", field(aScreen).getData());

        XKSLocalTest aNormal = screen(XKSLocalTest.class, "qwertysmart", 0, null);
        XKKeypadDriver aNormalPad = new XKKeypadDriver(aNormal, field(aNormal));
        aNormalPad.type("42");
        // In the normal view type 0, back must also finish the keypad and leave no data in the
        // field.
        aNormalPad.mKeypad.onBackPressed();
        assertTrue(aNormalPad.mKeypad.isFinishing());
        assertEquals("", field(aNormal).getData());
    }

    @Test
    public void aKeypadWithoutATableEndsWithTheIndexError() throws Exception {
        // On port 1 the keypad cannot obtain its table, so the driver's constructor returns once
        // the keypad screen is finishing instead of showing a key view.
        XKSE2ETest aScreen = screen(XKSE2ETest.class, "qwertysmart", 1, "http://127.0.0.1:1/none");
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, (XKEditText) aScreen.findViewById(R.id.user_password_edittext));
        assertTrue(aPad.mKeypad.isFinishing());
        // The keypad must finish with 200000; delivering that to the E2E screen must raise the
        // index-failure toast text.
        assertEquals(200000, shadowOf(aPad.mKeypad).getResultCode());
        aPad.deliver();
        assertEquals("인덱스 생성에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTopStripWithItsOwnHeightKeepsIt() {
        XKKeypadTopLayout aTop = new XKKeypadTopLayout(RuntimeEnvironment.getApplication());
        aTop.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        aTop.initKeypadTopLayout();
        aTop.resizeKeypadTopLayout();
        // Layout params that already give a height of 40 must survive both initKeypadTopLayout and
        // resizeKeypadTopLayout unchanged.
        assertEquals(40, aTop.getLayoutParams().height);
    }
}
