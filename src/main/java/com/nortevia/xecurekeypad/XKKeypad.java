/*
 * Builds an Android soft keypad whose keys are XKKey objects, and shuffles which value each key
 * shows. The host first supplies an XKKeypadInterface for random numbers, then calls setKeyIndex
 * with a value-index array and a type (0 numeric, 1 qwerty). That call collects the non-control
 * keys, resets them, scatters random blank keys among them and hands each key its indices from the
 * array in order. Control keys stay out of that list and are reached through fixed-position
 * getters, which rely on the type stored by the last setKeyIndex call.
 */
package com.nortevia.xecurekeypad;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import java.util.ArrayList;
import java.util.List;

public class XKKeypad extends Keyboard {

    /**
     * Positions in getKeys() of the qwerty control keys, which are left out of mXKKeyList; because
     * shift (33) is skipped, list positions 33 to 41 sit one lower than the matching getKeys()
     * positions.
     */
    private final int QWERTY_KEYPAD_SHIFT_INDEX = 33;
    private final int QWERTY_KEYPAD_SPACE_INDEX = 42;
    private final int QWERTY_KEYPAD_DELETE_INDEX = 43;
    private final int QWERTY_KEYPAD_REFRESH_INDEX = 44;
    private final int QWERTY_KEYPAD_SYMBOL_INDEX = 45;
    private final int QWERTY_KEYPAD_CLOSE_INDEX = 47;

    private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT = 10;
    private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT = 26;

    /**
     * Blanks per layer: 1 in the digit row and 5 in the letter rows for the normal layer, and 10
     * spread over the rows for the symbol layer.
     */
    private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT = 1;
    private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT = 5;
    private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT = 10;

    private final int QWERTY_KEYPAD_KEY_COUNT = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT;
    private final int QWERTY_KEYPAD_BLANK_COUNT = QWERTY_KEYPAD_NUMBER_BLANK_COUNT + QWERTY_KEYPAD_QWERTY_BLANK_COUNT;

    /**
     * In the numeric layout the first 12 keys hold 10 digits plus 2 blanks, followed by refresh,
     * delete and close at 12 to 14.
     */
    private final int NUMBER_KEYPAD_KEY_COUNT = 10;
    private final int NUMBER_KEYPAD_BLANK_COUNT = 2;
    private final int NUMBER_KEYPAD_REFRESH_INDEX = 12;
    private final int NUMBER_KEYPAD_DELETE_INDEX = 13;
    private final int NUMBER_KEYPAD_CLOSE_INDEX = 14;

    /**
     * 0 numeric, 1 qwerty; delete, refresh and close lookups switch on it.
     */
    private int mKeypadType = 0;
    private XKKeypadInterface mXKKeypadInterface = null;
    private List<XKKey> mXKKeyList = null;

    public XKKeypad(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public XKKeypad(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /**
     * The framework parser calls this for each key it reads from an XML layout, so keys loaded
     * that way are XKKey instances, which every cast in this class depends on.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        XKKey aXKey = new XKKey(res, parent, x, y, parser);
        return aXKey;
    }

    /**
     * Must be set before setKeyIndex, since both index setters call initRandom and getRandom on
     * it.
     */
    public void setXKKeypadInterface(XKKeypadInterface aXKKeypadInterface) {
        mXKKeypadInterface = aXKKeypadInterface;
    }

    /**
     * A type other than 0 or 1 is still stored but leaves mXKKeyList unchanged.
     */
    public void setKeyIndex(int[] aNewIndex, int aKeypadType) {
        mKeypadType = aKeypadType;
        if (aKeypadType == 0) {
            setNumberKeyIndex(aNewIndex);
        }
        else if (aKeypadType == 1) {
            setQwertyKeyIndex(aNewIndex);
        }
    }

    /**
     * aNewIndex holds three runs read by separate cursors: normal values from 0, shift values from
     * 26 and symbol values from 62.
     */
    private void setQwertyKeyIndex(int[] aNewIndex) {
        int aIndex = 0;
        int aShiftIndex = 0;
        int aRealIndex = 0;
        int aShiftOnRealIndex = 26;
        int aShiftOffIndex = 0;
        int aSymbolRealIndex = 62;
        int[] aQwertyBlankIndex = null;
        int[] aSymbolBlankIndex = null;
        mXKKeyList = new ArrayList<XKKey>();
        List<Key> aKeyList = getKeys();

        for (int aKeyCount = 0; aKeyCount < aKeyList.size(); aKeyCount++) {
            if (aKeyCount != QWERTY_KEYPAD_SHIFT_INDEX &&
                aKeyCount != QWERTY_KEYPAD_DELETE_INDEX &&
                aKeyCount != QWERTY_KEYPAD_REFRESH_INDEX &&
                aKeyCount != QWERTY_KEYPAD_SYMBOL_INDEX &&
                aKeyCount != QWERTY_KEYPAD_CLOSE_INDEX) mXKKeyList.add((XKKey)aKeyList.get(aKeyCount));
        }

        aQwertyBlankIndex  = new int[QWERTY_KEYPAD_BLANK_COUNT];
        aSymbolBlankIndex = new int[QWERTY_KEYPAD_SYMBOL_BLANK_COUNT];

        // Resets every collected key, including space, before new indices are assigned.
        for (int aKeyCount = 0; aKeyCount < mXKKeyList.size(); aKeyCount++) mXKKeyList.get(aKeyCount).initKey();

        // Pick distinct random blank positions per keypad row
        mXKKeypadInterface.initRandom();
        // The four ranges passed do not overlap, and the do-while loops reject repeats within a
        // range, so all six blanks differ as long as getRandom stays within its bounds; the cursor
        // counts below rely on this.
        aQwertyBlankIndex[0] = mXKKeypadInterface.getRandom(0, QWERTY_KEYPAD_NUMBER_KEY_COUNT);
        aQwertyBlankIndex[1] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 11);
        aQwertyBlankIndex[2] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 12, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 22);
        do {
            aQwertyBlankIndex[3] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 12, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 22);
        } while(aQwertyBlankIndex[3] == aQwertyBlankIndex[2]);
        aQwertyBlankIndex[4] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 23, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 31);
        do {
            aQwertyBlankIndex[5] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 23, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 31);
        } while(aQwertyBlankIndex[5] == aQwertyBlankIndex[4]);

        // Symbol-layer blanks use the same ranges: one in the digit row and three distinct ones in
        // each later range.
        aSymbolBlankIndex[0] = mXKKeypadInterface.getRandom(0, QWERTY_KEYPAD_NUMBER_KEY_COUNT);
        aSymbolBlankIndex[1] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 11);
        do {
            aSymbolBlankIndex[2] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 11);
        } while(aSymbolBlankIndex[2] == aSymbolBlankIndex[1]);
        do {
            aSymbolBlankIndex[3] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 11);
        } while(aSymbolBlankIndex[3] == aSymbolBlankIndex[1] ||
                aSymbolBlankIndex[3] == aSymbolBlankIndex[2]);
        aSymbolBlankIndex[4] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 12, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 22);
        do {
            aSymbolBlankIndex[5] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 12, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 22);
        } while(aSymbolBlankIndex[5] == aSymbolBlankIndex[4]);
        do {
            aSymbolBlankIndex[6] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 12, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 22);
        } while(aSymbolBlankIndex[6] == aSymbolBlankIndex[4] ||
                aSymbolBlankIndex[6] == aSymbolBlankIndex[5]);
        aSymbolBlankIndex[7] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 23, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 31);
        do {
            aSymbolBlankIndex[8] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 23, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 31);
        } while(aSymbolBlankIndex[8] == aSymbolBlankIndex[7]);
        do {
            aSymbolBlankIndex[9] = mXKKeypadInterface.getRandom(QWERTY_KEYPAD_NUMBER_KEY_COUNT + 23, QWERTY_KEYPAD_NUMBER_KEY_COUNT + 31);
        } while(aSymbolBlankIndex[9] == aSymbolBlankIndex[7] ||
                aSymbolBlankIndex[9] == aSymbolBlankIndex[8]);

        // Walks list positions 0 to 42. With six distinct blanks among 0 to 41 and position 42
        // handled separately, aRealIndex reads aNewIndex[0..35] and aShiftOnRealIndex reads
        // [26..61]. The symbol layer has ten blanks, so it reads 33 entries, [62..94], which means
        // aNewIndex needs at least 95 entries.
        for (int aKeyCount = 0; aKeyCount < QWERTY_KEYPAD_KEY_COUNT + 7; aKeyCount++) {
            if (isBlankIndex(aQwertyBlankIndex, QWERTY_KEYPAD_BLANK_COUNT, aKeyCount)) {
                aIndex = -1;
                // A blank key gets -1 for both its normal and shift-off values and consumes
                // nothing from aNewIndex.
                aShiftOffIndex = -1;
            }
            else {
                // Position 42 takes its normal value at the symbol cursor without advancing it.
                // The symbol step below then reads the same entry (94 in the count above), so this
                // key's normal and symbol values match. aShiftOffIndex keeps the value from the
                // previous iteration.
                if (aKeyCount == 42) {
                    aIndex = aNewIndex[aSymbolRealIndex];
                }
                else {
                    aIndex = aNewIndex[aRealIndex];
                    aShiftOffIndex = aNewIndex[aShiftOnRealIndex];
                    aRealIndex++;
                    aShiftOnRealIndex++;
                }
            }

            // Symbol blanks are chosen independently of normal blanks, so a key can be blank in
            // one layer and filled in the other.
            if (isBlankIndex(aSymbolBlankIndex, QWERTY_KEYPAD_SYMBOL_BLANK_COUNT, aKeyCount)) aShiftIndex = -1;
            else {
                aShiftIndex = aNewIndex[aSymbolRealIndex];
                aSymbolRealIndex++;
            }

            mXKKeyList.get(aKeyCount).setIndex(aIndex, aShiftOffIndex, aShiftIndex);
        }
    }

    /**
     * Same pattern for the numeric layout, with a single layer and no shift or symbol values.
     */
    private void setNumberKeyIndex(int[] aNewIndex) {
        int aIndex = 0;
        int aRealIndex = 0;
        int[] aNumberBlankIndex = null;
        mXKKeyList = new ArrayList<XKKey>();
        List<Key> aKeyList = getKeys();

        for (int aKeyCount = 0; aKeyCount < aKeyList.size(); aKeyCount++) {
            if (aKeyCount != NUMBER_KEYPAD_REFRESH_INDEX &&
                aKeyCount != NUMBER_KEYPAD_DELETE_INDEX &&
                aKeyCount != NUMBER_KEYPAD_CLOSE_INDEX) mXKKeyList.add((XKKey)aKeyList.get(aKeyCount));
        }

        aNumberBlankIndex  = new int[NUMBER_KEYPAD_BLANK_COUNT];

        for (int aKeyCount = 0; aKeyCount < mXKKeyList.size(); aKeyCount++) mXKKeyList.get(aKeyCount).initKey();

        mXKKeypadInterface.initRandom();
        // The two ranges are disjoint, so the blanks always differ. Twelve positions minus two
        // blanks consume exactly aNewIndex[0..9].
        aNumberBlankIndex[0] = mXKKeypadInterface.getRandom(0, 5);
        aNumberBlankIndex[1] = mXKKeypadInterface.getRandom(6, 11);

        for (int aKeyCount = 0; aKeyCount < NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT; aKeyCount++) {
            if (isBlankIndex(aNumberBlankIndex, NUMBER_KEYPAD_BLANK_COUNT, aKeyCount)) aIndex = -1;
            else {
                aIndex = aNewIndex[aRealIndex];
                aRealIndex++;
            }

            // Uses the single-value setIndex overload, since numeric keys carry only one value.
            mXKKeyList.get(aKeyCount).setIndex(aIndex);
        }
    }

    /**
     * Linear scan of the first aArrayLength entries; it returns false when aArrayLength is 0.
     */
    private boolean isBlankIndex(int[] aBlankIndexArray, int aArrayLength, int aValue) {
        int aBlankIndexCount = 0;
        boolean aIsBlank = false;

        for (aBlankIndexCount = 0; aBlankIndexCount < aArrayLength; aBlankIndexCount++) {
            if (aBlankIndexArray[aBlankIndexCount] == aValue) {
                aIsBlank = true;
                break;
            }
        }

        return aIsBlank;
    }

    /**
     * Null until setKeyIndex has run with type 0 or 1. Positions match the order used for index
     * assignment, not getKeys().
     */
    public List<XKKey> getXKKeys() {
        return mXKKeyList;
    }

    /**
     * Reads the qwerty shift position whatever mKeypadType is, so it is only meaningful on the
     * qwerty layout.
     */
    public XKKey getShiftKey() {
        XKKey aShiftKey = (XKKey) getKeys().get(QWERTY_KEYPAD_SHIFT_INDEX);
        return aShiftKey;
    }

    /**
     * Returns null when the stored type is neither 0 nor 1, including before any setKeyIndex call
     * that set a type.
     */
    public XKKey getDeleteKey() {
        XKKey aDeleteKey = null;

        if (mKeypadType == 0) aDeleteKey = (XKKey) getKeys().get(NUMBER_KEYPAD_DELETE_INDEX);
        else if (mKeypadType == 1) aDeleteKey = (XKKey) getKeys().get(QWERTY_KEYPAD_DELETE_INDEX);

        return aDeleteKey;
    }

    public XKKey getRefreshKey() {
        XKKey aRefreshKey = null;

        if (mKeypadType == 0) aRefreshKey = (XKKey) getKeys().get(NUMBER_KEYPAD_REFRESH_INDEX);
        else if (mKeypadType == 1) aRefreshKey = (XKKey) getKeys().get(QWERTY_KEYPAD_REFRESH_INDEX);

        return aRefreshKey;
    }

    /**
     * Like getShiftKey, this always uses the qwerty position.
     */
    public XKKey getSymbolKey() {
        XKKey aSymbolKey = (XKKey) getKeys().get(QWERTY_KEYPAD_SYMBOL_INDEX);
        return aSymbolKey;
    }

    /**
     * Follows the same type switch as delete and refresh, and is null for other types.
     */
    public XKKey getCloseKey() {
        XKKey aCloseKey = null;

        if (mKeypadType == 0) aCloseKey = (XKKey) getKeys().get(NUMBER_KEYPAD_CLOSE_INDEX);
        else if (mKeypadType == 1) aCloseKey = (XKKey) getKeys().get(QWERTY_KEYPAD_CLOSE_INDEX);

        return aCloseKey;
    }
}
