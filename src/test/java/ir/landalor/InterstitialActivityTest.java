/*
 * Drives InterstitialActivity end to end under Robolectric against the inherited local ad server.
 * Each test queues an ad on the interstitial read path and asks Landalor to show it from an
 * ExampleHostActivity. It then builds the activity from the intent the host started, because
 * Robolectric only records started intents and does not launch them. A shared listener logs every
 * callback name in events, so both the order of callbacks and the absence of others are checked.
 * Results are read back from the page's HTML, the claims the server decoded and the intents the
 * screens started.
 */
package ir.landalor;

import static ir.landalor.example.ExampleLauncher.await;
import static ir.landalor.example.ExampleLauncher.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import ir.landalor.example.ExampleHostActivity;
import ir.landalor.stubs.AdServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InterstitialActivityTest extends AdTestSupport {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> events = new ArrayList<>();
    private final InterstitialListener listener = new InterstitialListener() {
        public void onAdLoaded() {
            events.add("loaded");
        }

        public void onAdFailedToLoad() {
            events.add("failed");
        }

        public void onNoData() {
            events.add("no data");
        }

        public void onAdDisplayed() {
            events.add("displayed");
        }

        public void onAdClosed() {
            events.add("closed");
        }

        public void onDisableAdRequested() {
            events.add("disable");
        }
    };

    /**
     * A null link queues nothing, so the server's next read answers NO_DATA unless replyOnce set a
     * body. Any other value, NO_LINK included, queues an ad coded sale with that link.
     */
    private InterstitialActivity show(String link) {
        if (link != null)
            server.addAd(AdServerStub.READ_INTERSTITIAL, ad("sale", link));
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Landalor.getInstance().showInterstitialAd(host, listener);
        return Robolectric.buildActivity(InterstitialActivity.class, nextStarted(host)).setup().get();
    }

    @Test
    public void theInterstitialShowsItsAdReportsItsLifecycleAndCloses() throws Exception {
        InterstitialActivity screen = show("https://shop.example/sale");
        WebView page = screen.findViewById(R.id.web_view);
        // The ad comes back over HTTP, so the test polls until the WebView holds HTML.
        await(() -> html(page) != null);
        assertTrue(html(page).contains("src=\"" + server.url + "/sale.imp320\""));
        assertEquals(ExampleHostActivity.KEY, server.received(AdServerStub.READ_INTERSTITIAL).get(0).get("app_code").getAsString());

        // Robolectric's WebView loads nothing, so the client's start and finish callbacks are
        // called by hand; the expected loaded and displayed events depend on them.
        shadowOf(page).getWebViewClient().onPageStarted(page, null, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // The leading + adds landscape to the current qualifiers. Robolectric does not pass the
        // change on by itself, so onConfigurationChanged is called directly, and the page must
        // switch to iml480.
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertTrue(html(page).contains("/sale.iml480\""));
        screen.findViewById(R.id.bt_close).performClick();
        // The exact list also proves that neither failed nor no data fired along the way.
        assertEquals(List.of("loaded", "displayed", "closed"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theImageSuffixFollowsDeviceTypeAndOrientation() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes DeviceInfo.isPhone false, which moves the suffix from imp320 to
        // itp768 in portrait and to itl1024 in landscape.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        InterstitialActivity screen = show("NO_LINK");
        WebView page = screen.findViewById(R.id.web_view);
        await(() -> html(page) != null);
        assertFalse(DeviceInfo.isPhone(screen));
        assertTrue(html(page).contains("/sale.itp768\""));
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertTrue(html(page).contains("/sale.itl1024\""));
    }

    @Test
    public void bothOverloadsAndTheButtonOpenTheInterstitial() {
        // The listener overload, the plain overload and the host's button must each start
        // InterstitialActivity; each check reads the intent from the call just before it.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Landalor.getInstance().showInterstitialAd(host, listener);
        assertEquals(InterstitialActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        Landalor.getInstance().showInterstitialAd(host);
        assertEquals(InterstitialActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        host.interstitial_button.performClick();
        assertEquals(InterstitialActivity.class.getName(), nextStarted(host).getComponent().getClassName());
    }

    @Test
    public void noDataAndErrorsReachTheListener() throws Exception {
        InterstitialActivity screen = show(null);
        await(() -> events.contains("no data"));
        // On the empty screen, a tap and a configuration change must neither crash nor finish the
        // activity.
        tap(screen.findViewById(R.id.web_view));
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertFalse(screen.isFinishing());
        // replyOnce makes the next read return ERROR whatever is queued; that read uses it up, and
        // the listener must get onAdFailedToLoad.
        server.replyOnce(AdServerStub.READ_INTERSTITIAL, "{\"respond\":\"ERROR\"}");
        show(null);
        await(() -> events.contains("failed"));
    }

    @Test
    public void aTapReportsTheClickOpensTheLinkAndCloses() throws Exception {
        InterstitialActivity screen = show("https://shop.example/sale");
        WebView page = screen.findViewById(R.id.web_view);
        await(() -> html(page) != null);
        // A tap on an ad with a link opens it with ACTION_VIEW and finishes the screen. It also
        // reports the click over HTTP, so the report is awaited; it carries ad_code sale and the
        // host's key.
        tap(page);
        Intent opened = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        assertTrue(screen.isFinishing());
        awaitReceived(AdServerStub.UPDATE_INTERSTITIAL, 1);
        assertEquals("sale", server.received(AdServerStub.UPDATE_INTERSTITIAL).get(0).get("ad_code").getAsString());
        assertEquals(ExampleHostActivity.KEY, server.received(AdServerStub.UPDATE_INTERSTITIAL).get(0).get("app_code").getAsString());

        // Without a link, a tap opens nothing but still finishes the screen and is still reported,
        // taking the update count from 1 to 2.
        Activity without_link = show("NO_LINK");
        WebView other = without_link.findViewById(R.id.web_view);
        await(() -> html(other) != null);
        tap(other);
        assertNull(nextStarted(without_link));
        assertTrue(without_link.isFinishing());
        awaitReceived(AdServerStub.UPDATE_INTERSTITIAL, 2);
    }
}
