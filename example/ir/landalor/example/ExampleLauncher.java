/*
 * Drives the example app from start to end. It queues two banners, an interstitial and a video on
 * AdServerStub and points the library at that server. It then opens the host screen and clicks
 * each button, each time waiting until the ad's page or video URI has been set. Last, it asks
 * LandalorUnityPlugin for a top-left banner overlay. The library's tests reuse the static helpers
 * connect, await and html.
 */
package ir.landalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ir.landalor.BannerListener;
import ir.landalor.InterstitialActivity;
import ir.landalor.LandalorUnityPlugin;
import ir.landalor.R;
import ir.landalor.VideoActivity;
import ir.landalor.stubs.AdServerStub;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the example host app under Robolectric against the ad server stand-in, and prints what the
 * library did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    /** Marks the network connected, as a device with a connection reports it. */
    public static void connect(Context context) {
        // NetworkUtils.isOnline reads getActiveNetworkInfo and isConnected, so this connected
        // Wi-Fi entry makes it return true; AdTestSupport.disconnect undoes it by setting null.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper, where Volley delivers replies, until done holds (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 passes of 20 ms give the 10 s limit; idle runs work posted to the main thread, and
        // the sleep lets Volley's network threads finish meanwhile.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a condition met on the last pass does not count
        // as a timeout.
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call, or null while the view has loaded
     * none; callers treat non-null as the sign that an ad was shown.
     */
    public static String html(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub();
        server.addAd(AdServerStub.READ_BANNER, "{\"url\":\"" + server.url + "/banners/spring\",\"time_stamp\":\"1\",\"ad_code\":\"b-1\",\"link_url\":\"https://shop.example/spring\",\"duration_480\":20,\"duration_640\":25,\"duration_960\":30}");
        // The second banner follows the first once its duration ends; NO_LINK gives it no link.
        server.addAd(AdServerStub.READ_BANNER, "{\"url\":\"" + server.url + "/banners/summer\",\"time_stamp\":\"2\",\"ad_code\":\"b-2\",\"link_url\":\"NO_LINK\",\"duration_480\":20,\"duration_640\":25,\"duration_960\":30}");
        server.addAd(AdServerStub.READ_INTERSTITIAL, "{\"url\":\"" + server.url + "/interstitials/sale\",\"ad_code\":\"i-1\",\"link_url\":\"https://shop.example/sale\"}");
        server.addAd(AdServerStub.READ_VIDEO, "{\"url\":\"" + server.url + "/videos/trailer.mp4\",\"ad_code\":\"v-1\",\"link_url\":\"https://shop.example/trailer\",\"banner_url\":\"" + server.url + AdServerStub.IMAGE + "\"}");
        // Must be set before ServiceUrls is first used, because its endpoint fields read this
        // property once, when the class initializes.
        System.setProperty("landalor.server", server.url);
        System.out.println("ad server stand-in at " + server.url);

        // Connected first, since a banner attached while offline reads no ad.
        connect(RuntimeEnvironment.getApplication());
        ExampleHostActivity app = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        await(() -> html(app.banner) != null);
        System.out.println("banner request: " + server.received(AdServerStub.READ_BANNER).get(0));
        System.out.println("banner html: " + html(app.banner));

        app.interstitial_button.performClick();
        // Under Robolectric the click only records the started Intent; building the activity from
        // that Intent is what runs InterstitialActivity.
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = interstitial.findViewById(R.id.web_view);
        await(() -> html(page) != null);
        System.out.println("interstitial html: " + html(page));

        app.video_button.performClick();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        VideoView video_view = video.findViewById(R.id.videoview);
        await(() -> shadowOf(video_view).getVideoURIString() != null);
        System.out.println("video uri: " + shadowOf(video_view).getVideoURIString());

        LandalorUnityPlugin.getInstance().createBannerAds(app, "left", "top", new BannerListener() {
            public void onAdLoaded() {
                System.out.println("unity banner listener: onAdLoaded");
            }

            public void onAdFailedToLoad() {
            }

            public void onRemoveAdRequested() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = app.findViewById(android.R.id.content);
        // The plugin's overlay is expected as the last child of the content view, with the banner
        // WebView as its first child.
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        WebView unity_banner = (WebView) overlay.getChildAt(0);
        await(() -> html(unity_banner) != null);
        // Prints the layout gravity next to Gravity.TOP | Gravity.LEFT, so it can be compared with
        // the "left", "top" arguments.
        System.out.println("unity banner gravity: " + ((FrameLayout.LayoutParams) unity_banner.getLayoutParams()).gravity
                + " (Gravity.TOP | Gravity.LEFT is " + (Gravity.TOP | Gravity.LEFT) + ")");
        System.out.println("unity banner html: " + html(unity_banner));
        // No real page loads under Robolectric, so onPageFinished is called by hand;
        // BannerViewTest shows that this call is what fires onAdLoaded.
        shadowOf(unity_banner).getWebViewClient().onPageFinished(unity_banner, null);
        server.stop();
    }
}
