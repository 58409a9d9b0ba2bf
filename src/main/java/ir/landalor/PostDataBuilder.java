/*
 * Builds the request body from Landalor's key and mode and from DeviceInfo's fields. It uses a
 * LinkedHashMap so the JSON keys keep this order. Every value is a string; screen_size and
 * orientation go through String.valueOf.
 */
package ir.landalor;

import android.app.Activity;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON body of every ad read: app key, mode, library version, guid and device fields.
 */
public final class PostDataBuilder implements noProguard {

    public static String buildPostJson(Activity activity) {
        Map<String, String> data = new LinkedHashMap<>();
        // This is the key given to init; the tests check that it arrives as app_code and that mode
        // arrives as "test" in test mode.
        data.put("app_code", Landalor.getInstance().GetKey());
        data.put("mode", Landalor.getInstance().mode.toString());
        data.put("version", DeviceInfo.getVersion());
        data.put("guid", DeviceInfo.getGuid(activity));
        data.put("package_name", DeviceInfo.getPackageName(activity));
        data.put("sdk_version", DeviceInfo.getSdkVersion());
        data.put("brand", DeviceInfo.getBrand());
        data.put("model", DeviceInfo.getModel());
        data.put("screen_size", String.valueOf(DeviceInfo.getScreenSize(activity)));
        data.put("orientation", String.valueOf(DeviceInfo.getOrientation(activity)));
        data.put("language", DeviceInfo.getLanguage(activity));
        data.put("network_operator", DeviceInfo.getNetworkOperator(activity));
        return new Gson().toJson(data);
    }
}
