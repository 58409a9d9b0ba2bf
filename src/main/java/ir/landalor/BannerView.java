/*
 * Shows a banner ad in a web view and refreshes it on a timer. Attaching to a window asks
 * banner_state_manager to launch, which checks the network, a manifest flag, the shared stop
 * switch and initialization before run() sizes the view and requests banner data. A successful
 * read stores the parsed data and loads an HTML page holding the image. When the page finishes,
 * the shared listener gets onAdLoaded and a Handler timer is posted with the duration for the
 * chosen width; when it fires, the next read starts. Hiding, screen off and pause stop the timer,
 * while screen on, resume and showing again after the first page restart it; no data, an error or
 * detaching stops the banner.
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
import android.widget.RelativeLayout;

import com.google.gson.Gson;

/**
 * BannerView for showing banner ad.
 */
public class BannerView extends AdView implements noProguard
{
    /**
     * Set to the requested state even when its handler returns early from a failed launch, except
     * on the repeated started and stopped calls, and a successful launch, which leaves started.
     */
    private State current_state = State.none;
    private TimerState timer_state = TimerState.stopped;
    /**
     * Set only in resize(), cast to RelativeLayout.LayoutParams; its width becomes the URL suffix
     * in modify_banner_name, so resize() has to run before any banner URL is built.
     */
    private RelativeLayout.LayoutParams params;
    /**
     * Becomes 480, 640 or 960 in resize() for small, normal, large or xlarge screens, and keeps
     * its previous value (0 at first) for any other size, in which case start_timer posts nothing.
     */
    private int bannerWidth = 0;
    private int bannerHeight = 0;
    /**
     * Null until the first successful read and replaced on each later one; rotation_changed,
     * start_timer, update_banner and on_click all read it.
     */
    private Banner_Data_Class banner_data_class;
    /**
     * Built with no arguments, so it is bound to the looper of the thread that constructs the
     * view, and timerRunnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays true until the first page finishes or the view is first hidden; while it is true,
     * becoming visible starts no timer, because run() has already started a read.
     */
    private boolean first_time_flag = true;

    /**
     * A null listener is ignored and the previous one kept. The listener lives on the Landalor
     * singleton, so all banners share the last one set.
     */
    public void SetListener( BannerListener listener )
    {
        if ( listener != null )
            Landalor.getInstance().bannerListener = listener;
    }

    public BannerView( Context context )
    {
        super( context );
    }

    public BannerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public BannerView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    /**
     * Requests handled by banner_state_manager; resume and rotation_changed trigger an action but
     * are still stored in current_state like lasting states.
     */
    private enum State
    {
        none, launching, started, stopped, paused, resume, rotation_changed
    }

    /**
     * Reached only through banner_state_manager(started) after validation passed; resize() comes
     * before read_banner so that params.width is set when the image URL is built.
     */
    private void run()
    {
        Logger.writeAlways( Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " banner service started!" );
        resize();
        setVisibility( VISIBLE );
        bannerView_listener = listener;
        read_banner();
    }

    /**
     * Hides the view and logs; the refresh timer is handled separately through
     * timer_state_manager.
     */
    private void stop()
    {
        setVisibility( GONE );
        Logger.writeAlways( Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " banner service stopped!" );
    }

    /**
     * Cancels the refresh timer unless banner ads are switched off on the singleton, in which case
     * the timer is left as it is.
     */
    public void pause()
    {
        if ( Landalor.getInstance().is_banner_ads_stopped() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false" );
            return;
        }
        timer_state_manager( TimerState.stopped );
    }

    /**
     * Reposts the timer, so the next read comes one full duration after this call rather than
     * after the earlier post.
     */
    public void resume()
    {
        if ( Landalor.getInstance().is_banner_ads_stopped() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false" );
            return;
        }
        timer_state_manager( TimerState.started );
    }

    /**
     * Recomputes the size for the new orientation and reloads the stored banner with the new width
     * suffix, without a network read; e.g. a normal screen turning from portrait to landscape
     * moves the suffix from .b640 to .b960.
     */
    private void rotation_changed()
    {
        resize();
        setVisibility( VISIBLE );
        // nothing to redraw before the first banner has been read
        if ( banner_data_class == null )
            return;
        loadDataWithBaseURL( null, make_banner_html( modify_banner_name( banner_data_class.getUrl() ) ), "text/html", "utf-8", null );
    }

    /**
     * Page callbacks for the web view; onPageFinished ends each display cycle and starts the wait
     * for the next one.
     */
    BannerView_Listener listener = new BannerView_Listener()
    {
        @Override
        public void onPageStarted()
        {

        }

        @Override
        public void onPageFinished()
        {
            // A page that finishes after ads were switched off neither reports a load nor
            // schedules another read.
            if ( Landalor.getInstance().is_banner_ads_stopped() )
                return;
            if ( Landalor.getInstance().bannerListener != null )
                Landalor.getInstance().bannerListener.onAdLoaded();

            read_next_banner();
        }
    };

    /**
     * Casts the context to Activity, so the view has to live in an Activity or the cast throws
     * ClassCastException; the outcome of the read reaches read_listener.
     */
    private void read_banner()
    {
        if ( Landalor.getInstance().is_banner_ads_stopped() )
            return;
        String post_json = PostDataBuilder.buildPostJson( ( Activity ) getContext() );
        Data_Controller.read_banner read_banner = new Data_Controller.read_banner( read_listener, post_json, true, getContext().getApplicationContext() );
        read_banner.Start();
    }

    Data_Controller.read_banner.ReadBannerListener read_listener = new Data_Controller.read_banner.ReadBannerListener()
    {
        @Override
        public void onSuccess( String result )
        {
            if ( Landalor.getInstance().is_banner_ads_stopped() )
                return;
            // Replaces the previous banner; later rotations and clicks use this data.
            banner_data_class = JsonParser.parseBannerData( result );

            if ( getVisibility() == GONE || getVisibility() == INVISIBLE )
                setVisibility( VISIBLE );

            // Example: a URL ending in img with params.width 640 becomes img.b640, and
            // make_banner_html then HTML-escapes it.
            String image_url = modify_banner_name( banner_data_class.getUrl() );
            String html = make_banner_html( image_url );
            loadDataWithBaseURL( null, html, "text/html", "utf-8", null );
        }

        // Stops this view and switches banner ads off on the singleton, which makes later reads,
        // timer runs and page finishes return early.
        @Override
        public void onNoData()
        {
            Logger.write( Logger.LogLevel.Info, "BannerView onNoData" );
            banner_state_manager( State.stopped );
            Landalor.getInstance().StopBannerAds();
        }

        // Same shutdown as onNoData, but the shared listener is told first through
        // onAdFailedToLoad.
        @Override
        public void onError()
        {
            if ( Landalor.getInstance().bannerListener != null )
                Landalor.getInstance().bannerListener.onAdFailedToLoad();
            Logger.write( Logger.LogLevel.Info, "BannerView onError" );
            banner_state_manager( State.stopped );
            Landalor.getInstance().StopBannerAds();
        }
    };

    /**
     * Appends .b and the current layout width in pixels to the URL.
     */
    private String modify_banner_name( String url )
    {
        return url + ".b" + String.valueOf( params.width );
    }

    /**
     * Clears first_time_flag so later visibility changes restart the timer; the read itself waits
     * until timerRunnable fires.
     */
    private void read_next_banner()
    {

        if ( Landalor.getInstance().is_banner_ads_stopped() )
            return;
        first_time_flag = false;
        timer_state_manager( TimerState.started );
    }

    /**
     * Builds a page with zero margins, the image stretched to 100% width, and a small
     * semi-transparent link fixed at the bottom left; the URL is HTML-escaped so quotes in it
     * cannot end the src attribute.
     */
    private String make_banner_html( String url )
    {
        return "<!DOCTYPE html>" +

                "<html style=\"width: 100%; height: 100%;border: 0;margin: 0; padding: 0;\">" +
                "<body style=\"padding:0;margin:0;border: 0;\">" +

                "<a href=\"http://banners.example\" " +
                "style=\"background:rgba(255,255,255,0.3);bottom: 0;left: 0;position: fixed;text-decoration: none;" +
                "color: #ffffff;border: 0;margin: 0; padding: 0;" +
                "font-size: xx-small;\">banners.example" +
                "</a>" +
                "<img src=\"" + TextUtils.htmlEncode( url ) + "\"" + "  style=\"margin: 0; padding: 0;border: 0;width:100%;\">" +
                "</body>" +
                "</html>";
    }

    /**
     * Skipped in edit mode, so the layout editor runs no network checks; registers
     * bannerState_listener so that starts and stops made on the singleton reach this view.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if ( ! isInEditMode() )
        {
            banner_state_manager( State.launching );
            Landalor.getInstance().Add_Banner_State_Listener( bannerState_listener );
            NetworkUtils.logEvent( getContext(), "onAttachedToWindow", false );
        }
    }

    /**
     * Stops the banner and unregisters, so the singleton no longer holds a callback into a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if ( ! isInEditMode() )
        {
            banner_state_manager( State.stopped );
            Landalor.getInstance().Remove_Banner_State_Listener( bannerState_listener );
            Logger.write( Logger.LogLevel.Assert, getContext() + " onDetachedFromWindow" );
        }
    }

    /**
     * Receives start and stop from the singleton; a start is refused while the view is paused, so
     * a hidden or screen-off banner is not relaunched.
     */
    ResultCallback bannerState_listener = new ResultCallback()
    {
        @Override
        public void onSuccess()
        {
            if ( current_state == State.paused )
            {
                Logger.write( Logger.LogLevel.Assert, getContext() + " banners current state is paused!so can not onStart!" );
                return;
            }
            banner_state_manager( State.launching );
        }

        @Override
        public void onFailure()
        {
            banner_state_manager( State.stopped );
        }
    };

    /**
     * Example: attaching with every check passing sends launching, which recurses with started,
     * calls run(), stores started and returns, so launching is never stored; if a check fails,
     * launching is stored and nothing runs.
     */
    private void banner_state_manager( State state )
    {
        if ( state != State.none )
        {
            if ( state == State.launching )
            {
                if ( validation() )
                {
                    banner_state_manager( State.started );
                    return;
                }
            }
            else if ( state == State.started )
            {
                // A second start would begin a second read and timer chain for the same view, so
                // it is refused.
                if ( current_state == State.started )
                {
                    Logger.writeAlways( Logger.LogLevel.Error, LandalorConfig.service_name + getContext() + " : banner service started before!" );
                    return;
                }
                run();
            }
            else if ( state == State.paused )
            {
                pause();
            }
            else if ( state == State.stopped )
            {
                // A second stop is refused, so current_state keeps stopped and stop() runs once.
                if ( current_state == State.stopped )
                {
                    Logger.writeAlways( Logger.LogLevel.Error, LandalorConfig.service_name + getContext() + " : banner service stopped before!" );
                    return;
                }
                stop();
            }
            else if ( state == State.resume )
            {
                resume();
            }
            else if ( state == State.rotation_changed )
            {
                rotation_changed();
            }
        }
        current_state = state;
        Logger.write( Logger.LogLevel.Assert, getContext() + " banners current state : " + current_state.toString() );
    }

    /**
     * All four checks must pass. Offline, manifest flag off, ads stopped, or Landalor not
     * initialized each blocks the launch.
     */
    private boolean validation()
    {
        if ( ! NetworkUtils.isOnline( getContext() ) )
        {
            Logger.write( Logger.LogLevel.Debug, LandalorConfig.service_name + getContext() + " : There is no internet connection!" );
            return false;
        }

        if ( ! NetworkUtils.getMetaDataBoolean( getContext(), "LandalorBannersEnabledOnStart" ) )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " LandalorBannersEnabledOnStart is null or false in AndroidManifest.xml" );
            return false;
        }

        if ( Landalor.getInstance().is_banner_ads_stopped() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is true" );
            return false;
        }

        if ( ! Landalor.getInstance().isInitialized() )
        {
            Logger.writeAlways( Logger.LogLevel.Assert, LandalorConfig.service_name + getContext() + " is not initialized.please use this command first in your launcher (Activity) : Landalor.getInstance().init(your_key,getApplicationContext())" );
            return false;
        }

        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        return super.onSaveInstanceState();
    }

    @Override
    public void onWindowFocusChanged( boolean hasWindowFocus )
    {
        super.onWindowFocusChanged( hasWindowFocus );
    }

    /**
     * Hiding clears first_time_flag and stores paused, which stops the timer and blocks relaunch;
     * showing again after that restarts the timer for a full duration.
     */
    @Override
    public void onVisibilityChanged( View changedView, int visibility )
    {
        super.onVisibilityChanged( changedView, visibility );

        if ( ! isInEditMode() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " BannerView onVisibilityChanged : " + visibility );
            if ( Landalor.getInstance().is_banner_ads_stopped() )
                return;

            if ( visibility == GONE || visibility == INVISIBLE )
            {
                first_time_flag = false;
                banner_state_manager( State.paused );
            }
            else
            {
                if ( ! first_time_flag )
                {
                    read_next_banner();
                }
            }
        }

    }

    @Override
    public void onWindowVisibilityChanged( int visibility )
    {
        super.onWindowVisibilityChanged( visibility );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * The two timer requests passed to timer_state_manager.
     */
    private enum TimerState
    {
        started, stopped
    }

    /**
     * Records the request, then started reposts timerRunnable after the banner's duration and
     * stopped removes it.
     */
    public void timer_state_manager( TimerState state )
    {
        timer_state = state;
        Logger.write( Logger.LogLevel.Assert, getContext() + " Timer state is " + state );
        if ( state == TimerState.started )
            start_timer();
        else if ( state == TimerState.stopped )
            stop_timer();
    }

    /**
     * Each run starts one read; the chain continues only through onPageFinished and
     * read_next_banner, so reads come one duration after each page finishes.
     */
    private Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( Landalor.getInstance().is_banner_ads_stopped() )
                return;

            read_banner();
        }

    };

    /**
     * Durations are seconds, converted to milliseconds with truncation, e.g. 12.5 gives 12500.
     * A pending read is replaced. Widths other than 480, 640 or 960 post no timer. A null
     * banner_data_class throws here, the exception is caught, and no timer is posted.
     */
    private void start_timer()
    {
        try
        {
            handler.removeCallbacks( timerRunnable );
            if ( bannerWidth == 480 )
                handler.postDelayed( timerRunnable, ( long ) ( banner_data_class.getDuration_480() * 1000 ) );
            else if ( bannerWidth == 640 )
                handler.postDelayed( timerRunnable, ( long ) ( banner_data_class.getDuration_640() * 1000 ) );
            else if ( bannerWidth == 960 )
                handler.postDelayed( timerRunnable, ( long ) ( banner_data_class.getDuration_960() * 1000 ) );

        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Removes pending runs of timerRunnable, so a paused or hidden banner makes no further reads.
     */
    private void stop_timer()
    {
        try
        {
            handler.removeCallbacks( timerRunnable );
            handler.removeCallbacksAndMessages( timerRunnable );
            handler.removeMessages( 0 );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Reports a click: the current banner's ad code and the app key are serialized with Gson and
     * sent; on_click calls it only when banner_data_class is non-null.
     */
    private void update_banner()
    {
        Update_Video_Class update_video_class = new Update_Video_Class();
        update_video_class.setAd_code( banner_data_class.getAd_code() );
        update_video_class.setApp_code( Landalor.getInstance().GetKey() );

        String post_json = new Gson().toJson( update_video_class );

        Data_Controller.update_banner update_banner = new Data_Controller.update_banner( update_banner_listener, post_json, true, getContext() );
        update_banner.Start();
    }

    /**
     * Each outcome of the click report is only logged; none changes banner state.
     */
    Data_Controller.update_banner.UpdateBannerListener update_banner_listener = new Data_Controller.update_banner.UpdateBannerListener()
    {

        @Override
        public void onSuccess()
        {
            Logger.write( Logger.LogLevel.Assert, "update banner onSuccess" );
        }

        @Override
        public void onNoData()
        {
            Logger.write( Logger.LogLevel.Assert, "update banner onNoData" );
        }

        @Override
        public void onError()
        {
            Logger.write( Logger.LogLevel.Assert, "update banner onError" );
        }
    };

    /**
     * Returns true for every event, so the view consumes all touches; only ACTION_DOWN counts as a
     * click, so one press opens at most one link.
     */
    @Override
    public final boolean onTouchEvent( MotionEvent event )
    {
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            on_click( event );

        }
        return true;
    }

    @Override
    public void onStartTemporaryDetach()
    {
        super.onStartTemporaryDetach();
    }

    /**
     * Screen off stores paused and stops the timer; screen on stores resume and reposts it.
     */
    @Override
    public void onScreenStateChanged( int screenState )
    {
        super.onScreenStateChanged( screenState );

        if ( Landalor.getInstance().is_banner_ads_stopped() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false" );
            return;
        }

        if ( screenState == SCREEN_STATE_OFF )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " BannerView : SCREEN_STATE_OFF" );
            banner_state_manager( State.paused );
        }
        else if ( screenState == SCREEN_STATE_ON )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " BannerView : SCREEN_STATE_ON" );
            banner_state_manager( State.resume );
        }

    }

    /**
     * Both orientations lead to the same resize and reload; any other orientation value is
     * ignored.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        Logger.write( Logger.LogLevel.Assert, getContext() + " BannerView : onConfigurationChanged" );

        if ( Landalor.getInstance().is_banner_ads_stopped() )
        {
            Logger.write( Logger.LogLevel.Assert, getContext() + " is_banner_ads_stopped() is false" );
            return;
        }

        if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            banner_state_manager( State.rotation_changed );
        }
        else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            banner_state_manager( State.rotation_changed );
        }
    }

    /**
     * Exceptions from the launch, such as ActivityNotFoundException when nothing handles the link,
     * are caught and printed.
     */
    private void open_link( String url )
    {
        try
        {
            Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            getContext().startActivity( browserIntent );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * A null banner, a null link or the NO_LINK marker means no browser launch and no click
     * report.
     */
    private void on_click( MotionEvent event )
    {
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {

            if ( banner_data_class != null && banner_data_class.getLink_url() != null && ! banner_data_class.getLink_url().equals( "NO_LINK" ) )
            {
                open_link( banner_data_class.getLink_url() );
                update_banner();
            }
            else
                Logger.write( Logger.LogLevel.Assert, "NO_LINK to click!" );

        }
    }

    /**
     * Uses 96 by 72 pixels scaled per width, with height always 0.15 times width; e.g. a small
     * portrait screen gives 480 by 72 and a large one 960 by 144, whatever the orientation.
     */
    private void resize()
    {
        params = ( RelativeLayout.LayoutParams ) getLayoutParams();

        if ( DeviceInfo.getScreenSize( getContext() ) == DeviceInfo.ScreenSize.small )
        {
            if ( DeviceInfo.getOrientation( getContext() ) == DeviceInfo.Orientation.portrait )
            {
                bannerWidth = 480;
                bannerHeight = 72;
            }
            else
            {
                bannerWidth = 640;
                bannerHeight = 96;
            }

        }
        else if ( DeviceInfo.getScreenSize( getContext() ) == DeviceInfo.ScreenSize.normal )
        {
            if ( DeviceInfo.getOrientation( getContext() ) == DeviceInfo.Orientation.portrait )
            {
                bannerWidth = 640;
                bannerHeight = 96;
            }
            else
            {
                bannerWidth = 960;
                bannerHeight = 144;
            }
        }
        else if ( DeviceInfo.getScreenSize( getContext() ) == DeviceInfo.ScreenSize.large || DeviceInfo.getScreenSize( getContext() ) == DeviceInfo.ScreenSize.xlarge )
        {
            bannerWidth = 960;
            bannerHeight = 144;
        }

        params.width = bannerWidth;
        params.height = bannerHeight;

        setLayoutParams( params );
    }

}
