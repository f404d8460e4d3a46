/*
 * Builds one Volley string request from values set through chained setters and reports the outcome
 * to an HttpDataListener. The caller creates the helper with a context and a shared RequestQueue,
 * sets the url, method, params, listener and an optional loader view, then calls startNetComm.
 * That call puts params into a query string for GET or a form body for POST and enqueues the
 * request. Volley then calls one of the two listener fields, and both hand the stored loader back
 * so the caller can hide it. The fields are shared by every request the helper starts, so changing
 * them between calls changes later requests.
 */
package net.renretix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * 进行网络交互的帮助类
 */
public class HttpHelper {
    public static final int RC_Success = 0;//数据获取成功
    public static final int RC_Failed = 1;//数据获取失败

    public static final String API_GetChannel = "http://service.example/channel.php";
    public static final String API_GetTopics = "http://service.example/funny.php";
    public static final String API_GetPost = "http://service.example/funny.php";
    public static final String API_LikeAndUnlike = "http://service.example/set_favorite.php";

    /**
     * Name of the runtime class, so a subclass logs under its own name.
     */
    public final String LogTag = getClass().getName();
    private Context mContext;
    private RequestQueue mRequestQueue;
    private String url;
    private int method;
    private Map<String, String> params;
    private HttpDataListener httpDataListener;
    private View loader;
    /**
     * Base timeout in milliseconds, 10 s; with two retries and Volley's default multiplier of 1,
     * each retry doubles it: 10 s, 20 s, then 40 s.
     */
    private int timeOut = 10 * 1000;


    public HttpHelper(Context context, RequestQueue queue) {
        mContext = context;
        mRequestQueue = queue;
    }

    /**
     * False for a null context or when no network is active; otherwise the active network's
     * availability.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public HttpHelper setUrl(String url){
        this.url = url;
        return this;
    }

    public HttpHelper setMethod(int method){
        this.method = method;
        return this;
    }

    public HttpHelper setParams(Map<String,String> params){
        this.params = params;
        return this;
    }

    public HttpHelper setDataListener(HttpDataListener listener){
        httpDataListener = listener;
        return this;
    }

    public HttpHelper setLoader(View loader){
        this.loader = loader;
        return this;
    }

    public HttpHelper setTimeOut(int timeOutInMills){
        timeOut = timeOutInMills;
        return this;
    }

    public void startNetComm(){
        //批量添加参数
        // The query goes on a copy, so calling startNetComm again sends the same address.
        String requestUrl = url;
        // Only GET gets a query string; for example url u with params {a: "1", b: "x y"} becomes
        // u?a=1&b=x%20y, in the map's iteration order. An empty map still leaves a trailing ?.
        if(method == Request.Method.GET && params != null){
            requestUrl += "?";
            int i=0;
            for(String key : params.keySet()){
                requestUrl += i > 0 ? "&" : "";
                requestUrl += Uri.encode(key) + "=" + Uri.encode(params.get(key));
                i++;
            }
        }

        // The anonymous subclass reads the helper's method and params fields when Volley asks for
        // the body, so changing them before the request is sent changes the body. POST sends
        // params as the form body, and other methods fall back to Volley's default.
        StringRequest request = new StringRequest(method, requestUrl, onResponse, onError){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return method == Request.Method.POST? params:super.getParams();
            }
        };

        //设置超时时间和重试机制
        request.setRetryPolicy(
                new DefaultRetryPolicy(timeOut,
                        2,  //最大重试次数
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)  //超时时间指数乘
        );

        mRequestQueue.add(request);
    }

    private Response.Listener<String> onResponse = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // A listener that returns false from onSucess is also routed to onError, with
            // RC_Failed and no description, so one handler covers both bad data and network
            // failure.
            if(httpDataListener != null && !httpDataListener.onSucess(response, loader))
                httpDataListener.onError(HttpHelper.RC_Failed, null, loader);
        }
    };

    private Response.ErrorListener onError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley failures, including a timeout after the last retry, reach onError with the
            // same code and no description; the VolleyError itself is not passed on.
            if(httpDataListener != null)
                httpDataListener.onError(HttpHelper.RC_Failed, null, loader);
        }
    };

    /**
     * 数据返回接口
     */
    public interface HttpDataListener {
        //获取数据成功，return true 表示已经处理，不进入onError流程
        public boolean onSucess(String response, View loader);

        //错误提示
        public boolean onError(int reasonCode, String des, View loader);
    }
}
