/*
 * Maps decoded JSON onto the three data classes with one shared Gson. Keys missing from the JSON
 * leave their fields null, and Gson returns null for empty input.
 */
package ir.landalor;

import com.google.gson.Gson;

/**
 * Reads the ad JSON that the server's tokens carry; its keys are the data classes' field names.
 */
public final class JsonParser implements noProguard {
    private static final Gson gson = new Gson();

    public static Banner_Data_Class parseBannerData(String json) {
        return gson.fromJson(json, Banner_Data_Class.class);
    }

    public static Interstitial_Data_Class parseInterstitialData(String json) {
        return gson.fromJson(json, Interstitial_Data_Class.class);
    }

    public static Video_Data_Class parseVideoData(String json) {
        return gson.fromJson(json, Video_Data_Class.class);
    }
}
