package tech.alsanex.obdeto.http;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A string request to one method of the server.
 */
public class QuikRequest extends StringRequest {
    public QuikRequest(int method, String serverMethod, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, HttpUtils.SERVER + serverMethod, listener, errorListener);
    }
}
