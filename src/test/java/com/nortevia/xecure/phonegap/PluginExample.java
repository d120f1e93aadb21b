package com.nortevia.xecure.phonegap;

import android.app.Activity;

import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.RelayServer;

/**
 * The Cordova plugin example: plays Cordova's part for a page, calling XecureSmartPGPlugin.execute for each action,
 * and prints the results. <pre>mvn -q test -Dtest=PluginExample</pre>
 * The certificate arrives through the stand-in relay, from the sending side played here by KSICRProtocol's export
 * of stubs/data/certs/user1 (password abcd1234!).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private final XecureSmartPGPlugin mPlugin = new XecureSmartPGPlugin();

    @Test
    public void run() throws Exception {
        RelayServer.start();
        Activity aHost = Robolectric.buildActivity(Activity.class).setup().get();
        mPlugin.setContext(() -> aHost);
        String aNumber = call("keySharpGetConfirmNumber", new JSONArray().put("127.0.0.1").put(String.valueOf(RelayServer.PORT))
                .put("8001011234567"));
        System.out.println("   sending side: exports stubs/data/certs/user1 under " + aNumber + ": "
                + new KSICRProtocol("127.0.0.1", RelayServer.PORT).export2(new KSCertificate("stubs/data/certs/user1"), aNumber).get("CODE"));
        call("keySharpSaveCert", new JSONArray());
        String[] aCert = call("getCertTree", new JSONArray().put(2).put(0).put(5).put("").put("")).split("\t");
        call("signDataCMS", new JSONArray().put("127.0.0.1:80:80").put(aCert[3]).put(aCert[1]).put("abcd1234!").put("amount=1000"));
    }

    private String call(String pAction, JSONArray pArgs) {
        PluginResult aResult = mPlugin.execute(pAction, pArgs, pAction);
        System.out.println(pAction + " " + pArgs + " -> " + aResult.getStatus() + ": " + aResult.getMessage());
        return aResult.getMessage();
    }
}
