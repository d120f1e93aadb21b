package com.nortevia.xecure.yessign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.XDetailDataParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import servers.YessignListServer;

/**
 * Plays the yessign app (com.yessign.cert.android) for Launch and the tests, as Robolectric allows:
 * installed, signed with stubs/data/yessign/appSigner.der (listed by the stand-in list server), its
 * activity resolving VIEW yessign-cert-gw://localhost/certget and /certpush; it answers certget
 * with the certificate set it holds (user2 of the test material at first) and keeps what certpush
 * brings. setUp selects the test configuration and points its list server and key at the stand-in.
 */
public final class YessignApp {
    public static final String PACKAGE = "com.yessign.cert.android";
    public static final String[] EXTRAS = { "cert", "key", "kmcert", "kmkey" };
    /** The set the app holds, in the order of EXTRAS (null where absent). */
    public static byte[][] sSet;

    public static void setUp() throws Exception {
        ConnectToYessignApp.testConfiguration = true;
        YessignApplicationUtil.SERVER_APPLICATION_LIST_TEST = YessignListServer.URL;
        YessignApplicationUtil.PUBKEY_APPLICATION_LIST_TEST = YessignListServer.publicKey();
        sSet = new byte[][] { read("stubs/data/certs/user2/signCert.der"), read("stubs/data/certs/user2/signPri.key"), null, null };
    }

    /** Installs a package signed with the certificate in the file; the yessign app with its gateway activity. */
    public static void install(String pPackage, String pSignerFile) throws Exception {
        PackageInfo aInfo = new PackageInfo();
        aInfo.packageName = pPackage;
        aInfo.signatures = new Signature[] { new Signature(read(pSignerFile)) };
        ShadowPackageManager aManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        aManager.installPackage(aInfo);
        if (PACKAGE.equals(pPackage)) {
            ComponentName aGateway = new ComponentName(PACKAGE, PACKAGE + ".CertGateway");
            aManager.addActivityIfNotPresent(aGateway);
            IntentFilter aFilter = new IntentFilter(Intent.ACTION_VIEW);
            aFilter.addCategory(Intent.CATEGORY_DEFAULT);
            aFilter.addDataScheme("yessign-cert-gw");
            aFilter.addDataAuthority("localhost", null);
            aManager.addIntentFilterForActivity(aGateway, aFilter);
        }
    }

    public static void install() throws Exception {
        install(PACKAGE, "stubs/data/yessign/appSigner.der");
    }

    /** The app's reply to a request the program started: certget gets its set, certpush leaves the pushed set with it. */
    public static Intent answer(Intent pRequest) {
        Intent aReply = new Intent();
        if ("/certpush".equals(pRequest.getData().getPath())) {
            for (int i = 0; i < EXTRAS.length; i++) {
                sSet[i] = pRequest.getByteArrayExtra(EXTRAS[i]);
            }
        } else {
            putSet(aReply);
        }
        return aReply.putExtra("result", "00");
    }

    /**
     * How each screen of the exchange is started: the two exported screens by the app with its set,
     * ConnectToYessignApp to pull (ChoiceAction 1), SignCertPasswordWindow to push the store's first
     * certificate of media 101.
     */
    public static Intent intent(Class<? extends Activity> pScreen) {
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), pScreen);
        if (pScreen == ConnectToYessignApp.class) {
            aIntent.putExtra("ChoiceAction", 1);
        } else if (SignCertPasswordWindow.class.isAssignableFrom(pScreen)) {
            String aTree = CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null);
            aIntent.putExtra(SignCertPasswordWindow.mMediaIDKey, 101);
            aIntent.putExtra(SignCertPasswordWindow.mCallModeKey, SignCertPasswordWindow.mCallModeExportCertificate);
            aIntent.putExtra(SignCertPasswordWindow.mSelectedCertDataKey, XDetailDataParser.parse(aTree, 0, 101).get(0).getValueArray());
        } else {
            putSet(aIntent);
            aIntent.putExtra("result", "00");
        }
        return aIntent;
    }

    private static void putSet(Intent pIntent) {
        for (int i = 0; i < EXTRAS.length; i++) {
            pIntent.putExtra(EXTRAS[i], sSet[i]);
        }
    }

    /** Runs the main looper with real pauses until the test holds (the list is fetched on another thread). */
    public static boolean await(BooleanSupplier pCondition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (pCondition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    static byte[] read(String pFile) throws Exception {
        return Files.readAllBytes(new File(pFile).toPath());
    }
}
