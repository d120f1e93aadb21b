package kr.co.mellevan.mobileams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.transkey.XecureSmartChangePasswordWithTransKey;
import com.nortevia.xecure.ui.transkey.XecureSmartInputVIDWithTransKey;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The start runner: runs a launcher activity of this app under Robolectric, the Android host here.
 * <pre>mvn -q test -Dtest=Launch -Dlaunch=com.nortevia.xecurekeypad.sample.XKSStartScreen</pre>
 * It starts the stand-in servers (stubs/servers) first. It follows the screens the flow opens,
 * plays the steps given in -Dsteps on them, prints what each shows and writes a PNG of each to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final int MAX_SCREENS = 20;
    private int mShot = 0;
    private final Deque<String> mSteps = new ArrayDeque<>();
    private Future<BlockerActivityResult> mBlocker;

    @Test
    public void launch() throws Exception {
        servers.XKE2EServer.start();
        servers.GatewayServer.start();
        servers.CAServer.start();
        // The XecureSmart sample's server and gateway settings point at the gateway stand-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("cs_test", 0).edit()
                .putString("url", "http://127.0.0.1:" + servers.GatewayServer.APP_PORT + "/xecuresmart")
                .putString("xgate_addr", "127.0.0.1:" + servers.GatewayServer.KEX_PORT + ":" + servers.GatewayServer.APP_PORT)
                .putString("service_url", "http://127.0.0.1:" + servers.GatewayServer.APP_PORT).commit();
        for (String aStep : System.getProperty("steps", "").split(",")) {
            if (!aStep.isEmpty()) {
                mSteps.add(aStep);
            }
        }
        String aName = System.getProperty("launch", "com.nortevia.xecurekeypad.sample.XKSStartScreen");
        Intent aIntent = transKey(new Intent(RuntimeEnvironment.getApplication(), Class.forName(aName)));
        for (int i = 0; i < MAX_SCREENS && aIntent != null; i++) {
            Activity aActivity = start(aIntent);
            show(aActivity);
            idle(5);
            if (play(aActivity)) {
                show(aActivity);
            }
            aIntent = next(aActivity);
        }
        System.out.println("== end: no further screen is opened by the flow");
        if (mBlocker != null && mBlocker.isDone()) {
            Intent aData = mBlocker.get().getData();
            System.out.println("   blocker result: " + mBlocker.get().getResultCode()
                    + (aData == null ? "" : ", vid_key " + new String(aData.getByteArrayExtra("vid_key"))));
        }
    }

    /**
     * Plays the steps (-Dsteps, a comma list) whose views this screen has, as a user would: "name"
     * taps the view with that id name; "name=text" types the text on the keypad of that secure
     * field (XKEditText) and presses OK, or enters it in a plain field. Returns whether a step was played.
     */
    boolean play(Activity pActivity) throws Exception {
        boolean aPlayed = false;
        while (!mSteps.isEmpty()) {
            String[] aStep = mSteps.peek().split("=", 2);
            int aId = pActivity.getResources().getIdentifier(aStep[0], "id", pActivity.getPackageName());
            View aView = aId == 0 ? null : pActivity.findViewById(aId);
            if (aView == null) {
                return aPlayed;
            }
            System.out.println("   step: " + mSteps.poll());
            if (aStep.length > 1 && !keypadField(aView)) {
                ((android.widget.TextView) aView).setText(aStep[1]);
            } else if (aStep.length > 1) {
                XKKeypadDriver aPad = new XKKeypadDriver(pActivity, aView::performClick);
                show(aPad.mKeypad);
                aPad.type(aStep[1]);
                aPad.close();
            } else {
                aView.performClick();
            }
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            aPlayed = true;
        }
        return aPlayed;
    }

    /** A field typed on the secure keypad: an XKEditText, or a field that opens it on a tap (TransKey screens). */
    static boolean keypadField(View pView) {
        return pView instanceof XKEditText || pView instanceof EditText
                && ((EditText) pView).getInputType() == InputType.TYPE_NULL && pView.hasOnClickListeners();
    }

    /**
     * The TransKey screens, which nothing in the app starts, are started as their keypad twins are:
     * the resident number as a blocker on a worker thread (its answer is printed at the end), the
     * password change from the user list's menu, for test user1 put on the SD card first.
     */
    Intent transKey(Intent pIntent) throws Exception {
        String aName = pIntent.getComponent().getClassName();
        if (aName.equals(XecureSmartInputVIDWithTransKey.class.getName())) {
            mBlocker = Executors.newSingleThreadExecutor().submit(
                    () -> BlockerActivityUtil.startBlockerActivity(RuntimeEnvironment.getApplication(), pIntent));
            Intent aStarted = null;
            while (aStarted == null) {
                Thread.sleep(10);
                aStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return aStarted;
        } else if (aName.equals(XecureSmartChangePasswordWithTransKey.class.getName())) {
            String aDir = "stubs/data/certs/user1/";
            CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key",
                    aDir + "kmCert.der", aDir + "kmPri.key");
            XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
            shadowOf(aUsers.getListView()).populateItems();
            shadowOf(aUsers.getListView()).performItemClick(0);
            ((ViewGroup) aUsers.findViewById(com.nortevia.XSXKXCS_Sample.R.id.menu_layout)).getChildAt(3).performClick();
            return shadowOf(aUsers).getNextStartedActivityForResult().intent
                    .setClass(aUsers, XecureSmartChangePasswordWithTransKey.class);
        }
        return pIntent;
    }

    /** Starts the activity an intent names, as the system would. */
    static Activity start(Intent pIntent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> aClass =
                (Class<? extends Activity>) Class.forName(pIntent.getComponent().getClassName());
        return Robolectric.buildActivity(aClass, pIntent).setup().get();
    }

    /** Runs the main looper for the given seconds of virtual time. */
    static void idle(int pSeconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pSeconds));
    }

    /** The next activity the screen (or the application) started, or null. */
    static Intent next(Activity pActivity) {
        Intent aNext = shadowOf(pActivity).getNextStartedActivity();
        if (aNext == null) {
            aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (aNext != null) {
            System.out.println("-> next activity: " + aNext.getComponent().getClassName());
        }
        return aNext;
    }

    /** Prints what the screen shows and writes its PNG. */
    void show(Activity pActivity) throws Exception {
        System.out.println("== screen: " + pActivity.getClass().getName()
                + (pActivity.isFinishing() ? " (finishing)" : ""));
        System.out.println("   title: " + pActivity.getTitle());
        View aRoot = pActivity.getWindow().getDecorView();
        describe(aRoot, "   ");
        snapshot(aRoot, pActivity.getClass().getSimpleName());
        Dialog aDialog = ShadowDialog.getLatestDialog();
        if (aDialog != null && aDialog.isShowing()) {
            System.out.println("   dialog:");
            describe(aDialog.getWindow().getDecorView(), "     ");
            snapshot(aDialog.getWindow().getDecorView(), pActivity.getClass().getSimpleName() + "-dialog");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void describe(View pView, String pIndent) {
        if (pView.getVisibility() != View.VISIBLE) {
            return;
        }
        String aId = pView.getId() > 0 ? "#" + idName(pView) + " " : "";
        if (pView instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) pView;
            System.out.println(pIndent + "[" + (b.isChecked() ? "x" : " ") + "] " + aId + b.getText());
        } else if (pView instanceof EditText) {
            EditText e = (EditText) pView;
            System.out.println(pIndent + "field " + aId + "\"" + e.getText() + "\"");
        } else if (pView instanceof android.widget.Button) {
            System.out.println(pIndent + "button " + aId + "[" + ((TextView) pView).getText() + "]");
        } else if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
            System.out.println(pIndent + "text " + aId + ((TextView) pView).getText());
        } else if (pView instanceof ImageView && aId.length() > 0) {
            System.out.println(pIndent + "image " + aId);
        } else if (pView instanceof WebView) {
            System.out.println(pIndent + "web " + aId + ((WebView) pView).getUrl());
        }
        if (pView instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) pView;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), pIndent);
            }
        }
    }

    private static String idName(View pView) {
        try {
            return pView.getResources().getResourceEntryName(pView.getId());
        } catch (RuntimeException e) {
            return String.valueOf(pView.getId());
        }
    }

    private void snapshot(View pView, String pName) throws Exception {
        if (pView.getWidth() <= 0 || pView.getHeight() <= 0) {
            return;
        }
        Bitmap aBitmap = Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888);
        pView.draw(new Canvas(aBitmap));
        File aDir = new File("target/screens");
        aDir.mkdirs();
        File aFile = new File(aDir, String.format("%02d-%s.png", ++mShot, pName));
        try (FileOutputStream aOut = new FileOutputStream(aFile)) {
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, aOut);
        }
        System.out.println("   png: " + aFile.getPath());
    }
}
