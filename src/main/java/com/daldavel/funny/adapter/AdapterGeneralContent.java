/*
 * Fills the rows of a feed list from JSON items that are either native ad entries or topic posts.
 * Inflated rows cache their child views in a holder stored as the view's tag, so recycled rows
 * skip the lookups. Ad entries are recognised by a "cta" field; they show a title, a description
 * and a screenshot, and are bound to the ad object registered for that same item in the shared
 * map. Topic rows choose their media layout from the template value, show vote counts, and tag
 * each button with the row position. Every button shares the one listener given through
 * setButtonClickListener.
 */
package com.daldavel.funny.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.daldavel.funny.R;
import com.daldavel.funny.common.data.WebTags;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;
import com.inmobi.ads.InMobiNative;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AdapterGeneralContent extends ArrayAdapter<JSONObject> {
	protected Context mContext;
	protected ArrayList<JSONObject> data;
	protected int itemRes;
	protected View.OnClickListener clickListener = null;
	/**
	 * Maps each ad item to its ad object through a weak reference, so this map alone does not keep
	 * the ad objects alive.
	 */
	private Map<JSONObject, WeakReference<InMobiNative>> mNativeAdMap;

	public AdapterGeneralContent(Context context, int resource,
			ArrayList<JSONObject> objects,
			Map<JSONObject, WeakReference<InMobiNative>> mNativeAdMap) {
		super(context, resource, objects);
		mContext = context;
		data = objects;
		this.mNativeAdMap = mNativeAdMap;
		itemRes = resource;
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	static class ViewHolder {
		public TextView txtTime, btnLike, btnUnlike, btnShare,
				txtContent;
		public RelativeLayout rlcMedia, rlcAction;
		public NetworkImageView pic;
		public ImageButton ibtPlay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The row is inflated with no parent, so the list attaches it later.
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);

			holder = new ViewHolder();
			holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txt_content);

			holder.rlcMedia = (RelativeLayout) convertView
					.findViewById(R.id.rlc_media);
			holder.pic = (NetworkImageView) convertView.findViewById(R.id.pic);
			holder.ibtPlay = (ImageButton) convertView
					.findViewById(R.id.ibt_play);

			holder.rlcAction = (RelativeLayout) convertView
					.findViewById(R.id.rlc_action);
			holder.btnLike = (TextView) convertView.findViewById(R.id.btn_like);
			holder.btnUnlike = (TextView) convertView
					.findViewById(R.id.btn_unlike);
			holder.btnShare = (TextView) convertView
					.findViewById(R.id.btn_facebook);
			convertView.setTag(holder);
		} else {
			// A recycled row may come from either item kind, so each branch below resets the
			// visibility of the media, play and action views it uses.
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject content = data.get(position);
		// native ad items carry a call-to-action field
		if (content.has("cta")) {
			// Ad rows show the image area but hide the play button and the vote bar.
			holder.rlcMedia.setVisibility(View.VISIBLE);
			holder.ibtPlay.setVisibility(View.GONE);
			holder.rlcAction.setVisibility(View.GONE);
			holder.txtContent.setText(content.optString("title")
					+ "\n" + content.optString("description"));
			holder.pic.setDefaultImageResId(R.drawable.img_pic_loading);
			holder.pic.setErrorImageResId(R.drawable.img_pic_loading);
			// The image address is read from the nested "screenshots" object's "url" field.
			holder.pic.setImageUrl(
					content.optJSONObject("screenshots")
							.optString("url"), ImageCacheManager
							.getInstance().getImageLoader());

			// The lookup uses this exact item object as the key, so it must be the same instance
			// that was put into the map.
			WeakReference<InMobiNative> inmobiNativeRef = mNativeAdMap
					.get(content);
			if (inmobiNativeRef != null) {
				InMobiNative inmobiNative = inmobiNativeRef.get();
				InMobiNative.bind(convertView, inmobiNative);
			}
		} else {
			// Topic items carry a "topic" object with body, image and template, and an
			// "active_count" object with the vote counts.
			JSONObject topic = content.optJSONObject(WebTags.Key_topic);
			JSONObject active = content.optJSONObject(WebTags.Key_active_count);
			String templete = topic.optString(WebTags.Key_templete);
			holder.rlcAction.setVisibility(View.VISIBLE);
			// The template picks the layout. "Txt" hides the media area. "Pic" shows the image
			// without a play button. "Gif" and "Vid" show the image with a play button. The
			// comparison is exact and case-sensitive.
			if (templete.equals(WebTags.Value_Templete_Txt)) {
				holder.rlcMedia.setVisibility(View.GONE);
				holder.txtContent.setText(topic.optString(WebTags.Key_body));
			} else if (templete.equals(WebTags.Value_Templete_Pic)) {
				holder.rlcMedia.setVisibility(View.VISIBLE);
				holder.ibtPlay.setVisibility(View.GONE);
				holder.txtContent.setText(topic.optString(WebTags.Key_body));
				holder.pic.setDefaultImageResId(R.drawable.img_pic_loading);
				holder.pic.setErrorImageResId(R.drawable.img_pic_loading);
				holder.pic.setImageUrl(topic.optString(WebTags.Key_image),
						ImageCacheManager.getInstance().getImageLoader());
				Log.d("ICY", "pic url is:" + topic.optString(WebTags.Key_image));
			} else if (templete.equals(WebTags.Value_Templete_Gif)) {
				holder.rlcMedia.setVisibility(View.VISIBLE);
				holder.ibtPlay.setVisibility(View.VISIBLE);
				holder.txtContent.setText(topic.optString(WebTags.Key_body));
				holder.pic.setDefaultImageResId(R.drawable.img_pic_loading);
				holder.pic.setErrorImageResId(R.drawable.img_pic_loading);
				holder.pic.setImageUrl(topic.optString(WebTags.Key_image),
						ImageCacheManager.getInstance().getImageLoader());
			} else if (templete.equals(WebTags.Value_Templete_Vid)) {
				holder.rlcMedia.setVisibility(View.VISIBLE);
				holder.ibtPlay.setVisibility(View.VISIBLE);
				holder.txtContent.setText(topic.optString(WebTags.Key_body));
				holder.pic.setDefaultImageResId(R.drawable.img_pic_loading);
				holder.pic.setErrorImageResId(R.drawable.img_pic_loading);
				holder.pic.setImageUrl(topic.optString(WebTags.Key_image),
						ImageCacheManager.getInstance().getImageLoader());
			}
			// show like and unlike counts
			holder.btnLike.setText(active.optString(WebTags.Key_up_count));
			holder.btnUnlike.setText(active.optString(WebTags.Key_down_count));
			// set position for every button
			holder.btnLike.setTag(Integer.valueOf(position));
			holder.btnUnlike.setTag(Integer.valueOf(position));
			holder.btnShare.setTag(Integer.valueOf(position));
			holder.ibtPlay.setTag(Integer.valueOf(position));
			// set click listner
			holder.btnLike.setOnClickListener(clickListener);
			holder.btnUnlike.setOnClickListener(clickListener);
			holder.btnShare.setOnClickListener(clickListener);
			holder.ibtPlay.setOnClickListener(clickListener);
			
			// Unbinding matters here because this recycled view may have been bound to an ad as an
			// ad row.
			InMobiNative.unbind(convertView);
		}
		return convertView;
	}

	/**
	 * The listener is read only inside getView, so rows already built keep the old one until they
	 * are bound again.
	 */
	public void setButtonClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
