/*
 * Drives VideoActivity against the local server. A read gives the video, and the VideoView plays
 * it while the donut shows progress. On completion the screen swaps to an end banner, whose tap is
 * reported and may open the ad's link. Robolectric's VideoView plays nothing, so prepared waits
 * for the URI the activity sets and fires the prepared callback by hand with player; tests fire
 * completion the same way. VideoListener callbacks are logged in events in order.
 */
package ir.landalor;

import static ir.landalor.example.ExampleLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import ir.landalor.example.ExampleHostActivity;
import ir.landalor.stubs.AdServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class VideoActivityTest extends AdTestSupport {
    private final List<String> events = new ArrayList<>();
    private final VideoListener listener = new VideoListener() {
        public void OnVideoCompleted() {
            events.add("completed");
        }

        public void OnVideoReadFailed() {
            events.add("failed");
        }

        public void OnNoVideo() {
            events.add("no video");
        }
    };
    /** The player near its end, so the progress task publishes once and stops. */
    private final MediaPlayer player = new MediaPlayer() {
        @Override
        public int getCurrentPosition() {
            return 990;
        }
    };
    private ExampleHostActivity host;

    /**
     * A null link queues nothing, so the read answers NO_DATA unless replyOnce set a body; NO_LINK
     * still queues an ad coded trailer.
     */
    private VideoActivity show(String link) {
        if (link != null)
            server.addAd(AdServerStub.READ_VIDEO, ad("trailer", link));
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Landalor.getInstance().showVideoAd(host, listener);
        return Robolectric.buildActivity(VideoActivity.class, nextStarted(host)).setup().get();
    }

    private VideoView prepared(VideoActivity screen) throws InterruptedException {
        VideoView video = screen.findViewById(R.id.videoview);
        // The URI is set only once the read has answered, so it is awaited.
        await(() -> shadowOf(video).getVideoURIString() != null);
        // This duration of 1000 is what player's fixed position is measured against.
        shadowOf(video).setDuration(1000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return video;
    }

    @Test
    public void theVideoPlaysThenShowsItsBannerAndReportsTheEnd() throws Exception {
        VideoActivity screen = show("https://shop.example/trailer");
        VideoView video = prepared(screen);
        // The video URI is the server's /trailer, not the link passed to show; that link is what a
        // tap opens.
        assertEquals(server.url + "/trailer", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        DonutProgress donut = screen.findViewById(R.id.donut_progress);
        // Position 990 of duration 1000 is 99 percent, so the donut stops at 99.
        await(() -> donut.progress == 99);
        ImageView banner = screen.findViewById(R.id.img_banner);
        // The end banner's image arrives later, so its drawable is awaited.
        await(() -> banner.getDrawable() != null);

        // Completion logs completed, hides the video layout and shows the banner layout. It also
        // reports the view with ad_code trailer and the host's key.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertEquals(List.of("completed"), events);
        assertEquals(View.GONE, screen.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.banner_layout).getVisibility());
        awaitReceived(AdServerStub.UPDATE_VIDEO, 1);
        assertEquals("trailer", server.received(AdServerStub.UPDATE_VIDEO).get(0).get("ad_code").getAsString());
        assertEquals(ExampleHostActivity.KEY, server.received(AdServerStub.UPDATE_VIDEO).get(0).get("app_code").getAsString());

        // Pausing and resuming on the end screen must not stop the restart that follows.
        screen.onPause();
        screen.onResume();
        // Restart shows the video again with the donut at 0, and the next prepare starts from
        // position 0.
        screen.findViewById(R.id.bt_restart_video).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_layout).getVisibility());
        assertEquals(0, donut.progress);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(0, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Back is ignored here, so the screen does not finish.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // Close finishes the screen and logs completed a second time.
        screen.findViewById(R.id.bt_close).performClick();
        assertEquals(List.of("completed", "completed"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSoundButtonMutesAndUnmutes() throws Exception {
        VideoActivity screen = show("NO_LINK");
        Bt_Sound sound = screen.findViewById(R.id.bt_sound);
        // This click comes before prepare and does not count toward the toggle. The next click
        // mutes to volume 0 with the bt_unmute icon, and the third restores 1 with bt_mute.
        sound.performClick();
        prepared(screen);
        sound.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(R.drawable.bt_unmute, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(R.drawable.bt_mute, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapOnTheEndBannerReportsItAndOpensTheLinkButNotForNoLink() throws Exception {
        VideoActivity screen = show("https://shop.example/trailer");
        prepared(screen);
        // A tap on the end banner opens the link and reports it with ad_code trailer on the
        // video-banner path.
        screen.findViewById(R.id.img_banner).performClick();
        Intent opened = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/trailer", opened.getDataString());
        awaitReceived(AdServerStub.UPDATE_VIDEO_BANNER, 1);
        assertEquals("trailer", server.received(AdServerStub.UPDATE_VIDEO_BANNER).get(0).get("ad_code").getAsString());

        VideoActivity without_link = show("NO_LINK");
        prepared(without_link);
        // With NO_LINK the tap opens nothing and sends no report, so the count stays 1 after
        // settle.
        without_link.findViewById(R.id.img_banner).performClick();
        assertNull(nextStarted(without_link));
        settle();
        assertEquals(1, server.received(AdServerStub.UPDATE_VIDEO_BANNER).size());
    }

    @Test
    public void bothOverloadsAndTheButtonOpenTheVideo() {
        // The listener overload, the plain overload and the host's button must each start
        // VideoActivity.
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Landalor.getInstance().showVideoAd(host, listener);
        assertEquals(VideoActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        Landalor.getInstance().showVideoAd(host);
        assertEquals(VideoActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        host.video_button.performClick();
        assertEquals(VideoActivity.class.getName(), nextStarted(host).getComponent().getClassName());
    }

    @Test
    public void noDataAndErrorsReachTheListener() throws Exception {
        show(null);
        // NO_DATA must reach OnNoVideo, and a one-time ERROR reply must reach OnVideoReadFailed.
        await(() -> events.contains("no video"));
        server.replyOnce(AdServerStub.READ_VIDEO, "{\"respond\":\"ERROR\"}");
        show(null);
        await(() -> events.contains("failed"));
    }
}
