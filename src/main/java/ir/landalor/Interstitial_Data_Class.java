/*
 * Holds one interstitial reply, which Gson fills through reflection from keys that match these
 * field names; there are no setters, so values come only from parsing.
 */
package ir.landalor;

/**
 * url is a base name; InterstitialActivity appends the suffix for device type and orientation.
 * link_url "NO_LINK" means the ad has no link.
 */
public final class Interstitial_Data_Class implements noProguard
{
    /* response data*/
    private String url;
    private String ad_code;
    private String link_url;

    public String getUrl()
    {
        return url;
    }

    public String getAd_code()
    {
        return ad_code;
    }

    public String getLink_url()
    {
        return link_url;
    }

}
