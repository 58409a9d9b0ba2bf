/*
 * Sends requests to the ad server and reports the outcome to a caller-supplied listener. There are
 * seven nested request classes: read and update for banner, interstitial and video, plus an update
 * for video banners. Each is built with a listener, a JSON payload, a JWT flag and a Context, and
 * does nothing until Start is called. Start checks connectivity and, when the flag is set, encodes
 * the payload as a JWT on TaskExecutor before postData sends it. postData POSTs {"jwt": payload}
 * through VolleyManager and maps the response's "respond" field onto the listener. State lives in
 * each instance, so an instance serves one request.
 */
package ir.landalor;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ir.landalor.Logger.LogLevel;

/**
 * Holds only the nested request classes; it has no fields or methods of its own.
 */
public final class Data_Controller implements noProguard {

    /**
     * On success the listener gets the response's "jwt" field: raw when generateJWT is false, or
     * decoded to its claim when it is true.
     */
    public static class read_banner implements noProguard {

        public interface ReadBannerListener {
            void onSuccess(final String data);
            void onNoData();
            void onError();
        }

        private final ReadBannerListener listener;
        /**
         * Request payload: plain JSON that is encoded to a JWT when generateJWT is true, or sent
         * as-is otherwise.
         */
        private String json;
        /**
         * One flag governs both directions: it encodes the outgoing payload and decodes the
         * incoming "jwt" field.
         */
        private boolean generateJWT = false;
        private Context context;

        /**
         * Only stores its arguments; no network work happens until Start.
         */
        public read_banner(final ReadBannerListener listener, final String json, final boolean generate, final Context context) {
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
            this.context = context;
        }

        /**
         * When offline it logs and returns without calling any listener method, so a caller
         * waiting for a callback gets none. With the flag set, encoding runs in a GenerateJwtTask
         * on TaskExecutor, and that task then calls postData. Otherwise postData runs at once on
         * the calling thread.
         */
        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        /**
         * The argument always goes under the key "jwt", even when it is the unencoded JSON. For
         * example, with the flag false and a payload of {"a":1}, the body is {"jwt":"{\"a\":1}"},
         * with the JSON nested as a string value.
         */
        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.readBannerUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Logger.write(LogLevel.Assert, "read banner response : " + response);
                        // getString throws if "respond" is missing or null; the catch below prints
                        // this and no listener method runs.
                        String respond = response.getString("respond");
                        // Each status is compared with the enum constant's toString. A value that
                        // matches none of the three falls through, and no callback fires.
                        if (respond.equals(ResultStatus.OK.toString())) {
                            String jwt = response.getString("jwt");
                            if (!generateJWT) {
                                listener.onSuccess(jwt);
                            } else {
                                //Read data from JWT
                                String claim = (new Crypto()).new JwtDecoder(jwt).decode();
                                // A null claim is turned into onError, so in this branch onSuccess
                                // only ever receives a non-null string.
                                if (claim != null) {
                                    listener.onSuccess(claim);
                                }else{
                                    Logger.write(LogLevel.Assert,"claim is null!");
                                    listener.onError();
                                }
                            }
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        // Exceptions thrown here, including any from the listener's own callbacks,
                        // are only printed. No further callback follows, though one may already
                        // have run.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley routes transport failures, timeouts and error status codes here, and
                    // all of them become onError.
                    error.printStackTrace();
                    listener.onError();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            // Sets a 10,000 ms timeout, 0 retries and a backoff multiplier of 1. A slow server
            // therefore gets a single attempt that fails after about ten seconds.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        /**
         * An inner class, so it reads the enclosing request's json and calls that request's
         * postData. The encoding therefore runs on whatever thread TaskExecutor provides, not on
         * the thread that called Start.
         */
        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                // JwtEncoder is an inner class of Crypto, so each run creates a Crypto instance to
                // host it.
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * Success carries no data, so the response's "jwt" field is never read. Nothing is decoded
     * here even when generateJWT is true.
     */
    public static class update_banner implements noProguard {

        public interface UpdateBannerListener {
            void onSuccess();
            void onNoData();
            void onError();
        }

        private final UpdateBannerListener listener;
        private String json;
        /**
         * Here the flag only decides whether the outgoing payload is encoded.
         */
        private boolean generateJWT = false;
        private Context context;

        public update_banner(final UpdateBannerListener listener, final String json, final boolean generate, final Context context) {
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
            this.context = context;
        }

        /**
         * Same offline rule as the other classes: no callback fires when there is no connection.
         */
        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.updateBannerUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Unlike the read classes, the response is not logged before it is parsed.
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            listener.onSuccess();
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.onError();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            // One attempt with a 10-second timeout, as in the other classes.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        /**
         * Encodes json as a JWT and then posts it, so the network call only starts once encoding
         * has finished.
         */
        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * Matches read_banner except for the endpoint. InterstitialActivity passes true for the flag,
     * so its listener receives the decoded claim.
     */
    public static class read_interstitial implements noProguard {

        public interface ReadListener {
            void onSuccess(final String data);
            void onNoData();
            void onError();
        }

        private final ReadListener listener;
        private String json;
        private boolean generateJWT = false;
        private Context context;

        public read_interstitial(final ReadListener listener, final String json, final boolean generate, final Context context) {
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
            this.context = context;
        }

        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.readInterstitialUrl;
            // Logs the endpoint before each request, which is how this class differs from the
            // other read classes.
            Logger.write(LogLevel.Info, url);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Logs the whole response, including the raw "jwt" value, at Assert level.
                        Logger.write(LogLevel.Assert, "interstitial response : " + response);
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            String jwt = response.getString("jwt");
                            if (!generateJWT) {
                                listener.onSuccess(jwt);
                            } else {
                                //Read data from JWT
                                String claim = (new Crypto()).new JwtDecoder(jwt).decode();
                                // A null claim becomes onError, so the listener never has to parse
                                // a null.
                                if (claim != null) {
                                    listener.onSuccess(claim);
                                }else{
                                    Logger.write(LogLevel.Assert,"claim is null!");
                                    listener.onError();
                                }
                            }
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        // A missing "respond" or "jwt" field ends up here, and the listener is not
                        // told.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.onError();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * InterstitialActivity starts one of these on each tap on the ad, with the flag set to true.
     */
    public static class update_interstitial implements noProguard {

        public interface UpdateListener {
            void onSuccess();
            void onNoData();
            void onError();
        }

        private final UpdateListener listener;
        private String json;
        /**
         * Affects only how the request is encoded; the response is read for "respond" alone.
         */
        private boolean generateJWT = false;
        private Context context;

        public update_interstitial(final UpdateListener listener, final String json, final boolean generate, final Context context) {
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
            this.context = context;
        }

        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.updateInterstitialUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Any other fields in the response are ignored.
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            listener.onSuccess();
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.onError();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        /**
         * Needs json to have been set by the constructor, because the encoding reads it when the
         * task runs.
         */
        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * Identical in flow to update_banner except for the endpoint; the constructor assigns the
     * fields in a different order, which changes nothing.
     */
    public static class update_video_banner implements noProguard {

        public interface UpdateListener {
            void onSuccess();
            void onNoData();
            void onError();
        }

        private final UpdateListener listener;
        private String json;
        private boolean generateJWT = false;
        private Context context;

        public update_video_banner(final UpdateListener listener, final String json, final boolean generate, final Context context) {
            this.context = context;
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
        }

        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.updateVideoBannerUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            listener.onSuccess();
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The listener is called before the stack trace is printed, so if the listener
                    // throws, the trace is never printed.
                    listener.onError();
                    error.printStackTrace();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        /**
         * Runs the encode-then-post sequence for this request off the Start caller.
         */
        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * Follows the same flow as update_video_banner but posts to the video update endpoint.
     */
    public static class Update_Video implements noProguard {

        public interface UpdateListener {
            void onSuccess();
            void onNoData();
            void onError();
        }

        private final UpdateListener listener;
        private String json;
        private boolean generateJWT = false;
        private Context context;

        /**
         * json stays mutable here; nothing in the class reassigns it after construction.
         */
        public Update_Video(final UpdateListener listener, final String json, final boolean generate, final Context context) {
            this.context = context;
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
        }

        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.updateVideoUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            listener.onSuccess();
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in update_video_banner, the callback comes before the trace is printed.
                    listener.onError();
                    error.printStackTrace();
                }
            });
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }

    /**
     * The only class whose json field is final; otherwise it follows the read flow of read_banner
     * against the video read endpoint.
     */
    public static class Read_Video implements noProguard {

        public interface ReadListener {
            void onSuccess(final String data);
            void onNoData();
            void onError();
        }

        private final ReadListener listener;
        private final String json;
        private boolean generateJWT = false;
        private Context context;

        public Read_Video(final ReadListener listener, final String json, final boolean generate, final Context context) {
            this.listener = listener;
            this.json = json;
            generateJWT = generate;
            this.context = context;
        }

        public void Start() {
            if (!NetworkUtils.isOnline(context)) {
                Logger.write(LogLevel.Debug, LandalorConfig.service_name + " : There is no internet connection!");
                return;
            }
            if (generateJWT)
                TaskExecutor.execute(new GenerateJwtTask());
            else
                postData(json);
        }

        private void postData(final String jwt) {
            Map<String, String> params = new HashMap<>();
            params.put("jwt", jwt);
            String url = ServiceUrls.readVideoUrl;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Logs at Debug rather than Assert, so this output depends on the logger's
                        // level setting.
                        Logger.write(LogLevel.Debug, "Video server response : " + response);
                        String respond = response.getString("respond");
                        if (respond.equals(ResultStatus.OK.toString())) {
                            String jwt = response.getString("jwt");
                            if (!generateJWT) {
                                listener.onSuccess(jwt);
                            } else {
                                //Read data from JWT
                                String claim = (new Crypto()).new JwtDecoder(jwt).decode();
                                if (claim != null) {
                                    listener.onSuccess(claim);
                                }else{
                                    Logger.write(LogLevel.Assert,"claim is null!");
                                    listener.onError();
                                }
                            }
                        } else if (respond.equals(ResultStatus.ERROR.toString())) {
                            listener.onError();
                        } else if (respond.equals(ResultStatus.NO_DATA.toString())) {
                            listener.onNoData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    listener.onError();
                }
            }) {
            };
            VolleyManager.getInstance().addToRequestQueue(jsonObjReq, context);
            // One attempt with a 10-second timeout; a timeout reaches the ErrorListener and
            // becomes onError.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));

        }

        /**
         * Reads the final json, so the token is always built from the payload that was passed to
         * the constructor.
         */
        private class GenerateJwtTask implements Runnable {
            @Override
            public void run() {
                String jwt = (new Crypto()).new JwtEncoder(json).encode();

                postData(jwt);
            }
        }
    }
}
