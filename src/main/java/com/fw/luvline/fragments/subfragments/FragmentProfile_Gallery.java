/*
 * Shows the member's photos in a paged grid and lets the member add a photo, delete one, or make
 * one the profile picture. Each page comes from a GET request that carries the access token and
 * the id of the last loaded image. An empty id clears the grid and starts over, and the endless
 * scroll listener passes in the last item's id to get the next page. Gson turns each response into
 * Images objects on a background task, and they are appended to the one GalleryAdapter that every
 * other action reads and changes. Tapping a cell opens a full-screen viewer, and long-pressing
 * opens the delete or profile-picture menu.
 */
package com.fw.luvline.fragments.subfragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.fw.luvline.R;
import com.fw.luvline.activity.GalleryActivity;
import com.fw.luvline.activity.ImageUploadActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.BaseApi.Api;
import com.fw.luvline.api.BaseApi.ParamValuesBuilder;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.fragments.FragmentProfile;
import com.fw.luvline.model.Images;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.BEndlessScrollListener;
import com.fw.luvline.utils.BEndlessScrollListener.OnLoadMoreListener;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.ViewPressAnimationEffectHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile_Gallery extends BaseFragment {

	private GridView mGridView;
	private GalleryAdapter mGalleryAdapter;
	private BEndlessScrollListener mBEndlessScrollListener;
	private ImageButton mActionAddImage;
	private TextView mNothingTxt;
	private ArrayList<String> mImageList;

	public static FragmentProfile_Gallery newInstance() {
		FragmentProfile_Gallery fragment = new FragmentProfile_Gallery();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_person_detail_photos,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNothingTxt = (TextView) getView().findViewById(R.id.txt);
		mGridView = (GridView) getView().findViewById(
				R.id.fragment_gallery_gridview);
		// The adapter must exist before the getDataFromInternet call at the end of this method,
		// which clears it and fills it.
		mGalleryAdapter = new GalleryAdapter(getActivity());
		mGridView.setAdapter(mGalleryAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position is passed as the start index. It matches getImageListPath
				// because both read the adapter in the same order.
				openGallery(position);
			}
		});
		
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AppLog.e(" mGridView.setOnItemLongClickListener :" + position);
				// The item and its position are captured now and held by the menu callbacks;
				// delPhoto later removes that same position.
				final Images mImage = mGalleryAdapter.getItem(position);
				updateImageStatus(position, mImage);
				return true;
			}
		});

		mBEndlessScrollListener = new BEndlessScrollListener(
				new OnLoadMoreListener() {

					@Override
					public void onLoadMore(int page, int totalItemsCount) {
						AppLog.e("onLoadMore");
						// Nothing is requested while the grid is empty, so the first page comes
						// only from the call at the end of this method. The last item's id is the
						// cursor: if the last cell holds image 57, the request sends "57", and the
						// new batch is appended without clearing.
						if (mGalleryAdapter.getCount() > 0) {
							Images mLastData = mGalleryAdapter
									.getItem(mGalleryAdapter.getCount() - 1);
							if (mLastData != null)
								getDataFromInternet(mLastData.member_image_id);
						}
					}
				});

		mActionAddImage = (ImageButton) getView().findViewById(
				R.id.action_addnewphoto_gallery);
		mActionAddImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reveal animation runs on the button while the chooser dialog opens at once,
				// without waiting for the animation to end.
				revealImageCircular();
				addnewImage();
			}
		});

		ViewPressAnimationEffectHelper.attachJumpEffect(mActionAddImage);
		mGridView.setOnScrollListener(mBEndlessScrollListener);
		// An empty id makes this a first-page load, which clears the adapter first.
		getDataFromInternet("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void addnewImage() {
		LuvlineDialogHelper.singleChoiceAlert(getActivity(),
				getString(R.string.choose_photo), null, getResources()
						.getStringArray(R.array.choose_photo_list),
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent mIntent = new Intent(getActivity(),
								ImageUploadActivity.class);
						// The first list entry sends 0 to the upload screen, and every other entry
						// sends 1.
						mIntent.putExtra("EXTRA_CAMERA_OR_ALBUM",
								position == 0 ? 0 : 1);
						// onActivityResult reloads the grid on a RESULT_OK under this request code.
						startActivityForResult(mIntent, FragmentProfile.REQUEST_CODE_UPLOAD_IMAGE);
						// Passing 0 for both animations turns off the window transition for the
						// upload screen.
						getActivity().overridePendingTransition(0, 0);
					}
				}, true);
	}

	private void revealImageCircular() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The values are the button's own center, in its local coordinates. For example, a
			// width of 96 gives x = 48.
			int x = getX(), y = getY();
			// The end radius is the full width, which is more than half the diagonal of a square
			// button. A width of 96 gives a radius of 96 against a half-diagonal of about 68, so
			// the circle covers the corners.
			int radius = getRadius();
			// create the animator for this view (the start radius is zero)
			Animator anim = ViewAnimationUtils.createCircularReveal(
					mActionAddImage, x, y, 0, radius);
			anim.setDuration(1000);

			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}
			});

			anim.start();
		}
	}

	private int getRadius() {
		return mActionAddImage.getWidth();
	}

	private int getX() {
		return mActionAddImage.getWidth() / 2;
	}

	private int getY() {
		return mActionAddImage.getHeight() / 2;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.e("# - " + requestCode + " , " + resultCode);

		// The result is treated as "list changed". The grid is cleared and refetched from the
		// first page. The host forwards the same result again under another code: that is skipped.
		if (resultCode == Activity.RESULT_OK && requestCode == FragmentProfile.REQUEST_CODE_UPLOAD_IMAGE) {
			getDataFromInternet("");
		}

	}

	private void updateImageStatus(final int currentPosition,
			final Images img) {

		LuvlineDialogHelper.singleChoiceAlert(getActivity(), null, null,
				getResources().getStringArray(R.array.action_photo_list),
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Entry 0 of the action list asks for a delete confirmation first. Every
						// other entry sets the photo as the profile picture at once.
						if (position == 0) {
							LuvlineDialogHelper.dialogMsg(
									getActivity(),
									getString(R.string.reallydelphoto),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The request is sent before the dialog closes. The
											// grid changes only when the server reports success.
											delPhoto(currentPosition,
													img.member_image_id);
											dialog.dismiss();
										}
									},
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

						} else {
							setAsProfilePic(img.member_image_id);
						}

					}
				}, true);
	}

	private void delPhoto(final int currentPosition, String image_Id) {
		// Parameters go in the order token, then image id, with the builder sized from the api's
		// parameter count.
		Api mApi = FWApi.Apis.deleteImage;
		ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
				mApi.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(image_Id);
		FWApi.get().postJsonObjectRequest(mApi, mBuilder.create(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							AppLog.e(response.toString());
							// On success, the cell at the position captured at long-press time is
							// removed locally with no reload. On failure, or on a JSON error, the
							// grid stays as it is and only a log line is written.
							if (FWApi.isSuccess(response.getString("status"))) {
								mGalleryAdapter.remove(currentPosition);
							} else {
								AppLog.e(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures here are only logged; unlike the list load, nothing is
						// shown to the user.
						AppLog.e("NetworkError");
					}
				});
	}

	/**
	 * Set as a Profile Pic
	 * 
	 * @param image_Id
	 */
	private void setAsProfilePic(String image_Id) {
		// The activity is taken before the request so the callback still holds it, since
		// getActivity() can return null once the fragment is detached.
		final Activity activity = getActivity();
		Api mApi = FWApi.Apis.setProfile;
		ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
				mApi.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(image_Id);
		FWApi.get().postJsonObjectRequest(mApi, mBuilder.create(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								// On success, the cached data is cleared and the static refresh
								// listener in AppConfig is called when one is set, before the
								// success toast.
								AppConfig.clearCache(activity);
								if (AppConfig.sOnPersonalDataRefreshListener != null)
									AppConfig.sOnPersonalDataRefreshListener
											.onRefresh();

								Toast.makeText(activity,
										R.string.profile_pic_success,
										Toast.LENGTH_SHORT).show();

							} else {
								AppLog.e(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("NetworkError");
					}
				});
	}

	/**
	 * Open gallery activity
	 * 
	 * @param pos
	 */
	private void openGallery(int pos) {
		Intent mIntent = new Intent(getActivity(), GalleryActivity.class);
		mIntent.putExtra("EXTRA_IMAGE_SELECT_NUM", pos);
		// Every loaded path is passed, not only the tapped one, so the viewer has the whole loaded
		// set.
		mIntent.putExtra("EXTRA_IMAGE", mGalleryAdapter.getImageListPath());
		startActivity(mIntent);
	}

	/**
	 * Items are held in the base class's mItems list. This subclass adds the path export and the
	 * grid cell view.
	 */
	private class GalleryAdapter extends ArrayAdapter<Images> {
		private Context mContext;

		public GalleryAdapter(Context context) {
			mContext = context;
		}

		public ArrayList<String> getImageListPath() {
			// mItems is read under its own lock to build a list in adapter order. An empty adapter
			// gives an empty list.
			synchronized (mItems) {
				ArrayList<String> mImageList = new ArrayList<>();
				for (Images img : mItems) {
					mImageList.add(img.path);
				}
				return mImageList;
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when a photo is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder mViewHolder;
			// A new cell is inflated only when no recycled one is given. The ViewHolder stored on
			// the tag saves the findViewById call when a cell is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.view_gallery_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.img = (NetworkImageView) convertView
						.findViewById(R.id.view_gallery_item_img);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			    // A recycled cell first drops its old URL, so the previous photo is not left
			    // showing while the new one loads.
			    mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
			}

			Images data = getItem(position);
			AppLog.e("Path : " + data.path);
			mViewHolder.img.setImageUrl(data.path,
					VolleyImageLoaderHelper.get());
			// The same placeholder drawable is shown while loading and when the load fails.
			mViewHolder.img.setDefaultImageResId(R.drawable.img_landing_placeholder);
			mViewHolder.img.setErrorImageResId(R.drawable.img_landing_placeholder);
			return convertView;
		}
	}

	public static class ViewHolder {
		NetworkImageView img;
	}

	/**************************************************************
	 * Loads the gallery list from the server
	 **************************************************************/
	private void getDataFromInternet(String last_id) {

		AppLog.e("# getDataFromInternet");

		// The grid is emptied when the request is sent, not when the answer arrives. It stays
		// empty while the first page loads, and stays empty if the request fails.
		if (TextUtils.isEmpty(last_id)) {
			mGalleryAdapter.clear();
		}

		Api mApi = FWApi.Apis.getImageList;
		ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
				mApi.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(last_id);

		// Delete and set-profile post their requests, but this one is a GET with its parameters on
		// the URL.
		String url = mApi.getApiUrlWithoutAppendCurrentTimeMillis()
				+ mBuilder.createParamStringWithoutTimeMillis(mApi);
		AppLog.e("urlBuilder : " + mApi.getApiUrlWithoutAppendCurrentTimeMillis());

		FWApi.get().getJsonObjectRequest(url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								// Only the "gallery" array is passed to the background parser. A
								// missing key ends in the JSONException log below.
								new SyncData()
										.execute(response
												.getJSONArray("gallery"));
							} else {
								AppLog.e(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						// Of the three requests here, only the list load reports a network failure
						// to the user.
						showNetworkError();
					}
				});

	}

	private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<Images>> {

		private ArrayList<Images> parse(JSONArray json) {
			// The anonymous TypeToken subclass keeps the generic type ArrayList<Images>, which
			// Gson needs to build Images elements rather than generic maps.
			Type listType = new TypeToken<ArrayList<Images>>() {
			}.getType();
			return new Gson().fromJson(json.toString(), listType);
		}

		@Override
		protected ArrayList<Images> doInBackground(JSONArray... params) {
			// Only the first array is used. The single execute call in this class passes exactly
			// one.
			ArrayList<Images> data = parse(params[0]);
			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<Images> data) {
			// This runs on the main thread, so the adapter is changed there. Each batch is
			// appended after whatever is already loaded.
			mGalleryAdapter.addAll(data);
			mGalleryAdapter.notifyDataSetChanged();

			// The empty-state text is shown only while the adapter is still empty after this batch
			// is added.
			mNothingTxt.setVisibility(mGalleryAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
