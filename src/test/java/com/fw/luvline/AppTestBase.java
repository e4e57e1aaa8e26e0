package com.fw.luvline;

import com.fw.luvline.utils.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;
import standin.server.Store;

/**
 * Starts the stand-in server on a free port of 127.0.0.1 for each test and points the app and
 * a phone (AppDriver) at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected AppDriver phone;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        phone = new AppDriver(server);
    }

    @After
    public void stopServer() {
        phone.close();
        server.stop();
        // the Facebook SDK keeps its login in static state: the next test's phone is a new one
        com.facebook.AccessToken.setCurrentAccessToken(null);
    }

    /** A member the server knows, with gender and target set. */
    protected Store.Member member(String name) {
        Store.Member m = server.store.addMember(name, name + "@example.com", "secret1");
        m.gender = "1";
        m.target = "2";
        return m;
    }

    /** Saves a login of this member on the phone, as a sign-in does. */
    protected Store.Member signIn(Store.Member m) {
        JsonObject tokens = server.store.issueTokens(m);
        AppConfig.setAccessToken(tokens.get("token").getAsString());
        AppConfig.setRefreshToken(tokens.get("refresh_token").getAsString());
        AppConfig.setLastAccessTokenTime(System.currentTimeMillis());
        return m;
    }

    /** Calls the server as this member's own phone does (form POST): what others did. */
    protected JsonObject call(Store.Member m, String path, Object... keyValues) throws java.io.IOException {
        StringBuilder form = new StringBuilder("access_token=" + server.store.issueTokens(m).get("token").getAsString());
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append('&').append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
        }
        return post(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs this body of this content type to the server (a form, a multipart upload); the reply. */
    protected JsonObject post(String path, String type, byte[] body) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** PayPal's confirmation of an approved payment, as its screen hands it back (the SDK's constructors are private). */
    protected static PaymentConfirmation payPalConfirmation(String environment, PayPalPayment payment,
            String paymentId, String transactionId) throws Exception {
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return confirmation.newInstance(environment, payment,
                proof.newInstance("approved", paymentId, Store.now(), "sale", transactionId));
    }
}
