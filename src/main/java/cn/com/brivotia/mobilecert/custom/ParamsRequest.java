/*
 * Sends a Volley request with a fixed map of form parameters and turns the response body into a
 * JSONObject. Volley calls parseNetworkResponse off the main thread, then calls deliverResponse
 * with the parsed object on success. When the body's charset is unknown or the body is not valid
 * JSON, it calls the error listener with a ParseError instead. The map and the listener come only
 * from the constructor.
 */
package cn.com.brivotia.mobilecert.custom;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose response body is parsed into a JSONObject. The map is sent as the request's
 * parameters.
 */
public class ParamsRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;

    private Map<String, String> params;

    /**
     * The map is kept by reference, not copied, so changes made to it before Volley reads the
     * parameters show up in the request.
     */
    public ParamsRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // The body is decoded with the charset from the response headers, and the cache entry
            // also comes from the headers.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Encoding and JSON errors become an error response instead of being thrown.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this when it builds the body: for POST and PUT it form-encodes the map, and
        // a null map gives no body.
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Delivers the parsed object to the listener given in the constructor.
        listener.onResponse(response);
    }
}
