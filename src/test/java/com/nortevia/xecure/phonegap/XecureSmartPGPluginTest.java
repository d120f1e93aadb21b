/*
 * Plays Cordova's part for XecureSmartPGPlugin, calling execute in the order a page would. It gets
 * a confirm number from the relay, has the sending side export user1 under that number, saves the
 * received certificate, lists it, then signs with the listed fields. Each step is judged by the
 * returned PluginResult's status or message, including the ERROR and INVALID_ACTION cases at the
 * end.
 */
package com.nortevia.xecure.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nortevia.xecure.core.CoreWrapper;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.RelayServer;

/** The plugin's actions as Cordova calls them for a page: copy a certificate through the relay, list it, sign. */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartPGPluginTest {
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";

    @Test
    public void copiesListsAndSignsWithTheCopiedCertificate() throws Exception {
        // The relay must be up before keySharpGetConfirmNumber, which is given its address and
        // port.
        RelayServer.start();
        XecureSmartPGPlugin aPlugin = new XecureSmartPGPlugin();
        Activity aHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin reaches its Android context through this lambda, which returns the built
        // activity.
        aPlugin.setContext(() -> aHost);
        PluginResult aNumber = aPlugin.execute("keySharpGetConfirmNumber",
                new JSONArray().put("127.0.0.1").put(String.valueOf(RelayServer.PORT)).put("8001011234567"), "1");
        assertEquals(Status.OK, aNumber.getStatus());
        // The export goes under the number the plugin returned and must finish before
        // keySharpSaveCert picks the certificate up.
        new KSICRProtocol("127.0.0.1", RelayServer.PORT).export2(new KSCertificate("stubs/data/certs/user1"), aNumber.getMessage());
        assertEquals(Status.OK, aPlugin.execute("keySharpSaveCert", new JSONArray(), "2").getStatus());

        // The listing is tab-separated; field 2 is the subject DN, and fields 3 and 1 are handed
        // to signDataCMS.
        String[] aCert = aPlugin.execute("getCertTree", new JSONArray().put(2).put(0).put(5).put("").put(""), "3")
                .getMessage().split("\t");
        assertEquals(USER1, aCert[2]);
        PluginResult aSigned = aPlugin.execute("signDataCMS",
                new JSONArray().put("127.0.0.1:80:80").put(aCert[3]).put(aCert[1]).put("abcd1234!").put("amount=1000"), "4");
        // The signed message must verify back to the data that was signed.
        assertEquals("amount=1000", CoreWrapper.verifySignedData(aSigned.getMessage(), 0, ""));
        // The same call with a wrong password comes back as ERROR.
        assertEquals(Status.ERROR, aPlugin.execute("signDataCMS",
                new JSONArray().put("127.0.0.1:80:80").put(aCert[3]).put(aCert[1]).put("wrong123!").put("amount=1000"), "4").getStatus());

        // An action name the plugin does not handle gives INVALID_ACTION.
        assertEquals(Status.INVALID_ACTION, aPlugin.execute("getCert", new JSONArray(), "5").getStatus());
        // A request with another identity number comes back as ERROR.
        assertEquals(Status.ERROR, aPlugin.execute("keySharpGetConfirmNumber",
                new JSONArray().put("127.0.0.1").put(String.valueOf(RelayServer.PORT)).put("8013011234567"), "6").getStatus());
    }
}
