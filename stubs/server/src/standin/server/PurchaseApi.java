/*
 * Part of the stand-in for the app's server (see StandInServer): buying points. purchase/* (but
 * purchase/featureMe) lists the point packages (data/packages.json) and the payment methods, and
 * verifies each receipt the app sends against the billing stand-in (Billing): a payment the
 * payment service confirms, for the package's fee, adds the package's points once; anything else
 * is refused. alipayglobal/* opens Alipay trades: the alipay_url is the stand-in's Alipay payment
 * page, served here, which takes no payment, and the trade stays unpaid unless Billing confirms it.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.Store.Member;

class PurchaseApi {

    /** The payment service confirms no such payment. */
    static final String UNPAID = "UNPAID";
    /** The receipt has already added its points. */
    static final String RECEIPT_USED = "RECEIPT_USED";
    /** Alipay's trade statuses: opened and waiting for the buyer, paid in full. */
    static final String TRADE_WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    static final String TRADE_FINISHED = "TRADE_FINISHED";

    /**
     * The payment methods FragmentBoughtPoint offers, by the ids it tells apart (0 PayPal,
     * 1 Alipay, 2 Google Play): the ones this server can verify a receipt of.
     */
    private static final String[] PAYMENT_METHODS = {"PayPal", "Alipay", "Google Play"};

    /** An Alipay trade opened by alipayglobal/create_and_invoice_get. */
    private static class Trade {
        String outTradeNo;
        String tradeNo;
        int memberId;
        String subject;
        String amount;
    }

    private final StandInServer mServer;
    private final Store mStore;
    private final Billing mBilling;
    private final List<JsonObject> mPackages = new ArrayList<>();
    private final Map<String, Trade> mTrades = new HashMap<>();
    /** "service:payment id" of every receipt that has added its points. */
    private final Set<String> mUsedReceipts = new HashSet<>();
    private int mNextTrade = 1;

    private PurchaseApi(StandInServer s) {
        mServer = s;
        mStore = s.store;
        mBilling = Billing.of(s);
        for (JsonElement el : Store.data("packages.json").getAsJsonObject().getAsJsonArray("packages")) {
            mPackages.add(el.getAsJsonObject());
        }
    }

    static void register(final StandInServer s) {
        final PurchaseApi api = new PurchaseApi(s);
        final Store store = s.store;
        // An event fee paid by PayPal counts only when the billing stand-in confirms that amount.
        EventApi.setPaymentCheck(s, (ref, raw, amount, currency) -> {
            java.math.BigDecimal paid = Billing.of(s).paid(Billing.PAYPAL, ref);
            return paid != null && paid.compareTo(java.math.BigDecimal.valueOf(amount)) == 0;
        });

        // The packages that have a product id for the os asked ("android": android_product_id).
        s.on("purchase/getPackages", r -> {
            r.member();
            String key = r.get("os", "android") + "_product_id";
            JsonArray list = new JsonArray();
            for (JsonObject p : api.mPackages) {
                if (p.has(key)) {
                    list.add(p.deepCopy());
                }
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        s.on("purchase/getAvailablePaymentMethod", r -> {
            r.member();
            JsonArray list = new JsonArray();
            for (int i = 0; i < PAYMENT_METHODS.length; i++) {
                JsonObject m = new JsonObject();
                m.addProperty("id", i);
                m.addProperty("name", PAYMENT_METHODS[i]);
                list.add(m);
            }
            JsonObject o = StandInServer.ok();
            o.add("list", list);
            return o;
        });

        // receipt: PayPal's payment confirmation; its payment id is response.id.
        s.on("purchase/verifyReceiptAndroidPayPal", r -> {
            Member m = r.member();
            JsonObject receipt = json(r.get("receipt"));
            JsonElement response = receipt == null ? null : receipt.get("response");
            String paymentId = response != null && response.isJsonObject()
                    ? string(response.getAsJsonObject(), "id") : null;
            return api.redeem(m, api.pkg(r.get("product_id")), Billing.PAYPAL, paymentId);
        });

        // Only the trade the server opened for this member counts; what the app says of its
        // trade_no and trade_status is not taken on trust.
        s.on("purchase/verifyReceiptAndroidAlipay", r -> {
            Member m = r.member();
            String outTradeNo = r.get("out_trade_no");
            synchronized (store) {
                Trade t = outTradeNo == null ? null : api.mTrades.get(outTradeNo);
                if (t == null || t.memberId != m.id) {
                    return StandInServer.fail("INVALID");
                }
            }
            return api.redeem(m, api.pkg(r.get("product_id")), Billing.ALIPAY, outTradeNo);
        });

        // receipt: Google Play's purchase data, naming the product and the purchase token.
        s.on("purchase/verifyReceiptAndroid", r -> {
            Member m = r.member();
            JsonObject receipt = json(r.get("receipt"));
            if (receipt == null) {
                return StandInServer.fail("INVALID");
            }
            return api.redeem(m, api.pkg(string(receipt, "productId")), Billing.GOOGLE_PLAY,
                    string(receipt, "purchaseToken"));
        });

        s.on("alipayglobal/create_and_invoice_get", r -> {
            Member m = r.member();
            String subject = r.get("subject", "").trim();
            BigDecimal amount = decimal(r.get("amount"));
            if (subject.isEmpty() || amount == null || amount.signum() <= 0) {
                return StandInServer.fail("INVALID");
            }
            Trade t = new Trade();
            synchronized (store) {
                int n = api.mNextTrade++;
                t.outTradeNo = String.format("%d%04d", System.currentTimeMillis(), n);
                t.tradeNo = String.format("AP%012d", n);
                t.memberId = m.id;
                t.subject = subject;
                t.amount = amount.toPlainString();
                api.mTrades.put(t.outTradeNo, t);
            }
            JsonObject o = StandInServer.ok();
            o.add("payload", api.tradeJson(t));
            return o;
        });

        // trade_no carries the out_trade_no the app was given (AlipayHelper.verify).
        s.on("alipayglobal/verifyPayment", r -> {
            Member m = r.member();
            Trade t;
            synchronized (store) {
                t = api.mTrades.get(r.get("trade_no", ""));
            }
            if (t == null || t.memberId != m.id) {
                return StandInServer.fail("INVALID");
            }
            JsonObject o = StandInServer.ok();
            o.add("payload", api.tradeJson(t));
            return o;
        });

        // The stand-in's Alipay payment page: it takes no payment, and links back to return_url.
        s.onPage("alipayglobal/pay", r -> {
            Trade t;
            synchronized (store) {
                t = api.mTrades.get(r.get("out_trade_no", ""));
            }
            if (t == null) {
                return html("Alipay", "<p>There is no such trade.</p>");
            }
            return html("Alipay", "<p>" + escape(t.subject) + "</p>"
                    + "<p>HKD " + escape(t.amount) + "</p>"
                    + "<p>" + (api.paid(t) ? "The payment was made." : "The payment was not made.") + "</p>"
                    + "<p><a href=\"" + escape(api.returnUrl(t)) + "\">Back to the app</a></p>");
        });

        // Where the payment page sends the buyer back; the app's web view stops at this URL.
        s.onPage("alipayglobal/return", r -> {
            Trade t;
            synchronized (store) {
                t = api.mTrades.get(r.get("out_trade_no", ""));
            }
            return html("Alipay", "<p>" + (t == null ? "There is no such trade." : api.status(t)) + "</p>");
        });
    }

    /** The package sold under this android product id, or null. */
    private JsonObject pkg(String productId) {
        for (JsonObject p : mPackages) {
            if (p.has("android_product_id") && p.get("android_product_id").getAsString().equals(productId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds the package's points for a payment the payment service confirms for the package's fee,
     * once per payment.
     */
    private JsonObject redeem(Member m, JsonObject pkg, String service, String paymentId) {
        if (pkg == null || paymentId == null || paymentId.isEmpty()) {
            return StandInServer.fail("INVALID");
        }
        BigDecimal paid = mBilling.paid(service, paymentId);
        if (paid == null) {
            return StandInServer.fail(UNPAID);
        }
        if (paid.compareTo(new BigDecimal(pkg.get("fee").getAsString())) != 0) {
            return StandInServer.fail("INVALID");
        }
        synchronized (mStore) {
            if (!mUsedReceipts.add(service + ":" + paymentId)) {
                return StandInServer.fail(RECEIPT_USED);
            }
            m.point += Integer.parseInt(pkg.get("point").getAsString());
        }
        return StandInServer.ok();
    }

    /** Paid in full: Billing confirms the trade for its amount. */
    private boolean paid(Trade t) {
        BigDecimal paid = mBilling.paid(Billing.ALIPAY, t.outTradeNo);
        return paid != null && paid.compareTo(new BigDecimal(t.amount)) == 0;
    }

    private String status(Trade t) {
        return paid(t) ? TRADE_FINISHED : TRADE_WAIT_BUYER_PAY;
    }

    private String returnUrl(Trade t) {
        return mServer.baseUrl() + "alipayglobal/return?out_trade_no=" + URLEncoder.encode(t.outTradeNo, StandardCharsets.UTF_8);
    }

    /** The trade as AlipayHelper.AlipayObject reads it. */
    private JsonObject tradeJson(Trade t) {
        JsonObject o = new JsonObject();
        o.addProperty("alipay_url", mServer.baseUrl() + "alipayglobal/pay?out_trade_no="
                + URLEncoder.encode(t.outTradeNo, StandardCharsets.UTF_8));
        o.addProperty("return_url", returnUrl(t));
        o.addProperty("out_trade_no", t.outTradeNo);
        o.addProperty("trade_no", t.tradeNo);
        o.addProperty("amount", t.amount);
        o.addProperty("subject", t.subject);
        o.addProperty("trade_status", status(t));
        return o;
    }

    private static JsonObject json(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
