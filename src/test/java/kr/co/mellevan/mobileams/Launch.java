package kr.co.mellevan.mobileams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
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
import com.nortevia.xecure.ui.crypto.XecureSmartFileUpload;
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

import kr.co.mellevan.mobileams.camera.AMSCameraActivity;
import kr.co.mellevan.mobileams.camera.AMSCameraView;
import kr.co.mellevan.mobileams.camera.AMSGalleryActivity;
import kr.co.mellevan.mobileams.web.JavaScriptInterface;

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
import org.robolectric.util.ReflectionHelpers;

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

import shadows.ShadowDocumentCamera;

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
    private static android.os.HandlerThread sBridge;
    /** Screens that started another for a result, with that request (follow). */
    private final Deque<Object[]> mCallers = new ArrayDeque<>();
    private WebView mPage;
    private static Object sBridgeOf;

    @Test
    public void launch() throws Exception {
        servers.XKE2EServer.start();
        servers.GatewayServer.start();
        servers.CAServer.start();
        startRelay();
        servers.AMSServer.start();
        servers.XASServer.start();
        installVGuard();
        ShadowDocumentCamera.sPicture = Files.readAllBytes(new File("stubs/data/camera/document.jpg").toPath());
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
            if (answerVGuard(aActivity, "N", "N")) {
                for (String aRequest; (aRequest = servers.AMSServer.sRequests.poll()) != null; ) {
                    System.out.println("   " + aRequest);
                }
                show(aActivity);
            }
            settle(aActivity);
            sendCertificate(aActivity);
            if (play(aActivity)) {
                show(aActivity);
            }
            copyResult(aActivity);
            photo(aActivity);
            aIntent = follow(aActivity);
        }
        page();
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
        boolean aFinishing = pActivity.isFinishing(); // a screen the licence check finished goes on behind it
        while (!mSteps.isEmpty() && pActivity.isFinishing() == aFinishing) {
            if (playPc(pActivity, mSteps.peek()) || playPage(pActivity, mSteps.peek())) {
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

    /**
     * Plays V-Guard's part: if the screen started its scan (request 1), answers it with the given
     * rooting_ck and virus_ck, then waits until the screen opens the next one or shows a new
     * dialog. Returns whether V-Guard was asked.
     */
    static boolean answerVGuard(Activity pActivity, String pRooting, String pVirus) throws InterruptedException {
        ShadowActivity.IntentForResult aScan = shadowOf(pActivity).peekNextStartedActivityForResult();
        if (aScan == null || !"kr.co.ittech.bank".equals(aScan.intent.getComponent().getPackageName())) {
            return false;
        }
        shadowOf(pActivity).getNextStartedActivityForResult();
        shadowOf(pActivity).getNextStartedActivity();
        System.out.println("   V-Guard (" + aScan.intent.getComponent().getClassName() + ") answers rooting_ck="
                + pRooting + ", virus_ck=" + pVirus);
        Dialog aBefore = ShadowDialog.getLatestDialog();
        shadowOf(pActivity).receiveResult(aScan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("rooting_ck", pRooting).putExtra("virus_ck", pVirus).putExtra("virus_count", "0"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || shadowOf(pActivity).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != aBefore && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20);
        return true;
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
     * Calls the page's bridge (device, XecureWeb) as the page's script does: on the web view's own
     * JavaBridge thread, not the UI thread; then runs the UI thread's work it posted.
     */
    static void bridge(Runnable pCall) throws Exception {
        if (sBridgeOf != RuntimeEnvironment.getApplication()) { // one per run (test)
            sBridgeOf = RuntimeEnvironment.getApplication();
            sBridge = new android.os.HandlerThread("JavaBridge");
            sBridge.start();
        }
        java.util.concurrent.FutureTask<Void> aCall = new java.util.concurrent.FutureTask<>(pCall, null);
        new android.os.Handler(sBridge.getLooper()).post(aCall);
        waitFor(aCall::isDone, 10);
        aCall.get();
        idle(1);
    }

    /**
     * Plays the page's part on the main screen (WebViewMainActivity): "device.NAME" calls that method of the
     * page's device bridge as its script does; device.signDataWithVID asks to sign "amount=1000" with identity
     * (option 4: the resident number enveloped to the gateway's certificate; callback fn_Signed). Returns whether
     * the step was one of these.
     */
    boolean playPage(Activity pActivity, String pStep) throws Exception {
        if (!(pActivity instanceof WebViewMainActivity) || !pStep.startsWith("device.")) {
            return false;
        }
        mPage = pActivity.findViewById(R.id.web_view);
        JavaScriptInterface aDevice = (JavaScriptInterface) shadowOf(mPage).getJavascriptInterface("device");
        if (pStep.equals("device.signDataWithVID")) {
            String aPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                    Files.readAllBytes(new File("stubs/data/gateway/gateCert.der").toPath())) + "\n-----END CERTIFICATE-----";
            bridge(() -> aDevice.signDataWithVID(pActivity.getString(R.string.x_gate_addr), "", "amount=1000", aPem, 4, "", 3, "fn_Signed"));
        } else {
            bridge(() -> ReflectionHelpers.callInstanceMethod(aDevice, pStep.substring("device.".length())));
        }
        return true;
    }

    /** Prints what the app last loaded into the page (a javascript: callback), and the user certificates. */
    private void page() throws InterruptedException {
        if (mPage != null) {
            waitFor(() -> shadowOf(mPage).getLastLoadedUrl().startsWith("javascript:"), 5);
            System.out.println("   page: " + shadowOf(mPage).getLastLoadedUrl());
            System.out.println("   media 101: " + CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", "").replace("\n", "\n              "));
        }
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

    /**
     * The document photo from the main screen, -Dsteps=openCamera,btn_shutter,... (the camera's and the editor's
     * steps follow): plays the page's device.openCamera, the camera screen whose picture is
     * stubs/data/camera/document.jpg, the editor, each screen's result handed back as the system would, and the
     * upload screen; prints the stored file and what the page's callback got.
     */
    void photo(Activity pMain) throws Exception {
        if (!(pMain instanceof WebViewMainActivity) || !"openCamera".equals(mSteps.peek())) {
            return;
        }
        System.out.println("   step: " + mSteps.poll() + " (the page calls device.openCamera(\"1500\", \"g1\", \"20261217\", "
                + "\"file1\", \"N\", \"10\", \"fn_PhotoDone\"))");
        openCamera(pMain, "1500", "N");
        ActivityController<AMSCameraActivity> aCamera = camera(pMain);
        show(aCamera.get());
        tap(aCamera.get());
        focus(aCamera.get());
        show(aCamera.get());
        ActivityController<AMSGalleryActivity> aGallery = gallery(aCamera);
        if (aGallery == null) {
            return;
        }
        show(aGallery.get());
        tap(aGallery.get());
        show(aGallery.get());
        giveBack(aCamera, aGallery.get());
        String aPage = upload(pMain, aCamera.get());
        show(pMain);
        for (String aRequest; (aRequest = servers.AMSServer.sRequests.poll()) != null; ) {
            System.out.println("   " + aRequest);
        }
        java.util.regex.Matcher aName = java.util.regex.Pattern.compile("\"FileName\":\"([^\"$]+)").matcher(aPage);
        File aStored = new File(servers.GatewayServer.UPLOADS, "20261217/g1_" + (aName.find() ? aName.group(1) : ""));
        System.out.println("   stored by the gateway stand-in: " + aStored + (aStored.isFile() ? " (" + aStored.length() + " bytes)" : " (none)"));
        System.out.println("   page callback: " + aPage);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the photo's screens were played here
        }
    }

    /** Taps the views the steps name on this screen (its own start goes on behind the licence dialog). */
    private void tap(Activity pActivity) throws InterruptedException {
        for (View aView; !mSteps.isEmpty() && (aView = find(pActivity, mSteps.peek())) != null; ) {
            System.out.println("   step: " + mSteps.poll());
            aView.performClick();
            waitFor(() -> false, 1);
        }
    }

    /** The page calls device.openCamera on its own thread (guid g1, ymd 20261217, field file1, manage number 10). */
    static void openCamera(Activity pMain, String pQuality, String pContinue) throws Exception {
        JavaScriptInterface aDevice = (JavaScriptInterface) shadowOf((WebView) pMain.findViewById(R.id.web_view))
                .getJavascriptInterface("device");
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new MediaStoreWithoutPhotos());
        Thread aPage = new Thread(() -> aDevice.openCamera(pQuality, "g1", "20261217", "file1", pContinue, "10", "fn_PhotoDone"));
        aPage.start();
        aPage.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's media store as the app finds it: no row for the app's own photos (they are not scanned), so a
     * delete of one removes nothing (Robolectric's fake store refuses a delete that finds no row).
     */
    static class MediaStoreWithoutPhotos extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri pUri, String[] pColumns, String pWhere, String[] pArgs, String pOrder) {
            return null;
        }

        @Override
        public String getType(android.net.Uri pUri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri pUri, android.content.ContentValues pValues) {
            return null;
        }

        @Override
        public int delete(android.net.Uri pUri, String pWhere, String[] pArgs) {
            return 0;
        }

        @Override
        public int update(android.net.Uri pUri, android.content.ContentValues pValues, String pWhere, String[] pArgs) {
            return 0;
        }
    }

    /** The camera screen the main screen started, its preview surface made as the system would. */
    static ActivityController<AMSCameraActivity> camera(Activity pParent) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult aStarted = shadowOf(pParent).getNextStartedActivityForResult();
        if (aStarted == null || !aStarted.intent.getComponent().getClassName().equals(AMSCameraActivity.class.getName())) {
            return null;
        }
        ActivityController<AMSCameraActivity> aCamera = behindLicence(Robolectric.buildActivity(AMSCameraActivity.class, aStarted.intent).setup());
        AMSCameraView aView = aCamera.get().findViewById(R.id.preview);
        for (android.view.SurfaceHolder.Callback aCallback : shadowOf(aView).getFakeSurfaceHolder().getCallbacks()) {
            aCallback.surfaceCreated(aView.getHolder());
        }
        shadowOf(aView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        return aCamera;
    }

    /** The camera focuses where the shutter asked it, shoots, and the screen works on the picture. */
    static void focus(AMSCameraActivity pCamera) throws InterruptedException {
        android.hardware.Camera aDevice = ((AMSCameraView) pCamera.findViewById(R.id.preview)).mCamera;
        if (shadowOf(aDevice).hasRequestedAutoFocus()) {
            int aToasts = ShadowToast.shownToastCount();
            while (shadowOf(pCamera).getNextStartedActivityForResult() != null) {
                // earlier screens' requests
            }
            shadowOf(aDevice).invokeAutoFocusCallback(true, aDevice);
            waitFor(() -> shadowOf(pCamera).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > aToasts, 20);
        }
    }

    /** The editor the camera opened; the camera is paused and stopped behind it. */
    static ActivityController<AMSGalleryActivity> gallery(ActivityController<AMSCameraActivity> pCamera) {
        ShadowActivity.IntentForResult aStarted = shadowOf(pCamera.get()).getNextStartedActivityForResult();
        if (aStarted == null || !aStarted.intent.getComponent().getClassName().equals(AMSGalleryActivity.class.getName())) {
            return null;
        }
        pCamera.pause().stop();
        ActivityController<AMSGalleryActivity> aGallery = behindLicence(Robolectric.buildActivity(AMSGalleryActivity.class, aStarted.intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return aGallery;
    }

    /**
     * The photo screens begin behind the refused licence: the screen has shown dialog 101 and called finish(), and
     * is kept open from there (the camera drops a shot taken on a finishing screen), so the job behind runs.
     */
    static <A extends Activity> ActivityController<A> behindLicence(ActivityController<A> pScreen) {
        if (pScreen.get().isFinishing()) {
            org.robolectric.util.ReflectionHelpers.setField(Activity.class, pScreen.get(), "mFinished", false);
        }
        return pScreen;
    }

    /** Hands the finished screen's result to the one under it as the system does: restart, result, resume. */
    static void giveBack(ActivityController<? extends Activity> pParent, Activity pChild) {
        pParent.restart();
        shadowOf(pParent.get()).receiveResult(pChild.getIntent(), shadowOf(pChild).getResultCode(), shadowOf(pChild).getResultIntent());
        pParent.resume();
    }

    /**
     * The camera's result to the main screen, then the upload screen it opens; returns the javascript: URL the
     * page's callback got.
     */
    static String upload(Activity pMain, Activity pCamera) throws Exception {
        WebView aWeb = pMain.findViewById(R.id.web_view);
        String aBefore = shadowOf(aWeb).getLastLoadedUrl();
        Dialog aDialog = ShadowDialog.getLatestDialog();
        shadowOf(pMain).receiveResult(pCamera.getIntent(), shadowOf(pCamera).getResultCode(), shadowOf(pCamera).getResultIntent());
        BooleanSupplier aAnswered = () -> !aBefore.equals(shadowOf(aWeb).getLastLoadedUrl()) || ShadowDialog.getLatestDialog() != aDialog
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent[] aUpload = new Intent[1];
        waitFor(() -> {
            Intent aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (aNext != null && aNext.getComponent().getClassName().equals(XecureSmartFileUpload.class.getName())) {
                aUpload[0] = aNext;
            }
            return aUpload[0] != null || aAnswered.getAsBoolean();
        }, 20);
        if (aUpload[0] != null) {
            start(aUpload[0]);
        }
        waitFor(aAnswered, 20);
        return shadowOf(aWeb).getLastLoadedUrl();
    }
}
