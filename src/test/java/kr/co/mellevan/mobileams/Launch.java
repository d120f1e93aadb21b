package kr.co.mellevan.mobileams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.yessign.YessignApp;
import com.nortevia.xecure.yessign.YessignApplicationUtil;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;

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
        if (yessign(aName)) {
            return;
        }
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(aName));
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
            if (aStep.length > 1 && !(aView instanceof XKEditText)) {
                ((android.widget.TextView) aView).setText(aStep[1]);
            } else if (aStep.length > 1) {
                XKKeypadDriver aPad = new XKKeypadDriver(pActivity, (XKEditText) aView);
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

    /**
     * The certificate exchange with the yessign app (com.nortevia.xecure.yessign and the password
     * window that pushes): the store holds user1 of the test material, the yessign app is played by
     * YessignApp (installed, listed by the list stand-in, answering what the flow sends it, starting
     * the two exported screens for a result), and each screen's result goes back to the screen that
     * asked for it. The step "row=N" taps row N of a list screen; -Dyessign=missing leaves the app
     * uninstalled. False for other launchers.
     */
    private boolean yessign(String pName) throws Exception {
        Class<? extends Activity> aClass = Class.forName(pName).asSubclass(Activity.class);
        if (!pName.startsWith("com.nortevia.xecure.yessign.") && !SignCertPasswordWindow.class.isAssignableFrom(aClass)) {
            return false;
        }
        YessignApp.setUp();
        if (!"missing".equals(System.getProperty("yessign"))) {
            YessignApp.install();
        }
        String aDir = "stubs/data/certs/user1/";
        CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key",
                aDir + "kmCert.der", aDir + "kmPri.key");
        ActivityController<? extends Activity> aController = Robolectric.buildActivity(aClass, YessignApp.intent(aClass));
        if (pName.endsWith("CertificateToYessign")) {
            shadowOf(aController.get()).setCallingPackage(YessignApp.PACKAGE);
        }
        Activity aActivity = aController.setup().get();
        Deque<Activity> aCallers = new ArrayDeque<>();
        Deque<Intent> aRequests = new ArrayDeque<>();
        ShadowApplication aApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < MAX_SCREENS; i++) {
            show(aActivity);
            if (!mSteps.isEmpty() && mSteps.peek().startsWith("row=") && aActivity instanceof ListActivity) {
                System.out.println("   step: " + mSteps.peek());
                shadowOf(((ListActivity) aActivity).getListView()).performItemClick(Integer.parseInt(mSteps.poll().substring(4)));
            }
            play(aActivity);
            Activity aCurrent = aActivity;
            YessignApp.await(() -> aCurrent.isFinishing() || aApp.peekNextStartedActivity() != null);
            show(aActivity);
            Intent aNext = aApp.getNextStartedActivity();
            if (aNext != null && YessignApp.PACKAGE.equals(aNext.getPackage())) {
                System.out.println("-> yessign app: " + aNext.getDataString()
                        + (aNext.getExtras() == null ? "" : " " + new ArrayList<>(aNext.getExtras().keySet())));
                Intent aReply = YessignApp.answer(aNext);
                System.out.println("   it answers: " + new ArrayList<>(aReply.getExtras().keySet()) + ", result " + aReply.getStringExtra("result")
                        + (aReply.hasExtra("cert") ? "" : "; it keeps " + YessignApplicationUtil.getCertSubjectDn(YessignApp.sSet[0])));
                shadowOf(aActivity).receiveResult(aNext, Activity.RESULT_OK, aReply);
                YessignApp.await(() -> aCurrent.isFinishing() || aApp.peekNextStartedActivity() != null);
                show(aActivity);
            } else if (aNext != null && aNext.getComponent() != null) {
                System.out.println("-> next activity: " + aNext.getComponent().getClassName());
                aCallers.push(aActivity);
                aRequests.push(aNext);
                aActivity = start(aNext);
                continue;
            } else if (aNext != null) {
                System.out.println("-> opened: " + aNext.getDataString());
            }
            if (!aActivity.isFinishing()) {
                break;
            }
            Intent aResult = shadowOf(aActivity).getResultIntent();
            System.out.print("   result: " + shadowOf(aActivity).getResultCode());
            for (String aKey : aResult == null || aResult.getExtras() == null ? new HashSet<String>() : aResult.getExtras().keySet()) {
                Object aValue = aResult.getExtras().get(aKey);
                System.out.print(", " + aKey + "=" + (aValue instanceof byte[] ? ((byte[]) aValue).length + " bytes" : aValue));
            }
            System.out.println();
            if (aCallers.isEmpty() && aActivity.getCallingPackage() == null) {
                break;
            } else if (aCallers.isEmpty()) {
                System.out.println("-> back to the yessign app" + (aResult == null || aResult.getByteArrayExtra("cert") == null ? ""
                        : ", which receives " + YessignApplicationUtil.getCertSubjectDn(aResult.getByteArrayExtra("cert"))));
                break;
            }
            Activity aCaller = aCallers.pop();
            shadowOf(aCaller).receiveResult(aRequests.pop(), shadowOf(aActivity).getResultCode(), aResult);
            aActivity = aCaller;
        }
        System.out.println("== end; certificates in the store (media 101):");
        for (XDetailData aCert : XDetailDataParser.parse(CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null), 0, 101)) {
            System.out.println("   " + aCert.getValue(7));
        }
        return true;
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
