/*
 * Uses one context for both functions, so the do_pay and demo_do_pay events print to the console
 * in order. Each call is followed by about three seconds of looper time before the next step.
 * Nothing is asserted, so a failure shows only in the printed events, and the sign server is
 * stopped only after do_pay has had that time.
 */
package com.sytevik.alipayane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import signserver.SignServer;

/**
 * The extension's example: does the AIR host's part with the stand-ins, calls do_pay against a
 * SignServer and demo_do_pay with a new RSA key, and prints every status event.
 * Not a test; run it with: mvn test -Dtest=PayHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayHostExample {

    /**
     * Wraps each string as an FREObject, keeping the argument order.
     */
    private static FREObject[] objects(String... values) {
        FREObject[] objects = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = new FREObject(values[i]);
        }
        return objects;
    }

    private static void runLooper() throws InterruptedException {
        // Thirty rounds of a 100 ms sleep and 100 ms of looper time, about three seconds, give
        // background requests time to answer and their posted callbacks time to run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayExtension extension = new PayExtension();
        extension.initialize();
        FREContext context = extension.createContext("pay");
        // Every status event is printed, whatever its code.
        context.attachHost(activity, (code, level) -> System.out.println("status event: " + code + " | " + level));
        Map<String, FREFunction> functions = context.getFunctions();

        SignServer signServer = new SignServer(0);
        System.out.println("== do_pay");
        functions.get(PayFunction.FUNCTION_KEY).call(context, objects("book", "a book", "0.01", "ORDER1",
                "http://localhost:" + signServer.getPort() + "/sign"));
        runLooper();
        // Stopped only after the looper wait, so do_pay's sign request has had time to reach it.
        signServer.stop();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String privkey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        System.out.println("== demo_do_pay");
        functions.get(DemoPayFunction.FUNCTION_KEY).call(context, objects("2088000000000000", "seller@example.com",
                privkey, "", "http://localhost/notify", "scheme", "book", "a book", "0.01", "ORDER2"));
        runLooper();
        extension.dispose();
    }
}
