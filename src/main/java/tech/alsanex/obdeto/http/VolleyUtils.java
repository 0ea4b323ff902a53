package tech.alsanex.obdeto.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyUtils {
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, made on the first call: each queue starts dispatcher threads
     * that run until it is stopped.
     */
    public static synchronized RequestQueue newRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
