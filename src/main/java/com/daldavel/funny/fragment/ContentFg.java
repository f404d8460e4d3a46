/*
 * Shows a pull-to-refresh list of topics fetched from a JSON endpoint for one channel, and mixes
 * native ads into the same list. Pulling down prepends topics newer than the current head, while
 * pulling up appends the next page using the max_id from the last response. After each load,
 * loadAd requests one native ad per Ads_Interval new topics; each ad arrives asynchronously, is
 * inserted into contentData and recorded in mNativeAdMap so that clicks can be reported. Row
 * buttons like or unlike a topic, open a Gif or video player, or share the topic through a
 * chooser.
 */
package com.daldavel.funny.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.daldavel.funny.AcGif;
import com.daldavel.funny.AcVideo;
import com.daldavel.funny.R;
import com.daldavel.funny.adapter.AdapterGeneralContent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.renretix.net.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from newInstance, because the constructor is private; an optional "channel"
 * argument selects which channel is requested.
 */
public class ContentFg extends Fragment {
    // variables
    private PullToRefreshListView mPullRefreshListView;
    private AdapterGeneralContent adapter;
    private RequestQueue mQueue;
    private Context mContext;
    /**
     * Rows of the list, both topics and ads, in display order. The same list object is handed to
     * the adapter and changed in place, so the response and ad callbacks call notifyDataSetChanged
     * after changing it.
     */
    private ArrayList<JSONObject> contentData = new ArrayList<JSONObject>();
    private String channel;
    /**
     * The "info" object from the last successful response. Only its max_id is used, and only on
     * pull-up.
     */
    private JSONObject topicsInfo = null;
    /**
     * Set by the refresh listeners before getTopics, and read when the response arrives, so a
     * response is handled in whichever mode was set last.
     */
    private int refreshMode = RefreshMode_PullDown; // the default mode
    /**
     * Maps an ad row's JSONObject, the same object inserted into contentData, to its ad. The weak
     * reference may be cleared, so callers check get() for null.
     */
    private Map<JSONObject, WeakReference<InMobiNative>> mNativeAdMap = new HashMap<JSONObject, WeakReference<InMobiNative>>();
    /**
     * Strong references that keep every requested ad reachable for pause and resume.
     */
    private ArrayList<InMobiNative> mNativeAds = new ArrayList<InMobiNative>();
    // refresh modes and the number of topics between ads
    public static final int RefreshMode_PullDown = 1;
    public static final int RefreshMode_PullUp = 2;
    /**
     * One ad per 5 new topics. For example, 12 new topics give 12 / 5 = 2 ads.
     */
    public static final int Ads_Interval = 5;
    // about ad logic
    private int upLoadTopicNum = 0;
    private int downLoadTopicNum = 0;
    // constructor
    private ContentFg() {
    }

    public static ContentFg newInstance(Bundle bundle) {
        final ContentFg fg = new ContentFg();
        fg.setArguments(bundle);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pull_list, container, false);
        // init the pull list view
        mPullRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.pull_list_view);
        // init the adapter
        adapter = new AdapterGeneralContent(getActivity(), R.layout.item_list_content, contentData, mNativeAdMap);
        adapter.setButtonClickListener(onItemActionClick);
        // setting the list view
        mPullRefreshListView.setAdapter(adapter);
        // Both directions reset the counters and reuse getTopics; only refreshMode tells the
        // shared response handler whether to prepend or append.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(rootView.getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshMode = RefreshMode_PullDown;
                upLoadTopicNum = 0;
                downLoadTopicNum = 0;
                getTopics();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                refreshMode = RefreshMode_PullUp;
                upLoadTopicNum = 0;
                downLoadTopicNum = 0;
                getTopics();
            }
        });

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // report the click when the item is a native ad
                Log.d("ICY", "the clicked position:" + position);
                // List positions include a header row at 0, so position 1 maps to contentData
                // index 0. Only ad rows have an entry in mNativeAdMap, so clicks on topic rows do
                // nothing here.
                JSONObject clickItem = contentData.get(position - 1);
                WeakReference<InMobiNative> nativeAdRef = mNativeAdMap.get(clickItem);
                if (nativeAdRef != null && nativeAdRef.get() != null) {
                    InMobiNative nativeAd = nativeAdRef.get();
                    nativeAd.reportAdClickAndOpenLandingPage(null);
                }
                
            }
        });
        
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The queue and context are only set here, and getTopics needs both, so the first load
        // happens here rather than in onCreateView.
        mQueue = Volley.newRequestQueue(mContext);
        // get the params
        if (getArguments() != null) {
            Bundle b = getArguments();
            if (b != null && b.containsKey("channel")) {
                channel = b.getString("channel");
            }
        }
        // First load, with the default pull-down mode and an empty list, so every returned topic
        // is added.
        getTopics();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads are never removed from mNativeAds, so every ad requested while this fragment exists
        // is resumed and paused.
        for (InMobiNative nativeAd : mNativeAds) {
            if (nativeAd != null) {
                nativeAd.resume();
            }
        }
    }
    
    @Override
    public void onPause() {
        for (InMobiNative nativeAd : mNativeAds) {
            if (nativeAd != null) {
                nativeAd.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Clears the rows and the ad map when the fragment leaves its activity.
        mNativeAdMap.clear();
        contentData.clear();
        super.onDetach();
    }
    
    // load native ads and insert one after every Ads_Interval topics
    private void loadAd(final int pullMode, final int topicNum, final int startPosition) {
        // Integer division drops the remainder, so fewer than 5 new topics request no ad.
        int adsNum = topicNum / Ads_Interval;
        if (adsNum == 0) return;
        // insert ads
        for (int i = 0; i < adsNum; i++) {
            // Slot i lands after every further 5 rows, counted from startPosition. With
            // startPosition 0 the slots are 5 and 11: the ad at 5 follows five topics, and the ad
            // at 11 follows five more topics and that first ad. On pull-up, startPosition is the
            // old size, so with 20 old rows the slots are 25 and 31.
            final int upInsertPosition = (i + 1) * (Ads_Interval + 1) + startPosition - 1;
            final int downInsertPosition = (i + 1) * (Ads_Interval + 1) + startPosition - 1;
            long placementId = Long.parseLong("0000000000000");
            InMobiNative.NativeAdListener mNativeAdListener = new InMobiNative.NativeAdListener() {
                @Override
                public void onAdLoadSucceeded(com.inmobi.ads.InMobiNative inMobiNative) {
                    Log.i("ICY", "inmobi native is loaded");
                    try {
                        // The ad content is a JSON string and becomes a row object that the
                        // adapter shows like a topic.
                        JSONObject content = new JSONObject((String) inMobiNative.getAdContent());
                        if (pullMode == RefreshMode_PullDown){
                            // The ad loads later, so the list may have changed in the meantime. A
                            // slot beyond the current end is skipped, and that ad is then never
                            // shown.
                            if (upInsertPosition <= contentData.size()) {
                                contentData.add(upInsertPosition, content);
                                mNativeAdMap.put(content, new WeakReference<InMobiNative>(inMobiNative));
                            }
                        } else {
                            if (downInsertPosition <= contentData.size()) {
                                contentData.add(downInsertPosition, content);
                                mNativeAdMap.put(content, new WeakReference<InMobiNative>(inMobiNative));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onAdLoadFailed(
                        com.inmobi.ads.InMobiNative inMobiNative,
                        InMobiAdRequestStatus inMobiAdRequestStatus) {
                    Log.i("ICY", "inmobi native is failded:"+inMobiAdRequestStatus.getMessage());
                }

                @Override
                public void onAdDismissed(com.inmobi.ads.InMobiNative inMobiNative) {
                    Log.i("ICY", "inmobi native dismissed");
                }

                @Override
                public void onAdDisplayed(com.inmobi.ads.InMobiNative inMobiNative) {
                    Log.i("ICY", "inmobi native is displayed");
                }

                @Override
                public void onUserLeftApplication(
                        com.inmobi.ads.InMobiNative inMobiNative) {
                    Log.i("ICY", "inmobi native is left");
                }
            };
            InMobiNative mNativeAd = new InMobiNative(placementId, mNativeAdListener);
            mNativeAd.load();
            mNativeAds.add(mNativeAd);
        }
    }
    
    // the callback to get the topics response
    private HttpHelper.HttpDataListener httpDataListener = new HttpHelper.HttpDataListener() {
        @Override
        public boolean onSucess(String response, View loader) {
            // Stops the refresh indicator before parsing, so it ends even when parsing fails.
            mPullRefreshListView.onRefreshComplete();
            boolean result = true;
            try {
                Log.i("ICY", "the topic list is:" + response);
                JSONObject jsonData = new JSONObject(response);
                // Only code 0 is handled as data. Any other code, or any exception such as a
                // missing "data" object, makes the callback return false without changing the
                // list.
                int errCode = jsonData.optInt("code");
                if (errCode == 0) {
                    JSONArray topicsList = jsonData.optJSONObject("data").optJSONArray("list");
                    topicsInfo = jsonData.optJSONObject("data").optJSONObject("info");
                    int startNumForAd = 0;
                    if (refreshMode == RefreshMode_PullDown) {
                        upLoadTopicNum = 0;  // reset the upload topic
                        startNumForAd = 0;
                        if (contentData.size() == 0) {
                            // Walking the page backwards while inserting at index 0 leaves the
                            // rows in the order the server sent them.
                            for (int i = topicsList.length() - 1; i >= 0; i--) {
                                JSONObject topicItem = topicsList.optJSONObject(i);
                                contentData.add(0, topicItem);
                                upLoadTopicNum++;
                            }
                        }else {
                            // Prepends only topics whose pid is greater than that of the current
                            // head, and the head is read again after each insert. With head pid
                            // 100 and a page of pids [105, 103, 99], 99 is skipped, then 103 and
                            // 105 are added, giving 105, 103, 100.
                            for (int i = topicsList.length() - 1; i >= 0; i--) {
                                JSONObject topicItem = topicsList.optJSONObject(i);
                                int pid_cur = topicItem.optJSONObject("topic").optInt("pid");
                                int pid_old = contentData.get(0).optJSONObject("topic").optInt("pid");
                                if (pid_cur > pid_old) {
                                    contentData.add(0, topicItem);
                                    upLoadTopicNum++;
                                }
                            }
                        }
                    } else {
                        downLoadTopicNum = 0; // reset the download topic
                        // Ads for appended topics are placed relative to the old end of the list.
                        startNumForAd = contentData.size();
                        for (int i = 0; i < topicsList.length(); i++) {
                            JSONObject topicItem = topicsList.optJSONObject(i);
                            // insert to the contentList
                            contentData.add(topicItem);
                            downLoadTopicNum++;
                        } 
                    }
                    // Topics are shown first, and ads are requested afterwards and inserted as
                    // each one arrives.
                    adapter.notifyDataSetChanged();
                    if (refreshMode == RefreshMode_PullDown) {
                        loadAd(refreshMode, upLoadTopicNum, startNumForAd);
                    } else {
                        loadAd(refreshMode, downLoadTopicNum, startNumForAd);
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        public boolean onError(int errCode, String error, View loader) {
            // Network errors only stop the refresh indicator; the list and topicsInfo stay as they
            // were.
            mPullRefreshListView.onRefreshComplete();
            return false;
        }
    };

    // click listener
    private View.OnClickListener onItemActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            // The tag is read as an index into contentData, and an index out of range is ignored.
            Integer opos = (Integer)v.getTag();
            if (opos < 0 || opos >= contentData.size()) return;
            if (vid == R.id.btn_like) {
                likeTopics(opos, "up");
            } else if (vid == R.id.btn_unlike) {
                likeTopics(opos, "down");
            } else if (vid == R.id.ibt_play) {
                playMedia(opos);
            } else if (vid == R.id.btn_facebook) {
                shareTopics(opos);
            }
        }
    };
    
    // the function to request the topics from the server
    private void getTopics() {
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("market", getString(R.string.umeng_channel_id));
        httpParams.put("region", Locale.getDefault().getCountry());
        httpParams.put("lang", Locale.getDefault().getLanguage());
        httpParams.put("channel", channel);
        // Pull-up pages further by sending max_id, when the last response had one. Pull-down never
        // sends it and asks for the latest page.
        if (refreshMode == RefreshMode_PullUp && topicsInfo != null) {
            String max_id = topicsInfo.optString("max_id");
            if (!TextUtils.isEmpty(max_id))
                httpParams.put("max_id", max_id);
        }
        HttpHelper httpHelper = new HttpHelper(mContext, mQueue);
        httpHelper.setMethod(Method.GET).setUrl("http://api.funnyapp.example/funny.php").setParams(httpParams).setDataListener(httpDataListener);
        httpHelper.startNetComm();
    }
    // the function to up and down topics
    private void likeTopics(int pos, String type) {
        Map<String, String> httpParams = new HashMap<String, String>();
        // Sends the topic's pid as fid, together with status "up" or "down". No data listener is
        // set, so the server's reply is not used.
        httpParams.put("fid", contentData.get(pos).optJSONObject("topic").optString("pid"));
        httpParams.put("type", "1");
        httpParams.put("status", type);
        HttpHelper httpHelper = new HttpHelper(mContext, mQueue);
        httpHelper.setMethod(Method.GET).setUrl("http://api.funnyapp.example/set_favorite.php").setParams(httpParams);
        httpHelper.startNetComm();
        
        // update the counts locally
        JSONObject jsonActive = contentData.get(pos).optJSONObject("active_count");
        // Counts are raised locally without waiting for the server. optInt also reads numeric
        // strings, so "7" becomes 7 and is stored back as "8".
        int up_num = jsonActive.optInt("up_count");
        int down_num = jsonActive.optInt("down_count");
        try {
            if (type.equals("up")) {
                jsonActive.put("up_count", up_num+1+"");
            } else {
                jsonActive.put("down_count", down_num+1+"");
            }
        } catch (Exception e) {}
        adapter.notifyDataSetChanged();
    }
    
    private void playMedia(int pos) {
        JSONObject jsonTopic = contentData.get(pos).optJSONObject("topic");
        final String templete = jsonTopic.optString("templete");
        // Only the "Gif" and "Vid" templates open a player, each receiving the topic's media_url;
        // other templates do nothing.
        if (templete.equals("Gif")) {
            Intent intent = new Intent(getActivity(), AcGif.class);
            Bundle b = new Bundle();
            b.putString("media_url", jsonTopic.optString("media_url"));
            intent.putExtras(b);
            startActivityForResult(intent, 0);
        } else if (templete.equals("Vid")) {
            Intent intent = new Intent(getActivity(), AcVideo.class);
            Bundle b = new Bundle();
            b.putString("media_url", jsonTopic.optString("media_url"));
            intent.putExtras(b);
            startActivityForResult(intent, 0);
        } 
    }
    private void shareTopics(int pos) {
        JSONObject jsonTopic = contentData.get(pos).optJSONObject("topic");
        final String templete = jsonTopic.optString("templete");
        String strApp = getActivity().getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Text topics are always shared as plain text with the app name as a hashtag and a fixed
        // link; picture, Gif and video topics try to attach the displayed image first.
        if (templete.equals("Txt")) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, strApp);
            intent.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body")+" #"+strApp+"# " + "http://funnyapp.example/get");
        } else if (templete.equals("Pic") || templete.equals("Gif")  || templete.equals("Vid")) {
            intent.setType("image/*");
            try {
                ListView list = mPullRefreshListView.getRefreshableView();
                int firstItem = list.getFirstVisiblePosition();
                // Child views hold only the visible rows, and the offset of +1 accounts for the
                // header. If the row is off screen, itemView is null and the catch shares the text
                // without an image.
                View itemView = list.getChildAt(pos-firstItem+1);
                NetworkImageView ivPic = (NetworkImageView)itemView.findViewById(R.id.pic);
                // The drawing cache must be built before reading it and turned off after use. On any
                // failure in this block the topic is shared as text.
                ivPic.setDrawingCacheEnabled(true);
                ivPic.buildDrawingCache();
                Bitmap basePicBmp = ivPic.getDrawingCache();
                // A null path, from a failed PNG write, makes new File throw, so the topic falls
                // back to a text share.
                String pathShare = createShareImage(basePicBmp);
                ivPic.setDrawingCacheEnabled(false);
                File f = new File(pathShare);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                intent.putExtra("sms_body", jsonTopic.optString("body") + " #" +strApp +"#");
                intent.putExtra(Intent.EXTRA_SUBJECT, strApp);
                intent.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body")+" #"+strApp+"# " + "http://funnyapp.example/get");
            } catch (Exception e) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, strApp);
                intent.putExtra(Intent.EXTRA_TEXT, jsonTopic.optString("body")+" #"+strApp+"# " + "http://funnyapp.example/get");
            }
        } 
        // Templates other than Txt, Pic, Gif and Vid still open the chooser, with an ACTION_SEND
        // intent that carries no type or extras.
        startActivity(Intent.createChooser(intent, strApp));
    }
    // the function to save the bitmap to a png file in the external cache
    private String createShareImage(Bitmap image) { 
        // generate the cache name
        int rand = new Random().nextInt(10000)+10000;
        String cache_name = "/p"+rand+".png";

        // The file lives in the app's external cache directory, so a share target can read it
        // through the file Uri built in shareTopics.
        File file = new File(getActivity().getExternalCacheDir(), cache_name);
        file.setReadable(true, false);
        file.setWritable(true, true);
        if (file.exists()) {
            file.delete();
        }
        
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value of 50. A failed write returns null in place of the path.
            if(image.compress(Bitmap.CompressFormat.PNG, 50, out)){
                out.flush();
            } else {
                return null;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The file is kept for the rest of this process so the chooser target can still read it
        // after this method returns.
        file.deleteOnExit();
        return file.getAbsolutePath();
    
    }
}
