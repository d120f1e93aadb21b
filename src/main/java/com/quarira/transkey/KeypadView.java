/*
 * Builds a secure on-screen keypad inside a RelativeLayout. Each constructor stores layout options
 * and calls initKeypad. initKeypad fills dummyKeyBuffer with one char per key from the code array
 * for the keypad type, inserts blank dummy slots, inflates the keypad layout and calls
 * createKeyboardLayOut. That method runs DetectResolution to get keyScale, gaps and column edges,
 * then walks dummyKeyBuffer to add KeyButtons to four row layouts and adds a bottom row of
 * function keys from a layout table. Character keys are registered in keyInfoMap with grid bounds,
 * so onInterceptTouchEvent can hit-test touches, draw popups and report keys to the
 * IKeypadActionListener. Clicked keys go through onClick.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as click listener for function keys, and for character keys when touchMode is not 0. Acts
 * as touch listener for blank dummy keys, for character keys in touchMode 0 and for itself.
 * onTouch returns false, so touches still reach normal view handling.
 */
public class KeypadView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Negative codes mark function keys. measureKeyButton treats a keyCode of 0 or more as a
     * character key, whose code is its placement index, and a negative code as a function key with
     * a separate pressed-state image. KEY_CODE_DUMMY is given to blank dummy slots and
     * KEY_CODE_BLANK to the hidden key of the bottom row.
     */
    public static final int KEY_CODE_NONE = -1;
    public static final int KEY_CODE_CLEAR = -2;
    public static final int KEY_CODE_ALT_CLEAR = -3;
    public static final int KEY_CODE_SPACE = -4;
    public static final int KEY_CODE_DELETE = -5;
    public static final int KEY_CODE_TOGGLE = -6;
    public static final int KEY_CODE_CANCEL = -7;
    public static final int KEY_CODE_SHIFT = -8;
    public static final int KEY_CODE_DUMMY = -9;
    public static final int KEY_CODE_BLANK = -10;   // hidden key

    /**
     * Keypad type values used in every switch and comparison here. Type 4 is the number keypad
     * with 4 columns. Types 5 to 8 share the text index list, and types 2, 3 and 9 share the
     * symbol index list. KEY_TYPE_4_ALT and KEY_TYPE_4_ALT2 hold the same value as KEY_TYPE_4, so
     * any comparison treats them as the number keypad.
     */
    public static final int KEY_TYPE_2 = 2;
    public static final int KEY_TYPE_3 = 3;
    public static final int KEY_TYPE_4 = 4;
    public static final int KEY_TYPE_4_ALT = 4;
    public static final int KEY_TYPE_4_ALT2 = 4;
    public static final int KEY_TYPE_5 = 5;
    public static final int KEY_TYPE_6 = 6;
    public static final int KEY_TYPE_7 = 7;
    public static final int KEY_TYPE_8 = 8;
    public static final int KEY_TYPE_9 = 9;

    public static final int KEY_ROW_START = 0;
    public static final int KEY_ROW_START_HIDDEN = 0;
    public static final int KEY_FLAG_NONE = 0;
    public static final int KEY_FLAG_DEFAULT = 0;
    public static final int KEY_FLAG_0 = 0;
    public static final int KEY_FLAG_1 = 1;
    public static final int KEY_FLAG_2 = 2;
    public static final int KEY_FLAG_3 = 3;

    public static final int KEY_MODE_DEFAULT = 1;
    public static final int KEY_STATE_ENABLED = 1;
    public static final int KEY_STATE_SET = 1;
    public static final int KEY_STATE_ACTIVE = 1;

    public static final String KEY_LABEL_01 = "";
    public static final String KEY_LABEL_02 = "";
    public static final String KEY_LABEL_03 = "";
    public static final String KEY_LABEL_04 = "";
    private static final String KEY_LABEL_05 = "";
    public static final String KEY_LABEL_06 = "";
    public static final String KEY_LABEL_07 = "";
    private static final String KEY_LABEL_08 = "";
    public static final String KEY_LABEL_09 = "";
    public static final String KEY_LABEL_10 = "";
    public static final String KEY_LABEL_11 = "";
    public static final String KEY_LABEL_12 = "";
    public static final String KEY_LABEL_13 = "";
    public static final String KEY_LABEL_14 = "";
    public static final String KEY_LABEL_15 = "";
    public static final String KEY_LABEL_16 = "";
    public static final String KEY_LABEL_17 = "";
    public static final String KEY_LABEL_18 = "";
    public static final String KEY_LABEL_19 = "";
    public static final String KEY_LABEL_20 = "";

    /**
     * Static, so one value is shared by every keypad in the process. A value of 0 or 1, combined
     * with platform 3, makes createKeyboardLayOut show a toast and return without keys. A value of
     * 0 does the same on the listed screen sizes. A value of 1 with model 8 changes the width
     * basis and the hidden-key handling. The default 2 takes none of these paths.
     */
    protected static int defaultDeviceMode = 2;

    /**
     * Resource names of the row layouts, resolved with getIdentifier at run time. Entries 0 to 3
     * are the character-key rows filled by the row loop. Entry 4 is the bottom function-key row
     * used by createKeyboardLayOut and getSpaceKey.
     */
    static final String rowLayoutIds[] = {
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode("")
    };

    //define keycode arrays
    public static int[] numberKeyCodes = {};
    /**
     * Like numberKeyCodes above, each array is read by initKeypad for its keypad type: every int
     * is cast to a char and appended to dummyKeyBuffer. Its length is the number of character keys
     * createKeyboardLayOut will place. The arrays are public and static, so they must be filled
     * before a KeypadView is constructed.
     */
    public static int[] textKeyCodes = {};
    public static int[] symbolKeyCodes = {};
    public static int[] extraKeyCodes = {};
    public static int[] functionKeyCodes = {};
    public static int[] spaceKeyCodes = {};

    /**
     * Drawable names for blank dummy keys: numberSpaceLabel on the number keypad and
     * textSpaceLabel on the others.
     */
    static String numberSpaceLabel = "";
    static String textSpaceLabel = "";

    /**
     * Indexes into keyLabelPrefixes. A key's drawable name is a prefix followed by a number, for
     * example the lower-case letter 'c' gives keyLabelPrefixes[PREFIX_LOWER] + 2.
     */
    static int PREFIX_LOWER = 0;
    static int PREFIX_UPPER = 1;
    static int PREFIX_NUMBER = 2;
    static int PREFIX_SYMBOL = 3;
    static int PREFIX_DIGIT = 4;
    static int PREFIX_SPECIAL = 5;
    static int PREFIX_FUNCTION = 6;

    /**
     * Seven prefixes, one per PREFIX_ index from 0 to 6, in the same order.
     */
    static String[] keyLabelPrefixes = {
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode(""),
            DeviceInfo.decode("")
    };

    /**
     * Evaluated once when the class is initialised, so it holds the lengths the arrays had then
     * and does not follow later reassignment of the arrays.
     */
    static int[] keyArrayLengths =
            {textKeyCodes.length, symbolKeyCodes.length, extraKeyCodes.length, functionKeyCodes.length, spaceKeyCodes.length};

    /**
     * Each row is {image number, key code}. The image number is appended to a prefix to name the
     * drawable, and the code becomes the KeyButton keyCode. On letter keypads, row 3 places the
     * first two entries itself, reading layoutDefaultTable[0] and [1] directly. tableIndex then
     * starts the bottom-row loop past them.
     */
    static final int layoutDefaultTable[][] = {
            {1, KEY_CODE_TOGGLE},
            {0, KEY_CODE_SHIFT},
            {3, KEY_CODE_NONE},
            {2, KEY_CODE_CLEAR},
            {4, KEY_CODE_SPACE},
            {9, KEY_CODE_BLANK},
            {5, KEY_CODE_DELETE}
    };

    /**
     * Same as layoutDefaultTable except that the clear key uses image 7 and KEY_CODE_ALT_CLEAR. It
     * is chosen for KEY_TYPE_9 when compactMode is off.
     */
    static final int layoutAlternateTable[][] = {
            {1, KEY_CODE_TOGGLE},
            {0, KEY_CODE_SHIFT},
            {3, KEY_CODE_NONE},
            {7, KEY_CODE_ALT_CLEAR},
            {4, KEY_CODE_SPACE},
            {9, KEY_CODE_BLANK},
            {5, KEY_CODE_DELETE}
    };

    /**
     * Bottom row of the non-compact number keypad: shift, hidden key and delete. Because the
     * number keypad has no row 3, all three entries go through the bottom-row loop from index 0.
     */
    static final int layoutNumberTable[][] = {
            {0, KEY_CODE_SHIFT},
            {9, KEY_CODE_BLANK},
            {5, KEY_CODE_DELETE}
    };

    /**
     * The default table without the hidden and delete entries, used for letter keypads in
     * compactMode.
     */
    static final int layoutTextTable[][] = {
            {1, KEY_CODE_TOGGLE},
            {0, KEY_CODE_SHIFT},
            {3, KEY_CODE_NONE},
            {2, KEY_CODE_CLEAR},
            {4, KEY_CODE_SPACE}
    };

    /**
     * Compact counterpart of layoutAlternateTable for KEY_TYPE_9.
     */
    static final int layoutSymbolTable[][] = {
            {1, KEY_CODE_TOGGLE},
            {0, KEY_CODE_SHIFT},
            {3, KEY_CODE_NONE},
            {7, KEY_CODE_ALT_CLEAR},
            {4, KEY_CODE_SPACE}
    };

    // empty table (no key)
    static final int layoutEmptyTable[][] = new int[0][];

    /**
     * Maps a column count n, starting at 1, to the pixel right edge of n keys plus n-1 gaps.
     * DetectResolution builds it and snapToNearestStep reads it.
     */
    Map<Integer, Integer> keyPositionMap;

    /**
     * Receives popups and key events. onInterceptTouchEvent calls it without a null check, so it
     * must be set before the first touch when touchMode is not 1.
     */
    IKeypadActionListener keyActionListener;

    /**
     * Inflated keypad layout, added as a child of this view. The row LinearLayouts are found
     * inside it through findViewById on this view.
     */
    View keypadView;               // keypad view
    /**
     * The five background resource IDs here are filled by loadKeyResourceIds before any key is
     * measured, and measureKeyButton uses them for character-key backgrounds.
     */
    private int pressedStateResId;
    LayoutInflater layoutInflater;
    Resources resources;
    /**
     * Selects the code array, the layout table, the number of columns (4 or 11) and the
     * saved-index group.
     */
    public int keypadType;
    private int normalBackgroundResId;
    private int pressedBackgroundResId;
    private int specialPressedResId;
    String packageName;
    private int specialNormalResId;
    DeviceInfo deviceInfo;

    /**
     * Character keys keyed by their character value, each holding the grid bounds used for
     * hit-testing. A second key with the same character replaces the earlier entry.
     */
    Map<Integer, Object> keyInfoMap = new HashMap<Integer, Object>();  // <Key, Value> Map

    /**
     * Scaled size of the first character key image, computed once in KeyInfoAddList. Every
     * character key's hit bounds are assumed to have this size.
     */
    int keyImageWidthDummy = 0;
    int keyImageHeight = 0;
    /**
     * Scaled width of the first special key in row 3. KeyInfoAddList uses it to decide how many
     * columns that row's character keys are shifted.
     */
    int spaceKeyWidth = 0;
    int touchX = 0;
    int touchY = 0;
    /**
     * keyValue of the key whose popup was last drawn, so the popup is not redrawn while the finger
     * stays on one key. It is reset to 0 when the finger leaves all keys or lifts.
     */
    int lastPopupKey = 0;
    int currentKeyIndex = 0;
    /**
     * When true, initReArrange places dummy keys at fresh random positions even if saved positions
     * exist. It is cleared after the first arrangement.
     */
    boolean reArrangeFlag = false;
    /**
     * On the number keypad, keeps the hidden KEY_CODE_BLANK key in the bottom row and picks a
     * suffixed shift image.
     */
    boolean showHiddenKeys = false;
    /**
     * Set from a constructor argument minus 5. The bottom rows on tablets clamp it to the range -5
     * to 50 and use it as their bottom margin.
     */
    private int bottomMarginBase = 0;
    /**
     * Extra top margin per row on tablets, also added row by row to the hit-test y.
     */
    private int rowGapBase = 0;
    private int firstRowTopMargin = 0;
    /**
     * When on, character keys get descriptions through mapKeyLabel and the space key gets its own
     * description.
     */
    private boolean useContentDescriptions = false;
    private boolean upperCaseFlag = false;
    /**
     * When set, the clear key gets no pressed-state image.
     */
    boolean hasCompactLayout = false;
    boolean soundEffectsOff = false;
    /**
     * 0 means character keys use the touch listener, and onInterceptTouchEvent hit-tests and
     * reports them. 1 means they use click listeners with pressed-state backgrounds, and
     * interception is left to the parent class.
     */
    int touchMode = 0;
    /**
     * How many blank dummy keys the type 7, type 8 and default shuffles insert. Types 5 and 6
     * insert five regardless.
     */
    int dummyCount = 4;     // 더미 키 카운트
    /**
     * Screen size from DeviceInfo. Its width sets the keypad width in DetectResolution, and
     * certain size pairs trigger the early toasts.
     */
    int screenWidthDp = 0;
    int screenHeightDp = 0;
    float screenDpi = 0.0F;
    float density = 1.0F;
    /**
     * Added to every key's hit-test y in KeyInfoAddList.
     */
    int topOffset = 0;
    /**
     * Vertical key gap. It equals horizontalGap, or twice that on tablets of model 5 and above.
     */
    int verticalGap = 0;         // 세로 키 간격
    int horizontalStart = 0;     // 좌측 시작 margin
    int horizontalGap = 0;
    int numberKeyGap = 0;
    int labelKeyGap = 0;
    /**
     * Constructor argument plus 2. DetectResolution multiplies it by density as the first estimate
     * of the left margin, and uses 4 when it is negative.
     */
    int keySizeBase = 0;
    /**
     * When positive, bottom-table entries with image number 11 are switched to 12. The tables are
     * static, so the change persists for later keypads in the process.
     */
    int dummyOffset = 0;
    boolean inputEnabled = false;
    /**
     * Chooses between two images for the first row-3 special key on keypad types 6 and 8.
     */
    boolean extraFlag = false;
    /**
     * Selects the compact layout tables, drops the bottom row of the number keypad, and leaves the
     * delete, hidden and shift keys out of the bottom row.
     */
    boolean compactMode = false;
    /**
     * Values 1 to 7 append a style suffix to space-key image names in the bottom row. Other values
     * keep the plain name.
     */
    int keyboardStyle = 0;

    // define for button row and columns
    private final int BUTTON_ROWS = 11;
    private final int BUTTON_COLS = 4;

    private final int PADDING_NARROW = 3;
    private final int PADDING_DEFAULT = 4;
    private final int PADDING_NUMBER = 7;
    private final int PADDING_TOP = 4;
    private final int PADDING_BOTTOM = 4;
    private final int PADDING_WIDE = 12;
    private final int PADDING_LEFT = 4;
    private final int PADDING_RIGHT = 3;
    private final int PADDING_SMALL = 4;

    /**
     * Ratio of the target keypad width to the natural width of one row of key images. Every
     * drawable's intrinsic size is multiplied by it, and it stays 0 until DetectResolution runs.
     */
    private float keyScale = 0.0F;
    /**
     * One char per key slot in layout order. ' ' marks a blank dummy slot, and any other char is
     * an encoded key value that createKeyboardLayOut passes through TransKeyCipher.DEC_WORD.
     */
    StringBuffer dummyKeyBuffer; //더미키값 저장용
    /**
     * Both are set to the constructor's Context.
     */
    Context context, appContext;

    /**
     * arg1 is the keypad type, arg2 the dummy count, arg3 the dummy offset, arg9 turns key sounds
     * off and arg10 is the touch mode. No preset buffer is passed, so initReArrange decides where
     * the dummy keys go. arg5, arg6 and arg11 are shifted by -5, -2 and +2 before they are stored.
     */
    public KeypadView(Context arg0, int arg1, int arg2, int arg3, boolean arg4, int arg5, int arg6, int arg7, boolean arg8, boolean arg9, int arg10, int arg11, boolean arg12, boolean arg13, boolean arg14, int arg15, boolean arg16, boolean arg17, boolean arg18) {
        super(arg0);
        dummyKeyBuffer = new StringBuffer(50);
        context = arg0;
        appContext = arg0;
        compactMode = arg17;
        bottomMarginBase = arg5 - 5;
        hasCompactLayout = arg8;
        rowGapBase = arg6 - 2;
        firstRowTopMargin = arg7;
        keySizeBase = arg11 + 2;
        useContentDescriptions = arg12;
        upperCaseFlag = arg13;
        keyboardStyle = arg15;
        extraFlag = arg14;
        reArrangeFlag = arg16;
        showHiddenKeys = arg18;
        initKeypad(arg1, arg2, null, arg3, arg4, arg9, arg10);
    }

    /**
     * Here bottomMarginBase and keySizeBase start from their field defaults, giving -5 and 2, and
     * hasCompactLayout stays false. initKeypad creates dummyKeyBuffer, so it is not set here. arg5
     * turns sounds off and arg6 is the touch mode.
     */
    public KeypadView(Context arg0, int arg1, int arg2, int arg3, boolean arg4, boolean arg5, int arg6, int arg7, int arg8, boolean arg9, boolean arg10, int arg11, boolean arg12, boolean arg13, boolean arg14, boolean arg15) {
        super(arg0);
        bottomMarginBase -= 5;
        keySizeBase += 2;
        rowGapBase = arg7 - 2;
        firstRowTopMargin = arg8;
        useContentDescriptions = arg9;
        upperCaseFlag = arg10;
        keyboardStyle = arg11;
        extraFlag = arg12;
        reArrangeFlag = arg13;
        context = arg0;
        compactMode = arg14;
        showHiddenKeys = arg15;
        appContext = arg0;
        initKeypad(arg1, arg2, null, arg3, arg4, arg5, arg6);
    }

    /**
     * arg3 is a preset buffer. When it is non-empty, initKeypad copies the positions of its spaces
     * as dummy slots instead of shuffling. The remaining arguments are stored as in the first
     * constructor.
     */
    public KeypadView(Context arg0, int arg1, int arg2, StringBuffer arg3, int arg4, boolean arg5, int arg6, int arg7, int arg8, boolean arg9, boolean arg10, int arg11, int arg12, boolean arg13, boolean arg14, int arg15, boolean arg16, boolean arg17, boolean arg18, boolean arg19) {
        super(arg0);
        dummyKeyBuffer = new StringBuffer(50);
        context = arg0;
        appContext = arg0;
        compactMode = arg18;
        bottomMarginBase = arg6 - 5;
        hasCompactLayout = arg9;
        rowGapBase = arg8 - 2;
        firstRowTopMargin = arg7;
        keySizeBase = arg12 + 2;
        useContentDescriptions = arg13;
        upperCaseFlag = arg14;
        keyboardStyle = arg15;
        extraFlag = arg16;
        reArrangeFlag = arg17;
        showHiddenKeys = arg19;

        initKeypad(arg1, arg2, arg3, arg4, arg5, arg10, arg11);
    }

    /**
     * Like the previous constructor, but bottomMarginBase, keySizeBase and rowGapBase come from
     * their defaults as -5, 2 and -2, and firstRowTopMargin stays 0.
     */
    public KeypadView(Context arg0, int arg1, int arg2, StringBuffer arg3, int arg4, boolean arg5, boolean arg6, int arg7, boolean arg8, boolean arg9, int arg10, boolean arg11, boolean arg12, boolean arg13, boolean arg14) {
        super(arg0);
        dummyKeyBuffer = new StringBuffer(50);
        context = arg0;
        appContext = arg0;
        compactMode = arg13;
        useContentDescriptions = arg8;
        bottomMarginBase -= 5;
        keySizeBase += 2;
        rowGapBase -= 2;
        upperCaseFlag = arg9;
        keyboardStyle = arg10;
        extraFlag = arg11;
        reArrangeFlag = arg12;
        showHiddenKeys = arg14;

        initKeypad(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /**
     * Decides where blank dummy keys go. If reArrangeFlag is set, or Utils.getReArrangeKeypad is
     * true, the positions are freshly randomised. Otherwise the saved offsets for the keypad's
     * group are loaded: an empty list leads to a shuffle, which stores new offsets, and a
     * non-empty list is replayed so the keypad looks as it did before.
     */
    public void initReArrange(int arg0) {
        if (reArrangeFlag) {
            shuffleDummyKeys(appContext);
        } else {
            if (!Utils.getReArrangeKeypad(appContext)) {
                ArrayList<Integer> list = new ArrayList<Integer>();
                // This grouping must match the one shuffleDummyKeys uses when saving, or offsets
                // saved for one keypad family would be replayed on another.
                if (keypadType == KeypadView.KEY_TYPE_5 || keypadType == KeypadView.KEY_TYPE_6 || keypadType == KeypadView.KEY_TYPE_8 || keypadType == KeypadView.KEY_TYPE_7) {
                    list = Utils.loadDummyTextIndexList(appContext);
                } else if (keypadType == KeypadView.KEY_TYPE_2 || keypadType == KeypadView.KEY_TYPE_3 || keypadType == KeypadView.KEY_TYPE_9) {
                    list = Utils.loadDummySymbolIndexList(appContext);
                } else {
                    list = Utils.loadDummyNumberIndexList(appContext);
                }
                if (list.size() == 0) {
                    //기존 저장된 데이터 없음
                    shuffleDummyKeys(appContext);
                } else {
                    //기존 저장된 데이터 가지고 생성
                    applyDummyKeys(appContext, list);
                }
            } else {
                //랜덤배열 다시 적용
                shuffleDummyKeys(appContext);
            }
        }
        // Cleared so that only the first arrangement is forced to be random.
        reArrangeFlag = false;
    }

    /**
     * Measures the screen and derives keyScale, horizontalGap, verticalGap, the centred
     * horizontalStart and keyPositionMap. resources and packageName must be set first, which
     * initKeypad does before calling createKeyboardLayOut. Example: width 720, density 2, dKeySize
     * 4, gap 4 and an image 60 px wide on 11 columns. The first gap is (int)(4*2/1.5) = 5 and the
     * start is 8, so keyScale is 704/710, about 0.9915. The gap stays 5, keys are 59 px wide and
     * the start becomes (720-649-50)/2 = 10.
     */
    protected int DetectResolution() {
        deviceInfo = new DeviceInfo();
        deviceInfo.init(context);
        deviceInfo.loadDisplayMetrics();
        screenHeightDp = deviceInfo.getScreenHeight();
        screenWidthDp = deviceInfo.getScreenWidth();
        screenDpi = deviceInfo.getDensityDpi();
        density = deviceInfo.getDensity();
        int dKeySize = keySizeBase >= 0 ? keySizeBase : 4;      // 키 사이즈 조절 값 (디폴트 4)
        // Letter keypads are laid out on 11 columns and the number keypad on 4.
        int keyCount = 11;
        if (keypadType == KeypadView.KEY_TYPE_4) {
            keyCount = 4;
        }
        int defaultKeyGap;

        // Base key gap chosen by model, density, legacy OS and keypad type.
        if (deviceInfo.model >= 9 && density < 2.0) {
            if (keypadType == KeypadView.KEY_TYPE_4) {
                if (!deviceInfo.legacyOs) {
                    defaultKeyGap = 3;
                } else {
                    defaultKeyGap = 4;
                }
            } else if (!deviceInfo.legacyOs) {
                defaultKeyGap = 12;
            } else {
                defaultKeyGap = 4;
            }
        } else if (keypadType == KeypadView.KEY_TYPE_4) {
            defaultKeyGap = 7;
            if (!deviceInfo.legacyOs) {
                defaultKeyGap = 4;
            }
        } else if (!deviceInfo.legacyOs) {
            defaultKeyGap = 4;
        } else {
            defaultKeyGap = 3;
        }

        // A first gap is needed before keyScale exists, because the scale's denominator includes
        // the gaps. Both values are recomputed below once the scale is known.
        horizontalGap = (int) (defaultKeyGap * density / 1.5F);
        horizontalStart = (int) (dKeySize * density);

        // The natural key width is taken from a digit image on the number keypad and from a number
        // image otherwise. Resources.getDrawable throws when the identifier is not found.
        int prefixId = keypadType == KEY_TYPE_4 ?
                resources.getIdentifier(keyLabelPrefixes[PREFIX_DIGIT] + DeviceInfo.decode(""), DeviceInfo.decode(""), packageName) :
                resources.getIdentifier(keyLabelPrefixes[PREFIX_NUMBER] + DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        int keySize = resources.getDrawable(prefixId).getIntrinsicWidth();       // 이미지 가로 px 길이

        // Some models and low-resolution cases lay out against a fixed width instead of the screen
        // width.
        int initKeyboardWidth = screenWidthDp;
        if ((deviceInfo.model == 2 || deviceInfo.model == 3) && deviceInfo.isLowResolution()) {
            initKeyboardWidth = 320;
        } else if (deviceInfo.model == 6 && deviceInfo.isLowResolution()) {
            initKeyboardWidth = 800;
        } else if (deviceInfo.model == 8 && defaultDeviceMode == 1) {
            initKeyboardWidth = deviceInfo.isTablet() ? 480 : 800;
        }

        // Available width, less both start margins, divided by the unscaled width of one row of
        // keys and gaps.
        keyScale = (initKeyboardWidth - 0.0F * 2.0F - horizontalStart * 2) / (keySize * keyCount + horizontalGap * (keyCount - 1));

        horizontalGap = (int) (defaultKeyGap * keyScale * density / 1.5F);

        // tablets use a doubled vertical gap
        if (deviceInfo.model >= 5 && deviceInfo.isTablet()) {
            verticalGap = horizontalGap * 2;
        } else {
            verticalGap = horizontalGap;
        }
        labelKeyGap = horizontalGap;
        numberKeyGap = horizontalGap;

        // Recentres the row using the rounded key width, splitting the leftover pixels equally
        // between left and right.
        horizontalStart = (screenWidthDp - (Math.round(keySize * keyScale) * keyCount + horizontalGap * (keyCount - 1))) / 2;

        int width = Math.round(keySize * keyScale);

        // right edge of each key column, used to snap key widths
        keyPositionMap = new HashMap<Integer, Integer>();
        for (int offset = 0; offset < keyCount; offset++) {
            // With width 59 and gap 5 this gives 1→59, 2→123, 3→187, up to 11→699.
            keyPositionMap.put(offset + 1, Math.round((float) (width * (offset + 1) + horizontalGap * offset)));
        }

        return screenWidthDp;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///// 키패드 Create and set
    ///////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("InlinedApi")
    protected void createKeyboardLayOut() {
        // keyIndex counts the character keys placed. It becomes each key's keyCode and picks
        // number-based image names. dummyBufferIndex walks dummyKeyBuffer slot by slot across all
        // rows.
        int keyIndex = 0;
        int dummyBufferIndex = 0;

        // Must run first, because every width, height and margin below uses keyScale and the gaps
        // it sets.
        DetectResolution();

        // Returns after the toast, so no keys are created and keyInfoMap stays empty.
        if (deviceInfo.platform == 3 && (defaultDeviceMode == 0 || defaultDeviceMode == 1)) {
            Toast.makeText(context, DeviceInfo.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        if (((screenWidthDp == 1024 && screenHeightDp == 600) || (screenWidthDp == 600 && screenHeightDp == 1024)
                || (screenWidthDp == 800 && screenHeightDp == 600) || (screenWidthDp == 600 && screenHeightDp == 800))
                && defaultDeviceMode == 0) {
            Toast.makeText(context, DeviceInfo.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        int[][] backgroundLayout =
                compactMode ? layoutTextTable : layoutDefaultTable;        // 키패드 bottom 부분 배열

        int keyInfoTable[][];
        int maxKeyIdx;

        // The compact number keypad uses the empty table, so it gets no bottom row.
        if (keypadType == KeypadView.KEY_TYPE_4) {
            keyInfoTable = compactMode ? layoutEmptyTable : KeypadView.layoutNumberTable;
            resources.getIdentifier(numberSpaceLabel, DeviceInfo.decode(""), packageName);
            maxKeyIdx = 4;
        } else {
            keyInfoTable = keypadType == KeypadView.KEY_TYPE_9 ?
                    (compactMode ? layoutSymbolTable : layoutAlternateTable) : backgroundLayout;
            resources.getIdentifier(textSpaceLabel, DeviceInfo.decode(""), packageName);
            maxKeyIdx = 11;
        }

        // Number of character keys for this type. The row loop stops placing characters once
        // keyIndex reaches it, though blank slots still read before that point are placed.
        int length;
        switch (keypadType) {
            case KeypadView.KEY_TYPE_4:
                length = numberKeyCodes.length;
                break;
            case KeypadView.KEY_TYPE_5:
                length = textKeyCodes.length;
                break;
            case KeypadView.KEY_TYPE_6:
                length = symbolKeyCodes.length;
                break;
            case KeypadView.KEY_TYPE_7:
                length = extraKeyCodes.length;
                break;
            case KeypadView.KEY_TYPE_8:
                length = functionKeyCodes.length;
                break;
            case KeypadView.KEY_TYPE_9:
                length = spaceKeyCodes.length;
                break;
            default:
                length = 0;
        }

        String label = null;

        // index into the bottom table; row 3's special keys consume its first entries
        int tableIndex = 0;
        // Must precede the first measureKeyButton call, which reads these background IDs.
        loadKeyResourceIds();
        // Rows 0 to 3. The number keypad stops before row 3, so it has three character rows and
        // all of its function keys go to the bottom row.
        for (int row = 0; row < 4 && (keypadType != KeypadView.KEY_TYPE_4 || row != 3); row++) {
            // find LinearLayout (Row)
            LinearLayout findId = (LinearLayout) findViewById(resources.getIdentifier(rowLayoutIds[row], DeviceInfo.decode(""), packageName));

            for (int column = 0; column < maxKeyIdx; column++) {
                LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams keyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Tablets add rowGapBase to each row's top margin. KeyInfoAddList adds the same
                // amount to the hit-test y so the two stay in step.
                if (deviceInfo.isTablet()) {
                    keyParam.topMargin = this.verticalGap + rowGapBase;
                } else {
                    keyParam.topMargin = this.verticalGap;
                }
                keyParam.bottomMargin = 0;
                if (deviceInfo.isTablet()) {
                    labelParam.topMargin = this.verticalGap + rowGapBase;
                } else {
                    labelParam.topMargin = verticalGap;
                }
                // Only key parameters get the extra first-row margin. Special keys built with
                // labelParam sit only in row 3, so they are unaffected.
                if (row == 0) {
                    keyParam.topMargin += firstRowTopMargin;
                }
                labelParam.bottomMargin = 0;

                if (column == 0) {
                    labelParam.leftMargin = horizontalStart;
                    labelParam.rightMargin = 0;

                    // On letter keypads, row 3 begins with a special key that takes
                    // horizontalStart, so the first character key after it only needs a gap.
                    if (row == 3 && keypadType != KeypadView.KEY_TYPE_4) {
                        keyParam.leftMargin = horizontalGap;
                        keyParam.rightMargin = 0;
                    } else {
                        keyParam.leftMargin = horizontalStart;
                        keyParam.rightMargin = 0;
                    }

                } else if (keypadType == KEY_TYPE_4) {
                    keyParam.leftMargin = numberKeyGap;
                    keyParam.rightMargin = 0;

                    labelParam.leftMargin = labelKeyGap;
                    labelParam.rightMargin = 0;

                    // The compact number keypad has no bottom row, so its last character row gets
                    // a fixed bottom margin of 15.
                    if (compactMode && row == 2) {
                        keyParam.bottomMargin = 15;
                    }

                } else {
                    keyParam.leftMargin = horizontalGap;
                    keyParam.rightMargin = 0;

                    labelParam.leftMargin = labelKeyGap;
                    labelParam.rightMargin = 0;
                }

                // Bottom margins for row 3 apply only on tablets with a known screen size. Values
                // of 50 or more are clamped to 50 and values below -5 to -5, for example 60
                // becomes 50 and -8 becomes -5. The clamp writes the field, so it lasts. A value
                // of 0 leaves the margin at 0.
                if (row == 3)            // bottom line
                {
                    if (Global.debug) {
                        Log.d("", DeviceInfo.decode("") + screenWidthDp + DeviceInfo.decode("") + screenHeightDp + DeviceInfo.decode("") + bottomMarginBase);
                    }
                    if (deviceInfo.isTablet() && screenHeightDp != 0 && screenWidthDp != 0 && bottomMarginBase >= 1) {
                        if (bottomMarginBase >= 50) {
                            bottomMarginBase = 50;
                            if (Global.debug) {
                                Log.d("", DeviceInfo.decode("") + bottomMarginBase);
                            }
                            keyParam.bottomMargin = bottomMarginBase;
                            labelParam.bottomMargin = bottomMarginBase;
                        } else {
                            if (Global.debug) {
                                Log.d("", DeviceInfo.decode("") + bottomMarginBase);
                            }
                            keyParam.bottomMargin = bottomMarginBase;
                            labelParam.bottomMargin = bottomMarginBase;
                        }
                    } else if (deviceInfo.isTablet() && screenHeightDp != 0 && screenWidthDp != 0 && bottomMarginBase < 0) {
                        if (bottomMarginBase < -5) {
                            bottomMarginBase = -5;
                        }
                        keyParam.bottomMargin = bottomMarginBase;
                        labelParam.bottomMargin = bottomMarginBase;
                    }

                    // The row starts with a special key using the toggle code from
                    // layoutDefaultTable[0][1]. No break follows, so the same iteration goes on to
                    // place the character for column 0 after it.
                    if (column == 0) {
                        if (keypadType != KeypadView.KEY_TYPE_6 && keypadType != KeypadView.KEY_TYPE_8) {
                            label = keyLabelPrefixes[PREFIX_SPECIAL] + DeviceInfo.decode("");
                        } else if (extraFlag) {
                            label = keyLabelPrefixes[PREFIX_SPECIAL] + DeviceInfo.decode("");
                        } else {
                            label = keyLabelPrefixes[PREFIX_SPECIAL] + "";
                        }

                        KeyButton findId2 = new KeyButton(context, layoutDefaultTable[0][1]);
                        Rect r = measureKeyButton(findId2, label, label + DeviceInfo.decode(""));
                        findId2.setOnClickListener(this);
                        // Snapping makes a key wider than one column end on a column edge. For
                        // example, with edges 59, 123 and 187, a scaled width of 130 snaps to 123,
                        // since 123 is 7 away and 187 is 57 away.
                        labelParam.width = snapToNearestStep(Math.round((r.right * keyScale)));             // 해상도 고려 width 조절
                        labelParam.height = Math.round((r.bottom * keyScale));                              // 해상도 고려 height 조절

                        findId2.setLayoutParams(labelParam);
                        findId2.setFocusable(false);
                        if (keypadType != KeypadView.KEY_TYPE_6 && keypadType != KeypadView.KEY_TYPE_8) {
                            findId2.setContentDescription(DeviceInfo.decode(""));
                        } else {
                            findId2.setContentDescription(DeviceInfo.decode(""));
                        }
                        findId.addView(findId2);
                        if (soundEffectsOff) {
                            if (Global.debug)
                                Log.d(DeviceInfo.decode(""), DeviceInfo.decode(""));
                            findId2.setSoundEffectsEnabled(false);
                        }

                        // Counts the table entry used here, so the bottom-row loop does not place
                        // the toggle key again.
                        tableIndex++;

                        getImageSize(label);

                        // Kept for KeyInfoAddList, which shifts row-3 columns by one or two
                        // depending on this width.
                        spaceKeyWidth = Math.round((r.right - r.left) * keyScale);
                    }

                    // The second special key uses the shift code and its image number from
                    // layoutDefaultTable[1]. The break ends the row, so row 3 holds at most eight
                    // character slots, in columns 0 to 7.
                    if (column == 8) {
                        label = keyLabelPrefixes[PREFIX_SPECIAL] + layoutDefaultTable[1][0];

                        KeyButton findId3 = new KeyButton(context, layoutDefaultTable[1][1]);
                        Rect r = measureKeyButton(findId3, label, label + DeviceInfo.decode(""));
                        findId3.setOnClickListener(this);
                        labelParam.width = snapToNearestStep(Math.round((r.right * keyScale)));         // 해상도 고려 width 조절
                        labelParam.height = Math.round((r.bottom * keyScale));                          // 해상도 고려 height 조절

                        findId3.setLayoutParams(labelParam);
                        findId3.setFocusable(false);
                        if (useContentDescriptions) {
                            findId3.setContentDescription(DeviceInfo.decode(""));
                        } else {
                            findId3.setContentDescription(DeviceInfo.decode(""));
                        }
                        findId.addView(findId3);
                        if (soundEffectsOff) {
                            if (Global.debug)
                                Log.d(DeviceInfo.decode(""), DeviceInfo.decode(""));
                            findId3.setSoundEffectsEnabled(false);
                        }

                        tableIndex++;
                        break;
                    }
                }

                // Once the buffer is used up, this and every following row stop adding character
                // slots.
                if (dummyBufferIndex >= dummyKeyBuffer.length()) {
                    break;
                }
                char dummyKeyChar = dummyKeyBuffer.charAt(dummyBufferIndex);
                dummyBufferIndex++;
                // Blank dummy slots get KEY_CODE_DUMMY and are not put in keyInfoMap. A touch on
                // one finds no key, which clears the popup and reports nothing.
                if (dummyKeyChar == ' ') {
                    // blank dummy key
                    KeyButton findId4 = new KeyButton(context, KeypadView.KEY_CODE_DUMMY);
                    if (keypadType == KeypadView.KEY_TYPE_4) {
                        label = numberSpaceLabel;
                    } else {
                        label = textSpaceLabel;
                    }
                    Rect r = measureKeyButton(findId4, label, label);
                    findId4.setOnTouchListener(this);

                    keyParam.width = snapToNearestStep(Math.round((r.right * keyScale)));               // 해상도 고려 width 조절
                    keyParam.height = Math.round((r.bottom * keyScale));                                // 해상도 고려 height 조절

                    findId4.setLayoutParams(keyParam);
                    if (useContentDescriptions) {
                        findId4.setContentDescription("");
                    } else {
                        findId4.setContentDescription("");
                    }
                    findId.addView(findId4);
                } else {
                    if (length <= keyIndex) {
                        break;
                    }
                    // Converts the encoded buffer char to the key's character and picks its image
                    // from the character class. Letters use their alphabet offset, for example 'C'
                    // gives PREFIX_UPPER + 2. Digits use keyIndex. Other characters use
                    // PREFIX_NUMBER + keyIndex for indexes 10 to 20, otherwise PREFIX_SYMBOL with
                    // keyIndex minus 11 from 21 on, for example 25 gives 14. A whitespace
                    // character matches no branch, so the previous label is kept.
                    char keyChar = (char) TransKeyCipher.DEC_WORD(dummyKeyChar);
                    // check key to lower/upper case character
                    if (Character.isLowerCase(keyChar)) {
                        label = keyLabelPrefixes[PREFIX_LOWER] + (keyChar - 'a');
                    } else if (Character.isUpperCase(keyChar)) {
                        label = keyLabelPrefixes[PREFIX_UPPER] + (keyChar - 'A');
                    }
                    // check key to digit character
                    else if (Character.isDigit(keyChar)) {
                        if (keypadType == KeypadView.KEY_TYPE_4) {
                            label = keyLabelPrefixes[PREFIX_DIGIT] + keyIndex;
                        } else {
                            label = keyLabelPrefixes[PREFIX_NUMBER] + keyIndex;
                        }
                    } else if (!Character.isSpace(keyChar)) {
                        if (keyIndex >= 10 && keyIndex < 21) {
                            label = keyLabelPrefixes[PREFIX_NUMBER] + keyIndex;
                        } else {
                            int keyNumber = keyIndex >= 21 ? keyIndex - 11 : keyIndex;
                            label = keyLabelPrefixes[PREFIX_SYMBOL] + keyNumber;
                        }
                    }
                    // keyIndex is 0 or more, so measureKeyButton takes the character-key branch
                    // with a tiled background and a foreground image.
                    KeyButton findId5 = new KeyButton(context, keyIndex);
                    findId5.setClickable(true);
                    // check contentDescription flag
                    if (useContentDescriptions) {
                        findId5.setContentDescription(mapKeyLabel(String.valueOf(keyChar)));
                    } else {
                        findId5.setContentDescription(DeviceInfo.decode(""));
                    }
                    Rect r = measureKeyButton(findId5, label, label + DeviceInfo.decode(""));

                    // Touch mode
                    if (this.touchMode == 0) {
                        findId5.setOnTouchListener(this);
                    } else {
                        findId5.setOnClickListener(this);
                    }
                    keyParam.width = snapToNearestStep(Math.round((r.right * keyScale)));                // 해상도 고려 width 조절
                    keyParam.height = Math.round((r.bottom * keyScale));                                 // 해상도 고려 height 조절

                    findId5.setLayoutParams(keyParam);
                    findId5.setFocusable(false);
                    findId.addView(findId5);
                    keyIndex++;
                    // Registers the character with grid bounds for row and column so
                    // onInterceptTouchEvent can find it.
                    KeyInfoAddList(findId5, keyChar, label, row, column);
                }
            }
        }

        // The bottom function-key row.
        LinearLayout linearLayout = (LinearLayout) findViewById(resources.getIdentifier(rowLayoutIds[4], DeviceInfo.decode(""), packageName));

        // Counts keys placed in the bottom row so only the first one gets horizontalStart as its
        // left margin.
        int j = 0;
        // For letter keypads, row 3 has already advanced tableIndex to 2, so the toggle and shift
        // entries are not added again. For the number keypad it is still 0.
        for (; tableIndex < keyInfoTable.length; tableIndex++) {
            // Hidden Key
            if (deviceInfo.model == 8 && defaultDeviceMode == 1) {
                if (keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_BLANK) {
                    tableIndex++;
                }
            } else if (keypadType == KeypadView.KEY_TYPE_4 && !showHiddenKeys
                    && keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_BLANK) {
                tableIndex++;
            }

            LinearLayout.LayoutParams keyParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (compactMode) {
                if (keypadType != KeypadView.KEY_TYPE_4) {
                    keyParam1.topMargin = verticalGap;
                    keyParam1.bottomMargin = verticalGap;
                }
            } else {
                keyParam1.topMargin = verticalGap;
                keyParam1.bottomMargin = verticalGap;
            }

            if (j == 0) {
                j++;
                keyParam1.leftMargin = horizontalStart;                                       // 키 좌측 margin (첫번째 key)
                keyParam1.rightMargin = 0;
            } else {
                if (keypadType == KeypadView.KEY_TYPE_4) {
                    keyParam1.leftMargin = numberKeyGap;
                    keyParam1.rightMargin = 0;
                } else {
                    keyParam1.leftMargin = labelKeyGap;
                    keyParam1.rightMargin = 0;
                }
                j++;
            }

            // Writes into the static table, so the switch from 11 to 12 holds for every later
            // keypad in the process.
            if (keyInfoTable[tableIndex][0] == 11 && dummyOffset > 0) {
                keyInfoTable[tableIndex][0] = 12;
            }

            if (keypadType == KeypadView.KEY_TYPE_4) {
                if (!compactMode) {
                    // The chained condition holds whenever the entry's code is KEY_CODE_SHIFT and
                    // the model is at least 1.
                    if (keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 8
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 1
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 2
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 3
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 4
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 5
                            || keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT && deviceInfo.model >= 6) {
                        if (showHiddenKeys) {
                            if (deviceInfo.model == 8 && defaultDeviceMode == 1) {
                                label = keyLabelPrefixes[PREFIX_FUNCTION] + keyInfoTable[tableIndex][0];
                            } else {
                                label = keyLabelPrefixes[PREFIX_FUNCTION] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                            }
                        } else {
                            label = keyLabelPrefixes[PREFIX_FUNCTION] + keyInfoTable[tableIndex][0];
                        }
                    } else {
                        label = keyLabelPrefixes[PREFIX_FUNCTION] + keyInfoTable[tableIndex][0];
                    }
                }
            } else if (keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SPACE && deviceInfo.model >= 8) {
                if (deviceInfo.model == 8 && defaultDeviceMode == 1) {
                    if (compactMode) {
                        label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                    } else {
                        label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0];
                    }
                } else if (compactMode) {
                    label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                } else {
                    label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                }
            } else if (deviceInfo.model < 8) {
                label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0];
                if (label.equals(DeviceInfo.decode(""))) {
                    if (compactMode) {
                        label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                    } else {
                        label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0] + DeviceInfo.decode("");
                    }
                }
            } else {
                label = keyLabelPrefixes[PREFIX_SPECIAL] + keyInfoTable[tableIndex][0];
                if (label.equals(DeviceInfo.decode("")) && compactMode) {
                    label = label + DeviceInfo.decode("");
                }
            }

            KeyButton findId5 = new KeyButton(context, keyInfoTable[tableIndex][1]);

            // space key resize by keyboard style
            if (label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))
                    || label.equals(DeviceInfo.decode(""))) {
                switch (keyboardStyle) {
                    case 1:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 2:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 3:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 4:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 5:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 6:
                        label = label + DeviceInfo.decode("");
                        break;
                    case 7:
                        label = label + DeviceInfo.decode("");
                        break;
                    default:
                        break;
                }
            }

            // Function keys have negative codes, so this builds a state list from the normal image
            // and the pressed image named label plus its suffix.
            Rect r = measureKeyButton(findId5, label, label + DeviceInfo.decode(""));
            findId5.setOnClickListener(this);

            keyParam1.width = snapToNearestStep(Math.round((r.right * keyScale)));                       // 해상도 고려 width 조절
            keyParam1.height = Math.round((r.bottom * keyScale));                                        // 해상도 고려 height 조절

            findId5.setLayoutParams(keyParam1);
            findId5.setFocusable(false);

            // Descriptions are first chosen by key code, with a smaller set in compactMode. The
            // useContentDescriptions pass below may then override them, for example for the space
            // key.
            if (compactMode) {
                if (findId5.keyCode == KeypadView.KEY_CODE_NONE) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_CLEAR) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_ALT_CLEAR) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                }
            } else {
                if (findId5.keyCode == KeypadView.KEY_CODE_NONE) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_CLEAR) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_ALT_CLEAR) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_DELETE) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_BLANK) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                } else if (findId5.keyCode == KeypadView.KEY_CODE_SHIFT) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                }
            }
            if (useContentDescriptions) {
                if (findId5.keyCode == KeypadView.KEY_CODE_SPACE) {
                    findId5.setContentDescription(DeviceInfo.decode(""));
                }
            } else if (findId5.keyCode != KeypadView.KEY_CODE_NONE && findId5.keyCode != KeypadView.KEY_CODE_CLEAR
                    && findId5.keyCode != KeypadView.KEY_CODE_ALT_CLEAR && findId5.keyCode != KeypadView.KEY_CODE_DELETE
                    && findId5.keyCode != KeypadView.KEY_CODE_BLANK && findId5.keyCode != KeypadView.KEY_CODE_SHIFT) {
                findId5.setContentDescription(DeviceInfo.decode(""));
            }

            // compact mode leaves out the delete, hidden and shift keys
            if (compactMode) {
                if (findId5.keyCode != KeypadView.KEY_CODE_DELETE && findId5.keyCode != KeypadView.KEY_CODE_BLANK
                        && findId5.keyCode != KeypadView.KEY_CODE_SHIFT) {
                    linearLayout.addView(findId5);
                }
            } else {
                linearLayout.addView(findId5);
            }

            // lang key (long click)
            if (keyInfoTable[tableIndex][1] == KeypadView.KEY_CODE_SHIFT) {
                findId5.setLongClickable(true);
            }

            if (soundEffectsOff) {
                if (Global.debug)
                    Log.d(DeviceInfo.decode(""), DeviceInfo.decode(""));
                findId5.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * Repeats the device checks of createKeyboardLayOut and shows the same kind of toast. It
     * changes no key or layout state.
     */
    public void SetCompleteButton(boolean arg0) {
        if (deviceInfo.platform == 3 && (defaultDeviceMode == 0 || defaultDeviceMode == 1)) {
            Toast.makeText(context, DeviceInfo.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        if (((screenWidthDp == 1024 && screenHeightDp == 600) || (screenWidthDp == 600 && screenHeightDp == 1024)
                || (screenWidthDp == 800 && screenHeightDp == 600) || (screenWidthDp == 600 && screenHeightDp == 800))
                && defaultDeviceMode == 0) {
            Toast.makeText(context, DeviceInfo.decode(""), Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ///// draw button, measure button
    ////////////////////////////////////////////////////////////////////////////////////////////

    private Rect measureKeyButton(KeyButton findId5, String imgLabel, String pressedImgLabel) {
        // Sets a key's backgrounds and returns a Rect from (0, 0) to the normal image's intrinsic
        // width and height, which callers scale by keyScale. A character key shows its image as
        // the foreground over a shared tile, and in touchMode 1 the tile gains a pressed state. A
        // function key uses its own image as the background, with an optional pressed variant.
        Drawable pressedDrawable = null;
        int normalDrawableResId = resources.getIdentifier(imgLabel, DeviceInfo.decode(""), packageName);
        Drawable normalDrawable = resources.getDrawable(normalDrawableResId);

        if (normalDrawable == null) {
            return null;
        }
        // Codes of 0 or more are character keys, whose code is their placement index. Negative
        // codes are function keys.
        if (findId5.keyCode >= 0)  //한글자용 분기
        {
            if (keypadType == KeypadView.KEY_TYPE_4) {

                Drawable notPressedImage = resources.getDrawable(this.pressedBackgroundResId);
                if (touchMode == 1) {
                    Drawable pressedImage = resources.getDrawable(this.pressedStateResId);
                    StateListDrawable slevecBack = new StateListDrawable();
                    // A StateListDrawable uses the first state that matches, so the not-pressed
                    // entry is listed first with a negated state and the pressed image matches
                    // only while pressed.
                    slevecBack.addState(new int[]{-android.R.attr.state_pressed}, notPressedImage);
                    slevecBack.addState(new int[]{android.R.attr.state_pressed}, pressedImage);
                    findId5.setBackgroundDrawable(slevecBack);
                } else {
                    findId5.setBackgroundDrawable(notPressedImage);
                }
            } else {//일반키보드
                // Type 9 keys, and keys placed from index 10 on, use the special tile. For
                // example, keyCode 12 on type 5 gets specialNormalResId.
                int notPressedImageResId =
                        (keypadType == KEY_TYPE_9 || findId5.keyCode >= 10)
                                ? specialNormalResId
                                : normalBackgroundResId;

                Drawable notPressedImage = resources.getDrawable(notPressedImageResId);
                if (touchMode == 1) {
                    Drawable pressedImage = resources.getDrawable(this.specialPressedResId);

                    StateListDrawable slevecBack = new StateListDrawable();
                    slevecBack.addState(new int[]{-android.R.attr.state_pressed}, notPressedImage);
                    slevecBack.addState(new int[]{android.R.attr.state_pressed}, pressedImage);
                    findId5.setBackgroundDrawable(slevecBack);
                } else {
                    findId5.setBackgroundDrawable(notPressedImage);
                }
            }
            findId5.setImageDrawable(normalDrawable);
        } else {
            StateListDrawable slevecBack = new StateListDrawable();

            // An identifier of 0 means no pressed image exists, so the key keeps its normal look
            // when pressed.
            int pressedDrawableResId = resources.getIdentifier(pressedImgLabel, DeviceInfo.decode(""), packageName);
            normalDrawable = resources.getDrawable(normalDrawableResId);
            if (pressedDrawableResId != 0) {
                pressedDrawable = resources.getDrawable(pressedDrawableResId);
            }

            if (normalDrawable != null) {
                slevecBack.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
            }
            // When hasCompactLayout is set, the clear key gets no pressed state.
            if (hasCompactLayout && findId5.keyCode == KeypadView.KEY_CODE_CLEAR) {
            } else {
                if (pressedDrawable != null) {
                    slevecBack.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                }
            }
            findId5.setBackgroundDrawable(slevecBack);
        }
        return new Rect(0, 0, normalDrawable.getIntrinsicWidth(), normalDrawable.getIntrinsicHeight());

    }

    /**
     * When touchMode is not 1, every touch passing to the children is observed here. Down and move
     * events hit-test the point and update the popup, and up reports the key under the finger.
     * Other actions change nothing. Both branches return the parent result, so events are not
     * taken from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        KeyButton k;
        if (touchMode == 1) {
            return super.onInterceptTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    touchX = (int) ev.getX();
                    touchY = (int) ev.getY();
                    k = this.GetCurrentKeyInfo(touchX, touchY);

                    // The point lies outside every registered key, for example on a blank dummy
                    // slot, so the popup is cleared with null.
                    if (k == null) {
                        lastPopupKey = 0;
                        currentKeyIndex = 0;
                        keyActionListener.onDrawPopup(null);
                    } else {
                        currentKeyIndex = k.keyValue;
                        // Redraws the popup only when the finger moves to a different key.
                        if (lastPopupKey != currentKeyIndex) {
                            lastPopupKey = currentKeyIndex;

                            int[] xyPoint = new int[2];
                            // Window coordinates give the popup's anchor.
                            k.getLocationInWindow(xyPoint);
                            k.setBallonPos(xyPoint[0], xyPoint[1]);
                            keyActionListener.onDrawPopup(k);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchX = (int) ev.getX();
                    touchY = (int) ev.getY();
                    k = this.GetCurrentKeyInfo(touchX, touchY);
                    // The key reported is the one under the finger at release, which may differ
                    // from the one first pressed.
                    if (k != null) {
                        keyActionListener.onKey(k);
                    }

                    lastPopupKey = 0;
                    currentKeyIndex = 0;
                    break;
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Inserts ' ' dummy slots into dummyKeyBuffer and records each random offset, without its band
     * base, for applyDummyKeys to replay. Types 5 and 6 insert five blanks in fixed bands starting
     * at 0, 11, 22, 22 and 33, and each insert shifts later chars right. Types 7 and 8 put one
     * blank among the first 11 slots and the rest after index 11, dummyCount in total. For
     * example, with length 26 and dummyCount 4 the loop inserts three more. Other types insert
     * dummyCount blanks anywhere in the buffer.
     */
    private void shuffleDummyKeys(Context context) {
        int dummyBufferLength = dummyKeyBuffer.length();
        int dummyBufferLengthTotal = dummyBufferLength + dummyCount;

        ArrayList<Integer> indexList = new ArrayList<Integer>();

        try {
            // If the algorithm is unavailable, the exception is printed and no blanks are
            // inserted. An empty list is then saved, so the next load shuffles again.
            SecureRandom rand = SecureRandom.getInstance(DeviceInfo.decode(""));
            int idx;
            switch (keypadType) {
                case KEY_TYPE_5:
                case KEY_TYPE_6:
                    idx = rand.nextInt(11);
                    dummyKeyBuffer.insert(idx + 0, ' ');
                    indexList.add(idx);

                    idx = rand.nextInt(11);
                    dummyKeyBuffer.insert(idx + 11, ' ');
                    indexList.add(idx);

                    idx = rand.nextInt(10);
                    dummyKeyBuffer.insert(idx + 22, ' ');
                    indexList.add(idx);

                    idx = rand.nextInt(11);
                    dummyKeyBuffer.insert(idx + 22, ' ');
                    indexList.add(idx);

                    idx = rand.nextInt(8);
                    dummyKeyBuffer.insert(idx + 33, ' ');
                    indexList.add(idx);
                    break;
                case KEY_TYPE_7:
                case KEY_TYPE_8: {
                    idx = rand.nextInt(11);
                    dummyKeyBuffer.insert(idx + 0, ' ');
                    indexList.add(idx);
                    int dummyBufferLimit = dummyBufferLength - 11;
                    int previousLength = dummyBufferLength;
                    while (dummyBufferLength < dummyBufferLengthTotal) {
                        // nextInt needs a positive bound, so these types need more than 11 key
                        // slots.
                        idx = rand.nextInt(dummyBufferLimit);
                        dummyKeyBuffer.insert(idx + 11, ' ');
                        indexList.add(idx);
                        dummyBufferLength = dummyKeyBuffer.length();
                        if (previousLength >= dummyBufferLength) {
                            dummyBufferLength = previousLength;
                        }
                        previousLength = dummyBufferLength;
                    }
                    break;
                }
                default:
                    while (dummyBufferLength < dummyBufferLengthTotal) {
                        // nextInt needs a positive bound, so the buffer must not be empty here.
                        // Each bound is the current length: for 10 keys and 4 blanks the bounds
                        // are 10, 11, 12 and 13.
                        idx = rand.nextInt(dummyBufferLength);
                        dummyKeyBuffer.insert(idx, ' ');
                        indexList.add(idx);
                        int currentLength = dummyKeyBuffer.length();
                        if (dummyBufferLength < currentLength) {
                            dummyBufferLength = currentLength;
                        }
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Type 9 appends extra slots after the blanks are placed.
        if (keypadType == KeypadView.KEY_TYPE_9) {
            dummyKeyBuffer.append(DeviceInfo.decode(""));
        }
        // remember the dummy positions unless the keypad is re-arranged each time
        if (!Utils.getReArrangeKeypad(this.context)) {
            if (keypadType == KeypadView.KEY_TYPE_6 || keypadType == KeypadView.KEY_TYPE_5 || keypadType == KeypadView.KEY_TYPE_8 || keypadType == KeypadView.KEY_TYPE_7) {
                Utils.saveDummyTextIndexList(this.context, indexList);
            } else if (keypadType == KeypadView.KEY_TYPE_2 || keypadType == KeypadView.KEY_TYPE_3 || keypadType == KeypadView.KEY_TYPE_9) {
                Utils.saveDummySymbolIndexList(this.context, indexList);
            } else {
                Utils.saveDummyNumberIndexList(this.context, indexList);
            }
        }
    }

    /**
     * Returns the column edge from keyPositionMap nearest to a scaled width, preferring the lower
     * edge on a tie. A value at or below the first edge becomes that edge. The loop stops before
     * the last entry, so a value above the second-to-last edge, or any value when the map is null,
     * is returned unchanged.
     */
    private int snapToNearestStep(int arg0) {
        int arg = arg0;
        if (keyPositionMap != null) {
            int loop = 1;
            int i = 1;
            while (loop < keyPositionMap.size()) {
                if (keyPositionMap.get(i) != null && keyPositionMap.get(i) >= arg) {
                    if (i == 1) {
                        arg = keyPositionMap.get(i);
                    } else {
                        if ((keyPositionMap.get(i) - arg) < arg - keyPositionMap.get(i - 1)) {
                            arg = keyPositionMap.get(i);
                        } else {
                            arg = keyPositionMap.get(i - 1);
                        }
                    }
                    return arg;
                } else {
                    i = ++loop;
                }
            }
        }
        return arg;
    }

    /**
     * Resolves the five background images used by measureKeyButton.
     */
    private void loadKeyResourceIds() {
        normalBackgroundResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        specialNormalResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        specialPressedResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        pressedBackgroundResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        pressedStateResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
    }

    /**
     * Returns the intrinsic size of a named drawable as a Rect at the origin, or null when the
     * name does not resolve. The lookup uses the context's package name rather than the
     * packageName field.
     */
    public Rect getImageSize(String drawId) {
        int resId = resources.getIdentifier(drawId, DeviceInfo.decode(""), getContext().getPackageName());
        if (resId == 0) {
            return null;
        }
        Drawable drawable = resources.getDrawable(resId);
        if (drawable == null) {
            return null;
        }
        Rect r = new Rect();
        r.left = 0;
        r.right = drawable.getIntrinsicWidth();
        r.top = 0;
        r.bottom = drawable.getIntrinsicHeight();
        return r;
    }

    /**
     * Replays saved offsets with the same band bases and insertion order as shuffleDummyKeys, so
     * blanks return to the same slots. This works only when the buffer holds the same key codes as
     * when the list was saved. Types 5 and 6 read exactly five entries, and List.get throws if
     * fewer were saved. Types 7 and 8 put the first offset in row 0 and the rest after index 11.
     */
    private void applyDummyKeys(Context context, ArrayList<Integer> indexList) {
        int i = 0;
        int j;

        try {
            SecureRandom.getInstance(DeviceInfo.decode(""));
            int idx;
            switch (keypadType) {
                case KEY_TYPE_5:
                case KEY_TYPE_6:
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 0, ' ');
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 11, ' ');
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 22, ' ');
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 22, ' ');
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 33, ' ');
                    break;
                case KEY_TYPE_7:
                case KEY_TYPE_8:
                    idx = indexList.get(i++);
                    this.dummyKeyBuffer.insert(idx + 0, ' ');

                    for (j = 1; j < indexList.size(); j++) {
                        idx = indexList.get(i++);
                        this.dummyKeyBuffer.insert(idx + 11, ' ');
                    }
                    break;
                default: {
                    for (i = 0, j = 0; j < indexList.size(); j++) {
                        idx = indexList.get(i++);
                        this.dummyKeyBuffer.insert(idx, ' ');
                    }
                }
                break;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (keypadType == KeypadView.KEY_TYPE_9) {
            this.dummyKeyBuffer.append(DeviceInfo.decode(""));
        }
    }

    /**
     * The order matters. The buffer is built from the type's code array and given its dummy slots
     * first. resources and packageName are set next, then the keypad layout is inflated and added
     * so that findViewById can reach its rows. createKeyboardLayOut runs last. Each int code is
     * cast to a char, keeping its low 16 bits.
     */
    private void initKeypad(int keypadMode, int dummyNwlen, StringBuffer trDummyBuffer, int dummykeygap, boolean inline, boolean unuseSound, int TouchMode) {
        this.keypadType = keypadMode;
        this.dummyCount = dummyNwlen;
        this.dummyKeyBuffer = new StringBuffer(50);
        this.dummyOffset = dummykeygap;
        this.inputEnabled = inline;
        this.soundEffectsOff = unuseSound;
        this.touchMode = TouchMode;

        switch (keypadMode) {
            case KeypadView.KEY_TYPE_4:
                for (int i = 0; i < KeypadView.numberKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) numberKeyCodes[i]);
                }
                break;
            case KeypadView.KEY_TYPE_5:
                for (int i = 0; i < KeypadView.textKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) textKeyCodes[i]);
                }
                break;
            case KeypadView.KEY_TYPE_6:
                for (int i = 0; i < KeypadView.symbolKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) symbolKeyCodes[i]);
                }
                break;
            case KeypadView.KEY_TYPE_7:
                for (int i = 0; i < KeypadView.extraKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) extraKeyCodes[i]);
                }
                break;
            case KeypadView.KEY_TYPE_8:
                for (int i = 0; i < KeypadView.functionKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) functionKeyCodes[i]);
                }
                break;
            case KeypadView.KEY_TYPE_9:
                for (int i = 0; i < KeypadView.spaceKeyCodes.length; i++) {
                    this.dummyKeyBuffer.append((char) spaceKeyCodes[i]);
                }
                break;
            default:
                break;
        }
        // A non-empty preset buffer fixes the dummy positions. Otherwise they come from
        // initReArrange, which may shuffle and save.
        if (trDummyBuffer != null && trDummyBuffer.length() > 0) {
            copyDummySpaces(trDummyBuffer, this.dummyKeyBuffer);
        } else {
            initReArrange(keypadMode);
        }
        this.resources = getResources();
        this.packageName = context.getPackageName();

        int keypadResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        this.layoutInflater = (LayoutInflater) context.getSystemService(DeviceInfo.decode(""));
        // With a null root, the layout's own root layout parameters are not applied when it is
        // added below.
        this.keypadView = layoutInflater.inflate(keypadResId, null);

        int keypadBGResId = resources.getIdentifier(DeviceInfo.decode(""), DeviceInfo.decode(""), packageName);
        this.keypadView.setBackgroundResource(keypadBGResId);

        addView(keypadView);

        createKeyboardLayOut();

        // onTouch returns false, so this listener consumes nothing.
        setOnTouchListener(this);
    }

    /////////////////////////////////////////////////////////////////////

    public KeyButton GetCurrentKeyInfo(int arg0, int arg1) {
        // Scans every registered key and returns the first whose bounds contain the point, with
        // edges inclusive. HashMap order is unspecified, so if bounds overlap it is not defined
        // which key wins. Returns null when no key contains the point.
        for (Map.Entry<Integer, Object> entry : this.keyInfoMap.entrySet()) {
            final KeyButton k = (KeyButton) entry.getValue();
            if (arg0 < k.keyLeft) continue;
            if (arg0 > k.keyRight) continue;
            if (arg1 < k.keyTop) continue;
            if (arg1 > k.keyBottom) continue;
            if (Global.debug) {
                Log.i("",
                        DeviceInfo.decode("") + k.keyValue + DeviceInfo.decode("") + (char) k.keyValue + DeviceInfo.decode("")
                                + DeviceInfo.decode("") + k.row + DeviceInfo.decode("") + k.column);
            }
            if (Global.debug) {
                Log.i("",
                        DeviceInfo.decode("") + k.keyLeft + DeviceInfo.decode("") + k.keyTop + DeviceInfo.decode("") + k.keyRight + DeviceInfo.decode("") + k.keyBottom);
            }
            return k;
        }
        return null;
    }

    /**
     * Returns the first child of the bottom row with KEY_CODE_SPACE, or null. It casts every child
     * to KeyButton and must be called after createKeyboardLayOut has filled that row.
     */
    protected KeyButton getSpaceKey() {
        LinearLayout findId = (LinearLayout) findViewById(resources.getIdentifier(rowLayoutIds[4], DeviceInfo.decode(""), packageName));
        int keyCount = findId.getChildCount();

        for (int i = 0, j = 0; i < keyCount; i = ++j) {
            KeyButton k = (KeyButton) findId.getChildAt(j);
            if (k.keyCode == KEY_CODE_SPACE) {
                return k;
            }
        }
        return null;
    }

    /**
     * Replaces a single-character label with a spoken description when it exactly matches one of
     * the listed strings. Otherwise the input is returned unchanged.
     */
    private String mapKeyLabel(String origLabel) {
        String label = origLabel;
        if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        } else if (origLabel.equals(DeviceInfo.decode(""))) {
            label = DeviceInfo.decode("");
        }
        return label;
    }

    /**
     * Inserts blanks exactly as shuffleDummyKeys does. It records no offsets and saves nothing, so
     * the list it returns has no entries.
     */
    private List<Integer> shuffleDummyIndexes() {
        List<Integer> indexList = new ArrayList<Integer>();
        int dummyBufferLength = this.dummyKeyBuffer.length();
        int dummyCount = this.dummyCount;

        try {
            int dummyBufferLengthTotal = dummyBufferLength + dummyCount;
            SecureRandom rand = SecureRandom.getInstance(DeviceInfo.decode(""));
            int idx;
            switch (keypadType) {
                case KEY_TYPE_5:
                case KEY_TYPE_6:
                    idx = rand.nextInt(11);
                    this.dummyKeyBuffer.insert(idx + 0, ' ');
                    idx = rand.nextInt(11);
                    this.dummyKeyBuffer.insert(idx + 11, ' ');
                    idx = rand.nextInt(10);
                    this.dummyKeyBuffer.insert(idx + 22, ' ');
                    idx = rand.nextInt(11);
                    this.dummyKeyBuffer.insert(idx + 22, ' ');
                    idx = rand.nextInt(8);
                    this.dummyKeyBuffer.insert(idx + 33, ' ');
                    break;
                case KEY_TYPE_7:
                case KEY_TYPE_8: {
                    idx = rand.nextInt(11);
                    this.dummyKeyBuffer.insert(idx + 0, ' ');
                    int dummyBufferLimit = dummyBufferLength - 11;
                    int previousLength = dummyBufferLength;
                    while (dummyBufferLength < dummyBufferLengthTotal) {
                        idx = rand.nextInt(dummyBufferLimit);
                        this.dummyKeyBuffer.insert(idx + 11, ' ');
                        dummyBufferLength = this.dummyKeyBuffer.length();
                        if (previousLength >= dummyBufferLength) {
                            dummyBufferLength = previousLength;
                        }
                        previousLength = dummyBufferLength;
                    }
                    break;
                }
                default:
                    while (dummyBufferLength < dummyBufferLengthTotal) {
                        idx = rand.nextInt(dummyBufferLength);
                        this.dummyKeyBuffer.insert(idx, ' ');
                        int currentLength = this.dummyKeyBuffer.length();
                        if (dummyBufferLength < currentLength) {
                            dummyBufferLength = currentLength;
                        }
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (keypadType == KeypadView.KEY_TYPE_9) {
            this.dummyKeyBuffer.append(DeviceInfo.decode(""));
        }
        return indexList;
    }

    /**
     * Reports only KeyButton clicks, and only once a listener has been set.
     */
    @Override
    public void onClick(View v) {
        if ((keyActionListener != null) && (v instanceof KeyButton)) {
            KeyButton k = (KeyButton) v;
            keyActionListener.onKey(k);
        }
    }

    public int getKeypadType() {
        return keypadType;
    }

    /**
     * The original bitmap can be recycled because the rounded result is a separate bitmap that
     * already holds the drawn pixels. The corner radius is 12 px.
     */
    public static Drawable getRoundedDrawable(Resources res, int resId) {
        Bitmap originalBitmap = BitmapFactory.decodeResource(res, resId);

        Bitmap b = getRoundedCornerBitmap(originalBitmap, 12.0F);
        BitmapDrawable result = new BitmapDrawable(res, b);
        originalBitmap.recycle();
        return result;
    }

    /**
     * Copies the positions of spaces from trc into dbuff, ignoring trc's other characters. Working
     * left to right, each space lands at the same index it has in trc. For example, trc "a b "
     * into "xyz" gives "x yz" and then "x y z". Each index must not exceed dbuff's length at that
     * point, or insert throws.
     */
    private void copyDummySpaces(StringBuffer trc, StringBuffer dbuff) {
        int len = trc.length();
        for (int i = 0; i < len; i++) {
            char tc = trc.charAt(i);
            if (tc == ' ') {
                dbuff.insert(i, ' ');
            }
        }
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN, which keeps
     * source pixels only where the mask is opaque. The result is a new ARGB_8888 bitmap of the
     * same size with transparent corners.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap outimg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outimg);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectf = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectf, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return outimg;
    }

    /**
     * Computes hit bounds from the layout grid instead of measuring views. The first call fixes
     * the scaled key size from that key's image. For example, with start 10, width 59 and gap 5,
     * column 2 gives x = 10 + 118 + 10 = 138. With gap 5, height 80 and no top offset, row 1 gives
     * y = 5 + 80 + 5 = 90.
     */
    public void KeyInfoAddList(KeyButton findId5, int k, String drawId, int row, int col) {
        if (keyImageWidthDummy == 0 || keyImageHeight == 0) {
            Rect r = getImageSize(drawId);
            keyImageWidthDummy = r.right - r.left;
            keyImageHeight = r.bottom - r.top;
            keyImageWidthDummy = Math.round(keyImageWidthDummy * keyScale);         // 해상도 고려 width 조절
            keyImageHeight = Math.round(keyImageHeight * keyScale);                 // 해상도 고려 height 조절
        }

        // the bottom row starts after the wide first key, so shift the column
        if (row == 3) {
            float spaceWidth = spaceKeyWidth;
            col++;
            if (spaceWidth > keyImageWidthDummy * 1.5F) {
                col++;
            }
        }

        int x = keypadType == KEY_TYPE_4
                ? horizontalStart + keyImageWidthDummy * col + numberKeyGap * col
                : horizontalStart + keyImageWidthDummy * col + horizontalGap * col;
        int y = topOffset + verticalGap + keyImageHeight * row + verticalGap * row;
        if (deviceInfo.isTablet()) {
            y += rowGapBase * (row + 1);
        }

        findId5.setInfo(k, x, (deviceInfo.isTablet() && row > 3 ? y + bottomMarginBase : y) + firstRowTopMargin,
                keyImageWidthDummy, keyImageHeight, row, col);

        // Keyed by the character, so duplicate characters keep only the last key.
        keyInfoMap.put(new Integer(k), findId5);
    }

    /**
     * Returning false leaves the event to the view's normal handling. Key reporting in touchMode 0
     * happens in onInterceptTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Must be called before touches arrive in touchMode 0.
     */
    public void setKeypadActionListener(final IKeypadActionListener listener) {
        keyActionListener = listener;
    }

    /**
     * Joins fixed decoded pieces with Global.CMVP_MODULE_SUPPORT_MODE.
     */
    public static String getVersion() {
        return DeviceInfo.decode("") + Global.CMVP_MODULE_SUPPORT_MODE + DeviceInfo.decode("") + "" + DeviceInfo.decode("") + "";
    }

    /**
     * Returns the static defaultDeviceMode shared by every keypad.
     */
    public static int getGalaxyTabSupport() {
        return defaultDeviceMode;
    }

    /**
     * 0 until DetectResolution has run during construction.
     */
    public float getScaleRate() {
        return keyScale;
    }

}
