/*
 * Holds an ad code and an app code through plain getters and setters; both fields stay null until
 * set, and it has no other logic.
 */
package ir.landalor;

public final class Update_Interstitial_Class implements noProguard {

    private String ad_code;
    private String app_code;

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getAd_code() {
        return ad_code;
    }

    public void setAd_code(String ad_code) {
        this.ad_code = ad_code;
    }


}
