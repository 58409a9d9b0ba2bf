/*
 * Builds one host screen. It starts the library with a fixed app key in test mode, then lays out a
 * RelativeLayout with the interstitial button at the top left, the video button at the top right
 * and a banner along the bottom. The views are public fields so that ExampleLauncher and the tests
 * can click the buttons and read the banner's page.
 */
package ir.landalor.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import ir.landalor.BannerView;
import ir.landalor.Landalor;
import ir.landalor.LandalorInterstitialButton;
import ir.landalor.LandalorVideoButton;

/**
 * The example host app: one screen of an app that uses the library, with a banner and the two
 * buttons that open the interstitial and the video ad.
 */
public class ExampleHostActivity extends Activity {
    public static final String KEY = "example-app-key";

    public BannerView banner;
    public LandalorInterstitialButton interstitial_button;
    public LandalorVideoButton video_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init comes before the views are made: BannerViewTest shows that a banner attached before
        // init reads no ad.
        Landalor.getInstance().init(KEY, getApplicationContext());
        // In test mode every ad read sends "mode":"test", which BannerViewTest checks.
        Landalor.getInstance().setTestMode(true);

        RelativeLayout layout = new RelativeLayout(this);
        interstitial_button = new LandalorInterstitialButton(this, null);
        layout.addView(interstitial_button);
        video_button = new LandalorVideoButton(this, null);
        RelativeLayout.LayoutParams video_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        video_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(video_button, video_params);
        banner = new BannerView(this);
        RelativeLayout.LayoutParams banner_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        banner_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(banner, banner_params);
        setContentView(layout);
    }
}
