package com.fw.luvline.Listener;

/**
 * Receives the text the user asked to send.
 */
public interface OnSendListener {
    void send(String text);
}
