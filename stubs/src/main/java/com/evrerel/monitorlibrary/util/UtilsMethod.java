/*
 * Stand-in for the helpers of the phone's monitor library (com.evrerel.monitorlibrary), which is
 * not to be had. Only the members that the plug-in calls, each doing its work through Android's
 * own services.
 */
package com.evrerel.monitorlibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class UtilsMethod {
	public static final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	public static final DecimalFormat decFormat = new DecimalFormat("0.00");
	public static final DecimalFormat decFormat2 = new DecimalFormat("0.00");

	/**
	 * The time of day of a status line, for example "14:05:09".
	 */
	public static String getSimpleDateFormat3(long time) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
	}

	public static void sleepHelper(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Null where the device has no IMEI or the phone-state permission is missing.
	 */
	public static String getIMEI(Context context) {
		try {
			return telephony(context).getImei();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getIMSI(Context context) {
		try {
			return telephony(context).getSubscriberId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The MNC is the two digits after the three of the MCC: 46001... gives "01".
	 */
	public static String getMNCByIMSI(String imsi, String defaultValue) {
		if (imsi == null || imsi.length() < 5) {
			return defaultValue;
		}
		return imsi.substring(3, 5);
	}

	/**
	 * The network standard of SIM slot 1 and 2, "" for a slot without an active SIM.
	 */
	public static String[] getNetWorkArray(Context context) {
		String[] standards = new String[] { "", "" };
		try {
			SubscriptionManager sm = (SubscriptionManager) context
					.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			for (int slot = 0; slot < standards.length; slot++) {
				SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
				if (info != null) {
					int type = telephony(context).createForSubscriptionId(info.getSubscriptionId())
							.getDataNetworkType();
					standards[slot] = getStandard(type);
				}
			}
		} catch (RuntimeException e) {
			// no phone-state permission: the slots stay unknown
		}
		return standards;
	}

	private static String getStandard(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "GSM";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "WCDMA";
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "TD-SCDMA";
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "NR";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * This device's first non-loopback IPv4 address, "N/A" when it has none.
	 */
	public static String getLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "N/A";
	}

	/**
	 * The local address this device uses toward the server. A connected datagram socket only picks
	 * the route; nothing is sent.
	 */
	public static String getExternalIP(String server) {
		if (server == null || server.trim().length() == 0) {
			return "N/A";
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(InetAddress.getByName(server.trim()), 8484);
			InetAddress local = socket.getLocalAddress();
			if (local != null && !local.isAnyLocalAddress()) {
				return local.getHostAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "N/A";
	}

	/**
	 * The Wi-Fi RSSI, for example "-55dBm", "N/A" without Wi-Fi.
	 */
	public static String getwifiSingal(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.getConnectionInfo() == null) {
			return "N/A";
		}
		return wifi.getConnectionInfo().getRssi() + "dBm";
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
	}

	/**
	 * The active network's extra info (the APN on a mobile network); null when there is none.
	 */
	public static String getCurrentAPN(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? null : info.getExtraInfo();
	}

	/**
	 * The type name of the mobile network, for example "LTE"; "UNKNOWN" when it has none.
	 */
	public static String getRadioNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || info.getSubtypeName() == null || info.getSubtypeName().length() == 0) {
			return "UNKNOWN";
		}
		return info.getSubtypeName();
	}
}
