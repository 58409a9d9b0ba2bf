/*
 * Singleton bridge that lets a Unity game drive Landalor. It passes init, test mode, interstitial
 * and video calls to the Landalor singleton. It builds and removes its own banner overlay.
 * createBannerAds marks the banner as started, then on the UI thread places a UnityBannerView at a
 * gravity derived from two position strings, inside a full-screen layer added over the activity.
 * stopBannerAds must follow a create: on the same activity's UI thread it stops banners through
 * Landalor and takes the layer off the screen. The banner field serves as the started flag between
 * the two calls.
 */
package ir.landalor;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.landalor.Logger.LogLevel;

public class LandalorUnityPlugin implements noProguard {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    public static LandalorUnityPlugin instance = null;

    /**
     * Non-null from the moment the UI-thread part of createBannerAds runs until stopBannerAds
     * removes the overlay.
     */
    private UnityBannerView banner;
    private FrameLayout banner_layout;

    /**
     * Kept so stopBannerAds can change the views on the UI thread of the activity that holds the
     * overlay.
     */
    private Activity banner_activity;

    public static LandalorUnityPlugin getInstance() {
        if (instance == null) {
            instance = new LandalorUnityPlugin();
        }

        return instance;
    }


    public void setTestMode(boolean isTest) {
        if (isTest == true) {
            Landalor.getInstance().mode = Landalor.Mode.test;
        }else {
            Landalor.getInstance().mode = Landalor.Mode.publish;
        }
    }

    public void init(String key, Context app_context){

        if (app_context == null) Logger.write(LogLevel.Assert,"0-nulllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllll");
        else Logger.write(LogLevel.Assert, "0-not null");

        Landalor.getInstance().init(key, app_context);
    }

    public void createBannerAds(Activity activity, String horizontalPosition, String verticalPosition, BannerListener listener){
        // A second create while a banner is showing is refused, so only one overlay exists at a
        // time.
        if (banner != null){
            Logger.writeAlways(LogLevel.Assert, LandalorConfig.service_name + " banner ad started before!");
            return;
        }


        // The banner is marked started before the view exists. Unlike Landalor.StartBannerAds,
        // registered banner state listeners are not notified here.
        PrefsManager.getInstance().startBanner(activity);
        banner_activity = activity;


        // Creating and adding views must happen on the UI thread, so banner only becomes non-null
        // once this runnable has run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner = new UnityBannerView(activity);

                int gravity_vertical = getVerticalPosition(verticalPosition);
                int gravity_horizontal = getHorizontalPosition(horizontalPosition);
                // Top with center gives TOP|CENTER. CENTER's vertical bit is part of both TOP and
                // BOTTOM, so the banner keeps the chosen edge and is centered horizontally.
                int gravity =  gravity_vertical | gravity_horizontal;
                banner_layout = new FrameLayout(activity);
                banner_layout.addView(banner,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,gravity));

                // The layer fills the whole window above the existing content. It has no
                // background, so only the wrap-content banner at its gravity corner is visible.
                activity.addContentView(banner_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

                // The listener goes to the Landalor singleton through AdView.setAdListener, and
                // replaces any earlier one.
                banner.setAdListener(listener);
            }
        });

    }

    public void stopBannerAds(){

        if (banner == null){
            Logger.writeAlways(LogLevel.Assert, LandalorConfig.service_name + " banner stopped before or not started yet!");
        }else {

            // StopBannerAds notifies the registered banner state listeners and calls
            // onRemoveAdRequested only if banners were not already stopped.
            banner_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The banner's layer leaves the activity and the reference is cleared, so
                    // createBannerAds can run again.
                    Landalor.getInstance().StopBannerAds();
                    // Checked again because two stop calls can both queue a runnable before the
                    // first one clears banner.
                    if (banner != null) {
                        ((ViewGroup) banner_layout.getParent()).removeView(banner_layout);
                        banner = null;
                    }

                }
            });
        }

    }

    public void showInterstitialAd(Context context, InterstitialListener listener){
        Landalor.getInstance().showInterstitialAd(context, listener);
    }

    public void showInterstitialAd(Context context){
        Landalor.getInstance().showInterstitialAd(context);
    }

    public void showVideoAd(Context context, VideoListener listener){
        Landalor.getInstance().showVideoAd(context, listener);
    }

    public void showVideoAd(Context context){
        Landalor.getInstance().showVideoAd(context);
    }

    //============================================(RegionBannerPosition                                  )=======
    private static int getVerticalPosition(String value) {
        // The match ignores case, so "Top" gives TOP. Any other value, null included, falls back
        // to BOTTOM.
        if (VerticalPosition.top.toString().equalsIgnoreCase(value)) {
            return Gravity.TOP;
        } else if (VerticalPosition.bottom.toString().equalsIgnoreCase(value)) {
            return Gravity.BOTTOM;
        }else {
            return Gravity.BOTTOM;
        }
    }

    private static int getHorizontalPosition(String value) {
        // "right" and "left" pick that edge, ignoring case. "center", null or any unknown string
        // give CENTER.
        if (HorizontalPosition.right.toString().equalsIgnoreCase(value)) {
            return Gravity.RIGHT;
        } else if (HorizontalPosition.left.toString().equalsIgnoreCase(value)) {
            return Gravity.LEFT;
        } else if (HorizontalPosition.center.toString().equalsIgnoreCase(value)) {
            return Gravity.CENTER;
        }else {
            return Gravity.CENTER;
        }
    }
    //============================================(EndRegionBannerPosition                                  )=======

    //============================================(RegionEnum                           )======================
    enum VerticalPosition {
        top,
        bottom;
    }
    enum HorizontalPosition {
        right,
        left,
        center;
    }
    //============================================(EndRegionEnum                        )======================
}
