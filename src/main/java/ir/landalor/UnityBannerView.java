/*
 * Shows a rotating image banner, loaded as an HTML page, and fetches the next one on a timer.
 * Attaching to a window launches it: once network, manifest and Landalor checks pass, the view
 * sizes itself to one of three widths, posts a read request, wraps the returned image URL in HTML
 * and loads it. When the page-finished callback fires, a Handler posts the next read after a
 * duration picked by the current width, so reads continue until ads are stopped globally, the view
 * detaches, or a read fails or returns nothing. Screen off and on pause and resume that timer, a
 * rotation resizes and reloads the current image, and a touch opens the banner's link and reports
 * the click.
 */
package ir.landalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

public class UnityBannerView extends AdView implements noProguard {

    /**
     * Bound to the looper of the thread that constructs the view; it posts only timerRunnable, so
     * every timed read runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last parsed banner, null until the first read succeeds; the timer, the rotation reload, the
     * click and the click report all read it.
     */
    private Banner_Data_Class banner_data_class;
    /**
     * Last state recorded by banner_state_manager; it refuses repeat starts and stops and blocks a
     * relaunch while paused.
     */
    private BannerState banner_state = BannerState.none;
    private TimerState timer_state = TimerState.stopped;
    private boolean first_time_flag = true;
    /**
     * Layout params captured by resize; their width, set to bannerWidth, is appended to the image
     * URL.
     */
    private ViewGroup.LayoutParams params;
    /**
     * Both stay 0 until resize matches a screen size; a width of 0 gives a ".b0" suffix and
     * schedules no timed reads.
     */
    private int bannerWidth = 0;
    private int bannerHeight = 0;


    /**
     * Stores the listener on the Landalor instance rather than on this view, so load and failure
     * callbacks go to whichever non-null listener was set last; null keeps the previous one.
     */
    public void SetListener(BannerListener listener) {
        if (listener != null) {
            Landalor.getInstance().bannerListener = listener;
        }
    }


    private enum BannerState {
        none, launching, started, stopped, paused, resume, rotation_changed
    }

    public UnityBannerView(Context context) {
        super(context);
    }

    public UnityBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnityBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private enum TimerState {
        started, stopped
    }

    /**
     * Registered with Landalor on attach and removed on detach; success relaunches the banner,
     * running validation again, and failure stops it.
     */
    ResultCallback bannerState_listener = new ResultCallback() {
        @Override
        public void onSuccess() {
            // While paused, the screen-on event is what restarts the timer, so a relaunch here is
            // refused.
            if (banner_state == BannerState.paused) {
                Logger.write(Logger.LogLevel.Assert, getContext() + " banners current state is paused!so can not onStart!");
                return;
            }
            banner_state_manager(BannerState.launching);
        }

        @Override
        public void onFailure() {
            banner_state_manager(BannerState.stopped);
        }
    };


    private void read_banner() {
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            return;
        }

        // The view's context must be an Activity, since it is cast to build the request body; the
        // result arrives in read_listener.
        String json = PostDataBuilder.buildPostJson((Activity) getContext());
        Data_Controller.read_banner read_banner = new Data_Controller.read_banner(read_listener, json, true, getContext().getApplicationContext());
        read_banner.Start();
    }

    /**
     * Page callbacks handed to the inherited bannerView_listener in start(); each finished page
     * notifies the app listener and schedules the next read, which keeps the rotation going.
     */
    BannerView_Listener listener = new BannerView_Listener() {
        @Override
        public void onPageFinished() {
            if (Landalor.getInstance().is_banner_ads_stopped()) {
                return;
            }

            if (Landalor.getInstance().bannerListener != null) {
                Landalor.getInstance().bannerListener.onAdLoaded();
            }

            // While paused, resume schedules the next read.
            if (banner_state != BannerState.paused) {
                read_next_banner();
            }
        }

        @Override
        public void onPageStarted() {

        }


    };

    Data_Controller.read_banner.ReadBannerListener read_listener = new Data_Controller.read_banner.ReadBannerListener() {
        @Override
        public void onSuccess(String json) {
            if (Landalor.getInstance().is_banner_ads_stopped()) {
                return;
            }
            banner_data_class = JsonParser.parseBannerData(json);

            // A stop or a no-data result hides the view with GONE, so a later successful read has
            // to show it again.
            if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
                setVisibility(View.VISIBLE);
            }
            String new_url = modify_banner_name(banner_data_class.getUrl());

            String html = make_banner_html(new_url);

            UnityBannerView.this.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        @Override
        public void onNoData() {
            // No banner to show: stopping hides the view and cancels the timer, and banner ads are
            // stopped through Landalor as well.
            Logger.write(Logger.LogLevel.Info, "BannerView onNoData");
            banner_state_manager(BannerState.stopped);
            Landalor.getInstance().StopBannerAds();
        }

        @Override
        public void onError() {
            // Same shutdown as onNoData, but the app listener is first told the load failed.
            if (Landalor.getInstance().bannerListener != null) {
                Landalor.getInstance().bannerListener.onAdFailedToLoad();
            }

            Logger.write(Logger.LogLevel.Info, "BannerView onError");
            banner_state_manager(BannerState.stopped);
            Landalor.getInstance().StopBannerAds();
        }
    };

    /**
     * Appends ".b" and the current layout width: for url img/a at width 640 the result is
     * img/a.b640. resize must have run first so params is set.
     */
    private String modify_banner_name(String url) {
        return url + ".b" + String.valueOf(params.width);
    }

    /**
     * Only schedules; the next read_banner runs when timerRunnable fires after the duration for
     * the current width.
     */
    private void read_next_banner() {
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            return;
        }

        first_time_flag = false;
        timer_state_manager(TimerState.started);
    }


    /**
     * Builds a borderless full-size page with the image at 100% width and a small fixed text link
     * at the bottom left; htmlEncode escapes quotes and angle brackets so the URL cannot end the
     * src attribute.
     */
    private String make_banner_html(String url) {
        return "<!DOCTYPE html>" +
                "<html style=\"width: 100%; height: 100%;border: 0;margin: 0; padding: 0;\">" +
                "<body style=\"padding:0;margin:0;border: 0;\">" +
                "<a href=\"http://bannerads.example\" style=\"background:rgba(255,255,255,0.3);bottom: 0;left: 0;position: fixed;text-decoration: none;color: #ffffff;border: 0;margin: 0; padding: 0;font-size: xx-small;\">bannerads.example</a>" +
                "<img src=\"" + TextUtils.htmlEncode(url) + "\"  style=\"margin: 0; padding: 0;border: 0;width:100%;\">" +
                "</body>" +
                "</html>";
    }

    /**
     * Runs the action for the requested state, then records it. After a successful launching, the
     * nested started call records started and this outer call returns. Rejected repeat starts or
     * stops return before anything is recorded.
     */
    private void banner_state_manager(BannerState banner_state) {
        // none skips every action but is still recorded.
        if (banner_state != BannerState.none) {
            if (banner_state == BannerState.launching) {
                // When validation fails, launching itself is recorded and nothing is shown;
                // bannerState_listener's onSuccess is the path that tries again.
                if (validation()) {
                    banner_state_manager(BannerState.started);
                    return;
                }

            } else if (banner_state == BannerState.started) {
                if (this.banner_state == BannerState.started) {
                    Logger.writeAlways(Logger.LogLevel.Error, LandalorConfig.service_name + getContext() + " : banner service started before!");
                    return;
                }
                start();

            } else if (banner_state == BannerState.paused) {
                // Pause and resume only stop and restart the timer; the banner already shown stays
                // visible.
                pause();

            } else if (banner_state == BannerState.stopped) {
                if (this.banner_state == BannerState.stopped) {
                    Logger.writeAlways(Logger.LogLevel.Error, LandalorConfig.service_name + getContext() + " : banner service stopped before!");
                    return;
                }
                stop();

            } else if (banner_state == BannerState.resume) {
                resume();
            } else if (banner_state == BannerState.rotation_changed) {
                rotation_changed();
            }
        }

        this.banner_state = banner_state;
        Logger.write(Logger.LogLevel.Assert, getContext() + " banners current state : " + this.banner_state.toString());

    }

    /**
     * Checks in order: network, the LandalorBannersEnabledOnStart manifest flag, the global stop
     * flag, then Landalor initialization; the first failing check logs and returns false.
     */
    private boolean validation() {
        if (!NetworkUtils.isOnline(getContext())) {
            Logger.write(Logger.LogLevel.Debug, LandalorConfig.service_name + getContext() + " : There is no internet connection!");
            return false;
        }

        if (!NetworkUtils.getMetaDataBoolean(getContext(), "LandalorBannersEnabledOnStart")) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " LandalorBannersEnabledOnStart is null or false in AndroidManifest.xml");
            return false;
        }

        if (Landalor.getInstance().is_banner_ads_stopped()) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is true");
            return false;
        } else if (!Landalor.getInstance().isInitialized()) {
            Logger.writeAlways(Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " is not initialized.please use this command first in your launcher (Activity) : Landalor.getInstance().init(your_key,getApplicationContext())");
            return false;
        }
        return true;
    }

    /**
     * The pending timed read is not rescheduled here, so it keeps the delay chosen for the old
     * width.
     */
    private void rotation_changed() {
        resize();
        setVisibility(View.VISIBLE);
        // nothing to reload until the first banner has arrived
        if (banner_data_class != null) {
            // Reloads the same banner under the new width's suffix, for example .b640 becoming
            // .b960 when a normal screen turns landscape.
            UnityBannerView.this.loadDataWithBaseURL(null, make_banner_html(modify_banner_name(banner_data_class.getUrl())), "text/html", "utf-8", null);
        }
    }

    private void start() {
        Logger.writeAlways(Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " banner service started!");
        // resize runs before the read so params holds the width by the time the read result builds
        // the image URL.
        resize();
        setVisibility(View.VISIBLE);
        // Hands the page callbacks to the inherited bannerView_listener field.
        bannerView_listener = listener;
        read_banner();
    }

    private void stop() {
        // GONE removes the view from layout; the next successful read sets it VISIBLE again.
        setVisibility(View.GONE);
        stop_timer();
        Logger.writeAlways(Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " banner service stopped!");
    }


    /**
     * Public, so it can also be called directly; it cancels the timer without changing
     * banner_state.
     */
    public void pause() {
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false");
            return;
        }
        timer_state_manager(TimerState.stopped);
    }


    /**
     * Restarts the timer with the full duration for the current width, not the time left at the
     * pause; nothing is scheduled before the first banner has been read.
     */
    public void resume() {
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false");
            return;
        }
        timer_state_manager(TimerState.started);
    }


    /**
     * Records the timer state, then starts or cancels the delayed read to match it.
     */
    public void timer_state_manager(TimerState timer_state) {
        this.timer_state = timer_state;
        Logger.write(Logger.LogLevel.Assert, getContext() + " Timer state is " + timer_state);
        if (timer_state == TimerState.started) {
            start_timer();

        } else if (timer_state == TimerState.stopped) {
            stop_timer();
        }
    }

    /**
     * The duration is in seconds. 30 gives a delay of 30000 ms. A pending read is replaced. A width
     * other than 480, 640 or 960 schedules nothing, which ends the rotation.
     */
    private void start_timer() {
        // durations are only known once a banner has been read
        if (banner_data_class == null) {
            return;
        }
        handler.removeCallbacks(timerRunnable);
        if (bannerWidth == 480) {
            handler.postDelayed(timerRunnable, (long) (banner_data_class.getDuration_480() * 1000));
        } else if (bannerWidth == 640) {
            handler.postDelayed(timerRunnable, (long) (banner_data_class.getDuration_640() * 1000));
        } else if (bannerWidth == 960) {
            handler.postDelayed(timerRunnable, (long) (banner_data_class.getDuration_960() * 1000));
        }
    }

    /**
     * Clears any pending delayed read so no banner is fetched after a pause or stop.
     */
    private void stop_timer() {
        try {
            handler.removeCallbacks(timerRunnable);
            handler.removeCallbacksAndMessages(timerRunnable);
            handler.removeMessages(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires after a banner's duration and starts the next read unless ads are stopped globally,
     * closing the loop of read, page finished, timer, read.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (Landalor.getInstance().is_banner_ads_stopped()) {
                return;
            }
            read_banner();
        }
    };


    /**
     * Results of the click report are only logged; a failed report does not affect the banner.
     */
    Data_Controller.update_banner.UpdateBannerListener update_banner_listener = new Data_Controller.update_banner.UpdateBannerListener() {
        @Override
        public void onSuccess() {
            Logger.write(Logger.LogLevel.Assert, "update banner onSuccess");
        }

        @Override
        public void onNoData() {
            Logger.write(Logger.LogLevel.Assert, "update banner onNoData");
        }

        @Override
        public void onError() {
            Logger.write(Logger.LogLevel.Assert, "update banner onError");
        }
    };

    /**
     * Reports a click by serializing the current banner's ad code and the Landalor key with Gson
     * as the request body; only on_click calls it, after banner_data_class was checked for null.
     */
    private void update_banner() {
        Update_Video_Class update_video_class = new Update_Video_Class();
        update_video_class.setAd_code(banner_data_class.getAd_code());
        update_video_class.setApp_code(Landalor.getInstance().GetKey());
        String json = new Gson().toJson(update_video_class);
        Data_Controller.update_banner update_banner = new Data_Controller.update_banner(update_banner_listener, json, true, getContext());
        update_banner.Start();
    }


    /**
     * ACTION_VIEW lets the system choose an app for the link; if the start throws, the exception
     * is printed and the click report still follows in on_click.
     */
    private void open_link(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            getContext().startActivity(i);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Acts on ACTION_DOWN only, so one tap opens the link once; a null banner, a null link or the
     * NO_LINK marker opens nothing and sends no report.
     */
    private void on_click(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (banner_data_class == null || banner_data_class.getLink_url() == null || banner_data_class.getLink_url().equals("NO_LINK")) {
                Logger.write(Logger.LogLevel.Assert, "NO_LINK to click!");
            } else {
                open_link(banner_data_class.getLink_url());
                update_banner();
            }
        }
    }


    /**
     * Maps screen size and orientation to a fixed size: small is 480x72 in portrait or 640x96 in
     * landscape, normal is 640x96 in portrait or 960x144 in landscape, and large and xlarge are
     * 960x144 in both. Any other size keeps the previous values, and the width chosen also picks
     * the timer duration.
     */
    private void resize() {
        params = UnityBannerView.this.getLayoutParams();
        if (DeviceInfo.getScreenSize(getContext()) == DeviceInfo.ScreenSize.small) {
            if (DeviceInfo.getOrientation(getContext()) == DeviceInfo.Orientation.portrait) {
                bannerWidth = 480;
                bannerHeight = 72;
            } else {
                bannerWidth = 640;
                bannerHeight = 96;
            }

        } else if (DeviceInfo.getScreenSize(getContext()) == DeviceInfo.ScreenSize.normal) {
            if (DeviceInfo.getOrientation(getContext()) == DeviceInfo.Orientation.portrait) {
                bannerWidth = 640;
                bannerHeight = 96;
            } else {
                bannerWidth = 960;
                bannerHeight = 144;
            }
        } else if (DeviceInfo.getScreenSize(getContext()) == DeviceInfo.ScreenSize.large || DeviceInfo.getScreenSize(getContext()) == DeviceInfo.ScreenSize.xlarge) {
            bannerWidth = 960;
            bannerHeight = 144;
        }

        params.width = bannerWidth;
        params.height = bannerHeight;
        UnityBannerView.this.setLayoutParams(params);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true for every event, so the view consumes all touches while only ACTION_DOWN acts;
     * final keeps subclasses from replacing this.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        on_click(event);
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Edit mode skips everything, so layout previews make no requests.
        if (isInEditMode()) {
            return;
        }

        // The first launch runs right away; once registered, Landalor success events can retry it
        // if validation failed.
        banner_state_manager(BannerState.launching);
        Landalor.getInstance().Add_Banner_State_Listener(bannerState_listener);
        NetworkUtils.logEvent(getContext(),"onAttachedToWindow",false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) {
            return;
        }

        // Stopping cancels the pending read so the Handler fires no read for a detached view; the
        // listener is unregistered afterwards.
        banner_state_manager(BannerState.stopped);
        Landalor.getInstance().Remove_Banner_State_Listener(bannerState_listener);

        Logger.write(Logger.LogLevel.Assert, getContext() + " onDetachedFromWindow");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isInEditMode()) {
            return;
        }

        Logger.write(Logger.LogLevel.Assert, getContext() + " BannerView onVisibilityChanged : " + visibility);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false");
            return;
        }

        // Screen off pauses the timer and screen on resumes it, both through banner_state_manager
        // so the paused state blocks relaunches in between.
        if (screenState == View.SCREEN_STATE_OFF) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " BannerView : SCREEN_STATE_OFF");
            banner_state_manager(BannerState.paused);
        } else if (screenState == View.SCREEN_STATE_ON) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " BannerView : SCREEN_STATE_ON");
            banner_state_manager(BannerState.resume);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.write(Logger.LogLevel.Assert, getContext() + " BannerView : onConfigurationChanged");
        if (Landalor.getInstance().is_banner_ads_stopped()) {
            Logger.write(Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false");
            return;
        }

        // Both orientations resize and reload the current banner; any other orientation value is
        // ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            banner_state_manager(BannerState.rotation_changed);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            banner_state_manager(BannerState.rotation_changed);
        }
    }
}
