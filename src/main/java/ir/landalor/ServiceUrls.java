/*
 * Each endpoint is the server value plus a path, such as server + "/read_banner". The property is
 * read once, when the class is initialized, so AdTestSupport and ExampleLauncher set it before any
 * request is made; later changes have no effect.
 */
package ir.landalor;

/**
 * The ad server's endpoints. The system property landalor.server points them at another server
 * than the default host.
 */
public final class ServiceUrls {
    private static final String server = System.getProperty("landalor.server", "https://ads.landalor.example");

    public static final String readBannerUrl = server + "/read_banner";
    public static final String updateBannerUrl = server + "/update_banner";
    public static final String readInterstitialUrl = server + "/read_interstitial";
    public static final String updateInterstitialUrl = server + "/update_interstitial";
    public static final String updateVideoBannerUrl = server + "/update_video_banner";
    public static final String updateVideoUrl = server + "/update_video";
    public static final String readVideoUrl = server + "/read_video";
}
