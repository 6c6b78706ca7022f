/*
 * Runs the AIR payment extension end to end. call plays the host: it builds the extension and its
 * context and attaches an activity and a listener that records every status event. It then runs
 * the named function and advances the looper until a final event arrives. debugEvent then pulls
 * debug events from that record so tests can check the order text that was posted or signed.
 */
package com.sytevik.alipayane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import signserver.SignServer;

@RunWith(RobolectricTestRunner.class)
public class PayExtensionTest {
    /**
     * Synchronized because status events may arrive from background threads while the test thread
     * reads the list.
     */
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    /** Does the host's part: creates the extension and its context, calls the function, runs the looper. */
    private String call(String key, String... args) throws InterruptedException {
        PayExtension extension = new PayExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        // The extension must hand back the same context when asked again.
        assertSame(context, extension.createContext(""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.attachHost(activity, (code, level) -> events.add(new String[] {code, level}));
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = new FREObject(args[i]);
        }
        context.getFunctions().get(key).call(context, objects);
        // Waits up to 10 s of wall time, with a 50 ms sleep and a 50 ms looper step each round.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            synchronized (events) {
                for (String[] event : events) {
                    // && binds tighter than ||, so an event is final when it is pay_result or an
                    // error: code other than error:post; error:post keeps the wait going.
                    if (event[0].equals("pay_result") || event[0].startsWith("error:") && !event[0].equals("error:post")) {
                        return event[0] + " " + event[1];
                    }
                }
            }
        }
        // Null when no final event came in time.
        return null;
    }

    private String debugEvent(String prefix) {
        synchronized (events) {
            for (String[] event : events) {
                if (event[0].equals("debug") && event[1].startsWith(prefix)) return event[1].substring(prefix.length());
            }
        }
        return null;
    }

    @Test
    public void doPaySignsThroughServerThenPays() throws Exception {
        SignServer server = new SignServer(0);
        try {
            // 6001 is the status the payment answered, carried in the event after faild.
            assertEquals("pay_result faild6001", call(PayFunction.FUNCTION_KEY, "tea & cake", "1+1=2", "0.01", "T1",
                    "http://localhost:" + server.getPort() + "/sign"));
        } finally {
            server.stop();
        }
        // The posted order text keeps the subject and body unescaped, & and + included, in quoted
        // fields in the order out_trade_no, subject, body.
        assertTrue(debugEvent("post result:").startsWith("out_trade_no=\"T1\"&subject=\"tea & cake\"&body=\"1+1=2\""));
        assertTrue(debugEvent("post result:").contains("&sign=\""));
    }

    @Test
    public void doPayRejectsMissingKeysAndFailedSignRequest() throws Exception {
        assertEquals("error:valid_key 缺少price", call(PayFunction.FUNCTION_KEY, "book", "a book", "", "T1", "http://localhost/"));
        int closedPort;
        // Opening and closing a socket gives a port with nothing listening, so the sign request
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Clears the first call's events so its error cannot end the second wait at once.
        events.clear();
        assertEquals("error:sign_request 加签失败",
                call(PayFunction.FUNCTION_KEY, "book", "a book", "0.01", "T1", "http://localhost:" + closedPort + "/"));
    }

    @Test
    public void demoPaySignsOrderWithPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives an RSA private key in PKCS#8 form, which is then Base64-encoded as
        // SignUtils reads it.
        String privkey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        assertEquals("pay_result 支付失败", call(DemoPayFunction.FUNCTION_KEY, "2088", "seller@example", privkey, "",
                "http://localhost/notify", "scheme", "book", "a book", "0.01", "T2"));

        String payInfo = debugEvent("payInfo=");
        // The signature covers everything before &sign=.
        String orderInfo = payInfo.substring(0, payInfo.indexOf("&sign="));
        String sign = debugEvent("sign=\"");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(orderInfo.getBytes(StandardCharsets.UTF_8));
        // The sign value ends with a closing quote, which is dropped before decoding. Verification
        // with the public key shows that the order text was signed with SHA1withRSA.
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign.substring(0, sign.length() - 1))));
    }

    @Test
    public void demoPayNeedsPartner() throws Exception {
        assertTrue(call(DemoPayFunction.FUNCTION_KEY, "", "seller", "key", "", "", "", "book", "", "0.01", "T3")
                .startsWith("error:start_pay"));
    }
}
