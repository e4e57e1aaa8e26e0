/*
 * Drives the app's event screens end to end on a simulated phone against a local server, and
 * cross-checks what the screens show with what the server records. Tests tap, type, swipe and pull
 * views by id name and read back texts and adapter contents. They then query the server directly
 * as a member through call. The helpers build the common paths: openParty signs in and opens the
 * event grid, openEvent then taps an event by title, and join applies over the server as if from
 * another phone. Paid joins pass through PaymentActivity, whose outcome payPalReturns fakes, while
 * Billing's markPaid decides which payment ids and amounts the server will accept. Date-bound
 * cases move the server clock with EventApi.passTime and then pull to refresh, so the phone
 * fetches again.
 */
package com.fw.luvline;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fw.luvline.activity.EventApplyActivity;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.activity.InviteFriendActivity;
import com.fw.luvline.activity.PartyListActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.model.Event;
import com.fw.luvline.model.PendingEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.Billing;
import standin.server.EventApi;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Events: browse and filter, an event's page, joining (free and paid by PayPal),
 * notice and comments, participants, history and bookmarks, my events, inviting friends.
 * The server starts with the events of stubs/server/data/events.json; coming ones, soonest
 * first: Language Exchange Cafe, Speed Dating Night (full), Sunset Beach Volleyball, Rooftop
 * Summer Party, Jazz Night Social, Photography Walk, Dim Sum Brunch (one place left), Wine
 * Tasting Evening (HKD 150 by PayPal, up to 2 places), then a second page of 8: Pottery Workshop
 * (no notice), Coastal Hiking Meetup (may be joined again), Karaoke Party.
 */
public class EventJobsTest extends AppTestBase {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, held as a long; the tests move
     * the server clock by 6, 8 and 12 of these.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // ---------------------------------------------------------------- jobs

    @Test
    public void browseFilterByCategoryAndOpenAnEvent() {
        // A fresh sign-in and launch, so the grid starts unfiltered.
        openParty(member("ann"));
        List<String> all = titles("grid_view");
        assertTrue(all.contains("Speed Dating Night"));
        assertFalse(all.contains("Board Game Afternoon")); // over

        // Region row 0 means any region, so only the category narrows the grid here.
        filter(4, 0); // Outdoor
        assertEquals(Arrays.asList("Sunset Beach Volleyball", "Photography Walk", "Coastal Hiking Meetup"), titles("grid_view"));

        // The row is looked up by title rather than by a fixed index, so the tap does not depend
        // on where the event sits in the grid.
        phone.tap("grid_view", row("grid_view", "Photography Walk"));
        assertEquals(EventDetailActivity.class, phone.current().getClass());
        assertTrue(phone.texts().contains("A slow walk round the Peak"));
    }

    @Test
    public void eventPageShowsDetailsAndSavesIt() throws Exception {
        // ann is kept so her bookmarks can be read back from the server after each tap.
        Store.Member ann = member("ann");
        openEvent(ann, "Wine Tasting Evening");
        String page = phone.texts();
        assertTrue(page.contains("Remaining: 14 days"));
        assertTrue(page.contains("5 people have joined"));
        assertTrue(page.contains("HKD 150 a person, paid in the app."));

        // Save toggles: the first tap adds a server bookmark and the second removes it, and the
        // button label follows each time.
        phone.tap("btn_party_save");
        assertEquals("Saved", text("btn_party_save"));
        assertEquals("Wine Tasting Evening", title(call(ann, "event/getBookmark", "page", "1"), 0));

        phone.tap("btn_party_save");
        assertEquals("Save", text("btn_party_save"));
        assertEquals(0, call(ann, "event/getBookmark", "page", "1").getAsJsonArray("list").size());
    }

    @Test
    public void joinAFreeEventAndItIsAmongMyComingEvents() {
        // Rooftop Summer Party is free, so the apply form leads straight to the joined dialog with
        // no payment screen.
        openEvent(member("ann"), "Rooftop Summer Party");
        phone.tap("btn_party_confirm");
        assertEquals(EventApplyActivity.class, phone.current().getClass());
        assertEquals("Total: Free", text("event_apply_total"));
        phone.type("event_apply_phone", "5551234");
        phone.tap("event_apply_confirm");
        assertTrue(phone.texts().contains("You have joined this event."));
        // Dismissing the dialog returns to the event page, which must now show the joined state.
        phone.tap("button3"); // OK

        assertEquals(EventDetailActivity.class, phone.current().getClass());
        // 12 people had joined before, and ann's single place makes 13.
        assertEquals("13 people have joined", text("textview_party_summary"));
        assertEquals("You have joined this event.", text("textview_attended"));
        assertFalse(shown("btn_party_confirm"));

        // My Events is reached from the home side menu, so the event page is left first.
        phone.back();
        openMyEvents();
        assertEquals(Arrays.asList("Rooftop Summer Party"), titles("listview"));
    }

    @Test
    public void joinAnEventWithAFeeByPayPal() throws Exception {
        Store.Member ann = member("ann");
        openEvent(ann, "Wine Tasting Evening");
        phone.tap("btn_party_confirm");
        phone.type("event_apply_phone", "5551234");
        // The plus button raises the places from 1 to 2, so the total is 2 × HKD 150 = 300.00.
        phone.tap("event_apply_plus");
        assertEquals("Total: HKD 300.00", text("event_apply_total"));
        phone.tap("event_apply_confirm");
        assertEquals(PaymentActivity.class, phone.current().getClass());

        // PayPal took the payment: its service vouches for it and its screen hands back the proof
        Billing.of(server).markPaid(Billing.PAYPAL, "PAY-1", "300.00");
        // Billing must know PAY-1 for 300.00 before the screen returns, because the app checks the
        // payment then; an unknown id fails, as the paid-place test shows.
        payPalReturns(Activity.RESULT_OK, "PAY-1");
        assertTrue(phone.texts().contains("You have joined this event."));
        phone.tap("button3");
        // The 5 people who had joined before, plus ann's 2 places, make 7.
        assertEquals("7 people have joined", text("textview_party_summary"));
        assertEquals("Wine Tasting Evening", title(call(ann, "event/getComingEvent", "page", "1"), 0));
    }

    @Test
    public void readTheNoticeAndPostAComment() throws Exception {
        Store.Member bob = member("bob");
        openEvent(member("ann"), "Rooftop Summer Party");
        // Tab 1 holds the event's notice and its comments.
        phone.tap("tabs", 1);
        assertTrue(phone.texts().contains("Doors open at 19:00."));

        phone.type("fragment_party_inputbox", "Is there a dress code?");
        // The keyboard's send action posts the comment, clears the box and shows it as the
        // author's name, a newline, then the text.
        phone.imeAction("fragment_party_inputbox");
        assertEquals("", text("fragment_party_inputbox"));
        assertTrue(phone.texts().contains("ann\nIs there a dress code?"));
        // Reading as bob shows that the comment is stored on the server and not only on ann's
        // screen; topic 1 is Rooftop Summer Party, event 1.
        JsonObject comments = call(bob, "event/comments", "topic_id", "1", "last_id", "0");
        assertEquals("Is there a dress code?", comments.getAsJsonArray("list").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void participantsAreTheMembersWhoJoined() throws Exception {
        // bob joins event 1, Rooftop Summer Party, over the server, so the participants tab has
        // him without any taps on the phone.
        join(member("bob"), 1, 1);
        openEvent(member("ann"), "Rooftop Summer Party");
        phone.tap("tabs", 2);
        assertTrue(phone.texts().contains("bob"));
        // Row 0 is bob, the only participant, and tapping him opens his profile.
        phone.tap("listview", 0);
        assertEquals(PersonDetailActivity.class, phone.current().getClass());
    }

    @Test
    public void historyAndSavedEvents() throws Exception {
        Store.Member ann = member("ann");
        // Event 4 is Coastal Hiking Meetup, which fills the history list; event 9 is Jazz Night
        // Social, which fills the saved list.
        join(ann, 4, 1);
        call(ann, "event/bookmark", "event_id", "9");
        openParty(ann);
        phone.menu("action_history_party");
        assertEquals(PartyListActivity.class, phone.current().getClass());
        assertEquals(Arrays.asList("Coastal Hiking Meetup"), titles("grid_view"));
        phone.back();

        phone.menu("action_saved_party");
        assertEquals(Arrays.asList("Jazz Night Social"), titles("grid_view"));
        // The only saved event opens showing Saved, so the page reads the bookmark from the
        // server.
        phone.tap("grid_view", 0);
        assertEquals(EventDetailActivity.class, phone.current().getClass());
        assertEquals("Saved", text("btn_party_save"));
    }

    @Test
    public void myEventsComingThenEnded() throws Exception {
        // ann joins before launch, so the first fetch of My Events already includes Rooftop Summer
        // Party.
        join(signIn(member("ann")), 1, 1);
        phone.launch();
        openMyEvents();
        assertEquals(Arrays.asList("Rooftop Summer Party"), titles("listview"));
        phone.tap("listview", 0);
        assertTrue(phone.texts().contains("Rooftop Summer Party"));
        phone.back();

        // After 8 days Rooftop Summer Party is over. Each tab keeps its own list, so each needs a
        // pull before it shows the move from coming to ended.
        EventApi.passTime(server, 8 * DAY);
        phone.pull("ptr_layout");
        assertEquals(0, titles("listview").size());
        assertTrue(phone.texts().contains("No events yet."));
        phone.tap("tabs", 1);
        phone.pull("ptr_layout");
        assertEquals(Arrays.asList("Rooftop Summer Party"), titles("listview"));
    }

    @Test
    public void inviteFriendsOpensTheInviteScreen() {
        openEvent(member("ann"), "Jazz Night Social");
        phone.tap("btn_party_invite_friend");
        assertEquals(InviteFriendActivity.class, phone.current().getClass());
        // The invite screen gets the event id as the string "9", Jazz Night Social's id.
        assertEquals("9", phone.current().getIntent().getStringExtra(InviteFriendActivity.EXTRA_EVENT_ID));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void gridFiltersByCategoryAndRegionAndPagesOnScroll() {
        openParty(member("ann"));
        // 11 = a first page of 8 plus 3 more.
        assertEquals(11, titles("grid_view").size()); // a page of 8, then the rest on scrolling

        // Filtered lists keep the soonest-first order of the unfiltered grid.
        filter(1, 0); // Party
        assertEquals(Arrays.asList("Rooftop Summer Party", "Jazz Night Social", "Karaoke Party"), titles("grid_view"));
        filter(1, 2); // Party in Kowloon
        assertEquals(Arrays.asList("Karaoke Party"), titles("grid_view"));
        filter(0, 2); // anything in Kowloon
        assertEquals(Arrays.asList("Language Exchange Cafe", "Speed Dating Night", "Dim Sum Brunch", "Karaoke Party"),
                titles("grid_view"));
        // An empty result shows the "No events yet" placeholder instead of rows.
        filter(1, 3); // Party in the New Territories: none
        assertEquals(0, titles("grid_view").size());
        assertTrue(phone.texts().contains("No events yet"));
    }

    @Test
    public void myEventsPageOnScrollAndRefresh() throws Exception {
        Store.Member ann = signIn(member("ann"));
        // Nine joins, one more than a page of 8, so the list needs a second load.
        for (int id : new int[]{1, 4, 7, 8, 9, 10, 11, 12, 13}) {
            join(ann, id, 1);
        }
        phone.launch();
        openMyEvents();
        assertEquals(9, titles("listview").size()); // a page of 8, then the ninth on scrolling

        // 6 days end the two events that were 2 and 5 days away, leaving 9 − 2 = 7 coming.
        EventApi.passTime(server, 6 * DAY); // Language Exchange (2 days) and Volleyball (5) are over
        phone.pull("ptr_layout");
        assertEquals(7, titles("listview").size());
        phone.tap("tabs", 1);
        phone.pull("ptr_layout");
        // Ended events list the latest-ended first: Volleyball (day 5) comes before Language
        // Exchange (day 2).
        assertEquals(Arrays.asList("Sunset Beach Volleyball", "Language Exchange Cafe"), titles("listview"));
    }

    @Test
    public void myEventsRefreshEndsWhenTheServerCannotBeReached() throws Exception {
        join(signIn(member("ann")), 1, 1);
        phone.launch();
        openMyEvents();
        // With the server gone, each pull must stop the refresh spinner and show the error dialog,
        // on both tabs.
        server.stop(); // the phone is offline
        phone.pull("ptr_layout");
        assertTrue(phone.texts().contains("Network error. Please try again."));
        assertFalse(refreshing());
        // The error dialog is dismissed before switching tabs, so the second pull gets its own
        // dialog.
        phone.tap("dialog_p_btn");
        phone.tap("tabs", 1);
        phone.pull("ptr_layout");
        assertTrue(phone.texts().contains("Network error. Please try again."));
        assertFalse(refreshing());
    }

    @Test
    public void joiningOnceOnlyFullAndEndedEvents() throws Exception {
        Store.Member ann = member("ann");
        Store.Member bob = member("bob");

        // a full event can't be joined from its page
        openEvent(ann, "Speed Dating Night");
        // The full state hides both Join and Invite, so neither can start from this page.
        assertEquals("This event is full.", text("textview_attended"));
        assertFalse(shown("btn_party_confirm"));
        assertFalse(shown("btn_party_invite_friend"));
        phone.back();

        // the last place goes to someone else while ann fills in the form
        phone.tap("grid_view", row("grid_view", "Dim Sum Brunch"));
        // The form is left unconfirmed so that bob's join lands between opening it and confirming.
        startApplying();
        // Event 11 is Dim Sum Brunch, whose one remaining place bob now takes.
        join(bob, 11, 1);
        phone.tap("event_apply_confirm");
        assertTrue(phone.texts().contains("This event is full."));
        phone.back();
        // The rejected confirm must leave ann off the server's participant list.
        assertFalse(attends(ann, 11));
        // Backing out again returns to the grid, where the next title is looked up.
        phone.back();
        phone.back();

        // a once-only event: ann joined it on another phone meanwhile
        phone.tap("grid_view", row("grid_view", "Jazz Night Social"));
        startApplying();
        // Event 9, Jazz Night Social, takes one join per member, so the form's confirm fails once
        // this join succeeds.
        join(ann, 9, 1);
        phone.tap("event_apply_confirm");
        assertTrue(phone.texts().contains("Could not join this event."));
        phone.back();
        phone.back();
        phone.back();

        // an event that may be joined again keeps its Join button
        phone.tap("grid_view", row("grid_view", "Coastal Hiking Meetup"));
        // ann holds 2 places from the other phone, yet the page still offers Join and takes one
        // more.
        join(ann, 4, 2);
        phone.tap("btn_party_confirm");
        phone.type("event_apply_phone", "5551234");
        phone.tap("event_apply_confirm");
        phone.tap("button3");
        assertTrue(shown("btn_party_confirm"));
        assertEquals("3 people have joined", text("textview_party_summary"));
        phone.back();

        // an event that is over by the time ann confirms
        phone.tap("grid_view", row("grid_view", "Photography Walk"));
        startApplying();
        // 12 days pass while the form is open, so Photography Walk is over when ann confirms and
        // the server turns her away.
        EventApi.passTime(server, 12 * DAY);
        phone.tap("event_apply_confirm");
        assertTrue(phone.texts().contains("This event has ended."));
        assertFalse(attends(ann, 10));
    }

    @Test
    public void aPaidPlaceCountsOnlyOnceBillingConfirmsTheAmount() throws Exception {
        Store.Member ann = member("ann");
        openEvent(ann, "Wine Tasting Evening");
        phone.tap("btn_party_confirm");
        phone.type("event_apply_phone", "5551234");
        phone.tap("event_apply_plus");
        // Wine Tasting Evening allows 2 places, so the plus button turns off at 2.
        assertFalse(phone.view("event_apply_plus").isEnabled()); // up to 2 places
        phone.tap("event_apply_confirm");

        // A cancelled payment carries no confirmation, and the app reports the cancellation.
        payPalReturns(Activity.RESULT_CANCELED, null);
        assertTrue(phone.texts().contains("The payment was cancelled"));
        phone.back();

        phone.tap("event_apply_confirm"); // pays the same application
        payPalReturns(Activity.RESULT_OK, "PAY-2"); // PayPal knows no such payment
        assertTrue(phone.texts().contains("The payment could not be confirmed."));
        phone.back();

        // 150.00 is half of the 300.00 due for 2 places, so the server refuses this payment.
        Billing.of(server).markPaid(Billing.PAYPAL, "PAY-3", "150.00"); // one place's worth
        phone.tap("event_apply_confirm");
        payPalReturns(Activity.RESULT_OK, "PAY-3");
        assertTrue(phone.texts().contains("The payment could not be confirmed."));
        phone.back();
        // The failed payments leave ann with no place and nothing among her coming events.
        assertFalse(attends(ann, 2));
        assertEquals(0, call(ann, "event/getComingEvent", "page", "1").getAsJsonArray("list").size());

        // A payment recorded at the full 300.00 is the one the server accepts.
        Billing.of(server).markPaid(Billing.PAYPAL, "PAY-4", "300.00");
        phone.tap("event_apply_confirm");
        payPalReturns(Activity.RESULT_OK, "PAY-4");
        assertTrue(phone.texts().contains("You have joined this event."));
        assertTrue(attends(ann, 2));
    }

    @Test
    public void commentsComeInPagesWithLoadMore() throws Exception {
        Store.Member bob = member("bob");
        // bob posts 12 comments over the server, so ann's page must load them from there.
        for (int i = 1; i <= 12; i++) {
            call(bob, "event/post", "topicID", "1", "message", "comment " + i);
        }
        openEvent(member("ann"), "Rooftop Summer Party");
        phone.tap("tabs", 1);
        // The first page shows the 10 newest, comments 12 down to 3.
        assertEquals(10, comments());
        assertTrue(phone.texts().contains("comment 12"));
        assertFalse(phone.texts().contains("comment 2\n"));

        // Row 0 is the Load More header; after tapping it all 12 comments fit, so the header's
        // text goes.
        phone.tap("fragment_party_listview", 0); // Load More
        assertEquals(12, comments());
        // The trailing newline stops this from matching comments 10 to 12.
        assertTrue(phone.texts().contains("comment 1\n"));
        assertFalse(phone.texts().contains("Load More"));

        // a blank comment isn't posted; a new one reloads the newest page, older ones one tap away
        phone.imeAction("fragment_party_inputbox");
        // Comment 13 comes from elsewhere; ann's comment 14 then reloads the newest 10 (14 down to
        // 5), and Load More comes back for the older ones.
        call(bob, "event/post", "topicID", "1", "message", "comment 13");
        phone.type("fragment_party_inputbox", "comment 14");
        phone.imeAction("fragment_party_inputbox");
        assertEquals(10, comments());
        assertTrue(phone.texts().contains("comment 14"));
        assertTrue(phone.texts().contains("Load More"));
        phone.back();

        // an event without a notice
        phone.tap("grid_view", row("grid_view", "Pottery Workshop"));
        phone.tap("tabs", 1);
        assertTrue(phone.texts().contains("There is no notice for this event yet."));
    }

    // ---------------------------------------------------------------- helpers

    /** Home side menu → Party, signed in as m. */
    private void openParty(Store.Member m) {
        signIn(m);
        phone.launch();
        phone.menu("home");
        phone.tap("list_slidermenu", 5);
    }

    /**
     * The title must already be in the grid's adapter, or row fails.
     */
    private void openEvent(Store.Member m, String title) {
        openParty(m);
        phone.tap("grid_view", row("grid_view", title));
    }

    /**
     * Assumes the app is launched and signed in; row 6 of the side menu opens the member's events
     * with their coming and ended tabs.
     */
    private void openMyEvents() {
        phone.menu("home");
        phone.tap("list_slidermenu", 6);
    }

    /** The filter dialog: category row cat on its first page, region row region on its second. */
    private void filter(int cat, int region) {
        phone.menu("action_party_filter");
        phone.tap("dialog_listview", cat);
        // The swipe moves the dialog's pager from categories to regions, so the next
        // dialog_listview tap hits the region list.
        phone.swipe("vp");
        phone.tap("dialog_listview", region);
        // Closing the dialog applies both choices and reloads the grid.
        phone.tap("close");
    }

    /** The event page's Join, then the apply form filled in. */
    private void startApplying() {
        phone.tap("btn_party_confirm");
        phone.type("event_apply_phone", "5551234");
    }

    /** The titles of the events a list or grid holds, in order. */
    private List<String> titles(String listId) {
        // Every item must be an Event or a PendingEvent; anything else throws at the PendingEvent
        // cast.
        AdapterView<?> list = (AdapterView<?>) phone.view(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof Event ? ((Event) item).title : ((PendingEvent) item).title);
        }
        return titles;
    }

    /**
     * Returns the first row with this title; a miss fails with the whole list in the message.
     */
    private int row(String listId, String title) {
        List<String> titles = titles(listId);
        int row = titles.indexOf(title);
        assertTrue(title + " in " + titles, row >= 0);
        return row;
    }

    /**
     * False means the pull-to-refresh spinner has stopped.
     */
    private boolean refreshing() {
        return ((uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout) phone.view("ptr_layout")).isRefreshing();
    }

    /**
     * One adapter row is the Load More header, so 11 rows means 10 comments.
     */
    private int comments() {
        AdapterView<?> list = (AdapterView<?>) phone.view("fragment_party_listview");
        return list.getAdapter().getCount() - 1; // the Load More header aside
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private String text(String idName) {
        return ((TextView) phone.view(idName)).getText().toString();
    }

    /**
     * A view the phone cannot find counts as hidden, not as a failure.
     */
    private boolean shown(String idName) {
        try {
            return phone.view(idName).getVisibility() == View.VISIBLE;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** PayPal's screen closing with this result, with the proof of this payment when one is given. */
    private void payPalReturns(int resultCode, String paymentId) throws Exception {
        // The current screen must be PaymentActivity, or the result would go to the wrong
        // activity.
        Activity payPal = phone.current();
        assertEquals(PaymentActivity.class, payPal.getClass());
        Intent data = new Intent();
        if (paymentId != null) {
            // The confirmation always claims HKD 300.00, so whether the server accepts it rests
            // only on the id and what Billing recorded for it, as in the PAY-3 case.
            PayPalPayment payment = new PayPalPayment(new BigDecimal("300.00"), "HKD", "Wine Tasting Evening",
                    PayPalPayment.PAYMENT_INTENT_SALE);
            data.putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, payPalConfirmation("sandbox", payment, paymentId, null));
        }
        // The result is set before finishing, so the app sees it when the screen closes; settle
        // then lets the app finish handling it before the next assertion.
        payPal.setResult(resultCode, data);
        payPal.finish();
        phone.settle();
    }

    /** m joins an event on another phone. */
    private void join(Store.Member m, int eventId, int places) throws Exception {
        // Applies with a fixed phone number and the member's own name and email, and fails with
        // the full reply unless the status is success.
        JsonObject reply = call(m, "event/apply", "event_id", "" + eventId, "name", m.username, "phone", "5550000",
                "email", m.email, "qty", "" + places);
        assertEquals(reply.toString(), "success", reply.get("status").getAsString());
    }

    /** Whether the server lists m among the event's participants. */
    private boolean attends(Store.Member m, int eventId) throws Exception {
        // Reads only page 1 of the participants and compares member_id with m.id as strings.
        for (JsonElement e : call(m, "event/getAttends", "event_id", "" + eventId, "page", "1").getAsJsonArray("list")) {
            if (e.getAsJsonObject().get("member_id").getAsString().equals("" + m.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the title of the given row of a reply's list array.
     */
    private static String title(JsonObject list, int row) {
        JsonElement e = list.getAsJsonArray("list").get(row);
        return e.getAsJsonObject().get("title").getAsString();
    }
}
