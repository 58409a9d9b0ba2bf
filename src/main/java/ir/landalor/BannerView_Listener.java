/*
 * Page load callbacks; BannerView reports the ad and schedules the next read on finish.
 */
package ir.landalor;

public interface BannerView_Listener
{
    void onPageStarted();

    void onPageFinished();


}
