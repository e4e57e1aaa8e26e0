/*
 * Advertisement entry that can open itself. start launches the event detail screen with the event
 * id and title when type equals "event" (ignoring case), and otherwise opens url with a view
 * intent. It returns true only in the event case.
 */
package com.fw.luvline.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fw.luvline.activity.EventDetailActivity;

public class Advertising {

    public String advertising_id;
    public String category;
    public String logo_on;
    public String type;
    public String event_id;
    public String url;
    public String logo_off;
    public String title;
    public String thumbnail;

    public boolean start(Context context) {
        if (type.equalsIgnoreCase("event")) {
            Intent mIntent = new Intent(context, EventDetailActivity.class);
            mIntent.putExtra("EXTRA_EVENT_ITEM_ID", event_id);
            mIntent.putExtra("EXTRA_PARTY_ITEM_NAME", title);
            context.startActivity(mIntent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
        return type.equalsIgnoreCase("event");
    }
}
