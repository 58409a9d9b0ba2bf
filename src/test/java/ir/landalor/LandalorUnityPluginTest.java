/*
 * Exercises LandalorUnityPlugin against the local server, mostly the life of its UnityBannerView.
 * The tests check where it sits and when it reads the next ad, and what a tap, no data, an error,
 * a rotation, a detach or the screen going off do to it. create initialises the plugin in test
 * mode and builds the game activity once per test, then finds the banner in the last layer of the
 * content view. The main looper's clock moves only when a test idles it, so the banner's refresh
 * timer fires only when allowed. settle runs before any count that must stay put.
 */
package ir.landalor;

import static ir.landalor.example.ExampleLauncher.await;
import static ir.landalor.example.ExampleLauncher.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.landalor.stubs.AdServerStub;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The plugin's calls as a Unity game's scripts make them, from the game's activity. */
public class LandalorUnityPluginTest extends AdTestSupport {
    /**
     * Shared by every create, so its loaded, removed and failed counts add up across a test.
     */
    private final CountingBannerListener listener = new CountingBannerListener();
    private LandalorUnityPlugin plugin;
    private Activity game;

    @Before
    public void thePlugin() {
        plugin = LandalorUnityPlugin.getInstance();
    }

    /**
     * The plugin's work only shows after the main looper is idled. The banner is then the only
     * child of a FrameLayout layer added last to the content view.
     */
    private UnityBannerView create(String horizontal, String vertical) {
        if (game == null) {
            plugin.init("game-key", app);
            plugin.setTestMode(true);
            game = Robolectric.buildActivity(Activity.class).setup().get();
        }
        plugin.createBannerAds(game, horizontal, vertical, listener);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        return (UnityBannerView) ((FrameLayout) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    private UnityBannerView showFirstBanner() throws InterruptedException {
        // Spring, which has a link, is shown first; summer, with NO_LINK, is left for the next
        // read.
        server.addAd(AdServerStub.READ_BANNER, banner("spring", "https://shop.example/spring"));
        server.addAd(AdServerStub.READ_BANNER, banner("summer", "NO_LINK"));
        UnityBannerView banner = create("left", "top");
        await(() -> html(banner) != null);
        return banner;
    }

    private static int gravity(View banner) {
        return ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
    }

    /**
     * Robolectric's WebView loads nothing, so page finish is fired by hand; tests do it before
     * moving the clock.
     */
    private static void finishPage(UnityBannerView banner) {
        shadowOf(banner).getWebViewClient().onPageFinished(banner, null);
    }

    @Test
    public void createBannerAdsShowsABannerOverTheGameUntilStopBannerAds() throws Exception {
        assertSame(plugin, LandalorUnityPlugin.getInstance());
        // Stopping before any banner exists must not block the create below.
        plugin.stopBannerAds();
        UnityBannerView banner = showFirstBanner();
        assertTrue(Landalor.getInstance().isInitialized());
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity(banner));
        // The layer spans the full height, so the banner's own gravity places it within the game's
        // view.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) banner.getParent()).getLayoutParams().height);
        // In portrait the image is spring.b640 on the server; in landscape the tests expect b960.
        assertTrue(html(banner).contains("src=\"" + server.url + "/spring.b640\""));
        assertEquals("game-key", server.received(AdServerStub.READ_BANNER).get(0).get("app_code").getAsString());
        assertEquals("test", server.received(AdServerStub.READ_BANNER).get(0).get("mode").getAsString());
        finishPage(banner);
        assertEquals(1, listener.loaded);

        ViewGroup content = game.findViewById(android.R.id.content);
        int layers = content.getChildCount();
        // A create while a banner is shown adds no layer, so the count stays as it was.
        plugin.createBannerAds(game, "right", "bottom", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(layers, content.getChildCount());

        // Stop hides the banner and tells the listener of its removal once.
        plugin.stopBannerAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, listener.removed);
        // A create after the stop reads again and gets summer, since the first read used spring
        // up.
        UnityBannerView again = create("right", "bottom");
        await(() -> html(again) != null && html(again).contains("/summer.b640"));
    }

    @Test
    public void positionsMatchInAnyCaseAndFallBackToBottomCenter() {
        // Words match in any case, and unknown words or nulls fall back. For example, middle, up
        // gives BOTTOM|CENTER, while center, top keeps TOP|CENTER.
        String[][] positions = {{"RIGHT", "Bottom"}, {"center", "top"}, {"middle", "up"}, {null, null}};
        int[] gravities = {Gravity.BOTTOM | Gravity.RIGHT, Gravity.TOP | Gravity.CENTER, Gravity.BOTTOM | Gravity.CENTER, Gravity.BOTTOM | Gravity.CENTER};
        for (int i = 0; i < positions.length; i++) {
            // Each round's create reads once, so each round needs its own ad.
            server.addAd(AdServerStub.READ_BANNER, banner("ad" + i, "NO_LINK"));
            assertEquals(gravities[i], gravity(create(positions[i][0], positions[i][1])));
            // Stopping between rounds matters. A create while a banner shows adds no layer, so the
            // next round would measure the old banner.
            plugin.stopBannerAds();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void thePluginOpensTheInterstitialAndTheVideo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.showInterstitialAd(activity, null);
        assertEquals(InterstitialActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        plugin.showInterstitialAd(activity);
        assertEquals(InterstitialActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        plugin.showVideoAd(activity, null);
        assertEquals(VideoActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        plugin.showVideoAd(activity);
        assertEquals(VideoActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void theUnityBannerShowsTheNextAdAfterItsDurationToTheListenerItWasGiven() throws Exception {
        UnityBannerView banner = showFirstBanner();
        // A connectivity broadcast during the show must not start an extra read; the count is
        // still 1 after 24 seconds.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CountingBannerListener given = new CountingBannerListener();
        // SetListener swaps the listener, so the loaded from the next page finish goes to given.
        banner.SetListener(given);
        finishPage(banner);
        assertEquals(1, given.loaded);
        // 24 seconds after the finish, no second read has come. One more second reaches the ad's
        // duration, and summer loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        settle();
        assertEquals(1, server.received(AdServerStub.READ_BANNER).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> html(banner).contains("/summer.b640"));
    }

    @Test
    public void aRotationWhileTheNextReadIsPendingOrADetachAddsNoReadLoop() throws Exception {
        UnityBannerView banner = showFirstBanner();
        finishPage(banner);
        // Rotating and finishing the page again while the next read is pending must not start a
        // second timer. After 30 seconds exactly two reads were made, the second at the landscape
        // width b960.
        RuntimeEnvironment.setQualifiers("+land");
        banner.onConfigurationChanged(game.getResources().getConfiguration());
        finishPage(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> html(banner).contains("/summer.b960"));
        settle();
        assertEquals(2, server.received(AdServerStub.READ_BANNER).size());

        finishPage(banner);
        ((ViewGroup) game.findViewById(android.R.id.content)).removeView((View) banner.getParent());
        // After the layer is removed, the detached banner brings no read in 30 seconds, so its
        // timer stops with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(2, server.received(AdServerStub.READ_BANNER).size());
    }

    @Test
    public void aTapOnTheUnityBannerOpensTheLinkAndReportsTheClickButNotForNoLink() throws Exception {
        UnityBannerView banner = showFirstBanner();
        // The tap opens spring's link with ACTION_VIEW and reports the click with ad_code spring
        // and the game's key.
        tap(banner);
        Intent opened = nextStarted(game);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/spring", opened.getDataString());
        awaitReceived(AdServerStub.UPDATE_BANNER, 1);
        assertEquals("spring", server.received(AdServerStub.UPDATE_BANNER).get(0).get("ad_code").getAsString());
        assertEquals("game-key", server.received(AdServerStub.UPDATE_BANNER).get(0).get("app_code").getAsString());

        finishPage(banner);
        // 25 seconds after the finish summer loads; its NO_LINK tap opens nothing and sends no
        // second report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        await(() -> html(banner).contains("/summer."));
        tap(banner);
        assertNull(nextStarted(game));
        settle();
        assertEquals(1, server.received(AdServerStub.UPDATE_BANNER).size());
    }

    @Test
    public void noDataHidesTheUnityBannerAndStopsBannersAndAnErrorAlsoTellsTheListener() throws Exception {
        // No ad is queued, so the read gets NO_DATA: banners stop and the view hides, but the
        // listener's failed count stays 0.
        UnityBannerView banner = create("left", "top");
        await(() -> Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, listener.failed);

        // StartBannerAds makes a new read, which this reply turns to ERROR, so failed becomes 1
        // and banners stop again.
        server.replyOnce(AdServerStub.READ_BANNER, "{\"respond\":\"ERROR\"}");
        Landalor.getInstance().StartBannerAds(listener);
        await(() -> listener.failed == 1);
        assertTrue(Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void screenOffPausesTheUnityBannerAndARotationReloadsItWithTheNewWidth() throws Exception {
        UnityBannerView banner = showFirstBanner();
        finishPage(banner);
        // With the screen off, 30 seconds pass without a read.
        banner.onScreenStateChanged(View.SCREEN_STATE_OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(1, server.received(AdServerStub.READ_BANNER).size());

        RuntimeEnvironment.setQualifiers("+land");
        // A rotation while the screen is off still reloads the current ad at the new width: the
        // view becomes 960 wide and shows spring.b960.
        banner.onConfigurationChanged(game.getResources().getConfiguration());
        assertEquals(960, banner.getLayoutParams().width);
        assertTrue(html(banner).contains("/spring.b960"));

        // Turning the screen on resumes the timer, and the next read brings summer at the
        // landscape width while banners stay running.
        banner.onScreenStateChanged(View.SCREEN_STATE_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> html(banner).contains("/summer.b960"));
        assertFalse(Landalor.getInstance().is_banner_ads_stopped());
    }
}
