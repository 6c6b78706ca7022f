// Stand-in for the signing server behind do_pay's sign_url (outside code): it reads the posted
// subject, body, total_fee and out_trade_no, builds the order info, signs it (SHA1withRSA) with a
// key pair made at start, and answers the order info with its sign and sign_type appended.
// Run: java -cp target/classes signserver.SignServer <port>
package signserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Every request gets the same handling, whatever its path or method: the form fields are decoded,
 * any field missing from the post shows as null in the order info, and a signing failure answers
 * 500 with the exception text. Port 0 binds a free port, which getPort reports.
 */
public class SignServer {
    private final KeyPair keyPair;
    private final HttpServer server;

    public SignServer(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                answer = sign(orderInfo(posted)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
            } catch (GeneralSecurityException e) {
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, answer.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String orderInfo(String posted) {
        Map<String, String> form = new HashMap<>();
        for (String pair : posted.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return "out_trade_no=\"" + form.get("out_trade_no") + "\"&subject=\"" + form.get("subject")
                + "\"&body=\"" + form.get("body") + "\"&total_fee=\"" + form.get("total_fee")
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
    }

    private String sign(String orderInfo) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(orderInfo.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        return orderInfo + "&sign=\"" + URLEncoder.encode(sign, StandardCharsets.UTF_8) + "\"&sign_type=\"RSA\"";
    }

    public static void main(String[] args) throws Exception {
        SignServer signServer = new SignServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SignServer listening on port " + signServer.getPort());
    }
}
