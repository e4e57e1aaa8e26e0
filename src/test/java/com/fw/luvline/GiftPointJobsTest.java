/*
 * Drives the app through the test base's phone and server to check the gift shop, sending and
 * receiving gifts, and buying points. Each test seeds members, friendships and points straight
 * into the server's store, launches the app and opens a side menu row by index. It then taps,
 * drags and advances time, and asserts on the screen's text and on store state such as points and
 * notifications. The payment tests answer for the outside payment screens themselves: PayPal's by
 * setting a result on its activity, and Google Play's through a billing service bound into
 * Robolectric's package manager. A trade counts as paid only when the test has marked it so
 * through Billing.
 */
package com.fw.luvline;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.fw.luvline.activity.AlipayActivity;
import com.fw.luvline.activity.GiftCategoryActivity;
import com.fw.luvline.activity.GiftChooseFriendActivity;
import com.fw.luvline.activity.GiftSendFriendActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.MemberGiftReceivedActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.utils.PicassoImageLoader;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import standin.server.Billing;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gifts and points: the gift shop, sending and receiving gifts, buying points. */
public class GiftPointJobsTest extends AppTestBase {

    /**
     * Row indexes in the side menu list that openMenu taps, so they must match the menu's row
     * order.
     */
    private static final int GIFTS = 8;
    private static final int BUY_POINTS = 7;
    private static final int FRIENDS = 3;

    // ------------------------------------------------------------------ jobs

    @Test
    public void giftShopListsCategoriesAndGreysGiftsBeyondThePoints() {
        // Points are set before launch; with 10 points, gifts costing 5 and 8 are affordable and
        // one costing 20 is not.
        signIn(member("ann")).point = 10;
        phone.launch();
        openMenu(GIFTS);
        assertTrue(phone.texts().contains("Flowers\nSweets\nDrinks\nTreasures"));
        // Grid item 0 is the first category; each tap yields the screen then in front, so its
        // class shows where the tap led.
        assertEquals(GiftCategoryActivity.class, phone.tap("gridview", 0).getClass());
        assertTrue(phone.texts().contains("Red Rose\n5 points\nSunflower\n8 points\nTulip Bouquet\n20 points"));
        // Row 0 (5 points, within the 10) gets the orange price background and row 2 (20 points,
        // beyond it) the grey one.
        assertEquals(R.drawable.btn_orange_button, priceBackground(0));
        assertEquals(R.drawable.btn_gray_button, priceBackground(2));
        // a gift beyond the points opens nothing
        assertEquals(GiftCategoryActivity.class, phone.tap("cat_gift_pull_to_refresh_listview", 2).getClass());
    }

    @Test
    public void sendGiftToAChosenFriendByDraggingTheCoin() throws Exception {
        // Ann has two friends and 10 points, and will search her friends for "bo" to reach bob
        // alone.
        Store.Member ann = signIn(member("ann"));
        Store.Member bob = member("bob");
        befriend(ann, member("amy"));
        befriend(ann, bob);
        ann.point = 10;
        phone.launch();
        openMenu(GIFTS);
        phone.tap("gridview", 0);
        assertEquals(GiftChooseFriendActivity.class, phone.tap("cat_gift_pull_to_refresh_listview", 0).getClass());
        assertTrue(phone.texts().contains("amy\nbob"));
        phone.menu("action_search");
        phone.type("android:id/search_src_text", "bo");
        // Typing fills the search box, and the IME action submits the query that filters the
        // friend list.
        phone.imeAction("android:id/search_src_text");
        assertFalse(phone.texts().contains("amy"));
        assertEquals(GiftSendFriendActivity.class, phone.tap("listview", 0).getClass());
        assertEquals("bob", text("giftsend_target_txt"));
        // Dropping ann's coin view onto bob's target container is the gesture that sends the gift.
        phone.drag("giftsend_self", "giftsend_target_container");
        // the send screen and the chooser close once the gift has flown to bob
        for (int i = 0; i < 20 && phone.current() instanceof GiftSendFriendActivity; i++) {
            // Settling is repeated while the send screen is still in front, so the animation and
            // the server call can finish; the bound of 20 keeps a screen that never closes from
            // looping forever.
            phone.settle();
        }
        assertEquals(GiftCategoryActivity.class, phone.current().getClass());
        // The Red Rose costs 5, so 10 - 5 leaves ann with 5.
        assertEquals(5, ann.point);
        // The server's first notification for bob carries a message that names the gift.
        assertTrue(server.store.notifications.get(bob.id).get(0).get("message").getAsString().contains("Red Rose"));
        // the gift's picture is Picasso's, cached for every screen: closing this one leaves it whole
        assertFalse(picassoCache().isEmpty());
        // Every cached bitmap must still be usable, because other screens draw the same cached
        // picture.
        for (Bitmap cached : picassoCache()) {
            assertFalse(cached.isRecycled());
        }
    }

    @Test
    public void receivedGiftsOpenTheGiftCardWhoseSenderLeadsToTheirGifts() throws Exception {
        // Seeds the gifts through the server: bob (5 points) sends ann gift 1, then cat (60
        // points) sends bob gift 9 six times.
        Store.Member ann = signIn(member("ann"));
        Store.Member bob = member("bob");
        Store.Member cat = member("cat");
        bob.point = 5;
        cat.point = 60;
        give(bob, ann, 1);
        for (int i = 0; i < 6; i++) {
            give(cat, bob, 9);
        }
        phone.launch();
        openMenu(GIFTS);
        phone.tapText("Gifts received");
        phone.tap("gridview", 0);
        assertTrue(phone.texts().contains("bob"));
        assertTrue(phone.texts().contains("Red Rose"));
        assertEquals(PersonDetailActivity.class, phone.tap("dialog_gift_received_target").getClass());
        // Two seconds pass before the check, so the profile opened from the gift card is the
        // screen in front.
        phone.advance(Duration.ofSeconds(2));
        // The profile shown is the sender's, identified by the member id extra on its intent.
        assertEquals(String.valueOf(bob.id), phone.current().getIntent().getStringExtra(PersonDetailActivity.EXTRA_PEARSON_ITEM_ID));
        assertEquals(MemberGiftReceivedActivity.class, phone.tap("textview_person_git_more").getClass());
        // Splitting the whole text on "Bubble Tea" with limit -1 gives one more piece than there
        // are matches, so 7 pieces means cat's six gifts are all listed.
        assertEquals(6, phone.texts().split("Bubble Tea", -1).length - 1);
    }

    @Test
    public void buyPointsListsPackagesAndEachPaymentAnswersUnpaid() {
        Store.Member ann = signIn(member("ann"));
        phone.launch();
        openMenu(BUY_POINTS);
        // The first two packages: 50 points for $8 and 120 points for $18.
        assertTrue(phone.texts().contains("50 Points\n$8\n120 Points\n$18"));
        phone.tap("lv", 0);
        // Tapping a package offers the three ways to pay in this order, which the choose indexes
        // below rely on.
        assertTrue(phone.texts().contains("PayPal\nAlipay\nGoogle Play"));
        // PayPal can't be reached from here: the buyer gives up
        assertEquals(PaymentActivity.class, phone.choose(0).getClass());
        phone.back();
        // Google Play's billing service is not on this machine
        phone.tap("lv", 0);
        // Choice 2 is Google Play; with no billing service bound, the app shows a toast instead of
        // a purchase screen.
        phone.choose(2);
        assertEquals("In App Purchase is not available.", ShadowToast.getTextOfLatestToast());
        // the Alipay page takes no payment; back in the app the server refuses the trade
        phone.tap("lv", 0);
        assertEquals(AlipayActivity.class, phone.choose(1).getClass());
        // The Alipay page's link leads back to home, where the server's answer for the unpaid
        // trade is shown.
        assertEquals(HomeActivity.class, phone.tapLink("Back to the app").getClass());
        assertTrue(phone.texts().contains("UNPAID"));
        // No points are added, and the bought-points label reads 0.
        assertEquals(0, ann.point);
        assertEquals("0", text("fragment_bought_point_ppl_pts"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void chooseFriendSearchWithNoMatchEmptiesTheList() {
        Store.Member ann = signIn(member("ann"));
        befriend(ann, member("amy"));
        befriend(ann, member("bob"));
        ann.point = 10;
        phone.launch();
        openMenu(GIFTS);
        phone.tap("gridview", 0);
        phone.tap("cat_gift_pull_to_refresh_listview", 0);
        assertTrue(phone.texts().contains("amy\nbob"));
        phone.menu("action_search");
        phone.type("android:id/search_src_text", "zz");
        phone.imeAction("android:id/search_src_text");
        // no friend is named so: none is left to tap and send the gift to
        assertEquals(0, ((android.widget.AdapterView<?>) phone.view("listview")).getAdapter().getCount());
        assertFalse(phone.texts().contains("amy"));
    }

    @Test
    public void giftFromAProfileWithoutEnoughPointsIsRefused() {
        Store.Member ann = signIn(member("ann"));
        Store.Member bob = member("bob");
        befriend(ann, bob);
        // 3 points is less than the 5 the first gift costs.
        ann.point = 3;
        phone.launch();
        openMenu(FRIENDS);
        // Opens the first friend, bob, from the friends list and starts a gift from his profile,
        // so the recipient is known before a gift is picked.
        phone.tap("pull_refresh_list", 0);
        phone.tap("action_persondetail_send_gift");
        phone.tap("gridview", 0);
        // with the recipient known the send screen opens whatever the points
        assertEquals(GiftSendFriendActivity.class, phone.tap("cat_gift_pull_to_refresh_listview", 0).getClass());
        phone.drag("giftsend_self", "giftsend_target_container");
        // Three seconds after the drag the send screen is still in front.
        assertEquals(GiftSendFriendActivity.class, phone.advance(Duration.ofSeconds(3)).getClass());
        assertEquals(3, ann.point);
        // Ann keeps her 3 points, and bob has no notification list at all.
        assertNull(server.store.notifications.get(bob.id));
        // the wheel stops, the coin is back and the refusal is said
        assertTrue(phone.texts().contains("You do not have enough points."));
        assertEquals(View.GONE, phone.current().findViewById(R.id.progressBarTwo).getVisibility());
        // The progress bar is gone and the coin is back at full opacity, ready for another drag.
        assertEquals(1f, phone.view("giftsend_self").getAlpha(), 0f);
    }

    @Test
    public void payPalReceiptAddsThePackagePointsOnlyWhenPaidAndOnce() throws Exception {
        Store.Member ann = signIn(member("ann"));
        phone.launch();
        openMenu(BUY_POINTS);
        // The first receipt for PAY-1 arrives before any payment is marked, so the server answers
        // UNPAID.
        payWithPayPal("PAY-1");
        assertTrue(phone.texts().contains("UNPAID"));
        // Dismisses the UNPAID dialog so the package list can be tapped again.
        phone.tapText("OK");
        // Marks PAY-1 as paid 8, the first package's price.
        Billing.of(server).markPaid(Billing.PAYPAL, "PAY-1", "8");
        payWithPayPal("PAY-1");
        // The same receipt now counts: the first package adds 50 points, and the page shows them.
        assertEquals(50, ann.point);
        assertEquals("50", text("fragment_bought_point_ppl_pts"));
        // A third receipt with the same payment id is refused as already used, and the points stay
        // at 50.
        payWithPayPal("PAY-1");
        assertTrue(phone.texts().contains("RECEIPT_USED"));
        assertEquals(50, ann.point);
    }

    @Test
    public void paidGooglePlayPurchaseAndAlipayTradeAddThePackagePoints() {
        Store.Member ann = signIn(member("ann"));
        // The billing service must be installed before launch, so that the app can resolve and
        // bind it when it starts.
        PaidPlayBilling play = new PaidPlayBilling();
        play.install();
        HomeActivity home = (HomeActivity) phone.launch();
        openMenu(BUY_POINTS);
        // token-1 is marked as paid 8 beforehand, so the server accepts the purchase once the app
        // reports it.
        Billing.of(server).markPaid(Billing.GOOGLE_PLAY, "token-1", "8");
        phone.tap("lv", 0);
        phone.choose(2);
        // Play's purchase screen answers as Play does once the buyer has paid
        int request = shadowOf(home).getLastIntentSenderRequest().requestCode;
        shadowOf(home).callOnActivityResult(request, Activity.RESULT_OK, play.purchased("token-1"));
        // Settling and then two seconds let the app hand the purchase to the server and refresh.
        phone.settle();
        phone.advance(Duration.ofSeconds(2));
        assertEquals(50, ann.point);

        phone.tap("lv", 1);
        // The second package goes through Alipay; its trade number is read from the Alipay
        // screen's intent and marked as paid 18.
        AlipayActivity alipay = (AlipayActivity) phone.choose(1);
        Billing.of(server).markPaid(Billing.ALIPAY, alipay.getIntent().getStringExtra(AlipayActivity.EXTRA_OUT_TRADE_NUMBER), "18");
        phone.tapLink("Back to the app");
        phone.advance(Duration.ofSeconds(2));
        // 50 from the first package plus 120 from the second gives 170.
        assertEquals(170, ann.point);
        assertEquals("170", text("fragment_bought_point_ppl_pts"));
    }

    // ------------------------------------------------------------------ helpers

    private void openMenu(int row) {
        // The home button opens the side menu, and the row is then tapped in its list.
        phone.menu("home");
        phone.tap("list_slidermenu", row);
    }

    private String text(String idName) {
        // Reads the current text of the TextView with this id name.
        return ((TextView) phone.view(idName)).getText().toString();
    }

    /** The bitmaps in Picasso's memory cache, which Picasso keeps to itself. */
    @SuppressWarnings("unchecked")
    private static Collection<Bitmap> picassoCache() throws Exception {
        // Reads the private cache field of the Picasso instance that PicassoImageLoader returns.
        Field cache = Picasso.class.getDeclaredField("cache");
        cache.setAccessible(true);
        Object lru = cache.get(PicassoImageLoader.get());
        // The field is looked up on the cache's run-time class, which must declare a field named
        // map holding a map from keys to bitmaps, or this throws.
        Field map = lru.getClass().getDeclaredField("map");
        map.setAccessible(true);
        return ((Map<String, Bitmap>) map.get(lru)).values();
    }

    private int priceBackground(int row) {
        android.widget.ListView list = (android.widget.ListView) phone.view("cat_gift_pull_to_refresh_listview");
        // getChildAt counts only the rows laid out, so the row must be on screen; Robolectric's
        // shadow of the background drawable reports the resource it was created from.
        return shadowOf(list.getChildAt(row).findViewById(R.id.bought_gift_price).getBackground()).getCreatedFromResId();
    }

    private void befriend(Store.Member a, Store.Member b) {
        // The friendship is stored both ways; computeIfAbsent creates a member's set on first use,
        // and the set ignores a repeated friend.
        server.store.friends.computeIfAbsent(a.id, k -> new HashSet<>()).add(b.id);
        server.store.friends.computeIfAbsent(b.id, k -> new HashSet<>()).add(a.id);
    }

    /** One member sends another a gift through the server, as their own phone would. */
    private void give(Store.Member from, Store.Member to, int giftId) throws Exception {
        // The reply must contain "success", so a refused gift fails the test at once rather than
        // later.
        assertTrue(call(from, "gift/sendGift", "giftID", giftId, "targetID", to.id).toString().contains("success"));
    }

    /**
     * Buys the first package with PayPal: PayPal's screen hands back its confirmation of this
     * payment id, as PayPal does when the buyer has approved it.
     */
    private void payWithPayPal(String paymentId) throws Exception {
        phone.tap("lv", 0);
        Activity paypal = phone.choose(0);
        // The payment the app asked PayPal for is read back from the PayPal screen's intent and
        // confirmed for paymentId, with paymentId plus "-TX" as the transaction id.
        PayPalPayment payment = paypal.getIntent().getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        PaymentConfirmation confirm = payPalConfirmation("live", payment, paymentId, paymentId + "-TX");
        // The result is set before finish, so RESULT_OK and the confirmation reach the app's
        // onActivityResult.
        paypal.setResult(Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm));
        paypal.finish();
        phone.settle();
        // Settling and then two seconds let the app send the receipt to the server and show the
        // answer.
        phone.advance(Duration.ofSeconds(2));
    }

    /**
     * Google Play's billing service as a test sets it up: it sells every product and says each
     * purchase is paid. Whether the server takes the purchase is the billing stand-in's word.
     */
    private class PaidPlayBilling extends IInAppBillingService.Stub {
        /**
         * The intent that install makes both resolvable and bindable to this object.
         */
        private final Intent mBind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        /**
         * Recorded by getBuyIntent so that purchased can echo the product and payload back;
         * purchased must therefore be called after a buy intent has been asked for.
         */
        private String mProductId;
        private String mPayload;

        void install() {
            ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = name.getPackageName();
            info.serviceInfo.name = name.getClassName();
            // Registers a service that resolves for the bind intent, and makes bindService with
            // that intent connect to this object.
            shadowOf(phone.app().getPackageManager()).addResolveInfoForIntent(mBind, info);
            shadowOf(phone.app()).setComponentNameAndServiceForBindServiceForIntent(mBind, name, this);
        }

        /** The result Play's purchase screen gives back for a paid purchase. */
        Intent purchased(String token) {
            // Builds purchase data with purchaseState 0, the recorded product id and payload, and
            // an order id made from the token, so "token-1" gives "GPA.token-1".
            String data = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"" + phone.app().getPackageName()
                    + "\",\"productId\":\"" + mProductId + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"developerPayload\":\"" + mPayload + "\",\"purchaseToken\":\"" + token + "\"}";
            // A RESPONSE_CODE of 0 is billing's OK code.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", "signature");
        }

        @Override
        public int isBillingSupported(int version, String packageName, String type) {
            // 0 reports billing as supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
            return response();
        }

        @Override
        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            mProductId = sku;
            mPayload = payload;
            Bundle b = response();
            // The buy intent is an immutable PendingIntent for the purchase action; the test
            // answers it itself through callOnActivityResult.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(phone.app(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int version, String packageName, String type, String token) {
            Bundle b = response();
            // Empty lists report that no purchase is owned, so nothing is left waiting to be
            // consumed.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int version, String packageName, String token) {
            return 0;
        }

        @Override
        public int stub(int version, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int version, String packageName, java.util.List<String> oldSkus, String sku, String type, String payload) {
            // Both extended buy calls behave like getBuyIntent and record the same product and
            // payload.
            return getBuyIntent(version, packageName, sku, type, payload);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String payload, Bundle extra) {
            return getBuyIntent(version, packageName, sku, type, payload);
        }

        @Override
        public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extra) {
            // Purchase history is reported as empty, in the same way as getPurchases.
            return getPurchases(version, packageName, type, token);
        }

        @Override
        public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extra) {
            return 0;
        }

        private Bundle response() {
            // Every reply from this service carries RESPONSE_CODE 0.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }
    }
}
