/*
 * Lazily creates the singleton, and the queue on the first added request; both steps are
 * synchronized, so concurrent first calls make only one of each.
 */
package ir.landalor;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the process, made from the application context.
 */
public final class VolleyManager {
    private static VolleyManager _instance = null;
    private RequestQueue requestQueue;

    private VolleyManager() {
    }

    public static synchronized VolleyManager getInstance() {
        if (_instance == null)
            _instance = new VolleyManager();
        return _instance;
    }

    public synchronized <T> void addToRequestQueue(Request<T> request, Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(request);
    }
}
