/*
 * onCreate wires up the views and then starts a read_interstitial request built from
 * PostDataBuilder's JSON. read_listener parses the reply into interstitial_data_class, which the
 * tap and rotation handlers also read. The image URL gets a suffix chosen by device type and
 * orientation, and is wrapped in HTML that the WebView loads. A tap sends an update_interstitial
 * request, may open the link in a browser, and closes the screen; the close button reports to the
 * app's listener and closes it too.
 */
package ir.landalor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.gson.Gson;

import ir.landalor.Logger.LogLevel;

/**
 * Interstitial screen. It requests ad data on create, shows the image in a WebView, and on a tap
 * reports a click and opens the ad's link. Lifecycle events go to Landalor's interstitialListener
 * whenever one is set.
 */
public class InterstitialActivity extends Activity implements noProguard {

    /**
     * Kept so the anonymous listeners can reach the activity, since inside them `this` refers to
     * the listener.
     */
    private InterstitialActivity activity;
    private WebView webView;
    /**
     * Stays null until a read succeeds; the tap and configuration handlers return early while it
     * is null.
     */
    private Interstitial_Data_Class interstitial_data_class;

    /**
     * Results of the click report are only logged; the app's interstitialListener is not told
     * about them.
     */
    Data_Controller.update_interstitial.UpdateListener update_listener = new Data_Controller.update_interstitial.UpdateListener() {
        @Override
        public void onSuccess() {
            Logger.write(LogLevel.Assert, "update_banner onSuccess");
        }

        @Override
        public void onNoData() {
            Logger.write(LogLevel.Assert, "update_banner onNoData");
        }

        @Override
        public void onError() {
            Logger.write(LogLevel.Assert, "update_banner onError");
        }
    };

    Data_Controller.read_interstitial.ReadListener read_listener = new Data_Controller.read_interstitial.ReadListener() {
        @Override
        public void onSuccess(String data) {

            // A tap or orientation change before this does nothing, since both read it.
            interstitial_data_class = JsonParser.parseInterstitialData(data);
            String interstitial_url = modify_interstitial_name(interstitial_data_class.getUrl());

            String html = make_interstitial_html(interstitial_url);
            
            // The HTML is loaded as a string with a null base URL, so the page depends only on the
            // image URL inside it.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        }

        @Override
        public void onNoData() {
            // The app may not have set a listener, so each forward checks for null first.
            if (null != Landalor.getInstance().interstitialListener)
                Landalor.getInstance().interstitialListener.onNoData();

            Logger.write(LogLevel.Info, "interstitial onNoData");
        }

        @Override
        public void onError() {
            if (null != Landalor.getInstance().interstitialListener)
                Landalor.getInstance().interstitialListener.onAdFailedToLoad();

            Logger.write(LogLevel.Info, "interstitial onError");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_interstitial);

        activity = this;

        // webView must be assigned before read_interstitial, because the read callback loads HTML
        // into it.
        find_views();

        read_interstitial();
    }

    private void find_views() {

        webView = findViewById(R.id.web_view);
        init_web_view();
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN counts, so a tap triggers one click rather than one per move
                // event. Returning false lets the WebView still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    img_interstitial_click();

                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // onAdLoaded fires when the HTML starts loading, which is before the image itself
                // has arrived.
                if (null != Landalor.getInstance().interstitialListener)
                    Landalor.getInstance().interstitialListener.onAdLoaded();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onAdDisplayed fires once the page, including the image, finishes loading.
                if (null != Landalor.getInstance().interstitialListener)
                    Landalor.getInstance().interstitialListener.onAdDisplayed();
            }
        });

        ImageButton bt_close = findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing reports onAdClosed but sends no update request to the server.
                if (null != Landalor.getInstance().interstitialListener)
                    Landalor.getInstance().interstitialListener.onAdClosed();

                activity.finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void init_web_view() {
        webView.setInitialScale(1);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // With no cache, each load of the ad page fetches the image again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setPadding(0, 0, 0, 0);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());
    }

    private String make_interstitial_html(String image_url) {

        String html = "";

        html += "<!DOCTYPE html>";
        html += "<html style=\"width: 100%; height: 100%;border: 0;margin: 0; padding: 0\">";
        html += "<body style=\"" + "width: 100%; height: 100%;margin: 0; padding: 0;border: 0;" + "\">";
        // htmlEncode escapes quotes and angle brackets so the URL stays inside the src attribute.
        // For example, "a.imp320" gives <img src="a.imp320" width="100%" ...>.
        html += "<img src=\"" + TextUtils.htmlEncode(image_url) + "\" width=\"100%\" style=\"margin: 0; padding: 0;border: 0;\">";
        html += "</body>";
        html += "</html>";

        return html;
    }

    private void img_interstitial_click() {
        if (interstitial_data_class == null)
            return;

        // The report carries the ad's code and the app key, and it is sent with the flag true, so
        // it is JWT-encoded.
        Update_Interstitial_Class interstitial_request = new Update_Interstitial_Class();

        interstitial_request.setAd_code(interstitial_data_class.getAd_code());
        interstitial_request.setApp_code(Landalor.getInstance().GetKey());

        String json = new Gson().toJson(interstitial_request);
        Logger.write(LogLevel.Assert, "update interstitial json : " + json);
        new Data_Controller.update_interstitial(update_listener, json, true, getApplicationContext()).Start();

        String link_url = interstitial_data_class.getLink_url();
        // "NO_LINK" is the server's marker for an ad with no destination. Any other value is
        // parsed as a URI and opened with ACTION_VIEW.
        if (!link_url.equals("NO_LINK")) {
            Intent browser_intent = new Intent(Intent.ACTION_VIEW);
            browser_intent.setData(Uri.parse(link_url));
            startActivity(browser_intent);
        } else {
            Logger.write(LogLevel.Assert, "NO_LINK to click!");
        }

        // The screen closes after every tap on an ad, whether or not a link was opened.
        activity.finish();
    }

    private void read_interstitial() {
        // With the flag true, read_listener.onSuccess receives the decoded claim, not the raw
        // token.
        String json_string = PostDataBuilder.buildPostJson(activity);
        new Data_Controller.read_interstitial(read_listener, json_string, true, getApplicationContext()).Start();
    }

    /**
     * Example: "x" becomes "x.itp768" on a device without a phone radio (a tablet) in portrait and
     * "x.iml480" on a phone in landscape.
     */
    private String modify_interstitial_name(String original_url) {
        String url = original_url;

        if (!DeviceInfo.isPhone(activity)) {

            if (DeviceInfo.getOrientation(activity) == DeviceInfo.Orientation.portrait)
                url += ".itp768";
            else
                url += ".itl1024";

        } else {

            if (DeviceInfo.getOrientation(activity) == DeviceInfo.Orientation.portrait)
                url += ".imp320";
            else
                url += ".iml480";

        }

        return url;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity declares it handles. A rotation before
        // the data arrives is ignored.
        if (interstitial_data_class == null)
            return;

        // Both branches rebuild the page the same way, and the suffix comes from
        // DeviceInfo.getOrientation rather than from newConfig. Any other orientation value leaves
        // the page as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String interstitial_url = modify_interstitial_name(interstitial_data_class.getUrl());
            String html = make_interstitial_html(interstitial_url);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            String interstitial_url = modify_interstitial_name(interstitial_data_class.getUrl());
            String html = make_interstitial_html(interstitial_url);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * These lifecycle overrides only call the superclass; they neither pause nor release the
     * WebView.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
