/*
 * Holds one video reply, which Gson fills through reflection from keys that match these field
 * names; there are no setters, so values come only from parsing.
 */
package ir.landalor;

/**
 * url is the video; banner_url the image shown when it ends. link_url "NO_LINK" means the ad has
 * no link.
 */
public final class Video_Data_Class implements noProguard
{
    /* response data*/
    private String url;
    private String ad_code;
    private String link_url;
    private String banner_url;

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

    public String getBanner_url()
    {
        return banner_url;
    }

}
