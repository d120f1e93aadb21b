package shadows;

import android.app.Activity;

import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the secure keypad's native core (libXecureCrypto.so and libXKCore_jni.so), which
 * is not to be had here: a Robolectric shadow of XKCoreWrapperToJni that does the core's work in
 * Java. initializeLibrary loads no library; it sets the core up as initializeObject would.
 */
@Implements(XKCoreWrapperToJni.class)
public class ShadowXKCoreWrapperToJni {
    /** The token table of each keypad session, by session id. */
    static final Map<String, String[]> sTables = new ConcurrentHashMap<>();
    static String sCryptoPath;

    @Implementation
    protected static void initializeLibrary(Activity pActivity) {
        initializeObject(pActivity.getApplicationInfo().dataDir + "/lib/libXecureCrypto.so");
    }

    @Implementation
    protected static void initializeObject(String path) {
        sTables.clear();
        sCryptoPath = path;
    }

    @Implementation
    protected static void releaseObject() {
        sTables.clear();
        sCryptoPath = null;
    }
}
