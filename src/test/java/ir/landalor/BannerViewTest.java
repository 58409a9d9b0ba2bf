/*
 * Drives BannerView through ExampleHostActivity or a plain activity and checks the ad reads that
 * AdServerStub receives. It covers sizing by screen, the rotation of ads after each duration,
 * listener callbacks and link taps with click reports. It also covers the cases that must read
 * nothing or stop banners: no data, errors, forged tokens, lost connectivity, screen off and a
 * stop by the user. Time is moved forward on the main looper's clock rather than waited out.
 */
package ir.landalor;

import static ir.landalor.example.ExampleLauncher.await;
import static ir.landalor.example.ExampleLauncher.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import ir.landalor.example.ExampleHostActivity;
import ir.landalor.example.ExampleLauncher;
import ir.landalor.stubs.AdServerStub;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BannerViewTest extends AdTestSupport {

    /**
     * Queues two banners, then opens the host screen and waits until the first one is loaded into
     * the banner.
     */
    private ExampleHostActivity showFirstBanner() throws InterruptedException {
        server.addAd(AdServerStub.READ_BANNER, banner("spring", "https://shop.example/spring"));
        server.addAd(AdServerStub.READ_BANNER, banner("summer", "NO_LINK"));
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        await(() -> html(host.banner) != null);
        return host;
    }

    private static void finishPage(BannerView banner) {
        // Robolectric loads no page, so the page-finished callback is called by hand; that
        // callback is what fires onAdLoaded.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, null);
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs what comes due, so a 25 s duration passes
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aBannerShowsItsAdTellsTheListenerAndShowsTheNextAfterItsDuration() throws Exception {
        ExampleHostActivity host = showFirstBanner();
        CountingBannerListener listener = new CountingBannerListener();
        host.banner.SetListener(listener);

        // A normal portrait screen picks the 640 width, so the page uses the base url plus
        // ".b640".
        assertTrue(html(host.banner).contains("src=\"" + server.url + "/spring.b640\""));
        assertEquals(640, host.banner.getLayoutParams().width);
        // The height is 15% of the width: 640 * 15 / 100 = 96.
        assertEquals(96, host.banner.getLayoutParams().height);
        assertEquals(ExampleHostActivity.KEY, server.received(AdServerStub.READ_BANNER).get(0).get("app_code").getAsString());
        assertEquals("test", server.received(AdServerStub.READ_BANNER).get(0).get("mode").getAsString());

        finishPage(host.banner);
        assertEquals(1, listener.loaded);
        // duration_640 is 25 s, so at 24 s no second read has been made; one more second brings in
        // the next banner.
        idleFor(24);
        settle();
        assertEquals(1, server.received(AdServerStub.READ_BANNER).size());
        idleFor(1);
        await(() -> html(host.banner).contains("/summer.b640"));
    }

    @Test
    public void theSizeFollowsScreenSizeAndOrientation() {
        Landalor.getInstance().init("app-key", app);
        String[] qualifiers = {"small-port", "small-land", "normal-land", "xlarge-port"};
        // small-port gives 480, small-land 640, and normal-land and xlarge-port 960; the heights
        // follow as 72, 96, 144 and 144.
        int[] widths = {480, 640, 960, 960};
        for (int i = 0; i < qualifiers.length; i++) {
            server.addAd(AdServerStub.READ_BANNER, banner("ad" + i, "NO_LINK"));
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            BannerView banner = attachBanner();
            assertEquals(qualifiers[i], widths[i], banner.getLayoutParams().width);
            assertEquals(qualifiers[i], widths[i] * 15 / 100, banner.getLayoutParams().height);
        }
    }

    @Test
    public void noDataHidesAndStopsBannersAndErrorsAlsoTellTheListener() throws Exception {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        CountingBannerListener listener = new CountingBannerListener();
        // No ad is queued, so the first read finds none, which stops the banners and hides the
        // view.
        await(() -> Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(View.GONE, host.banner.getVisibility());

        server.replyOnce(AdServerStub.READ_BANNER, "{\"respond\":\"ERROR\"}");
        // An ERROR reply reaches the listener as a failure and leaves the banners stopped and
        // hidden.
        Landalor.getInstance().StartBannerAds(listener);
        await(() -> listener.failed == 1);
        assertTrue(Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(View.GONE, host.banner.getVisibility());

        // The token is signed with a different secret, so it fails verification, counts as a
        // failure and loads nothing.
        String forged = JWT.create().withPayload(banner("forged", "NO_LINK")).sign(Algorithm.HMAC256("another secret"));
        server.replyOnce(AdServerStub.READ_BANNER, "{\"respond\":\"OK\",\"jwt\":\"" + forged + "\"}");
        Landalor.getInstance().StartBannerAds(listener);
        await(() -> listener.failed == 2);
        assertNull(html(host.banner));
    }

    @Test
    public void bannersOfflineWithTheFlagOffStoppedOrBeforeInitReadNothing() throws Exception {
        // Each attach is blocked by a different rule: no init yet, no network, the manifest flag
        // off, and banners stopped by the user.
        attachBanner();
        Landalor.getInstance().init("app-key", app);
        disconnect(app);
        attachBanner();
        ExampleLauncher.connect(app);
        setBannersEnabledOnStart(false);
        attachBanner();
        setBannersEnabledOnStart(true);
        Landalor.getInstance().StopBannerAds();
        attachBanner();
        settle();
        assertEquals(0, server.received(AdServerStub.READ_BANNER).size());
    }

    @Test
    public void aTapOpensTheLinkAndReportsTheClickButNotForNoLink() throws Exception {
        ExampleHostActivity host = showFirstBanner();
        // A tap on a banner with a link opens it with ACTION_VIEW and reports the click to
        // update_banner with its ad_code and the app key.
        tap(host.banner);
        Intent opened = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/spring", opened.getDataString());
        awaitReceived(AdServerStub.UPDATE_BANNER, 1);
        assertEquals("spring", server.received(AdServerStub.UPDATE_BANNER).get(0).get("ad_code").getAsString());
        assertEquals(ExampleHostActivity.KEY, server.received(AdServerStub.UPDATE_BANNER).get(0).get("app_code").getAsString());

        finishPage(host.banner);
        idleFor(25);
        await(() -> html(host.banner).contains("/summer."));
        // The summer banner has NO_LINK, so a tap starts nothing and sends no second report.
        tap(host.banner);
        assertNull(nextStarted(host));
        settle();
        assertEquals(1, server.received(AdServerStub.UPDATE_BANNER).size());
    }

    @Test
    public void connectivityStopsAndRestartsBannersUnlessTheUserStoppedThem() throws Exception {
        ExampleHostActivity host = showFirstBanner();
        // A broadcast while still connected changes nothing and causes no new read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(1, server.received(AdServerStub.READ_BANNER).size());

        disconnect(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Going offline hides the banner once the broadcast is handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Landalor.getInstance().isInternetConnected());
        assertEquals(View.GONE, host.banner.getVisibility());

        ExampleLauncher.connect(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Back online, the banner shows again and reads the next ad, the summer one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.banner.getVisibility());
        await(() -> html(host.banner).contains("/summer."));

        Landalor.getInstance().StopBannerAds();
        // After a stop by the user, a reconnect keeps the banner hidden and reads nothing, leaving
        // two reads.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(View.GONE, host.banner.getVisibility());
        assertEquals(2, server.received(AdServerStub.READ_BANNER).size());
    }

    @Test
    public void screenOffPausesTheRotationAndScreenOnResumesIt() throws Exception {
        ExampleHostActivity host = showFirstBanner();
        finishPage(host.banner);
        host.banner.onScreenStateChanged(View.SCREEN_STATE_OFF);
        // With the screen off, 30 s pass, beyond the 25 s duration, without a read.
        idleFor(30);
        settle();
        assertEquals(1, server.received(AdServerStub.READ_BANNER).size());

        // Turning the screen on resumes the timing, so the next ad comes within 25 s.
        host.banner.onScreenStateChanged(View.SCREEN_STATE_ON);
        idleFor(25);
        await(() -> html(host.banner).contains("/summer."));
    }

    @Test
    public void aRotationReloadsTheAdWithTheNewWidth() throws Exception {
        ExampleHostActivity host = showFirstBanner();
        finishPage(host.banner);
        // "+land" turns the same normal screen to landscape, whose banner width is 960.
        RuntimeEnvironment.setQualifiers("+land");
        host.banner.onConfigurationChanged(host.getResources().getConfiguration());
        assertEquals(960, host.banner.getLayoutParams().width);
        // The current ad reloads under its ".b960" name without a new read.
        assertTrue(html(host.banner).contains("/spring.b960"));

        finishPage(host.banner);
        // duration_960 is 30 s, so the next ad comes at the new width, making two reads in all.
        idleFor(30);
        await(() -> html(host.banner).contains("/summer.b960"));
        settle();
        assertEquals(2, server.received(AdServerStub.READ_BANNER).size());
    }
}
