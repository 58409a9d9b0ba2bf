/*
 * Static helpers that read device properties: Build fields, display metrics, telephony and
 * connectivity state, package data, locale, a local IP address, and a per-install identifier kept
 * through PrefsManager. Most methods take an Activity only to reach system services or resources,
 * and most return String.valueOf of the platform value. With String.valueOf, a null from the
 * platform comes back as the text "null" rather than null. The class is abstract and has only
 * static members, so it is used without instances. getDeviceId, getSubscriberId and getLine1Number
 * always return null.
 */
package ir.landalor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This Helper class provides information on various properties of the device
 * such as build fields, display metrics, telephony and network state.
 */
public abstract class DeviceInfo {

	// ----------------------------------------------
	// fields of Build class
	// ----------------------------------------------

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getBoard() {
		return Build.BOARD;
	}

	public static String getBootloader() {
		return Build.BOOTLOADER;
	}

	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	public static String getCpuAbi2() {
		return Build.CPU_ABI2;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getDisplay() {
		return Build.DISPLAY;
	}

	public static String getFingerprint() {
		return Build.FINGERPRINT;
	}

	public static String getHardware() {
		return Build.HARDWARE;
	}

	public static String getHost() {
		return Build.HOST;
	}

	public static String getId() {
		return Build.ID;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getProduct() {
		return Build.PRODUCT;
	}

	public static String getSdkVersion() {
		try {
			// The API level is returned as decimal text, e.g. 21 becomes "21".
			return String.valueOf(Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getVersion() {
		// This version text comes from the Landalor singleton, not from the Build class.
		return Landalor.getInstance().version();
	}

	// ----------------------------------------------
	// Getting some other things of Settings class
	// ----------------------------------------------

	public static String getAndroidId(Activity mActivity) {
		return Settings.Secure.getString(mActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getGuid(Context mContext) {
		// On an emulator the fixed text "emulator" is returned and nothing is written to the
		// preferences.
		if (!EmulatorDetector.isEmulator()) {
			// The first call stores a new UUID under the guid key; later calls read that stored
			// value back, so the id is generated only once per stored preference.
			if (!PrefsManager.getInstance().containsKey(PrefsManager.PrefKey.guid, mContext)) {
				String id = UuidGenerator.generateUuid();
				PrefsManager.getInstance().putValue(PrefsManager.PrefKey.guid, id, mContext);
				return id;
			} else {
				return PrefsManager.getInstance().getValue(PrefsManager.PrefKey.guid,
						mContext);
			}
		} else
			return "emulator";
	}

	// ----------------------------------------------
	// methods returning information about display metrics
	// ----------------------------------------------

	public static String getDensity(Activity mActivity) {
		// density is a scale factor relative to 160 dpi, e.g. 2.0 on a 320 dpi screen, returned as
		// float text.
		return String.valueOf(mActivity.getResources().getDisplayMetrics().density);
	}

	/**
	 * densityDpi is the integer density bucket, e.g. 320.
	 */
	public static String getDensityDpi(Activity mActivity) {
		return String.valueOf(mActivity.getResources()
				.getDisplayMetrics().densityDpi);
	}

	public static String getScaledDensity(Activity mActivity) {
		// scaledDensity is density multiplied by the user's font scale, so it changes with the
		// font-size setting.
		return String.valueOf(mActivity.getResources()
				.getDisplayMetrics().scaledDensity);
	}

	public static String getXdpi(Activity mActivity) {
		return String.valueOf(mActivity.getResources().getDisplayMetrics().xdpi);
	}

	public static String getYdpi(Activity mActivity) {
		return String.valueOf(mActivity.getResources().getDisplayMetrics().ydpi);
	}

	// ----------------------------------------------
	// Getting various information about telephony
	// ----------------------------------------------

	/**
	 * Returns the call state of the device as a string.
	 */
	public static String getCallState(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		// The result is the numeric call-state constant, e.g. "0" when idle.
		return String.valueOf(tm.getCallState());
	}

	public static String getDeviceId(Activity mActivity) {
		return null;
	}

	/**
	 * Returns the phone type of the device as a string.
	 */
	public static String getPhoneType(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		// The result is the numeric phone-type constant, e.g. "0" for PHONE_TYPE_NONE and "1" for
		// GSM.
		return String.valueOf(tm.getPhoneType());
	}

	/**
	 * Returns the ISO country code of the current registered network.
	 */
	public static String getNetworkCountryIso(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		return String.valueOf(tm.getNetworkCountryIso());
	}

	public static String getSimOperator(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		return String.valueOf(tm.getSimOperator());
	}

	public static String getSimOperatorName(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		return String.valueOf(tm.getSimOperatorName());
	}

	public static String getSubscriberId(Activity mActivity) {
		return null;
	}

	public static String getLine1Number(Activity mActivity) {
		return null;
	}
	/**
	 * Returns the MCC+MNC of the current registered operator. Returns null
	 * if it can not be read.
	 */
	public static String getNetworkOperator(Activity mActivity) {
		try {
			TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
			// Unlike the telephony getters above, failures here are caught and give null.
			return String.valueOf(tm.getNetworkOperator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the alphabetic name of current registered operator. Returns null
	 * if it can not be read.
	 */
	public static String getNetworkOperatorName(Activity mActivity) {
		try {
			TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
			return String.valueOf(tm.getNetworkOperatorName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getVersionCode(Activity mActivity) {
		PackageInfo pInfo;
		try {
			// Flags 0 request only basic package info; NameNotFoundException leads to the null
			// return below.
			pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			return String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static int getScreenWidth(Activity mActivity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Values are pixels for the current rotation, so width and height swap when the device
		// turns.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public static int getScreenHeight(Activity mActivity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}
	
	public static int getNetworkType(Activity mActivity) {
		// -1 is kept when there is no active network: getActiveNetworkInfo() then returns null and
		// the exception is caught. Otherwise the value is a ConnectivityManager type, e.g. 0 for
		// mobile and 1 for Wi-Fi.
		int networkType = -1;
		try {
			ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
			networkType = cm.getActiveNetworkInfo().getType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkType;
	}

	public static String getMobileDataState(Activity mActivity) {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		// Only DATA_CONNECTED gives "1"; connecting, suspended and disconnected all give "0".
		return tm.getDataState() == TelephonyManager.DATA_CONNECTED ? "1" : "0";
	}

	public static String getLanguage(Activity mActivity) {
		// The activity argument is not used; the language comes from the default locale, e.g.
		// "en".
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static String getPackageName(Activity mActivity){
		return mActivity.getPackageName();
	}

	public static String getIpAddress(boolean useIPv4) {
		try {
			// Interfaces and addresses are walked in enumeration order, and the first non-loopback
			// address of the requested family is returned.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// A colon marks IPv6 text, since IPv4 text never contains one.
						boolean isIPv4 = sAddr.indexOf(':') < 0;
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// IPv6 text may end in a %zone suffix; everything from % on is cut
								// off and the rest is upper-cased.
								int delim = sAddr.indexOf('%');
								return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		// Any failure, or no matching address, gives the empty string rather than null.
		return "";
	}

	public enum ScreenSize {
		xlarge, large, normal, small
	}

	public enum Orientation {
		landscape, portrait
	}

	public static ScreenSize getScreenSize(Context context) {
		ScreenSize size = null;

		// The size bits are masked out of screenLayout and compared in turn; an undefined size
		// matches none and leaves null.
		if ((context.getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			size = ScreenSize.xlarge;
		}
		else if ((context.getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			size = ScreenSize.large;
		}
		else if ((context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			size = ScreenSize.normal;
		}
		else if ((context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			size = ScreenSize.small;
		}

		return size;
	}

	public static Orientation getOrientation(Context context) {
		Orientation orientation = null;

		// Any orientation other than landscape or portrait, such as undefined, gives null.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Orientation.landscape;
		}
		else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = Orientation.portrait;
		}

		return orientation;
	}

	public static boolean isPhone(Activity mActivity){
		TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// Any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as a phone, so a
		// device with no telephony radio returns false.
		if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		return true;
	}

}
