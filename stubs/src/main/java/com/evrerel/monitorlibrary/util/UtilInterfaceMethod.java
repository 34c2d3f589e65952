/*
 * Stand-in for the radio and GPS monitor of the phone's monitor library, a device that is not to
 * be had. Each reading is what Android's TelephonyManager or LocationManager gives in one call,
 * else "N/A" or "--"; it listens to nothing, so removeSignal has nothing to release.
 */
package com.evrerel.monitorlibrary.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class UtilInterfaceMethod {
	private Context context;

	public UtilInterfaceMethod(Context context, String languageCode) {
		this.context = context;
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * "area,cell" of the first two registered cells, for example "1,2,3,4"; null when none.
	 */
	public String getCellInfo() {
		try {
			List<CellInfo> cells = telephony().getAllCellInfo();
			if (cells == null || cells.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 2; i++) {
				String id = "--,--";
				if (i < cells.size() && cells.get(i).getCellIdentity() instanceof CellIdentityLte) {
					CellIdentityLte lte = (CellIdentityLte) cells.get(i).getCellIdentity();
					id = lte.getTac() + "," + lte.getCi();
				} else if (i < cells.size() && cells.get(i).getCellIdentity() instanceof CellIdentityGsm) {
					CellIdentityGsm gsm = (CellIdentityGsm) cells.get(i).getCellIdentity();
					id = gsm.getLac() + "," + gsm.getCid();
				}
				sb.append(i == 0 ? "" : ",").append(id);
			}
			return sb.toString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private <T extends CellSignalStrength> T strength(Class<T> kind) {
		try {
			SignalStrength ss = telephony().getSignalStrength();
			List<T> list = ss == null ? null : ss.getCellSignalStrengths(kind);
			return list == null || list.isEmpty() ? null : list.get(0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getLTESnr() {
		CellSignalStrengthLte lte = strength(CellSignalStrengthLte.class);
		return lte == null ? "N/A" : lte.getRssnr() + "dB";
	}

	public String getSignal() {
		CellSignalStrength any = strength(CellSignalStrength.class);
		return any == null ? "N/A" : any.getDbm() + "dBm";
	}

	public String getGsmSignal() {
		CellSignalStrengthGsm gsm = strength(CellSignalStrengthGsm.class);
		return gsm == null ? "N/A" : gsm.getDbm() + "dBm";
	}

	private Location lastLocation() {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm == null ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * "longitude latitude" of the last GPS fix, "--" without one.
	 */
	public String getGpsCoordinate() {
		Location loc = lastLocation();
		return loc == null ? "--" : loc.getLongitude() + " " + loc.getLatitude();
	}

	/**
	 * The speed of the last GPS fix in km/h, "--" without one.
	 */
	public String getGPSSpeedInfo() {
		Location loc = lastLocation();
		return loc == null || !loc.hasSpeed() ? "--" : UtilsMethod.decFormat2.format(loc.getSpeed() * 3.6) + "km/h";
	}

	/**
	 * Network 1 as a status line shows it: its standard and signal, for example "LTE -95dBm".
	 */
	public String GetNet1() {
		String standard = UtilsMethod.getNetWorkArray(context)[0];
		return ("".equals(standard) ? "N/A" : standard) + " " + getSignal();
	}

	public void removeSignal() {
	}
}
