/*
 * Connects the phone to the Wi-Fi network given at construction. access2Wifi turns Wi-Fi on if
 * needed and looks for a saved configuration with the same quoted SSID. It either adds a new
 * configuration or rewrites the saved one's key, then asks WifiManager to switch to that network.
 * getKeyMgmtType supplies the key-management value from the encryption name.
 */
package com.briririo.remote.tool;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiOperator {

	private Context mContext;
	private WifiManager wm;
	private String mSSID, mPassword;
	
	/**
	 * 构造方法
	 */
	public WifiOperator(Context context, String SSID, String password) {
		mContext = context;
		mSSID = SSID;
		mPassword = password;
		wm = (WifiManager) mContext.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	/***
	 * 接入
	 * 
	 * @param type 加密类型
	 * @return 已连接到该网络时返回1，否则返回0
	 */
	public int access2Wifi(String type) {
		// The request is skipped while Wi-Fi is already turning on. Enabling is asynchronous, so
		// the calls below may run before Wi-Fi is up.
		if (!wm.isWifiEnabled() && WifiManager.WIFI_STATE_ENABLING != wm.getWifiState()) {
			wm.setWifiEnabled(true);
		}
		// WifiManager keeps SSIDs and passphrases in double quotes, so the comparisons and the new
		// configuration both use the quoted form.
		String sSSID = "\"" + mSSID + "\"";
		String sKey = "\"" + mPassword + "\"";
		int encryptionType = getKeyMgmtType(type);
		WifiConfiguration wifiConfiguration = null;
		List<WifiConfiguration> networklist = wm.getConfiguredNetworks();
		boolean isConfigured = false;
		int netID = -1;
		// The search runs from the end of the list and stops at the first match. A null list
		// counts as empty, which leads to a new configuration.
		for (int i = (networklist != null ? networklist.size() : 0) - 1; i >= 0; i--) {
			wifiConfiguration = networklist.get(i);
			if (wifiConfiguration.SSID.equals(sSSID)) {
				netID = wifiConfiguration.networkId;
				isConfigured = true;
				break;
			}
		}
		if (!isConfigured) {
			wifiConfiguration = new WifiConfiguration();
			wifiConfiguration.SSID = sSSID;
			wifiConfiguration.allowedKeyManagement.set(encryptionType);
			if (encryptionType != WifiConfiguration.KeyMgmt.NONE)
				wifiConfiguration.preSharedKey = sKey;
			else if ("WEP".equals(type))
				wifiConfiguration.wepKeys[0] = sKey;
			wifiConfiguration.hiddenSSID = false;
			wifiConfiguration.priority = 30;
			wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			wifiConfiguration.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.NONE);
			wifiConfiguration.allowedProtocols
					.set(WifiConfiguration.Protocol.WPA);
			wifiConfiguration.allowedProtocols
					.set(WifiConfiguration.Protocol.RSN);
			// addNetwork returns -1 on failure; in that case nothing is saved and no connection is
			// attempted.
			netID = wm.addNetwork(wifiConfiguration);
			if (netID != -1)
				wm.saveConfiguration();
		} else {
			WifiInfo curConnection = wm.getConnectionInfo();
			// When already connected to this SSID, the method returns 1 without touching the
			// configuration or the connection.
			if (curConnection != null && sSSID.equals(curConnection.getSSID())) {
				return 1;
			} else {
				// Only key management and the key are rewritten; the saved network's other
				// settings stay as they were.
				wifiConfiguration.allowedKeyManagement.set(encryptionType);
				if (encryptionType != WifiConfiguration.KeyMgmt.NONE)
					wifiConfiguration.preSharedKey = sKey;
				else if ("WEP".equals(type))
					wifiConfiguration.wepKeys[0] = sKey;
				wm.updateNetwork(wifiConfiguration);
			}
		}
		if (netID != -1) {
			wm.disconnect();
			// Passing true disables the other configured networks so the device tries this one.
			// The method still returns 0, because the connection completes later.
			wm.enableNetwork(netID, true);
		}

		return 0;
	}

	/**
	 * Maps the encryption name to a KeyMgmt value; null or unlisted names give 0, which is
	 * KeyMgmt.NONE, so no key is set. WEP is NONE too, with its key as WEP key 0. WPA-PSK and
	 * WPA2-PSK both map to WPA_PSK.
	 */
	private int getKeyMgmtType(String type) {
		int result = 0;
		if (type != null) {
			if ("WEP".equals(type))
				result = WifiConfiguration.KeyMgmt.NONE;
			else if ("WPA-PSK".equals(type))
				result = WifiConfiguration.KeyMgmt.WPA_PSK;
			else if ("WPA2-PSK".equals(type))
				result = WifiConfiguration.KeyMgmt.WPA_PSK;
			else if ("EAP".endsWith(type))
				result = WifiConfiguration.KeyMgmt.WPA_EAP;
		}
		return result;
	}
}
