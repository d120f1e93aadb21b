package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quarira.transkey.keyderivation.ModernKeySetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.UnsupportedEncodingException;

@RunWith(RobolectricTestRunner.class)
public class TransKeyLibraryTest {

    /** A password and a cost below 32 (an exponent, from 1) or of 64 and up (a count) pass the rule. */
    @Test
    public void keySetupRefusesAnEmptyPasswordAndCostsOutsideTheRule() throws Exception {
        Object[][] aCases = { { "", 5, false }, { "pw", 0, false }, { "pw", 32, false }, { "pw", 63, false },
                { "pw", 1, true }, { "pw", 64, true } };
        for (Object[] aCase : aCases) {
            try {
                new ModernKeySetup().initFromPassword((String) aCase[0], (Integer) aCase[1]);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals(false, aCase[2]);
            } catch (UnsupportedEncodingException e) {
                // Past the rule: the password's charset is one of the library's hidden strings.
                assertEquals(true, aCase[2]);
            }
        }
    }
}
