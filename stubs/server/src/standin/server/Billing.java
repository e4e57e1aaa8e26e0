/*
 * Part of the stand-in for the app's server (see StandInServer): the billing stand-in. It stands
 * in for the payment services the server asks whether a payment was really made (PayPal's payment
 * lookup, Alipay's trade query, Google Play's purchase check). It is the record of the payments
 * those services confirm, and by default it confirms none: every receipt is unpaid. Only tests
 * mark a payment as paid, through markPaid; no code path of the server or the app does.
 */
package standin.server;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Billing {

    /** PayPal: the payment id of the confirmation the app sends ("response" → "id"). */
    public static final String PAYPAL = "paypal";
    /** Alipay: the trade's out_trade_no that alipayglobal/create_and_invoice_get gave out. */
    public static final String ALIPAY = "alipay";
    /** Google Play: the purchaseToken of the purchase data the app sends. */
    public static final String GOOGLE_PLAY = "google_play";

    private static final Map<StandInServer, Billing> INSTANCES = Collections.synchronizedMap(new WeakHashMap<StandInServer, Billing>());

    /** Amount paid (in HKD, the currency the app pays in) for each confirmed "service:payment id". */
    private final Map<String, BigDecimal> mPaid = new HashMap<>();

    private Billing() {
    }

    /** The billing stand-in of a server: one per server, so each server starts with no payment. */
    public static Billing of(StandInServer server) {
        return INSTANCES.computeIfAbsent(server, k -> new Billing());
    }

    /**
     * For tests only: the payment service now confirms that the payment paymentId paid amount
     * (a plain decimal, such as a package's fee).
     */
    public synchronized void markPaid(String service, String paymentId, String amount) {
        mPaid.put(service + ":" + paymentId, new BigDecimal(amount));
    }

    /** What the payment service says the payment paid, or null when it confirms no such payment. */
    public synchronized BigDecimal paid(String service, String paymentId) {
        return paymentId == null ? null : mPaid.get(service + ":" + paymentId);
    }
}
