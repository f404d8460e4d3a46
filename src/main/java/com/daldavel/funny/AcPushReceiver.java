/*
 * Shows a single post named by the "pid" extra, or sends the user to a store page when only
 * "package_name" is given. onCreate creates a Volley queue and calls getPost, which sends a GET
 * through HttpHelper. httpDataListener parses the reply, keeps its first list item in post and
 * calls showPost, which fills the views according to the topic's "templete" value. showPost also
 * attaches onActionClick to like, unlike, share and play. Those handlers read post, so they can
 * only run after a successful load. Like and unlike change post locally and then redraw through
 * showPost.
 */
package com.daldavel.funny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.renretix.lib.customwidget.InfoView;
import net.renretix.net.HttpHelper;
import net.renretix.net.HttpHelper.HttpDataListener;

import org.json.JSONObject;

public class AcPushReceiver extends Activity {
	private InfoView infoview;
	private Context mContext;
	private RequestQueue mQueue;

	/**
	 * Stays null when neither extra is present; getPost still sends it as the "pid" parameter.
	 */
	private String postId; // 需要查看的post 的id
	private String packageName; // 需要跳到Google play 的包名
	/**
	 * Set only by a successful load. likeTopics later changes it in place.
	 */
	private JSONObject post;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_post);

		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// A "pid" extra takes precedence. When only "package_name" is present, the activity
			// opens the store page and finishes without loading a post.
			if (bun.containsKey("pid")) {
				postId = bun.getString("pid"); // 如果类型为主题
			}else if (bun.containsKey("package_name")){
				packageName = bun.getString("package_name"); // 如果类型为去安装自己的其它app
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id=" + packageName));
				startActivity(viewIntent);
				finish();
				return;
			}
		}

		mContext = this;
		// One queue per activity, shared by the first load, refresh retries and like or unlike
		// requests.
		mQueue = Volley.newRequestQueue(mContext);

		infoview = ((InfoView) findViewById(R.id.infoview));
		infoview.show(InfoView.Mode_Loading);

		getPost(postId);

		ImageButton ibtBack = (ImageButton) findViewById(R.id.ibt_back);
		ibtBack.setOnClickListener(onActionClick);
	}

	/** get post thread
	 */

	private HttpDataListener httpDataListener = new HttpDataListener() {
		@Override
		public boolean onSucess(String str, View view) {
			boolean bSucess = false;
			try {
				JSONObject jsonResult = new JSONObject(str);
				int resultCode = jsonResult.optInt("code", 1);
				if (resultCode == 0) {// 获取数据成功
					infoview.dismiss();
					// optJSONObject returns null for a missing "data" or "list", so the next call
					// throws and is caught below. An empty list yields a null post, and showPost
					// then fails and returns false.
					post = jsonResult.optJSONObject("data").optJSONArray("list").optJSONObject(0);
					bSucess = showPost(post);
				}
			} catch (Exception e) {
			}
			return bSucess;
		}

		@Override
		public boolean onError(int errorCode, String errdinfo, View view) {
			// Both branches show the same error view with a refresh action. Only the messages
			// depend on whether the device has a network connection.
			if (HttpHelper.isNetworkConnected(mContext)) {
				infoview.show(InfoView.Mode_Error)
				.setMainTip(R.string.tip_net_error_main)
				.setSubTip(R.string.tip_net_error_sub)
				.setActionListener(onRefreshClick);
			} else {
				infoview.show(InfoView.Mode_Error)
				.setMainTip(R.string.tip_net_not_connected_main)
				.setSubTip(R.string.tip_net_not_connected_sub)
				.setActionListener(onRefreshClick);
			}
			return false;
		}
	};

	/** error view 刷新onclick
	 */
	private View.OnClickListener onRefreshClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Retries with the same postId, and getPost switches the view back to loading.
			getPost(postId);
		}
	};

	/** get post
	 */
	private void getPost(String postId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pid", postId);

		HttpHelper httpHelper = new HttpHelper(mContext,mQueue);
		httpHelper.setMethod(Method.GET)
		.setUrl("http://posts.example/funny.php")
		.setParams(params)
		.setDataListener(httpDataListener);
		httpHelper.startNetComm();

		infoview.show(InfoView.Mode_Loading);
	}

	/** show post
	 */
	private boolean showPost(JSONObject post) {
		TextView txtTime = (TextView) findViewById(R.id.txt_time);
		TextView txtContent = (TextView)this.findViewById(R.id.txt_content);		
		RelativeLayout rlcMedia = (RelativeLayout) this.findViewById(R.id.rlc_media);
		NetworkImageView pic = (NetworkImageView) this.findViewById(R.id.pic);
		ImageButton ibtPlay = (ImageButton) findViewById(R.id.ibt_play);
		RelativeLayout rlcAction = (RelativeLayout) findViewById(R.id.rlc_action);
		TextView btnLike = (TextView)this.findViewById(R.id.btn_like);
		TextView btnUnlike = (TextView)this.findViewById(R.id.btn_unlike);
		TextView btnShare = (TextView) this.findViewById(R.id.btn_facebook);

		boolean bSucess = false;
		try{
			// Txt hides the media area. Pic shows the image without a play button. Gif and Vid
			// show the image with a play button. An unknown or missing template (optString gives
			// "") skips all four branches, but the counts and listeners are still set.
			JSONObject topicJson = post.optJSONObject("topic");
			JSONObject activityJson = post.optJSONObject("active_count");
			String templete = topicJson.optString("templete");

			rlcAction.setVisibility(View.VISIBLE);
			if(templete.equals("Txt")){			// 纯文本
				rlcMedia.setVisibility(View.GONE);
				txtContent.setText(topicJson.optString("body"));
			}else if(templete.equals("Pic")){	// 图片
				rlcMedia.setVisibility(View.VISIBLE);
				ibtPlay.setVisibility(View.GONE);
				txtContent.setText(topicJson.optString("body"));

				pic.setDefaultImageResId(R.drawable.img_pic_loading);
				pic.setErrorImageResId(R.drawable.img_pic_loading);
				pic.setImageUrl(topicJson.optString("image"), ImageCacheManager.getInstance().getImageLoader());
			}else if(templete.equals("Gif")){	// gif
				rlcMedia.setVisibility(View.VISIBLE);
				ibtPlay.setVisibility(View.VISIBLE);
				txtContent.setText(topicJson.optString("body"));

				pic.setDefaultImageResId(R.drawable.img_pic_loading);
				pic.setErrorImageResId(R.drawable.img_pic_loading);
				pic.setImageUrl(topicJson.optString("image"), ImageCacheManager.getInstance().getImageLoader());
			}else if(templete.equals("Vid")){	// vid
				rlcMedia.setVisibility(View.VISIBLE);
				ibtPlay.setVisibility(View.VISIBLE);
				txtContent.setText(topicJson.optString("body"));

				pic.setDefaultImageResId(R.drawable.img_pic_loading);
				pic.setErrorImageResId(R.drawable.img_pic_loading);
				pic.setImageUrl(topicJson.optString("image"), ImageCacheManager.getInstance().getImageLoader());
			}
			// A missing "topic" or "active_count" makes the calls above or here throw, which
			// leaves bSucess false.
			btnLike.setText(activityJson.optString("up_count"));
			btnUnlike.setText(activityJson.optString("down_count"));
			btnLike.setOnClickListener(onActionClick);
			btnUnlike.setOnClickListener(onActionClick);
			btnShare.setOnClickListener(onActionClick);
			ibtPlay.setOnClickListener(onActionClick);
			bSucess = true;
		}catch(Exception e){
		}
		return bSucess;
	}

	/** Action View onclick
	 */
	private View.OnClickListener onActionClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.btn_like) {	// 赞
				likeTopics("up");
			} else if (id == R.id.btn_unlike) {	// 不赞
				likeTopics("down");
			} else if (id == R.id.ibt_play){	// 播放多媒体
				playMedia();
			} else if (id == R.id.btn_facebook){	// 分享
				shareTopics();
			}else if(id == R.id.ibt_back){		// 点击图标，回到主界面
				Intent intent = new Intent();
				intent.setClass(AcPushReceiver.this, MainActivity.class);
				startActivity(intent); 
				finish();
			}
		}
	};

	/** 赞 don't care about thread
	 */
	private void likeTopics(String action) {
		Map<String, String> params = new HashMap<String, String>();
		// fid is the topic's own pid, type is always "1" and status is "up" or "down". No data
		// listener is set, so the reply is not checked.
		params.put("fid", post.optJSONObject("topic").optString("pid"));
		params.put("type", "1");
		params.put("status", action); // up, down

		HttpHelper httpHelper = new HttpHelper(mContext,mQueue);
		httpHelper.setMethod(Method.GET)
		.setUrl("http://posts.example/set_favorite.php")
		.setParams(params);
		httpHelper.startNetComm();

		// Counts are bumped locally without waiting for the server. optInt parses string values,
		// so an up_count of "5" becomes the string "6".
		JSONObject jsonActive = post.optJSONObject("active_count");
		int upNum = jsonActive.optInt("up_count");
		int downNum = jsonActive.optInt("down_count");
		try{
			if (action.equals("up")) {
				jsonActive.put("up_count", "" + (upNum + 1));
			} else {
				jsonActive.put("down_count", "" + (downNum + 1));
			}
		}catch(Exception e){}
		// Redraws the counts. The listeners are attached again to the same views.
		showPost(post);
	}

	/** 播放多媒体
	 */
	private void playMedia() {
		JSONObject jsonTopic = post.optJSONObject("topic");
		String templete = jsonTopic.optString("templete");
		// Only Gif and Vid open a player; any other template does nothing. The topic's "media_url"
		// is passed under the key the target activity reads.
		if(templete.equals("Gif")){
			Intent intent = new Intent(this,AcGif.class);
			Bundle b = new Bundle();
			b.putString("media_url", jsonTopic.optString("media_url"));
			intent.putExtras(b);
			startActivityForResult(intent, 0);
		}else if(templete.equals("Vid")){
			Intent intent = new Intent(this,AcVideo.class);
			Bundle b = new Bundle();
			b.putString("media_url", jsonTopic.optString("media_url"));
			intent.putExtras(b);
			startActivityForResult(intent, 0);
		}
	}

	/** share topic
	 */
	private void shareTopics() {
		JSONObject jsonTopic = post.optJSONObject("topic");
		String templete = jsonTopic.optString("templete");
		String appName = getString(R.string.app_name);
		Intent share = new Intent(Intent.ACTION_SEND);
		if (templete.equals("Txt")) { // 文本
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, appName);
			share.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body") + " #" + appName + "# http://link.example/app");
		} else if (templete.equals("Pic") || templete.equals("Gif") || templete.equals("Vid")) { // 图片 或Gif
			share.setType("image/*");
			try {
				// The drawing cache captures the image view as currently displayed, which may
				// still be the loading placeholder.
				NetworkImageView imageView = (NetworkImageView) AcPushReceiver.this.findViewById(R.id.pic);
				imageView.setDrawingCacheEnabled(true);
				imageView.buildDrawingCache();
				Bitmap basePicBmp = imageView.getDrawingCache();
				String imagePath = createShareImage(basePicBmp);

				imageView.setDrawingCacheEnabled(false);
				// When createShareImage returns null, new File(null) throws a
				// NullPointerException, which the catch below turns into a text share.
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				share.putExtra("sms_body", jsonTopic.optString("body") + " #" + appName + "#");
				share.putExtra(Intent.EXTRA_SUBJECT, appName);
				share.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body") + " #" + appName + "# http://link.example/app");
			} catch (Exception e) {
				// Without the picture the post is shared as text.
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, appName);
				share.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body") + " #" + appName + "# http://link.example/app");
			}
		}
		// A template outside the four known ones leaves the intent without a type or extras.
		startActivity(Intent.createChooser(share, appName));
	}

	/** 创建分享图片
	 */
	private String createShareImage(Bitmap image) {
		// n lies in 10000 to 19999, so a draw of 12345 gives "/p12345.png" under the external
		// cache directory. An existing file with that name is deleted and replaced.
		int n = new Random().nextInt(10000) + 10000;
		String filename = "/p" + n + ".png";
		File file = new File(getExternalCacheDir(), filename);
		file.setReadable(true, false);
		file.setWritable(true, true);
		if (file.exists()) {
			file.delete();
		}
		// try-with-resources closes the stream on both the success and failure paths.
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 50 has no effect. A failed write returns null.
			if (image.compress(Bitmap.CompressFormat.PNG, 50, out)) {
				out.flush();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The file is only marked for deletion when the VM exits, so it stays available to the app
		// that receives the share.
		file.deleteOnExit();
		return file.getAbsolutePath();
	}
}
