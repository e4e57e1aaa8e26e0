/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.TextObject (SDK not served here): the text
 * of a Weibo post to share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
