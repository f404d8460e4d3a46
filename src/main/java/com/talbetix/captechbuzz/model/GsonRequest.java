package com.talbetix.captechbuzz.model;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Volley request that decodes the response body into an instance of the given class with Gson and
 * hands it to a single success listener.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson mGson;
    private final Class<T> mClass;
    private final Response.Listener<T> mListener;


    /**
     *  Make a request and return a parsed object from JSON.
     *
     * @param method http method.
     * @param url    URL of the request to make.
     * @param rootObjectClass Relevant class object, for Gson's reflection
     * @param onSuccess Listener for response.
     * @param onError Error listener; or null to ignore errors.
     */
    public GsonRequest(int method, String url, Class<T> rootObjectClass, Response.Listener<T> onSuccess, Response.ErrorListener onError) {
        super(method, url, onError);

        this.mClass = rootObjectClass;
        this.mListener = onSuccess;
        this.mGson = new Gson();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, or UTF-8, JSON's own
            // encoding, when they name none.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache headers travel with the parsed object, so a cached response skips the parse
            // step.
            return Response.success(
                    mGson.fromJson(json, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds become a ParseError, so callers see bad encoding and bad JSON
            // through the error listener alone.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on the delivery thread after parsing succeeded; the listener is never null-checked
        // here.
        mListener.onResponse(response);
    }
}
