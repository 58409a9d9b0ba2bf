/*
 * Checks the Landalor singleton's shared setup: when init takes effect, the fields every read
 * request carries, the test or publish mode, and the stopped state of banners with its listeners.
 * Requests are checked through the claims the local server decoded, so the tests see what actually
 * left the library over HTTP.
 */
package ir.landalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import ir.landalor.stubs.AdServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

public class LandalorTest extends AdTestSupport {

    @Test
    public void initSucceedsOnceClearsTheBannerStateAndListensForConnectivity() {
        // The banner state is stopped in prefs first, so the check below proves that init clears
        // it.
        PrefsManager.getInstance().stopBanner(app);
        Landalor.getInstance().init("app-key", app);

        assertTrue(Landalor.getInstance().isInitialized());
        assertEquals("app-key", Landalor.getInstance().GetKey());
        assertFalse(Landalor.getInstance().is_banner_ads_stopped());
        boolean registered = false;
        // A receiver passes if it is a NetworkChangeReceiver whose filter has CONNECTIVITY_ACTION;
        // other registered receivers do not change the result.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            registered |= wrapper.broadcastReceiver instanceof NetworkChangeReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(registered);

        // A second init is ignored and the first key stays.
        Landalor.getInstance().init("other-key", app);
        assertEquals("app-key", Landalor.getInstance().GetKey());
    }

    @Test
    public void initRefusesAnEmptyKeyANullContextAndTheManifestFlagOff() throws Exception {
        // Each refused init leaves Landalor uninitialised, so the next attempt is still a first
        // one.
        Landalor.getInstance().init("", app);
        assertFalse(Landalor.getInstance().isInitialized());
        Landalor.getInstance().init("app-key", null);
        assertFalse(Landalor.getInstance().isInitialized());

        // With this flag off, init refuses even a valid key and context.
        setBannersEnabledOnStart(false);
        Landalor.getInstance().init("app-key", app);
        assertFalse(Landalor.getInstance().isInitialized());
    }

    @Test
    public void theModeGoesIntoTheRequest() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Landalor.getInstance().init("app-key", app);
        // Each activity is built right after its mode is set, so the first read must carry test
        // and the second publish.
        Landalor.getInstance().setTestMode(true);
        Landalor.getInstance().showInterstitialAd(host);
        Robolectric.buildActivity(InterstitialActivity.class, nextStarted(host)).setup();
        Landalor.getInstance().setTestMode(false);
        Landalor.getInstance().showInterstitialAd(host);
        Robolectric.buildActivity(InterstitialActivity.class, nextStarted(host)).setup();

        awaitReceived(AdServerStub.READ_INTERSTITIAL, 2);
        assertEquals("test", server.received(AdServerStub.READ_INTERSTITIAL).get(0).get("mode").getAsString());
        assertEquals("publish", server.received(AdServerStub.READ_INTERSTITIAL).get(1).get("mode").getAsString());
    }

    @Test
    public void everyReadCarriesTheKeyVersionAStoredGuidAndDeviceFields() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Landalor.getInstance().init("app-key", app);
        // Two reads let the guid be compared across requests.
        for (int i = 0; i < 2; i++) {
            Landalor.getInstance().showVideoAd(host);
            Robolectric.buildActivity(VideoActivity.class, nextStarted(host)).setup();
        }
        awaitReceived(AdServerStub.READ_VIDEO, 2);

        JsonObject first = server.received(AdServerStub.READ_VIDEO).get(0), second = server.received(AdServerStub.READ_VIDEO).get(1);
        assertEquals("app-key", first.get("app_code").getAsString());
        assertEquals("0.1", first.get("version").getAsString());
        // The guid is the same on both reads and equal to the stored pref, which shows it is kept
        // rather than made anew for each request.
        assertEquals(first.get("guid"), second.get("guid"));
        assertNotEquals("emulator", first.get("guid").getAsString());
        assertEquals(PrefsManager.getInstance().getValue(PrefsManager.PrefKey.guid, app), first.get("guid").getAsString());
        assertEquals(app.getPackageName(), first.get("package_name").getAsString());
        // The values 35, normal and portrait come from the device Robolectric emulates for this
        // test.
        assertEquals("35", first.get("sdk_version").getAsString());
        assertEquals("normal", first.get("screen_size").getAsString());
        assertEquals("portrait", first.get("orientation").getAsString());
        // Only presence is checked, because these values depend on the environment.
        for (String field : new String[]{"brand", "model", "language", "network_operator"})
            assertTrue(field, first.has(field));

        // An emulator fingerprint makes getGuid return emulator instead. It is set last so that
        // the reads above saw a real-device guid.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        assertEquals("emulator", DeviceInfo.getGuid(host));
    }

    @Test
    public void stateListenersAreKeptOncePerCallbackAndToldOfStopAndStart() {
        Landalor.getInstance().init("app-key", app);
        // One-element arrays let the anonymous callback change the counts from inside.
        int[] started = {0}, stopped = {0};
        ResultCallback callback = new ResultCallback() {
            public void onSuccess() {
                started[0]++;
            }

            public void onFailure() {
                stopped[0]++;
            }
        };
        Landalor.getInstance().Add_Banner_State_Listener(callback);
        // The callback is added twice but counted once, as the 1 below shows.
        Landalor.getInstance().Add_Banner_State_Listener(callback);
        CountingBannerListener first = new CountingBannerListener(), second = new CountingBannerListener();
        Landalor.getInstance().bannerListener = first;

        // The second stop finds banners already stopped, so onFailure and the listener's removal
        // each ran only once.
        Landalor.getInstance().StopBannerAds();
        Landalor.getInstance().StopBannerAds();
        assertTrue(Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(1, stopped[0]);
        assertEquals(1, first.removed);

        // The first start runs onSuccess and installs second. The next start, with banners already
        // running, neither calls onSuccess again nor replaces second.
        Landalor.getInstance().StartBannerAds(second);
        Landalor.getInstance().StartBannerAds(first);
        assertFalse(Landalor.getInstance().is_banner_ads_stopped());
        assertEquals(1, started[0]);
        assertTrue(Landalor.getInstance().bannerListener == second);

        // After removal, a new stop no longer reaches the callback, so stopped stays 1.
        Landalor.getInstance().Remove_Banner_State_Listener(callback);
        Landalor.getInstance().StopBannerAds();
        assertEquals(1, stopped[0]);
    }
}
