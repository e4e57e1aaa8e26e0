/*
 * Sends chat-room requests to the server through FWApi and mirrors some outcomes into the local
 * Chat_Content provider. Each method fills a ParamValuesBuilder with the access token first and
 * then its own values. It then either posts them or appends them to the endpoint URL as a query
 * string for a GET. Replies are judged by their "status" field and reported to an
 * OnChatRoomListener, whose payload type differs from method to method. Provider writes happen in
 * response callbacks (a failed send, a block) or in the separate local call
 * deleteTheChatRoomLocalDatabase.
 */
package com.fw.luvline.datamanager;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.model.Advertising;
import com.fw.luvline.services.ChatRoomLongPollingService;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomController {
	/**
	 * Returns the Volley request built by postJsonObjectRequest. deviceId identifies the local
	 * message row: on a failure status or a network error, updateSendMsgError sets that row's
	 * EVENT_REPLY to 5 before onFail runs. On success, onSuccess gets null. A reply without
	 * "status" is only printed, and the listener is never called.
	 */
	public static Request<?> sendMessge(final Context ctx, String message, String groupId, String msg_type, final String deviceId, final OnChatRoomListener mOnChatRoomListener) {

		final BaseApi.Api api = FWApi.Apis.sendMessage;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken()).add(message).add(groupId).add(msg_type).add(deviceId);
		Request<?> request = FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {
						AppLog.e("Send Jor msg LA");
						mOnChatRoomListener.onSuccess(null);

					} else {
						AppLog.e(response.toString());
						updateSendMsgError(ctx, deviceId);
						// onFail receives the whole response JSON as text, not just its msg.
						mOnChatRoomListener.onFail(response.toString());

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				updateSendMsgError(ctx, deviceId);
				mOnChatRoomListener.onFail(error.getMessage());
			}
		});

		return request;
	}

	/**
	 * Sets EVENT_REPLY to 5 on every ChatRoom row whose DEVICE_ID equals specialKeyId, which is
	 * passed as a bound selection argument. An id that matches no row changes nothing.
	 */
	public static void updateSendMsgError(Context ctx, String specialKeyId) {
		ContentValues mValue = new ContentValues();
		mValue.put(Chat_Content.ChatRoom.Columns.EVENT_REPLY.getName(), 5);
		ctx.getContentResolver().update(Chat_Content.ChatRoom.CONTENT_URI, mValue, Chat_Content.ChatRoom.Columns.DEVICE_ID.getName() + " = ?", new String[] { specialKeyId });
	}

	/**
	 * Asks the server for the group shared with targetMemberID. On success the group_id number
	 * reaches onSuccess as a String, so 42 becomes "42". Because msg is read before status, a
	 * reply missing msg ends in the catch and no callback fires, even when the status is a
	 * success.
	 */
	public static void checkRoomIDWithTarget(String targetMemberID, final OnChatRoomListener mOnChatRoomListener) {
		final BaseApi.Api api = FWApi.Apis.searchByMember;
		BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		builder.add(AppConfig.getAccessToken()).add(targetMemberID);

		// For GET endpoints, the token and values travel in a query string appended to the bare
		// URL rather than in a posted body.
		String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + builder.createParamStringWithoutTimeMillis(api);

		FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String msg = response.getString("msg");
					if (FWApi.isSuccess(response.getString("status"))) {
						mOnChatRoomListener.onSuccess(response.getInt("group_id") + "");
					} else {
						AppLog.e(msg);
						mOnChatRoomListener.onFail(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mOnChatRoomListener.onFail(error.getMessage());
			}
		});
	}

	/**
	 * Passes the whole response object to onSuccess. On a failure status onFail gets msg; a reply
	 * without "status" gives no callback.
	 */
	public static void getChatRoomDetail(int chatroom_id, final OnChatRoomListener mOnChatRoomListener) {
		BaseApi.Api api = FWApi.Apis.chatRoomDetail;
		BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder.add(AppConfig.getAccessToken()).add(chatroom_id + "");
		String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + paramValuesBuilder.createParamStringWithoutTimeMillis(api);

		// log only the endpoint, the full url carries the access token
		AppLog.e(api.getApiUrlWithoutAppendCurrentTimeMillis());
		FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {
						mOnChatRoomListener.onSuccess(response);
					} else {
						AppLog.e(response.getString("msg"));
						mOnChatRoomListener.onFail(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mOnChatRoomListener.onFail(error.getMessage());
			}
		});
	}

	/**
	 * Removes member_id from chatroom_id on the server only; no local rows change. On success,
	 * onSuccess gets null.
	 */
	public static void delMember(int chatroom_id, int member_id, final OnChatRoomListener mOnChatRoomListener) {
		BaseApi.Api api = FWApi.Apis.deleteMember;
		BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder.add(AppConfig.getAccessToken()).add(chatroom_id + "").add(member_id + "");
		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {

						mOnChatRoomListener.onSuccess(null);
					} else {
						AppLog.e(response.getString("msg"));
						mOnChatRoomListener.onFail(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mOnChatRoomListener.onFail(error.getMessage());
			}
		});
	}

	/**
	 * Only the group id goes to the server; isBlocked is used only to choose the BLOCK value
	 * stored locally after a success status. A value of 1 stores 0, and any other value, such as 0
	 * or 2, stores 1. UPDATED_DATE is stamped at the same time.
	 */
	public static void banChatRoom(final Context ctx, final int mGroupID, final int isBlocked, final OnChatRoomListener mOnChatRoomListener) {
		BaseApi.Api api = FWApi.Apis.blockGroup;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken()).add(mGroupID + "");
		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {
						ContentValues mContentValues = new ContentValues();
						// toggle the stored block flag
						mContentValues.put(Chat_Content.ChatRoomList.Columns.BLOCK.getName(), isBlocked != 1 ? 1 : 0);
						// Current time as a yyyy-MM-dd HH:mm:ss string in the device's default
						// time zone.
						mContentValues.put(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName(), DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
						// Updates every ChatRoomList row with this GROUP_ID; if no row matches,
						// nothing is inserted.
						ctx.getContentResolver().update(Chat_Content.ChatRoomList.CONTENT_URI, mContentValues, Chat_Content.ChatRoomList.Columns.GROUP_ID.getName() + " = ?", new String[] { mGroupID + "" });
						mOnChatRoomListener.onSuccess(null);
					} else {
						AppLog.e(response.getString("msg"));
						mOnChatRoomListener.onFail(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mOnChatRoomListener.onFail(error.getMessage());
			}
		});
	}

	/**
	 * On success, onSuccess gets the group id boxed as an Integer. A failure whose msg is
	 * NOT_MEMBER, compared ignoring case, also counts as success and is still logged. Any other
	 * failure status gives no callback, and a network error calls onFail(null).
	 */
	public static void delteInternetChatRoom(final int mGroupID, final OnChatRoomListener mOnChatRoomListener) {
		BaseApi.Api api = FWApi.Apis.deleteGroup;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken()).add(mGroupID + "");
		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {
						mOnChatRoomListener.onSuccess(mGroupID);
					} else {
						String errormsg = response.getString("msg");
						if (errormsg.equalsIgnoreCase("NOT_MEMBER")) {
							mOnChatRoomListener.onSuccess(mGroupID);
						}
						AppLog.e("delChatRoom : " + errormsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mOnChatRoomListener.onFail(null);
			}
		});
	}

	/**
	 * Soft-deletes the room's list entry by setting DELETED to 1 and stamping UPDATED_DATE, but
	 * hard-deletes the room's messages from ChatRoom. The result is true when at least one list
	 * row was updated; the message count has no effect on it. notifyChange on the list URI is
	 * called after both writes.
	 */
	public static boolean deleteTheChatRoomLocalDatabase(Context ctx, int mGroupID) {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(Chat_Content.ChatRoomList.Columns.DELETED.getName(), 1);
		mContentValues.put(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName(), DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
		int totoalDeletedRecord = ctx.getContentResolver().update(Chat_Content.ChatRoomList.CONTENT_URI, mContentValues, Chat_Content.ChatRoomList.Columns.GROUP_ID.getName() + " = ?", new String[] { mGroupID + "" });
		AppLog.e("ChatRoomList Total Deleted Record " + totoalDeletedRecord);

		int totalDeletedMessages = ctx.getContentResolver().delete(Chat_Content.ChatRoom.CONTENT_URI, Chat_Content.ChatRoom.Columns.GROUP_ID.getName() + " = ?", new String[] { mGroupID + "" });
		AppLog.e("ChatRoom Total Deleted Record " + totalDeletedMessages);

		ctx.getContentResolver().notifyChange(Chat_Content.ChatRoomList.CONTENT_URI, null, false);
		return totoalDeletedRecord != 0 ? true : false;
	}

	/**
	 * Only the first entry of "list" is parsed into an Advertising and passed to onSuccess. An
	 * empty list gives no callback at all, while a failure status or a network error gives
	 * onFail(null).
	 */
	public static void getAdv(final OnChatRoomListener mOnChatRoomListener) {
		BaseApi.Api api = FWApi.Apis.getAdvertising;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (FWApi.isSuccess(response.getString("status"))) {
						if (response.getJSONArray("list").length() != 0) {
							mOnChatRoomListener.onSuccess(new Gson().fromJson(response.getJSONArray("list").getJSONObject(0).toString(), Advertising.class));
						}
					} else {
						mOnChatRoomListener.onFail(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				mOnChatRoomListener.onFail(null);
			}
		});
	}

	/**
	 * Sends a GET whose reply is only logged. This method never sets
	 * ChatRoomLongPollingService.sRequestingAdvertising; both callbacks clear it to false, so it
	 * is reset whether the request succeeds or fails.
	 */
	public static void requestAdvertising(String groupID) {
		AppLog.e("requestAdvertising " + groupID);
		BaseApi.Api api = FWApi.Apis.requestAdvertising;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(groupID);
		String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
		FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppLog.e("requestAdvertising " + response.toString());
				ChatRoomLongPollingService.sRequestingAdvertising = false;

			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ChatRoomLongPollingService.sRequestingAdvertising = false;
			}
		});
	}

	/**
	 * Multipart upload of image, with the token and room id in the URL query. The fileName part is
	 * always temp.png, whatever the file is called. onSuccess receives the raw response body
	 * String unparsed, and onFail receives the VolleyError itself rather than its message.
	 */
	public static Request<?> uploadImage(File image, String roomId, final OnChatRoomListener cb) {
		BaseApi.Api api = FWApi.Apis.sendImage;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(FWApi.Apis.sendImage.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(roomId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fileName", "temp.png"));
		return FWApi.get().postUploadRequest(FWApi.Apis.sendImage.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api), new Response.Listener<String>() {
			@Override
			public void onResponse(String data) {
				cb.onSuccess(data);
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.e("Network Error");
				cb.onFail(error);
			}
		}, image, params);

	}

	/**
	 * Works like uploadImage, but opens filepath as a File and sends that file's own name as
	 * fileName.
	 */
	public static Request<?> uploadFile(String filepath, String roomId, final OnChatRoomListener cb) {
		BaseApi.Api api = FWApi.Apis.sendFile;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(FWApi.Apis.sendFile.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(roomId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// file name is the part after the last path separator
		int pos = filepath.lastIndexOf("/") + 1;
		// With no "/", lastIndexOf gives -1, so pos is 0 and the whole path is used; "a/b.txt"
		// gives pos 2 and "b.txt".
		String file_name = filepath.substring(pos, filepath.length());
		params.add(new BasicNameValuePair("fileName", file_name));
		return FWApi.get().postUploadRequest(FWApi.Apis.sendFile.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api), new Response.Listener<String>() {
			@Override
			public void onResponse(String data) {
				cb.onSuccess(data);
			}
		},

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.e("Network Error");
				cb.onFail(error);
			}
		}, new File(filepath), params);

	}

	/**
	 * Payloads are untyped, so callers must know what each method sends. onSuccess may carry null,
	 * a String, a JSONObject, an Integer or an Advertising. onFail may carry a String, null or a
	 * VolleyError.
	 */
	public interface OnChatRoomListener {
		public void onSuccess(Object object);

		public void onFail(Object error);
	}
}
