package ir.landalor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import ir.landalor.Logger.LogLevel;
import ir.landalor.PrefsManager.PrefKey;
import ir.landalor.PrefsManager.RegistrationState;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding the context, key, mode, banner state listeners and the current ad
 * listeners.
 */
public final class Landalor implements noProguard{
    private static Landalor _instance = null;

    private boolean isInitialized = false;

    private boolean isInternetConnected = false;

    public Context app_context;

    private String key;

    public enum Mode{
        publish, test
    }
    public Mode mode = Mode.publish;

    public List<ResultCallback> bannerState_listeners;

    public VideoListener videoListener;
    public BannerListener bannerListener;
    public InterstitialListener interstitialListener;

    private Landalor() {
        bannerState_listeners = new ArrayList<>();
    }

    public static Landalor getInstance() {
        if (_instance == null){
            _instance = new Landalor();
            Logger.write(LogLevel.Error, "111getInstanceedddddddddddddddddddddddddddddddddddddddd!");
        }

        return _instance;
    }

    //region init
    /**
     * This method must call in to application onCreate by Landalor key
     * @param app_context  application context
     * @param key  Landalor key
     */
    public void init(String key, Context app_context) {

        if (app_context == null) Log.d("TAG","1-is  nulllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllll");
        else Logger.write(LogLevel.Error, "1-is not null!");

        if (isInitialized()){
            Logger.writeAlways(LogLevel.Error, LandalorConfig.service_name + " : is initialized before!");
            return;
        }

        // The context is stored before the other checks, so a rejected init still replaces
        // app_context, even with null. A repeated init keeps the first.
        this.app_context = app_context;

        if (key == null || key.equals("")) {
            isInitialized = false;
            Logger.writeAlways(LogLevel.Error, LandalorConfig.service_name + " : key is null!");
            return;
        }

        if (app_context == null) {
            isInitialized = false;
            Logger.writeAlways(LogLevel.Error, LandalorConfig.service_name + " : context is null!");
            return;
        }

        //first check LandalorBannersEnabledOnStart is received or no
        if (!NetworkUtils.getMetaDataBoolean(app_context, "LandalorBannersEnabledOnStart")){
            isInitialized = false;
            Logger.write(LogLevel.Assert, app_context + " " + "LandalorBannersEnabledOnStart is null or false in AndroidManifest.xml");
            return;
        }

        // Stored banner_ads data is cleared on each init that gets past the checks.
        PrefsManager.getInstance().removeValue(PrefKey.banner_ads, app_context);

        SetKey(key);
        register_internet_listener();
        // This is set even if receiver registration failed, because that failure is caught inside
        // register_internet_listener.
        isInitialized = true;

    }

    /**
     * Set ad mode
     * Use mode test only for test and before release change mode to publish.
     * @param isTest Set true/false for test/publish
     */
    public void setTestMode(boolean isTest) {
        if (isTest) {
            mode = Mode.test;
        }else {
            mode = Mode.publish;
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * register internet listener
     */
    protected void register_internet_listener(){
        try {

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            NetworkChangeReceiver receiver = new NetworkChangeReceiver();
            // No reference to the receiver is kept, so it stays registered on this context for the
            // life of the process.
            app_context.registerReceiver(receiver, intentFilter);
            PrefsManager.getInstance().putValue(PrefKey.internet, RegistrationState.registered.toString(),app_context);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    //endregion

    public String version(){
        return "0.1";
    }

    /**
     * banner is loaded only when internet is connected and service is load on any banner
     * @param callback
     */
    public void Add_Banner_State_Listener(ResultCallback callback){
        try {
            // Duplicates are detected with equals, so a callback added twice is still notified
            // once per event.
            if (!bannerState_listeners.contains(callback)){
                bannerState_listeners.add(callback);
            }

            int count = bannerState_listeners.size();
            Logger.write(LogLevel.Info,"add : bannerState_listeners count : " + count);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void Remove_Banner_State_Listener(ResultCallback callback){
        try {

            bannerState_listeners.remove(callback);

            int count = bannerState_listeners.size();
            Logger.write(LogLevel.Info, "remove : bannerState_listeners count : " + count);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //region video
    public void showVideoAd(Context context, VideoListener listener){
        // The listener replaces any earlier one. The overload without a listener keeps the
        // previous videoListener.
        this.videoListener = listener;
        Intent intent = new Intent(context, VideoActivity.class);
        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Logger.writeAlways(LogLevel.Error, "VideoActivity has not been declared in AndroidManifest.xml, Refer to Landalor documentation for more information");
        }
    }

    public void showVideoAd(Context context){
        Intent intent = new Intent(context, VideoActivity.class);
        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Logger.writeAlways(LogLevel.Error, "VideoActivity has not been declared in AndroidManifest.xml, Refer to Landalor documentation for more information");
        }
    }
    //endregion

    //region interstitial
    public void showInterstitialAd(Context context, InterstitialListener listener){
        this.interstitialListener = listener;
        Intent intent = new Intent(context, InterstitialActivity.class);

        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Logger.writeAlways(LogLevel.Error, "InterstitialActivity has not been declared in AndroidManifest.xml, Refer to Landalor documentation for more information");

        }
    }

    public void showInterstitialAd(Context context){
        Intent intent = new Intent(context, InterstitialActivity.class);

        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Logger.writeAlways(LogLevel.Error, "InterstitialActivity has not been declared in AndroidManifest.xml, Refer to Landalor documentation for more information");

        }
    }
    //endregion

    //region banner ads
    /**
     *     After stop and you need to start again ,how to create banner is another.
     *     You must create new banner object, set it's config, and add to parent layout.
     *     You can see in LandalorUnityPlugin method createBannerAds
     */
    public void StartBannerAds(){

        if (PrefsManager.getInstance().isBannerStopped(app_context)){
            PrefsManager.getInstance().startBanner(app_context);
            StartRegisteredAds();
        }else {
            Logger.writeAlways(LogLevel.Info, "Banner service is started before!");
        }
    }

    /**
     * The listener is taken only when the state changes from stopped. If banners are already
     * started, the argument is ignored.
     */
    public void StartBannerAds(BannerListener listener){

        if (PrefsManager.getInstance().isBannerStopped(app_context)){
            this.bannerListener = listener;
            PrefsManager.getInstance().startBanner(app_context);
            StartRegisteredAds();
        }else {
            Logger.writeAlways(LogLevel.Info, "Banner service is started before!");
        }

    }

    /**
     *Sometimes after call stop banner ads, you want to repeat customizing banner(e.g position,size) .
     * how to do this: for stop banner use before method, but for rebuild follow bellow steps:
     * for FrameLayout: layout.removeAllViews();
     * for LinearLayout: layout.removeAllViews();
     * for RelativeLayout: layout.removeAllViews();
     * for ConstrainedLayout: layout.removeAllViews();
     * initial layout object private FrameLayout layout; ... then fill
     */
    public void StopBannerAds(){

        if (PrefsManager.getInstance().isBannerStopped(app_context)){
            Logger.writeAlways(LogLevel.Info, "Banner service is stopped before!");
        } else {
            // The stopped state is stored before listeners are told, so callbacks calling
            // is_banner_ads_stopped already see true.
            PrefsManager.getInstance().stopBanner(app_context);
            StopRegisteredAds();

            if (bannerListener != null){
                bannerListener.onRemoveAdRequested();
            }
        }
    }

    protected void StartRegisteredAds(){
        // The count is read once. A listener removed during the loop can make get(i) throw, which
        // is caught per item, and one added during the loop is not notified.
        int count = 0;
        if (bannerState_listeners != null){
            count = bannerState_listeners.size();
        }

        if (count > 0){
            for (int i = 0; i < count; i++) {

                try {

                    if (bannerState_listeners.get(i) != null){
                        // onSuccess tells each banner it may load now; StopRegisteredAds sends
                        // onFailure to make them stop.
                        bannerState_listeners.get(i).onSuccess();
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

        }
    }

    protected void StopRegisteredAds(){
        int count = 0;
        if (bannerState_listeners != null){
            count = bannerState_listeners.size();
        }

        if (count > 0){
            for (int i = 0; i < count; i++) {

                try {

                    if (bannerState_listeners.get(i) != null){
                        bannerState_listeners.get(i).onFailure();
                    }

                }catch (Exception ex){
                        ex.printStackTrace();
                }

            }

        }
    }

    /**
     * If you want to know that banner stopped or not
     * @return is banner stopped by end user or not
     */
    public boolean is_banner_ads_stopped(){

        if (app_context == null) Log.d ("TAG","10 ---- is nulllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllllll");

        return PrefsManager.getInstance().isBannerStopped(app_context);
    }
    //endregion

    //region key & internet

    public void SetKey (String key){
        this.key = key;
    }

    public String GetKey (){
        return key;
    }


    public boolean isInternetConnected() {
        return isInternetConnected;
    }

    public void setInternetConnected(boolean internetConnected) {
        // The flag is always updated, but listeners are notified only while banners are not
        // stopped by the user.
        isInternetConnected = internetConnected;

        if (PrefsManager.getInstance().isBannerStopped(app_context)){
            Logger.write(LogLevel.Info, "Ad Banner service is stopped by user before!");
        }else {
            if (internetConnected){
                StartRegisteredAds();
            }else {
                StopRegisteredAds();
            }
        }

    }
    //endregion


}
