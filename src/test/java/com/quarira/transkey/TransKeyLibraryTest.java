package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarira.transkey.keyderivation.ModernKeySetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.UnsupportedEncodingException;

@RunWith(RobolectricTestRunner.class)
public class TransKeyLibraryTest {

    private static <T> T roundTrip(Parcelable pValue, Parcelable.Creator<T> pCreator) {
        Parcel aParcel = Parcel.obtain();
        pValue.writeToParcel(aParcel, 0);
        aParcel.setDataPosition(0);
        T aRead = pCreator.createFromParcel(aParcel);
        assertEquals(aParcel.dataSize(), aParcel.dataPosition());
        aParcel.recycle();
        return aRead;
    }

    @Test
    public void handOffObjectsSurviveTheParcel() {
        TranskeyParams aParams = new TranskeyParams();
        aParams.nameLabel = "label";
        aParams.disableSpace = true;
        aParams.hint = "hint";
        aParams.completeBtnOption = 2;
        TranskeyParams aParamsRead = roundTrip(aParams, TranskeyParams.CREATOR);
        assertEquals("label", aParamsRead.nameLabel);
        assertEquals(false, aParamsRead.disableSymbol);
        assertEquals(true, aParamsRead.disableSpace);
        assertEquals("hint", aParamsRead.hint);
        assertEquals(2, aParamsRead.completeBtnOption);

        TranskeyResultData aResult = new TranskeyResultData();
        aResult.cipherDataPBKDF = "pbkdf";
        aResult.dummyData = "dummy";
        aResult.secureKey = new byte[] { 1, 2, 3 };
        aResult.dataLength = 3;
        aResult.resultCode = -1;
        TranskeyResultData aResultRead = roundTrip(aResult, TranskeyResultData.CREATOR);
        assertEquals("pbkdf", aResultRead.cipherDataPBKDF);
        assertEquals("dummy", aResultRead.dummyData);
        assertArrayEquals(new byte[] { 1, 2, 3 }, aResultRead.secureKey);
        assertEquals(3, aResultRead.dataLength);
        assertEquals(-1, aResultRead.resultCode);

        TransKeyViewDataParcel aView = new TransKeyViewDataParcel();
        aView.keyboardType = 4;
        aView.sessionKey = "session";
        aView.dataValues = new String[] { "a", "b" };
        aView.encryptedData = new byte[] { 9 };
        aView.landscape = true;
        aView.errorText = "error";
        aView.masked = true;
        aView.orientation = 2;
        TransKeyViewDataParcel aViewRead = roundTrip(aView, TransKeyViewDataParcel.CREATOR);
        assertEquals(4, aViewRead.keyboardType);
        assertEquals("session", aViewRead.sessionKey);
        assertArrayEquals(new String[] { "a", "b" }, aViewRead.dataValues);
        assertArrayEquals(new byte[] { 9 }, aViewRead.encryptedData);
        assertTrue(aViewRead.landscape && aViewRead.masked && !aViewRead.vibrate && !aViewRead.animate);
        assertEquals("error", aViewRead.errorText);
        assertEquals(2, aViewRead.orientation);
    }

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
