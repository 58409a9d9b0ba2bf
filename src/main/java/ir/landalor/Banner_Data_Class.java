/*
 * Holds one banner response: the image URL, click link, ad code, timestamp and per-width display
 * times, produced by JsonParser.parseBannerData and read by BannerView.
 */
package ir.landalor;

public final class Banner_Data_Class implements noProguard
{
    /* response data*/
    private String url;
    private String time_stamp;
    /**
     * Sent back with the app key when the banner is clicked.
     */
    private String ad_code;
    /**
     * A null value or the NO_LINK marker makes a touch do nothing.
     */
    private String link_url;
    /**
     * Seconds to show the banner at width 480 before the next read; start_timer multiplies by 1000
     * and truncates, e.g. 7.25 gives 7250 ms.
     */
    private float duration_480;
    /**
     * Seconds used when the banner is 640 pixels wide.
     */
    private float duration_640;
    /**
     * Seconds used when the banner is 960 pixels wide.
     */
    private float duration_960;

    public Banner_Data_Class()
    {

    }

    public Banner_Data_Class( String url, String time_stamp, String ad_code, String link_url, float duration_480, float duration_640, float duration_960 )
    {
        this.url = url;
        this.time_stamp = time_stamp;
        this.ad_code = ad_code;
        this.link_url = link_url;
        this.duration_480 = duration_480;
        this.duration_640 = duration_640;
        this.duration_960 = duration_960;
    }

    public float getDuration_480()
    {
        return duration_480;
    }

    public void setDuration_480( float duration_480 )
    {
        this.duration_480 = duration_480;
    }

    public float getDuration_640()
    {
        return duration_640;
    }

    public void setDuration_640( float duration_640 )
    {
        this.duration_640 = duration_640;
    }

    public float getDuration_960()
    {
        return duration_960;
    }

    public void setDuration_960( float duration_960 )
    {
        this.duration_960 = duration_960;
    }

    public String getLink_url()
    {
        return link_url;
    }

    public void setLink_url( String link_url )
    {
        this.link_url = link_url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getTime_stamp()
    {
        return time_stamp;
    }

    public void setTime_stamp( String time_stamp )
    {
        this.time_stamp = time_stamp;
    }

    public String getAd_code()
    {
        return ad_code;
    }

    public void setAd_code( String ad_code )
    {
        this.ad_code = ad_code;
    }

}
