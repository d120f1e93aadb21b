package com.quarira.transkey;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps where the keypads' dummy keys were put, per keypad family (text, symbol, number), so a
 * keypad opens the same way until the re-arrange setting asks for new places. Its string decoder
 * hands back what it is given (see DeviceInfo).
 */
public class Utils {
    private static final String mPreferences = "transkey";
    private static final String mReArrangeKey = "rearrange_keypad";

    public static String decodeString(String pEncoded) {
        return pEncoded;
    }

    public static boolean getReArrangeKeypad(Context pContext) {
        return prefs(pContext).getBoolean(mReArrangeKey, false);
    }

    public static ArrayList<Integer> loadDummyTextIndexList(Context pContext) {
        return load(pContext, "dummy_text");
    }

    public static ArrayList<Integer> loadDummySymbolIndexList(Context pContext) {
        return load(pContext, "dummy_symbol");
    }

    public static ArrayList<Integer> loadDummyNumberIndexList(Context pContext) {
        return load(pContext, "dummy_number");
    }

    public static void saveDummyTextIndexList(Context pContext, ArrayList<Integer> pList) {
        save(pContext, "dummy_text", pList);
    }

    public static void saveDummySymbolIndexList(Context pContext, ArrayList<Integer> pList) {
        save(pContext, "dummy_symbol", pList);
    }

    public static void saveDummyNumberIndexList(Context pContext, ArrayList<Integer> pList) {
        save(pContext, "dummy_number", pList);
    }

    private static SharedPreferences prefs(Context pContext) {
        return pContext.getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
    }

    /** Empty when nothing is kept. */
    private static ArrayList<Integer> load(Context pContext, String pKey) {
        ArrayList<Integer> aList = new ArrayList<Integer>();
        for (String aIndex : prefs(pContext).getString(pKey, "").split(",")) {
            if (aIndex.length() > 0) aList.add(Integer.valueOf(aIndex));
        }
        return aList;
    }

    private static void save(Context pContext, String pKey, ArrayList<Integer> pList) {
        StringBuilder aText = new StringBuilder();
        for (Integer aIndex : pList) {
            aText.append(aText.length() > 0 ? "," : "").append(aIndex);
        }
        prefs(pContext).edit().putString(pKey, aText.toString()).commit();
    }
}
