/*
 * Calls the JavaScript interface MainActivity's WebView registers under "android" in the way a web
 * page would, with JSON built by call. Each answer is read back from the javascript: URL that the
 * WebView was last asked to load. answer waits by posting a marker to QysUkeyManager's worker
 * handler, which runs after work posted before it, and then idles the main looper. The key device
 * is disconnected and Bluetooth enabled before each test, and MainActivity is destroyed after,
 * because device state persists across tests in one JVM. The long test runs status, scan, connect,
 * seal read and its cache, PIN check, signing with and without a time stamp, and disconnect; the
 * others cover PIN errors, call order, calls made before connecting, and Bluetooth switched off.
 */
package com.zalmevel.eoffice.qysukey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.mividex.gmstd.EsGmDevice;
import com.mividex.gmstd.KeyIssuer;
import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.esdevice.EsGMApiImpl;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.MainActivity;
import com.zalmevel.eoffice.R;
import com.zalmevel.eoffice.qysukey.impl.QysVerifyPinListener;
import com.zalmevel.eoffice.qysukey.manager.QysTSAClient;
import com.zalmevel.eoffice.qysukey.manager.QysUkeyBluetoothManagerTest;
import com.zalmevel.eoffice.qysukey.manager.QysUkeyManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The web page's key calls, made on the object MainActivity registers as window.android, each
 * answered through the javascript: URL the bridge loads back; keys come from the key stand-in and
 * are found by the phone's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class QysH5Ukey_JSFunctionTest {
    /**
     * Root folder of the stub server that acts as the time-stamp authority.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> main;
    private ShadowWebView webView;
    private QysH5Ukey_JSFunction page;

    /** The key stand-in is shared by the tests of this JVM: none starts connected. */
    @Before
    public void startMain() throws Exception {
        // Clears scan singletons that hold an earlier test's context; this must run before
        // MainActivity is built.
        QysUkeyBluetoothManagerTest.forgetScanSingletons();
        app = RuntimeEnvironment.getApplication();
        // Drops any connection an earlier test left open, so answers that need a connection, such
        // as 103, start from a known state.
        EsGmDevice.getInstance(app).disconnect();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is on by default; bluetoothOffAnswers101AndAsksToTurnItOn switches it off
        // itself.
        shadowOf(adapter).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        webView = shadowOf((WebView) main.get().findViewById(R.id.webview));
        // The interface object is fetched through the WebView shadow under the name the page uses,
        // "android".
        page = (QysH5Ukey_JSFunction) webView.getJavascriptInterface("android");
    }

    @After
    public void destroyMain() {
        // Destroying the activity stops it from handling callbacks during the next test.
        main.pause().stop().destroy();
    }

    /** {"funcId":funcId,"args":{key:value,..}} as the page sends it. */
    private static String call(String funcId, String... args) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments come in key/value pairs: call("3", "sn", "1221100") gives funcId "3" and args
        // {"sn":"1221100"}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) {
            json.put(args[i], args[i + 1]);
        }
        return new JSONObject().put("funcId", funcId).put("args", json).toString();
    }

    /** What window.jsBridge.callBacks[funcId] gets, once the key's work is done. */
    private JSONObject answer(String funcId) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler runs its messages in order, so the countdown means each task posted before it
        // has finished.
        QysUkeyManager.ASYNC_THREAD_HANDLER.post(done::countDown);
        // Waits at most 60 s; a stuck worker fails the test instead of hanging it.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // The callback URL is loaded on the main looper, so that work runs before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = webView.getLastLoadedUrl();
        // JSONObject.quote wraps the id in quotes: "1" gives callBacks["1"](.
        String head = "javascript:window.jsBridge.callBacks[" + JSONObject.quote(funcId) + "](";
        assertTrue(url, url.startsWith(head) && url.endsWith(")"));
        // Cuts off the head and the closing bracket, which leaves the JSON object passed to the
        // callback.
        return new JSONObject(url.substring(head.length(), url.length() - 1));
    }

    private SignerInformation signDigest(String funcId, byte[] document) throws Exception {
        // Only the SHA-256 digest of the document is sent, Base64-encoded without line breaks.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(document);
        page.qysUKeySign_signDigest(call(funcId, "digest", Base64.encodeToString(digest, Base64.NO_WRAP)));
        byte[] pkcs7 = Base64.decode(answer(funcId).getJSONObject("result").getString("ukeySignData"), Base64.NO_WRAP);
        // The signature is detached, so the document is passed in again to rebuild the signed
        // data.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(document), pkcs7);
        // getMatches(null) returns every certificate; three are expected in the CMS structure.
        assertEquals(3, signed.getCertificates().getMatches(null).size());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The signed messageDigest attribute must equal the digest the page sent, so the key
        // signed the given digest and did not hash it again.
        assertArrayEquals(digest, ASN1OctetString.getInstance(signer.getSignedAttributes()
                .get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
        return signer;
    }

    @Test
    public void pageFindsConnectsReadsTheSealVerifiesThePinAndSigns() throws Exception {
        String serial = "1221100";
        byte[] seal = "a seal picture".getBytes(StandardCharsets.UTF_8);
        // Writes a certificate and the seal picture onto the key; the returned certificate is used
        // later to verify signatures.
        X509Certificate cert = KeyIssuer.provision(EsGmDevice.getInstance(app), serial, seal);
        StubServer tsa = new StubServer(served.getRoot(), 0);
        // The time-stamp URL is read from preferences under QysTSAClient's key, so it points at
        // the stub server.
        EofficeApplication.mPref.edit().putString(QysTSAClient.TSA_URL_KEY, tsa.getUrl() + "/timestamp/get").commit();

        page.qysUKeySign_getBluetoothStatus(call("1"));
        JSONObject status = answer("1");
        assertEquals("0", status.getString("code"));
        // Code "0" means success, and bluetoothStatus "1" means the adapter is on.
        assertEquals("1", status.getJSONObject("result").getString("bluetoothStatus"));

        // With the LE feature on, the scan takes the LE path, and the one scan result carries the
        // serial as the device name.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice key = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(key).setName(serial);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(key, null, -60, 0));
        page.qysUKeySign_ukeylist(call("2"));
        // Moves the clock past the 8 s scan time so the list answer is produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("[\"" + serial + "\"]", answer("2").getJSONObject("result").getJSONArray("list").toString());

        page.qysUKeySign_connect(call("3", "sn", serial));
        assertEquals("1", answer("3").getJSONObject("result").getString("connected"));
        page.qysUKeySign_getConnectedDevice(call("4"));
        assertEquals(serial, answer("4").getJSONObject("result").getString("sn"));

        page.qysUKeySign_getStamper(call("5"));
        JSONObject stamper = answer("5").getJSONObject("result");
        assertArrayEquals(seal, Base64.decode(stamper.getString("image"), Base64.NO_WRAP));
        assertEquals("120", stamper.getString("width"));
        assertEquals("80", stamper.getString("height"));
        File onDisk = new File(app.getDir("qysukey", Context.MODE_PRIVATE), serial + KeyIssuer.SEAL_FILE);
        assertArrayEquals(seal, Files.readAllBytes(onDisk.toPath()));
        // The issuer changes the picture on the key; the page still gets the one read before: from the cache.
        List<String> apps = new ArrayList<>();
        // Writes new seal bytes to the first application on the key, bypassing the page.
        assertEquals(0, EsGmDevice.getInstance(app).enumApplication(apps));
        EsType<Long> sealApp = new EsType<>();
        assertEquals(0, EsGmDevice.getInstance(app).openApplication(apps.get(0), sealApp));
        assertEquals(0, EsGMApiImpl.getInstance().writeFile(sealApp.getData(), KeyIssuer.SEAL_FILE, 0,
                "a new picture!".getBytes(StandardCharsets.UTF_8)));
        page.qysUKeySign_getStamper(call("6"));
        // The image answered is the one read before, so this call took it from the file cached on
        // disk.
        assertEquals(stamper.getString("image"), answer("6").getJSONObject("result").getString("image"));

        page.qysUKeySign_verifyPin(call("7", "pin", KeyIssuer.USER_PIN));
        // "1" means the PIN was accepted; signing follows on this verified session.
        assertEquals("1", answer("7").getJSONObject("result").getString("verifyResult"));

        SignerInformation signer = signDigest("8", "the contract".getBytes(StandardCharsets.UTF_8));
        // The signature must verify with the certificate written to the key.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The time-stamp token sits in the signer's unsigned attributes under
        // id_aa_signatureTimeStampToken.
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        // The token's imprint must be the SHA-256 of the signature bytes, which ties the time
        // stamp to this signature.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        // Checks the token against the authority certificate inside it, matched by the token's
        // signer id.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(
                (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()));

        // With no time-stamp authority answering, the signature goes out without a time stamp.
        tsa.stop();
        signer = signDigest("9", "another contract".getBytes(StandardCharsets.UTF_8));
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // Null unsigned attributes means the signature carries no time stamp at all.
        assertNull(signer.getUnsignedAttributes());

        page.qysUKeySign_disconnect(call("10"));
        assertEquals("1", answer("10").getJSONObject("result").getString("disconnected"));
        page.qysUKeySign_getConnectedDevice(call("11"));
        // After disconnecting, asking for the connected device answers 103.
        assertEquals("103", answer("11").getString("code"));
    }

    /** Provisions the key and connects the page to it, as call "1". */
    private void connectToANewKey(String serial) throws Exception {
        // The seal bytes do not matter here; only the key and its PIN are used.
        KeyIssuer.provision(EsGmDevice.getInstance(app), serial, new byte[]{1});
        page.qysUKeySign_connect(call("1", "sn", serial));
        // Waits for the connect answer so the key is connected before the caller goes on.
        answer("1");
    }

    @Test
    public void wrongPinAnswers104WithTheTriesLeftThen105WhenLocked() throws Exception {
        connectToANewKey("1229200");
        // A wrong PIN on a new key answers 104, with verifyResult "0" and two tries left.
        page.qysUKeySign_verifyPin(call("2", "pin", "000000"));
        JSONObject wrong = answer("2");
        assertEquals("104", wrong.getString("code"));
        assertEquals("0", wrong.getJSONObject("result").getString("verifyResult"));
        assertEquals("2", wrong.getJSONObject("result").getString("retryCount"));

        page.qysUKeySign_verifyPin(call("3", "pin", "000000"));
        // The second wrong try leaves one try; the third locks the key.
        answer("3");
        page.qysUKeySign_verifyPin(call("4", "pin", "000000"));
        JSONObject locked = answer("4");
        // Locking answers 105 with no tries left.
        assertEquals("105", locked.getString("code"));
        assertEquals("0", locked.getJSONObject("result").getString("retryCount"));
    }

    @Test
    public void aPinCheckAskedBeforeConnectingAgainRunsOnTheKeyStillConnected() throws Exception {
        String serial = "1227003";
        connectToANewKey(serial);
        // The worker is still busy when the PIN check and the new connection are asked for.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker so the PIN check and the new connect both queue behind it, in that
        // order.
        QysUkeyManager.ASYNC_THREAD_HANDLER.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        String[] verified = new String[1];
        // Calls the manager directly; verified holds "0" on success or the failure code.
        QysUkeyManager.getInstance().verifyPin(KeyIssuer.USER_PIN, new QysVerifyPinListener() {
            @Override
            public void onVerifySuccess() {
                verified[0] = "0";
            }

            @Override
            public void onVerifyFaild(String code, String message, String... retryCount) {
                verified[0] = code;
            }
        });
        page.qysUKeySign_connect(call("2", "sn", serial));
        // Releasing the worker lets both queued tasks run in the order they were posted.
        busy.countDown();
        assertEquals("1", answer("2").getJSONObject("result").getString("connected"));
        // The PIN check ran first, on the connection that was still open, and succeeded.
        assertEquals("0", verified[0]);
    }

    @Test
    public void callsBeforeConnectingAnswer103() throws Exception {
        // Setup disconnected the key, so both calls answer 103.
        page.qysUKeySign_getConnectedDevice(call("1"));
        assertEquals("103", answer("1").getString("code"));
        // "AAAA" is an arbitrary Base64 value; the missing connection answers before the digest is
        // used.
        page.qysUKeySign_signDigest(call("2", "digest", "AAAA"));
        assertEquals("103", answer("2").getString("code"));
    }

    @Test
    public void bluetoothOffAnswers101AndAsksToTurnItOn() throws Exception {
        // Bluetooth is off, so the status answer is 101 with bluetoothStatus "0".
        shadowOf(adapter).setEnabled(false);
        page.qysUKeySign_getBluetoothStatus(call("1"));
        JSONObject status = answer("1");
        assertEquals("101", status.getString("code"));
        assertEquals("0", status.getJSONObject("result").getString("bluetoothStatus"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title contains the app name in quotes.
        assertEquals("\"" + app.getString(R.string.app_name) + "\" 想使用蓝牙",
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Confirming closes the dialog.
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
