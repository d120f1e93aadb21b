package com.nortevia.xecurekeypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: opens the keypad of a field as a tap would and presses its keys through the
 * keypad view's own key listener. A key is found as a user finds it: the n-th key that is not
 * blank in a row shows the n-th character of that row.
 */
public class XKKeypadDriver {
    static final String DIGITS = "1234567890";
    static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";
    static final String SYMBOLS = "!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~";

    public final Activity mCaller;
    public final Activity mKeypad;
    public final Intent mRequest;
    public final KeyboardView mView;
    private boolean mShift = false;
    private boolean mSymbol = false;

    /** Taps the field and waits until its keypad screen shows. */
    public XKKeypadDriver(Activity pCaller, XKEditText pField) throws Exception {
        this(pCaller, pField::performClick);
    }

    /** Opens the keypad through pOpen and waits until the keypad screen shows (or fails). */
    public XKKeypadDriver(Activity pCaller, Runnable pOpen) throws Exception {
        mCaller = pCaller;
        ShadowActivity aShadow = shadowOf(pCaller);
        idle();
        drain(aShadow);
        pOpen.run();
        await(() -> aShadow.peekNextStartedActivityForResult() != null);
        Intent aIntent = null;
        for (ShadowActivity.IntentForResult r; (r = aShadow.getNextStartedActivityForResult()) != null; ) {
            aIntent = r.intent;
        }
        drain(aShadow);
        mRequest = aIntent;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> aClass = (Class<? extends Activity>) Class.forName(aIntent.getComponent().getClassName());
        mKeypad = Robolectric.buildActivity(aClass, aIntent).setup().get();
        KeyboardView aNumber = mKeypad.findViewById(id("xk_number_keypad_view"));
        KeyboardView aQwerty = mKeypad.findViewById(id("xk_qwerty_keypad_view"));
        await(() -> aNumber.isShown() || aQwerty.isShown() || mKeypad.isFinishing());
        mView = aNumber.isShown() ? aNumber : aQwerty;
    }

    private static void drain(ShadowActivity pShadow) {
        while (pShadow.getNextStartedActivityForResult() != null || pShadow.getNextStartedActivity() != null) { }
    }

    /** A view id of the keypad screen, found by name as the library finds it. */
    public int id(String pName) {
        return mKeypad.getResources().getIdentifier(pName, "id", mKeypad.getPackageName());
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    public static void await(BooleanSupplier pCondition) throws InterruptedException {
        for (int i = 0; i < 1000 && !pCondition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public XKKeypad keypad() {
        return (XKKeypad) mView.getKeyboard();
    }

    /** Presses a key as the keypad view hands a touched key on. */
    public void press(XKKey pKey) {
        KeyboardView.OnKeyboardActionListener aListener =
                ReflectionHelpers.callInstanceMethod(mView, "getOnKeyboardActionListener");
        aListener.onPress(pKey.codes[0]);
        aListener.onKey(pKey.codes[0], pKey.codes);
        aListener.onRelease(pKey.codes[0]);
    }

    /** Types the text, switching shift and symbol mode as a user would. */
    public void type(String pText) {
        for (char c : pText.toCharArray()) {
            press(key(c));
        }
    }

    private XKKey key(char c) {
        List<XKKey> aKeys = keypad().getXKKeys();
        if (mView instanceof XKNumberKeypadView) {
            return nth(aKeys, 0, 12, c - '0');
        }
        boolean aSymbol = SYMBOLS.indexOf(c) >= 0;
        boolean aShift = Character.isUpperCase(c);
        if (c != ' ' && aSymbol != mSymbol) {
            press(keypad().getSymbolKey());
            mSymbol = aSymbol;
        }
        if (Character.isLetter(c) && aShift != mShift) {
            press(keypad().getShiftKey());
            mShift = aShift;
        }
        if (c == ' ') {
            return aKeys.get(42);
        } else if (aSymbol) {
            return nth(aKeys, 0, 42, SYMBOLS.indexOf(c));
        } else if (Character.isDigit(c)) {
            return nth(aKeys, 0, 11, DIGITS.indexOf(c));
        }
        return nth(aKeys, 11, 42, LETTERS.indexOf(Character.toLowerCase(c)));
    }

    private static XKKey nth(List<XKKey> pKeys, int pFrom, int pTo, int pN) {
        for (int i = pFrom; i < pTo; i++) {
            if (pKeys.get(i).getIndex() != -1 && pN-- == 0) {
                return pKeys.get(i);
            }
        }
        throw new AssertionError("no such key");
    }

    /** Presses close (OK) and hands the keypad's result to the caller. */
    public void close() {
        press(keypad().getCloseKey());
        deliver();
    }

    /** Hands the keypad screen's result to the caller's onActivityResult. */
    public void deliver() {
        shadowOf(mCaller).receiveResult(mRequest, shadowOf(mKeypad).getResultCode(), shadowOf(mKeypad).getResultIntent());
        idle();
    }
}
