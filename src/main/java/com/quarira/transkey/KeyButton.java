package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** One key of the keypad: its code, the value it types, its place and its hit box. */
public class KeyButton extends ImageView {
    /** The index in the type's key-code table (>= 0), or a KeypadView.KEY_CODE_* function key. */
    public int keyCode;
    public int keyValue;
    public int keyLeft, keyTop, keyRight, keyBottom;
    public int row, column;
    /** Where the preview balloon points, in window coordinates. */
    public int ballonX, ballonY;

    public KeyButton(Context pContext, int pKeyCode) {
        super(pContext);
        keyCode = pKeyCode;
    }

    public void setBallonPos(int pX, int pY) {
        ballonX = pX;
        ballonY = pY;
    }

    public void setInfo(int pKeyValue, int pX, int pY, int pWidth, int pHeight, int pRow, int pColumn) {
        keyValue = pKeyValue;
        keyLeft = pX;
        keyTop = pY;
        keyRight = pX + pWidth;
        keyBottom = pY + pHeight;
        row = pRow;
        column = pColumn;
    }
}
