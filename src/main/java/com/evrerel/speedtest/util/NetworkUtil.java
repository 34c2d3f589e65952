/*
 * Reports network state as display strings taken from Android's ConnectivityManager and
 * TelephonyManager. On the main mobile path, the active network's integer subtype is mapped to a
 * base name by switchToGetLocalNetworkType, which falls back to the platform's subtype name for
 * codes it does not list. Several 3G and LTE base names are then refined by the carrier label that
 * getOperationInfo derives from the subscriber ID. getcurrentNetwork and getcurrentNetworkNoWifi
 * skip both steps and return the platform's subtype name directly. The class holds no fields, so
 * each call queries the system services again.
 */
package com.evrerel.speedtest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
	/**
	 * check network availability
	 * 
	 * @param context
	 *            application context
	 * @return true if network is available
	 *         Requires Permission: {@link android.Manifest.permission#ACCESS_NETWORK_STATE}.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network the manager lists is CONNECTED, not only the active
		// one; a network that is still CONNECTING does not count.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}

		// A null or empty array falls through to false.
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 获取手机当前网络使用方式
	 */
	public static String getCurrentNetworkUseMethoddispatchNetWorkTypes(
			Context mContext) {
		// Stays "UNKNOWN" when there is no active network or it is neither connected nor
		// connecting.
		String network_type = "UNKNOWN";
		NetworkInfo network_info = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ((network_info == null)
				|| (!network_info.isConnectedOrConnecting()))
			return network_type;
		// Wi-Fi gives "WIFI"; any type other than Wi-Fi or mobile keeps "UNKNOWN".
		if (network_info.getType() == ConnectivityManager.TYPE_WIFI) {
			network_type = "WIFI";
		} else if (network_info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// The subtype comes from the same network_info, which stays valid if the network drops.
			int subType = network_info.getSubtype();
			// Gives a base name such as "HSDPA" or "LTE", or, for subtypes without a case, the
			// platform's subtype name.
			String localNetWorkType = switchToGetLocalNetworkType(subType,
					mContext);
			// types not mapped below are returned as they are
			network_type = localNetWorkType;
			// 1xRTT,CDMA,EDGE,eHRPD,EVDO rev. 0,EVDO rev.
			// A,EVDO rev. B,GPRS,HSDPA, HSPA,HSPA+,HSUPA,LTE,UMTS
			String operationinfo = getOperationInfo(mContext);
			// The names up to GPRS are only renamed, e.g. "1xRTT" becomes "CDMA 1x" and "EVDO rev.
			// A" becomes "CDMA EVDO A", while the 3G and LTE names below also depend on the
			// carrier label.
			if (localNetWorkType.equalsIgnoreCase("1xRTT"))
				network_type = "CDMA 1x";
			else if (localNetWorkType.equalsIgnoreCase("CDMA"))
				network_type = "CDMA";
			else if (localNetWorkType.equalsIgnoreCase("EDGE"))
				network_type = "EDGE";
			else if (localNetWorkType.equalsIgnoreCase("eHRPD"))
				network_type = "eHRPD";
			else if (localNetWorkType.equalsIgnoreCase("EVDO rev. 0"))
				network_type = "CDMA EVDO 0";
			else if (localNetWorkType.equalsIgnoreCase("EVDO rev. A"))
				network_type = "CDMA EVDO A";
			else if (localNetWorkType.equalsIgnoreCase("EVDO rev. B"))
				network_type = "CDMA EVDO B";
			else if (localNetWorkType.equalsIgnoreCase("GPRS"))
				network_type = "GPRS";
			else if (localNetWorkType.equalsIgnoreCase("HSDPA")) {
				// One carrier label gives the TD-SCDMA form, two others give the WCDMA form, and
				// any other label, including "N/A", leaves "HSDPA" as it is.
				if (operationinfo.contains("CMCC"))
					network_type = "TD-SCDMA HSDPA";
				else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK")))
					network_type = "WCDMA HSDPA";
			} else if (localNetWorkType.equalsIgnoreCase("HSPA")) {
				if (operationinfo.contains("CMCC"))
					network_type = "TD-SCDMA HSPA";
				else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK")))
					network_type = "WCDMA HSPA";
			} else if (localNetWorkType.equalsIgnoreCase("HSPA+")) {
				if (operationinfo.contains("CMCC"))
					network_type = "TD-SCDMA HSDPA";
				else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK")))
					network_type = "WCDMA HSPA+";
			} else if (localNetWorkType.equalsIgnoreCase("HSUPA")) {
				if (operationinfo.contains("CMCC"))
					network_type = "TD-SCDMA HSUPA";
				else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK")))
					network_type = "WCDMA HSUPA";
			} else if (localNetWorkType.equalsIgnoreCase("LTE")) {
				// Unlike the other carrier checks, LTE has a third label that also yields
				// "FDD-LTE"; with an unmatched label the result stays "LTE".
				if (operationinfo.contains("CMCC")) {
					network_type = "TD-LTE";
				} else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK"))) {
					network_type = "FDD-LTE";
				} else {
					if (operationinfo
							.contains("CTCC")) {
						network_type = "FDD-LTE";
					}
				}
			} else if (localNetWorkType.equalsIgnoreCase("UMTS")) {
				// Same carrier split for UMTS, e.g. the label "N/A" leaves "UMTS".
				if (operationinfo.contains("CMCC"))
					network_type = "TD-SCDMA";
				else if ((operationinfo.contains("CUCC"))
						|| (operationinfo
								.contains("CMPAK")))
					network_type = "WCDMA";
			}

		}
		return network_type;
	}

	/**
	 * Maps the integer subtype to a display name. NETWORK_TYPE_GSM has no entry, so it and any newer
	 * subtype go to the default branch.
	 */
	private static String switchToGetLocalNetworkType(int subType, Context context) {
		// Each listed constant gives a fixed name; HSPAP is written "HSPA+", the spelling the
		// caller's chain compares against.
		String network_type = null;
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
			network_type = "UNKNOWN";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_GPRS: {
			network_type = "GPRS";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_EDGE: {
			network_type = "EDGE";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_UMTS: {
			network_type = "UMTS";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_CDMA: {
			network_type = "CDMA";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_EVDO_0: {
			network_type = "EVDO rev. 0";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_EVDO_A: {
			network_type = "EVDO rev. A";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_1xRTT: {
			network_type = "1xRTT";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_HSDPA: {
			network_type = "HSDPA";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_HSUPA: {
			network_type = "HSUPA";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_HSPA: {
			network_type = "HSPA";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_IDEN: {
			network_type = "iDen";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_EVDO_B: {
			network_type = "EVDO rev. B";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_LTE: {
			network_type = "LTE";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_EHRPD: {
			network_type = "eHRPD";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_HSPAP: {
			network_type = "HSPA+";
			break;
		}
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
			network_type = "TD-SCDMA";
			break;
		}
		default: {
			// For unlisted codes this makes a fresh query and returns the active network's subtype
			// name, or "UNKNOWN" if nothing is connected; the caller's NetworkInfo is not reused
			// here.
			network_type = getcurrentNetworkNoWifi(context);
			break;
		}
		}
		return network_type;
	}
	/**
	 * 网络信息，非wifi.
	 */
	public static String getcurrentNetworkNoWifi(Context context) {
		// "UNKNOWN" is returned when there is no active network or it is neither connected nor
		// connecting.
		String network_type = "UNKNOWN";
		NetworkInfo network_info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ((network_info == null)
				|| (!network_info.isConnectedOrConnecting()))
			return network_type;
		// A null or empty subtype name is passed through as is.
		network_type = network_info.getSubtypeName();
		return network_type;
	}

	/**
	 * 获取运营商信息.
	 * 
	 * @param context
	* @return N/A;
	 *         "CMCC(00)";
	 *         "CMCC(02)";
	 *         "CMCC(07)";
	 *         "--(20)";
	 *         "CUCC(01)";
	 *         "CUCC(06)";
	 *         "CTCC(03)";
	 *         "CTCC(05)";
	 *         "ZONG CMPAK(04)";
	 */
	public static String getOperationInfo(Context context) {
		// A null context gives "N/A", the same result as an unavailable subscriber ID.
		if (context == null)
			return "N/A";
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService (Context.TELEPHONY_SERVICE);
		return getOperationInfo(manager);
	}

	public static String getOperationInfo(TelephonyManager manager)
	{
		// getSubscriberId returns null when the ID is unavailable, and that case gives "N/A".
		String info = manager.getSubscriberId();
		String currentnetwork = "N/A";
		if (info == null) {
			return currentnetwork;
		}
		// Only leading characters are compared, and each branch tests distinct prefixes, so at
		// most one label applies; e.g. an ID starting 46007 yields the label ending "(07)", and an
		// ID matching no listed prefix yields "N/A".
		if ((info.startsWith("46000"))
				|| (info.startsWith("46002"))
				|| (info.startsWith("46007")))//移动
		{
			if (info.startsWith("46000"))
				currentnetwork = "CMCC(00)";
			if (info.startsWith("46002"))
				currentnetwork = "CMCC(02)";
			if (info.startsWith("46007"))
				currentnetwork = "CMCC(07)";

		}
		else if ((info.startsWith("46001"))
				|| (info.startsWith("46006")))//联通
		{
			if (info.startsWith("46001"))
				currentnetwork = "CUCC(01)";
			if (info.startsWith("46006"))
				currentnetwork = "CUCC(06)";
		}
		else if ((info.startsWith("46003"))//电信
				|| (info.startsWith("46005")))
		{
			if (info.startsWith("46003"))
				currentnetwork = "CTCC(03)";
			if (info.startsWith("46005"))
				currentnetwork = "CTCC(05)";
		}
		else if (info.startsWith("41004"))//巴基斯坦运营商
		{
			// This prefix has a single label, so no inner check is needed.
			currentnetwork = "ZONG CMPAK(04)";
		}
		else if (info.startsWith("46020"))
		{
			currentnetwork = "--(20)";
		}
		return currentnetwork;
	}

	/**
	 * 获取网络信息，包括wifi.
	 */
	public static String getcurrentNetwork(Context context) {
		// A null context, no active network, or a network that is neither connected nor connecting
		// all give "UNKNOWN".
		String network_type = "UNKNOWN";
		if (context == null)
			return network_type;
		NetworkInfo network_info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ((network_info == null)
				|| (!network_info.isConnectedOrConnecting()))
			return network_type;
		if (network_info.getType() == ConnectivityManager.TYPE_WIFI)//WIFI
			network_type = "WIFI";
		else if (network_info.getType() == ConnectivityManager.TYPE_MOBILE)//运营商网络
		{
			// Mobile networks return the platform's own subtype name without the mapping and
			// carrier refinement used above; types other than Wi-Fi or mobile stay "UNKNOWN".
			network_type = network_info.getSubtypeName();
		}
		return network_type;
	}

}
