/*
 * Builds the launcher's tabs from the server's channel list. onCreate makes one Volley queue and
 * calls getChannels, which sends a GET for the channel list and shows the loading view. The
 * listener turns each entry's channel and cname into a tab map and hands the list to the pager
 * adapter. A failed or rejected answer puts the info view into error mode, with tips chosen by
 * connectivity, and its action button calls getChannels again.
 */
package com.daldavel.funny;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.daldavel.funny.adapter.AdapterChannelViewpager;
import com.daldavel.funny.common.data.WebTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.lib.customwidget.InfoView;
import net.renretix.net.HttpHelper;
import net.renretix.net.HttpHelper.HttpDataListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: one tab of topics for each channel the server lists.
 */
public class MainActivity extends FragmentActivity {
	private InfoView infoview;
	private ViewPager pager;
	private RequestQueue mQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// One queue serves the activity for its whole life, and every retry reuses it.
		mQueue = Volley.newRequestQueue(this);
		infoview = (InfoView) findViewById(R.id.infoview);
		pager = (ViewPager) findViewById(R.id.pager);
		getChannels();
	}

	/** get the channel list
	 */
	private void getChannels() {
		HttpHelper httpHelper = new HttpHelper(this, mQueue);
		httpHelper.setMethod(Method.GET)
		.setUrl(HttpHelper.API_GetChannel)
		.setDataListener(httpDataListener);
		httpHelper.startNetComm();

		infoview.show(InfoView.Mode_Loading);
	}

	private HttpDataListener httpDataListener = new HttpDataListener() {
		@Override
		public boolean onSucess(String response, View view) {
			try {
				JSONObject jsonResult = new JSONObject(response);
				// A missing result code defaults to 1, so an answer without one fails the same way
				// as any non-zero code.
				if (jsonResult.optInt(WebTags.ResultCode2, 1) != 0) {
					// Returning false here, as the catch below also does, makes HttpHelper report
					// the call through onError, which shows the error view.
					return false;
				}
				JSONArray list = jsonResult.getJSONObject(WebTags.Key_data).getJSONArray(WebTags.Key_list);
				ArrayList<Map<String, String>> tabs = new ArrayList<Map<String, String>>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					Map<String, String> tab = new HashMap<String, String>();
					tab.put(WebTags.Key_channel, item.optString(WebTags.Key_channel));
					tab.put(WebTags.Key_cname, item.optString(WebTags.Key_cname));
					tabs.add(tab);
				}
				// Each success sets a new adapter, so after a retry the pager holds only the tabs
				// from the latest answer.
				pager.setAdapter(new AdapterChannelViewpager(getSupportFragmentManager(), tabs));
				infoview.dismiss();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean onError(int errorCode, String errdinfo, View view) {
			// When the device is connected, the server or its answer failed; when it is not, the
			// no-network tips are used instead.
			boolean connected = HttpHelper.isNetworkConnected(MainActivity.this);
			infoview.show(InfoView.Mode_Error)
			.setMainTip(connected ? R.string.tip_net_error_main : R.string.tip_net_not_connected_main)
			.setSubTip(connected ? R.string.tip_net_error_sub : R.string.tip_net_not_connected_sub)
			.setActionListener(onRefreshClick);
			return false;
		}
	};

	/** error view: load the channels again
	 */
	private View.OnClickListener onRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getChannels();
		}
	};
}
