/*
 * Base class for the library's Robolectric tests. Before each test it empties the one AdServerStub
 * shared by all tests, clears the singletons of Landalor and LandalorUnityPlugin so no state
 * carries over, and marks the network connected. After each test it runs settle. The helpers build
 * ad JSON, wait for requests, switch the network and the manifest flag, and put a BannerView on
 * screen.
 */
package ir.landalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ir.landalor.example.ExampleLauncher;
import ir.landalor.stubs.AdServerStub;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts with a fresh Landalor, a connected network and the ad server stand-in emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
    /**
     * Static so that all test classes share one server: ServiceUrls reads landalor.server only
     * once, so a second server's address would never be used.
     */
    static AdServerStub server;
    Application app;

    @Before
    public void freshLibrary() throws Exception {
        if (server == null) {
            server = new AdServerStub();
            System.setProperty("landalor.server", server.url);
        }
        server.clear();
        // Landalor's _instance is private, so it is reset by reflection; the next getInstance call
        // cannot hand back the previous test's object.
        Field instance = Landalor.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LandalorUnityPlugin.instance = null;
        app = RuntimeEnvironment.getApplication();
        ExampleLauncher.connect(app);
    }

    /** Lets the reads a test left in flight end before the next test counts requests. */
    @After
    public void letReadsInFlightEnd() throws InterruptedException {
        settle();
    }

    /**
     * Builds a banner reply with durations of 20, 25 and 30 s for the 480, 640 and 960 widths; the
     * name serves as both the ad_code and the url's last part.
     */
    static String banner(String name, String link) {
        return "{\"url\":\"" + server.url + "/" + name + "\",\"time_stamp\":\"1\",\"ad_code\":\"" + name
                + "\",\"link_url\":\"" + link + "\",\"duration_480\":20,\"duration_640\":25,\"duration_960\":30}";
    }

    /**
     * Builds an interstitial or video reply whose banner_url is the server's IMAGE path.
     */
    static String ad(String name, String link) {
        return "{\"url\":\"" + server.url + "/" + name + "\",\"ad_code\":\"" + name + "\",\"link_url\":\"" + link
                + "\",\"banner_url\":\"" + server.url + AdServerStub.IMAGE + "\"}";
    }

    /** Waits until the stand-in has received count requests on path. */
    static void awaitReceived(String path, int count) throws InterruptedException {
        ExampleLauncher.await(() -> server.received(path).size() >= count);
    }

    /** Gives a request that was wrongly sent time to arrive, running the main looper meanwhile. */
    static void settle() throws InterruptedException {
        // Runs 25 passes of 20 ms, about half a second, with no condition to stop on; tests then
        // assert that a count did not grow.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Sets the manifest's LandalorBannersEnabledOnStart, as a host app's manifest would. */
    void setBannersEnabledOnStart(boolean enabled) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("LandalorBannersEnabledOnStart", enabled);
    }

    static void disconnect(Application app) {
        // A null active network makes NetworkUtils.isOnline return false.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void tap(View view) {
        // Sends only ACTION_DOWN at (1, 1), with no ACTION_UP; BannerViewTest shows that this
        // alone opens the link.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** A plain activity showing a BannerView in a RelativeLayout, as a host app lays it out. */
    static BannerView attachBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout layout = new RelativeLayout(activity);
        BannerView banner = new BannerView(activity);
        layout.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(layout);
        // Idles the main looper so that work posted while the banner was attached runs before it
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return banner;
    }

    static Intent nextStarted(Activity activity) {
        // Takes the next started Intent off the shadow's list, so each call returns a different
        // one, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Counts each callback of the banner listener. */
    static class CountingBannerListener implements BannerListener {
        int loaded, failed, removed;

        public void onAdLoaded() {
            loaded++;
        }

        public void onAdFailedToLoad() {
            failed++;
        }

        public void onRemoveAdRequested() {
            removed++;
        }
    }
}
