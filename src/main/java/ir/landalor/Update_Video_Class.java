/*
 * Holds an ad code and app code; the banner view fills one through the empty constructor and
 * setters, then serializes it with Gson, whose JSON keys are the field names.
 */
package ir.landalor;

public final class Update_Video_Class implements noProguard {

    private String ad_code;
    private String app_code;

    public Update_Video_Class() {

    }

    public Update_Video_Class(String ad_code, String app_code) {
        this.ad_code = ad_code;
        this.app_code = app_code;
    }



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
