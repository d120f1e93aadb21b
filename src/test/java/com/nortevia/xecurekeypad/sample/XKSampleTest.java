package com.nortevia.xecurekeypad.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keypad sample's screens, driven as a user would: keys pressed on the keypad. */
@RunWith(RobolectricTestRunner.class)
public class XKSampleTest {

    private static Intent intent(Class<?> pScreen, String pKeypadType, int pViewType) {
        return new Intent(RuntimeEnvironment.getApplication(), pScreen)
                .putExtra("KeypadType", pKeypadType).putExtra("KeypadViewType", pViewType);
    }

    @Test
    public void localTestShowsTheTypedQwertyAndNumberEntries() throws Exception {
        XKSLocalTest aScreen = Robolectric.buildActivity(XKSLocalTest.class, intent(XKSLocalTest.class, "qwertysmart", 1)).setup().get();
        XKEditText aPassword = aScreen.findViewById(R.id.password_xkedittext);
        XKKeypadDriver aPad = new XKKeypadDriver(aScreen, aPassword);
        aPad.type("Ab3$ z~");
        aPad.close();
        assertEquals("*******", aPassword.getText().toString());
        XKKeypadDriver aConfirm = new XKKeypadDriver(aScreen, (XKEditText) aScreen.findViewById(R.id.password_confirm_xkedittext));
        aConfirm.type("xY");
        aConfirm.close();
        aScreen.findViewById(R.id.get_data_button).performClick();
        String aResult = ((TextView) aScreen.findViewById(R.id.result_textview)).getText().toString();
        assertTrue(aResult, aResult.contains("Password Input Text : Ab3$ z~\n"));
        assertTrue(aResult, aResult.endsWith("Password Confirm Input Text : xY"));

        XKSLocalTest aNumber = Robolectric.buildActivity(XKSLocalTest.class, intent(XKSLocalTest.class, "number", 0)).setup().get();
        XKEditText aPin = aNumber.findViewById(R.id.password_xkedittext);
        XKKeypadDriver aNumberPad = new XKKeypadDriver(aNumber, aPin);
        aNumberPad.type("9051");
        aNumberPad.close();
        assertEquals("9051", aPin.getData());
    }
}
