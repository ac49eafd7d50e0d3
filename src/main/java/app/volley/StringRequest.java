/*
 * Volley request that decodes a response body into a String and hands it to a listener. Volley
 * calls parseNetworkResponse to decode the bytes and attach cache metadata. It then calls
 * deliverResponse, which reads the listener under a lock before invoking it.
 */
package app.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned Request for getting the response body of a string
 * at a given URL as a String.
 */
public class StringRequest extends Request<String> {
    /** Guards the listener while it is read on delivery. */
    private final Object lock = new Object();
    @SuppressWarnings("FieldAccessNotGuarded")
    private Response.Listener<String> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request method
     * @param url the URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public StringRequest(
            int method,
            String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset is taken from the response headers through HttpHeaderParser, which
            // applies its own default when no charset is declared.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset, so the request
            // still succeeds.
            parsed = new String(response.data);
        }
        // Cache headers are parsed from the same response so the queue's cache can store this
        // entry and decide when it expires.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response)
    {
        // Copy the listener reference under the lock before calling it.
        Response.Listener<String> listener;
        synchronized (lock)
        {
            listener = this.listener;
        }
        // A null listener means the decoded string is simply dropped.
        if (listener != null)
            listener.onResponse(response);
    }
}
