package kr.co.mellevan.mobileams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.transkey.XecureSmartChangePasswordWithTransKey;
import com.nortevia.xecure.ui.transkey.XecureSmartInputVIDWithTransKey;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.yessign.YessignApp;
import com.nortevia.xecure.yessign.YessignApplicationUtil;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The start runner: runs a launcher activity of this app under Robolectric, the Android host here.
 * <pre>mvn -q test -Dtest=Launch -Dlaunch=com.nortevia.xecurekeypad.sample.XKSStartScreen</pre>
 * It starts the stand-in servers (stubs/servers) first. It follows the screens the flow opens,
 * plays the steps given in -Dsteps on them, prints what each shows and writes a PNG of each to
 * target/screens/. A screen of the app that the screen-capture SDK closed (no licence ships) ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final int MAX_SCREENS = 20;
    private int mShot = 0;
    private final Deque<String> mSteps = new ArrayDeque<>();
    private Future<BlockerActivityResult> mBlocker;
    /** Screens that started another for a result, with that request (follow). */
    private final Deque<Object[]> mCallers = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        servers.XKE2EServer.start();
        servers.GatewayServer.start();
        servers.CAServer.start();
        startRelay();
        installVGuard(); // the device has the app the splash requires
        // The XecureSmart sample's server and gateway settings point at the gateway stand-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("cs_test", 0).edit()
                .putString("url", "http://127.0.0.1:" + servers.GatewayServer.APP_PORT + "/xecuresmart")
                .putString("xgate_addr", "127.0.0.1:" + servers.GatewayServer.KEX_PORT + ":" + servers.GatewayServer.APP_PORT)
                .putString("service_url", "http://127.0.0.1:" + servers.GatewayServer.APP_PORT).commit();
        servers.XCSServer.start();
        // The XCS screens' server setting points at the XCS stand-in (the sample's URL field is typed in -Dsteps).
        RuntimeEnvironment.getApplication().getSharedPreferences("xcs", 0).edit().putString("url", servers.XCSServer.BASE).commit();
        certificates();
        for (String aStep : System.getProperty("steps", "").split(",")) {
            if (!aStep.isEmpty()) {
                mSteps.add(aStep);
            }
        }
        String aName = System.getProperty("launch", "com.nortevia.xecurekeypad.sample.XKSStartScreen");
        if (yessign(aName)) {
            return;
        }
        Intent aIntent = transKey(new Intent(RuntimeEnvironment.getApplication(), Class.forName(aName)));
        for (int i = 0; i < MAX_SCREENS && aIntent != null; i++) {
            Activity aActivity = start(aIntent);
            show(aActivity);
            idle(5);
            if (closedByCaptureSdk(aActivity)) {
                return;
            }
            settle(aActivity);
            sendCertificate(aActivity);
            if (play(aActivity)) {
                show(aActivity);
            }
            copyResult(aActivity);
            aIntent = follow(aActivity);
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
        while (!mSteps.isEmpty() && !pActivity.isFinishing()) {
            if (playPc(pActivity, mSteps.peek())) {
                System.out.println("   step: " + mSteps.poll());
                aPlayed = true;
                continue;
            }
            String[] aStep = mSteps.peek().split("=", 2);
            View aView = find(pActivity, aStep[0]);
            if (aView == null) {
                return aPlayed;
            }
            System.out.println("   step: " + mSteps.poll());
            if (aStep.length > 1 && aView instanceof ListView) {
                shadowOf((ListView) aView).populateItems();
                shadowOf((ListView) aView).performItemClick(Integer.parseInt(aStep[1]));
            } else if (aStep.length > 1 && !keypadField(aView)) {
                ((android.widget.TextView) aView).setText(aStep[1]);
            } else if (aStep.length > 1) {
                shadowOf(pActivity).setCurrentFocus(aView); // a tap focuses the field; Robolectric keeps focus apart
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

    /** Installs V-Guard (another app, kr.co.ittech.bank) with a versionCode above 16. */
    static void installVGuard() {
        PackageInfo aVGuard = new PackageInfo();
        aVGuard.packageName = "kr.co.ittech.bank";
        aVGuard.versionCode = 17;
        aVGuard.applicationInfo = new ApplicationInfo();
        aVGuard.applicationInfo.packageName = aVGuard.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aVGuard);
    }

    /** Runs the main looper while the app's background work goes on, until pDone or pSeconds. */
    static void waitFor(BooleanSupplier pDone, int pSeconds) throws InterruptedException {
        for (long aEnd = System.currentTimeMillis() + pSeconds * 1000L; System.currentTimeMillis() < aEnd; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pDone.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Whether the screen-capture SDK (com.dalrinex) closed this screen of the app in its start: no licence ships, so
     * it shows dialog 101 and finishes, as on a device. Then the run ends there: a closed screen takes no step, and
     * what it started (V-Guard's scan, for the splash) answers to no screen.
     */
    static boolean closedByCaptureSdk(Activity pActivity) {
        Class<?> aClass = pActivity.getClass();
        while (aClass != null && !aClass.getName().startsWith("com.dalrinex.")) {
            aClass = aClass.getSuperclass();
        }
        if (aClass == null || !pActivity.isFinishing()) {
            return false;
        }
        for (Intent aStarted; (aStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("-> started: " + (aStarted.getComponent() != null ? aStarted.getComponent().flattenToShortString() : aStarted.getDataString()));
        }
        System.out.println("== end: the screen-capture SDK refused the licence (no licence ships) and the screen closed;"
                + " nothing comes back to it, and the app goes no further");
        return true;
    }

    /** Lets an XCS screen's own threads (splash wait, server session) run for two seconds. */
    static void settle(Activity pActivity) throws InterruptedException {
        String aName = pActivity.getClass().getName();
        for (int i = 0; i < 100 && (aName.contains("xecurecertshare") || aName.contains(".ui.xcs.") || aName.endsWith("WithXCSActivity")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Plays the PC's part on an XCS screen, as its pages would, with the code the screen shows:
     * "pc_upload" sends user1's signing certificate and key (stubs/data/certs/user1), "pc_download"
     * fetches the set the phone sent and prints its files. Returns whether the step was one of these.
     */
    static boolean playPc(Activity pActivity, String pStep) throws Exception {
        String aField = pStep.equals("pc_upload") ? "GetAuthenticationcode_Import" : pStep.equals("pc_download") ? "GetAuthenticationcode_Export" : null;
        String aCode = "";
        for (int i = 1; aField != null && i <= 3; i++) {
            View aView = pActivity.findViewById(pActivity.getResources().getIdentifier(aField + i, "id", pActivity.getPackageName()));
            aCode += aView == null ? "" : ((TextView) aView).getText();
        }
        if (aCode.length() != 12) {
            return false;
        }
        HttpURLConnection aPc = (HttpURLConnection) new URL(servers.XCSServer.BASE + "/session/" + aCode).openConnection();
        if (pStep.equals("pc_upload")) {
            String aSet = "";
            for (String aFile : new String[] {"SignCert.der", "SignPri.key"}) {
                byte[] aBytes = Files.readAllBytes(new File("stubs/data/certs/user1", aFile.substring(0, 1).toLowerCase() + aFile.substring(1)).toPath());
                aSet += aFile + "=" + Base64.getEncoder().encodeToString(aBytes) + "\n";
            }
            aPc.setRequestMethod("POST");
            aPc.setDoOutput(true);
            aPc.getOutputStream().write(aSet.getBytes(StandardCharsets.US_ASCII));
            System.out.println("   PC sent SignCert.der, SignPri.key under " + aCode + ": " + aPc.getResponseCode());
        } else {
            System.out.println("   PC fetched under " + aCode + ": " + aPc.getResponseCode());
            for (String aLine : new String(aPc.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
                String[] aFile = aLine.split("=", 2);
                System.out.println("     " + aFile[0] + " (" + Base64.getDecoder().decode(aFile[1]).length + " bytes)");
            }
        }
        return true;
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

    /**
     * The next screen: the one this screen or the application started (waiting a little, for those that a
     * worker starts). A screen started for a result is remembered with its caller; when a finishing screen opens
     * none, its result goes back to its caller, which goes on with the steps.
     */
    Intent follow(Activity pActivity) throws Exception {
        for (Activity aActivity = pActivity; ; ) {
            ShadowActivity.IntentForResult aForResult = shadowOf(aActivity).getNextStartedActivityForResult();
            Activity aShown = aActivity;
            waitFor(() -> shadowOf(aShown).peekNextStartedActivity() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3);
            Intent aNext = next(aActivity);
            if (aNext != null && aForResult != null && aForResult.requestCode >= 0 && aNext.getComponent().equals(aForResult.intent.getComponent())) {
                mCallers.push(new Object[] { aActivity, aForResult.intent });
            }
            if (aNext != null || mCallers.isEmpty() || !aShown.isFinishing()) {
                return aNext;
            }
            Object[] aCaller = mCallers.pop();
            aActivity = (Activity) aCaller[0];
            System.out.println("<- result " + shadowOf(aShown).getResultCode() + " to " + aActivity.getClass().getName());
            shadowOf(aActivity).receiveResult((Intent) aCaller[1], shadowOf(aShown).getResultCode(), shadowOf(aShown).getResultIntent());
            idle(1);
            show(aActivity);
            play(aActivity);
        }
    }

    /** The stand-in relay of the phone-to-phone copy, and the copy screen's relay setting pointed at it. */
    static void startRelay() throws Exception {
        servers.RelayServer.start();
        EnvironmentConfig.mCertCopyAddr = "127.0.0.1";
        EnvironmentConfig.mCertCopyPort = servers.RelayServer.PORT;
    }

    /**
     * Plays the sending side (the other phone or PC) of the phone-to-phone copy: once the copy screen shows its
     * number, exports the test certificate stubs/data/certs/user1 to the relay under it.
     */
    static void sendCertificate(Activity pActivity) throws Exception {
        if (!(pActivity instanceof XecureSmartCertMgrCopy)) {
            return;
        }
        TextView aShown = pActivity.findViewById(R.id.cnum);
        XKKeypadDriver.await(() -> aShown.length() > 0 || pActivity.isFinishing());
        String aNumber = aShown.getText().toString().replaceAll("\\D", "");
        Hashtable<?, ?> aSent = new KSICRProtocol("127.0.0.1", servers.RelayServer.PORT)
                .export2(new KSCertificate("stubs/data/certs/user1"), aNumber);
        System.out.println("   sending side: exports stubs/data/certs/user1 under " + aNumber + ": " + aSent.get("CODE"));
    }

    /** Prints the copy screen's result and the certificates of media 101 once it has finished. */
    static void copyResult(Activity pActivity) throws Exception {
        if (pActivity instanceof XecureSmartCertMgrCopy) {
            XKKeypadDriver.await(pActivity::isFinishing);
            Intent aResult = shadowOf(pActivity).getResultIntent();
            System.out.println("   result: xecure_smart_result_key=" + (aResult == null ? "none" : aResult.getIntExtra("xecure_smart_result_key", 0)));
            System.out.println("   media 101: " + CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", "").replace("\n", "\n              "));
        }
    }

    /**
     * The view a step names: by its id name (the app's, else Android's, as "list"), else the clickable view showing
     * that text or description (a button without id, a slide-menu button), in the open dialog first.
     */
    static View find(Activity pActivity, String pName) {
        Dialog aDialog = ShadowDialog.getLatestDialog();
        View aDialogView = aDialog != null && aDialog.isShowing() ? aDialog.getWindow().getDecorView() : null;
        for (String aPackage : new String[] { pActivity.getPackageName(), "android" }) {
            int aId = pActivity.getResources().getIdentifier(pName, "id", aPackage);
            View aView = aId == 0 ? null : aDialogView != null && aDialogView.findViewById(aId) != null
                    ? aDialogView.findViewById(aId) : pActivity.findViewById(aId);
            if (aView != null) {
                return aView;
            }
        }
        View aView = aDialogView != null ? labelled(aDialogView, pName) : null;
        return aView != null ? aView : labelled(pActivity.getWindow().getDecorView(), pName);
    }

    private static View labelled(View pView, String pLabel) {
        CharSequence aLabel = pView instanceof TextView ? ((TextView) pView).getText() : pView.getContentDescription();
        if (pView.isClickable() && pView.getVisibility() == View.VISIBLE && aLabel != null && pLabel.contentEquals(aLabel)) {
            return pView;
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            View aFound = labelled(((ViewGroup) pView).getChildAt(i), pLabel);
            if (aFound != null) {
                return aFound;
            }
        }
        return null;
    }

    /**
     * -Dcerts (a comma list of the test material's folders under stubs/data/certs, e.g. user1): certificates the
     * user keeps on the SD card (media 101), put there before the start.
     */
    static void certificates() {
        for (String aName : System.getProperty("certs", "").split(",")) {
            String aDir = "stubs/data/certs/" + aName + "/";
            if (!aName.isEmpty() && CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der",
                    aDir + "signPri.key", new File(aDir + "kmCert.der").exists() ? aDir + "kmCert.der" : null, aDir + "kmPri.key") != 0) {
                System.out.println("   no certificate in " + aDir);
            }
        }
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
