/*
 * One chat history entry with sender, event and media fields, plus an optional advertising
 * payload. getAdv asks ChatRoomController for an advertisement asynchronously.
 */
package com.fw.luvline.model;

import com.fw.luvline.Listener.onApiResult;
import com.fw.luvline.datamanager.ChatRoomController;

public class Chat {

    public int member_id;
    public String username;
    public int deleted;
    public String event_image;
    public String venus;
    public String create_date;
    public String fee;
    public String profile;
    public int chat_history_id;
    public int group_id;
    public int event_id;
    public String type;
    public String image;
    public String content;
    public String updated_date;
    public String display_date;
    public String image_id;
    public String device_id;
    public String event_title;
    public String fast_image;
    public int event_reply;

    // Adv Model
    public Advertising advData;

    public void getAdv(final onApiResult callback) {
        ChatRoomController.getAdv(new ChatRoomController.OnChatRoomListener() {
            @Override
            public void onSuccess(Object o) {
                // On success the result is cast to Advertising and stored before the callback is
                // told true, so the callback can read advData.
                advData = (Advertising) o;
                callback.onResult(true, null);
            }

            @Override
            public void onFail(Object o) {

            }
        });
    }
}
