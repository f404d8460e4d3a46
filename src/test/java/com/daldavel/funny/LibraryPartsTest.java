/*
 * Tests four library pieces on their own under Robolectric. HttpHelper runs against a small JDK
 * HttpServer that echoes the method, URI and body. This shows where parameters go, how they are
 * encoded and which answers reach onError. Its connectivity check is tried with and without an
 * active network. GsonRequest is checked for parsing, parse errors and charset handling,
 * NetworkImageViewHexagon2 for its masked bitmap, and InfoView for its styles and modes.
 */
package com.daldavel.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageViewHexagon2;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;
import com.talbetix.captechbuzz.model.GsonRequest;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.renretix.lib.customwidget.InfoView;
import net.renretix.net.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** HttpHelper, GsonRequest, NetworkImageViewHexagon2 and InfoView, each on its own. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest extends BackendTestCase {
	/**
	 * The Robolectric application context, shared by every helper and view built in these tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** What a HttpHelper listener was told: the answer, or "error <code>". */
	private static class Outcome implements HttpHelper.HttpDataListener {
		/**
		 * Sets what onSucess returns, so a test can make the listener reject a good answer.
		 */
		final boolean accept;
		/**
		 * Stays null until a callback runs; each call waits for it to become non-null.
		 */
		volatile String result;

		Outcome(boolean accept) {
			this.accept = accept;
		}

		@Override
		public boolean onSucess(String response, View loader) {
			result = response;
			return accept;
		}

		@Override
		public boolean onError(int reasonCode, String des, View loader) {
			// Only the code is recorded, so tests compare the result with "error " followed by
			// HttpHelper's constant.
			result = "error " + reasonCode;
			return false;
		}
	}

	private String call(int method, String path, boolean accept, int echoPort) throws Exception {
		// A LinkedHashMap keeps a before b, and the exact echo comparisons depend on that order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "2");
		// A fresh Outcome for each call means each wait watches only its own request.
		Outcome outcome = new Outcome(accept);
		new HttpHelper(context, Volley.newRequestQueue(context)).setMethod(method).setUrl("http://127.0.0.1:" + echoPort + path)
				.setParams(params).setDataListener(outcome).startNetComm();
		await(() -> outcome.result != null);
		return outcome.result;
	}

	@Test
	public void httpHelperSendsParamsByMethodAndRoutesFailuresToOnError() throws Exception {
		// Answers "<method> <uri> <body>", or 500 on /fail.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		echo.start();
		int port = echo.getAddress().getPort();
		try {
			// GET puts the parameters in the query string and sends an empty body, which is why
			// the echo ends in a space.
			assertEquals("GET /echo?a=1&b=2 ", call(Request.Method.GET, "/echo", true, port));
			String post = call(Request.Method.POST, "/echo", true, port);
			// POST sends the parameters in the body instead; only the start of the echo is
			// compared.
			assertTrue(post, post.startsWith("POST /echo a=1&b=2"));
			// When the listener rejects a 200 answer by returning false, HttpHelper reports it
			// through onError with RC_Failed.
			assertEquals("error " + HttpHelper.RC_Failed, call(Request.Method.GET, "/echo", false, port));
			// An HTTP 500 answer gives the same code.
			assertEquals("error " + HttpHelper.RC_Failed, call(Request.Method.GET, "/fail", true, port));

			// A second start (a retry) sends the same address, with the values encoded.
			HttpHelper helper = new HttpHelper(context, Volley.newRequestQueue(context)).setMethod(Request.Method.GET)
					.setUrl("http://127.0.0.1:" + port + "/echo").setParams(Map.of("q", "tom & jerry=é"));
			// Two starts of one helper must send the same address, so the query is not appended
			// twice. In the encoding, a space becomes %20, & becomes %26, = becomes %3D, and é
			// becomes its two UTF-8 bytes, %C3%A9.
			for (int i = 0; i < 2; i++) {
				Outcome outcome = new Outcome(true);
				helper.setDataListener(outcome).startNetComm();
				await(() -> outcome.result != null);
				assertEquals("GET /echo?q=tom%20%26%20jerry%3D%C3%A9 ", outcome.result);
			}
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void isNetworkConnectedNeedsAContextAndAnActiveNetwork() {
		// A null context counts as not connected instead of throwing.
		assertFalse(HttpHelper.isNetworkConnected(null));
		assertTrue(HttpHelper.isNetworkConnected(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(HttpHelper.isNetworkConnected(context));
	}

	/**
	 * A Gson target shaped like the channel answer: a code, plus data.list holding string maps.
	 */
	static class Channels {
		int code;
		Data data;

		static class Data {
			List<Map<String, String>> list;
		}
	}

	@Test
	public void gsonRequestDeliversTheParsedObjectOrAParseError() throws Exception {
		RequestQueue queue = Volley.newRequestQueue(context);
		AtomicReference<Object> channels = new AtomicReference<Object>();
		// channels::set serves as both the success and the error listener, so either outcome ends
		// the wait; if an error arrived, the cast below fails.
		queue.add(new GsonRequest<Channels>(Request.Method.GET, HttpHelper.API_GetChannel, Channels.class, channels::set, channels::set));
		await(() -> channels.get() != null);
		Channels parsed = (Channels) channels.get();
		assertEquals(0, parsed.code);
		assertEquals("Fresh", parsed.data.list.get(1).get("cname"));

		AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
		// An image body is not JSON, so the request must end in a ParseError.
		queue.add(new GsonRequest<Channels>(Request.Method.GET, "http://img.funnyapp.example/media/red.png", Channels.class,
				response -> { }, error::set));
		await(() -> error.get() != null);
		assertTrue(error.get() instanceof ParseError);

		// A UTF-8 body whose content type names no charset.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer = "{\"code\":0,\"data\":{\"list\":[{\"cname\":\"Frühling\"}]}}".getBytes(StandardCharsets.UTF_8);
			// The content type names no charset, so "Frühling" survives only if the body is read
			// as UTF-8.
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// The reference is cleared so the wait below sees only the third request's result.
		channels.set(null);
		try {
			queue.add(new GsonRequest<Channels>(Request.Method.GET, "http://127.0.0.1:" + server.getAddress().getPort() + "/",
					Channels.class, channels::set, channels::set));
			await(() -> channels.get() != null);
			assertEquals("Frühling", ((Channels) channels.get()).data.list.get(0).get("cname"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hexagonViewMasksTheServersImage() throws Exception {
		NetworkImageViewHexagon2 view = new NetworkImageViewHexagon2(context);
		// An exact 100 by 100 layout gives the view its size before the image arrives, so the
		// hexagon bitmap is built at 100 by 100.
		view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		view.setImageUrl("http://img.funnyapp.example/media/red.png", ImageCacheManager.getInstance().getImageLoader());
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		await(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
		Bitmap hexagon = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(100, hexagon.getWidth());
		assertEquals(100, hexagon.getHeight());
		// Shifting a pixel right by 24 leaves only its alpha. The corners lie outside the hexagon
		// and are fully transparent, while the centre is fully opaque.
		assertEquals(0, hexagon.getPixel(0, 0) >>> 24);
		assertEquals(0, hexagon.getPixel(99, 99) >>> 24);
		// The centre keeps the picture's red (0xD03030), give or take the scaling's rounding.
		int centre = hexagon.getPixel(50, 50);
		assertEquals(0xFF, centre >>> 24);
		assertTrue(Integer.toHexString(centre), Color.red(centre) > 0xC0 && Color.green(centre) < 0x40 && Color.blue(centre) < 0x40);

		// An empty URL clears the image, leaving the drawable without a bitmap.
		view.setImageUrl("", ImageCacheManager.getInstance().getImageLoader());
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());

		// A wrap_content view loads before layout, at width 0: the picture's shorter edge is used.
		NetworkImageViewHexagon2 wrapped = new NetworkImageViewHexagon2(context);
		wrapped.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wrapped.setImageUrl("http://img.funnyapp.example/media/green.png", ImageCacheManager.getInstance().getImageLoader());
		await(() -> wrapped.getDrawable() instanceof BitmapDrawable);
		// The served green.png is 80 by 60, so at width 0 the hexagon takes the shorter edge, 60.
		assertEquals(60, ((BitmapDrawable) wrapped.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void infoViewStyleSwapsSpinnerAndColoursAndLoadingRestoresItsTip() {
		InfoView info = new InfoView(context);
		TextView main = (TextView) info.findViewById(R.id.tv_main_tip);
		// The coloured-background style switches to the inverse spinner and whitish tips; 0xDD and
		// 0xCC are the alpha values over white.
		info.show(InfoView.Mode_Loading).setStyle(InfoView.Style_ColoredBg);
		assertEquals(View.GONE, info.findViewById(R.id.loader).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.loader_inverse).getVisibility());
		assertEquals(0xDDFFFFFF, main.getCurrentTextColor());
		assertEquals(0xCCFFFFFF, ((TextView) info.findViewById(R.id.tv_sub_tip)).getCurrentTextColor());

		info.show(InfoView.Mode_Error).setMainTip("Could not load");
		assertEquals(View.VISIBLE, info.findViewById(R.id.ibt).getVisibility());
		// Returning to loading mode restores the loading tip that the error text replaced and
		// hides the action button.
		info.show(InfoView.Mode_Loading);
		assertEquals(context.getString(R.string.ilib_tip_loading), main.getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.ibt).getVisibility());
	}
}
