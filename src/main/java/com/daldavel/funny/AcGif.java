/*
 * Shows an animated GIF downloaded from the URL passed in the "media_url" extra, for example by
 * the post screen's play button. onCreate looks up the views, then starts an asynchronous HTTP GET
 * whose handler decodes the response bytes into a GifDrawable. The handler hides the progress bar
 * on every outcome. A tap anywhere on the root layout closes the screen.
 */
package com.daldavel.funny;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import org.apache.http.Header;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AcGif extends Activity {
	private GifImageView network_gifimageview;

	private ProgressBar loader; // 进度条
	private AsyncHttpClient asyncHttpClient;
	private String gifUrl;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_gif);

		// gifUrl stays null when there are no extras or no "media_url" key; the request below is
		// still started with it.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("media_url")) {
				gifUrl = b.getString("media_url");
			}
		}
		Log.i("ICY", "the gif url is:"+gifUrl);

		mContext = this;
		network_gifimageview = (GifImageView)findViewById(R.id.network_gifimageview);
		loader = (ProgressBar) findViewById(R.id.loader);

		asyncHttpClient = new AsyncHttpClient();
		// The handler uses network_gifimageview and loader, so both must be looked up before this
		// request starts.
		asyncHttpClient.get(gifUrl,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				GifDrawable gifFromBytes;
				try {
				    // The GIF is decoded from the whole response held in memory. On a decode
				    // failure the view keeps its previous drawable, an error toast shows and the
				    // progress bar is still hidden.
				    gifFromBytes = new GifDrawable(responseBody);
				    network_gifimageview.setImageDrawable(gifFromBytes);
				} catch (IOException e) {
				    e.printStackTrace();
				    Toast.makeText(getApplicationContext(), "loading error ", Toast.LENGTH_SHORT).show();
				}

				loader.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				// The failure path mirrors a decode failure: a toast, then the progress bar is
				// hidden.
				Toast.makeText(getApplicationContext(), "loading error ", Toast.LENGTH_SHORT).show();
				loader.setVisibility(View.GONE);

			}
		});

		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.root);
		rlRoot.setOnClickListener(onRootClick);
	}  

	/** root view onclick
	 */
	private View.OnClickListener onRootClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Finishing without setting a result returns to the activity that launched this one.
			finish();
		}
	};
}
