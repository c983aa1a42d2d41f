/*
 * Turns Wi-Fi credentials into a saved network and asks the system to join it. connectFromText
 * parses either an http link carrying ssid= and pwd= or a WIFI: QR string, and both paths, like
 * direct calls to connect, hand a ConnectTask to the shared thread pool. The task switches Wi-Fi
 * on, waits out the enabling state, replaces any saved entry for the same SSID with a fresh
 * configuration from createConfiguration, and enables it. Success is not reported: the callback
 * set through setCallback hears only failures and unrecognized text. It is called without a null
 * check, so it must be set before either entry point is used.
 */
package cn.synenia.jkf.utils;

import app.utils.ThreadPoolManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.util.List;

/**
 * wifi连接管理类
 */
public class WifiAutoConnectManager {
	private WifiManager wifiManager;
	private ConnectCallback callback;
	private ThreadPoolManager executor;

	/**
	 * Runs on a pool thread because it polls the Wi-Fi state with sleeps; it reads the outer
	 * wifiManager and callback when it runs.
	 */
	private class ConnectTask implements Runnable {
		private String ssid;
		private String password;
		private WifiCipherType cipherType;

		private ConnectTask(String ssid, String password, WifiCipherType cipherType) {
			this.ssid = ssid;
			this.password = password;
			this.cipherType = cipherType;
		}

		@Override
		public void run() {
			// 打开wifi
			boolean isEnabled = ensureWifiEnabled();
			// If Wi-Fi was off and setWifiEnabled returns false, no network is added and the join
			// fails.
			if (isEnabled) {
				// 等待wifi离开WifiManager.WIFI_STATE_ENABLING状态后再执行下面的语句
				while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
					try {
						// 每200毫秒检测一次
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						// An interrupt is only logged, and polling goes on until the state leaves
						// enabling.
						ie.printStackTrace();
					}
				}
				WifiConfiguration wifiConfig = findConfiguredNetwork(ssid);
				if (wifiConfig != null) {
					// 已保存过该网络时，先启用再移除旧的配置
					wifiManager.enableNetwork(wifiConfig.networkId, true);
					// Removing the entry found above means the configuration added next, with the
					// current password and cipher type, takes its place.
					wifiManager.removeNetwork(wifiConfig.networkId);
				}
				wifiConfig = createConfiguration(ssid, password, cipherType);
				// addNetwork returns -1 when the configuration is rejected; enableNetwork with
				// true also asks the system to disable other networks so it joins this one.
				int netId = wifiManager.addNetwork(wifiConfig);
				if (netId != -1 && wifiManager.enableNetwork(netId, true)) {
					return;
				}
			}
			// Reached when Wi-Fi could not be switched on or when adding or enabling the network
			// failed.
			callback.onConnectFail();
		}
	}

	public WifiAutoConnectManager(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		executor = ThreadPoolManager.getInstance();
	}

	/**
	 * 创建一个wifi配置
	 */
	private WifiConfiguration createConfiguration(String ssid, String password, WifiCipherType type) {
		// The allowed bit sets are cleared so that only the bits chosen for the cipher type below
		// end up set. WIFI_CIPHER_INVALID matches no branch, leaving a configuration with just the
		// quoted SSID.
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// Wrapped in double quotes, the same form findConfiguredNetwork compares saved entries
		// against.
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFI_CIPHER_NO_PASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		if (type == WifiCipherType.WIFI_CIPHER_WEP) {
			// An empty WEP password leaves wepKeys[0] unset. A 10-, 26- or 58-digit hex key such
			// as 0123456789 is stored as is; anything else, such as 12345678, is quoted as a text
			// key.
			if (!TextUtils.isEmpty(password)) {
				if (isWepKey(password)) {
					config.wepKeys[0] = password;
				}
				else {
					config.wepKeys[0] = "\"" + password + "\"";
				}
			}
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == WifiCipherType.WIFI_CIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			// hiddenSSID is set so the network can be joined even when it does not broadcast its
			// SSID.
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	/**
	 * WPA is tested before WEP, so "WPA/WEP" maps to WPA. A null or empty value, as in an open
	 * network's code, gives NO_PASS.
	 */
	private WifiCipherType getCipherType(String cap) {
		// Matching covers only all-upper or all-lower forms: "WPA" and "wpa" count, "Wpa" does not
		// and falls through to NO_PASS, as does "nopass".
		if (!TextUtils.isEmpty(cap)) {
			if (cap.contains("WPA") || cap.contains("wpa")) {
				return WifiCipherType.WIFI_CIPHER_WPA;
			}
			else if (cap.contains("WEP") || cap.contains("wep")) {
				return WifiCipherType.WIFI_CIPHER_WEP;
			}
			else {
				return WifiCipherType.WIFI_CIPHER_NO_PASS;
			}
		}
		return WifiCipherType.WIFI_CIPHER_NO_PASS;
	}

	private WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		// Null while Wi-Fi is still coming up: nothing saved to reuse.
		if (list == null) {
			return null;
		}
		for (WifiConfiguration config : list) {
			// Compares against the quoted form that createConfiguration writes, so an ssid of
			// ExampleNet matches a saved SSID of "ExampleNet" in quotes.
			if (config.SSID.equals("\"" + ssid + "\"")) {
				return config;
			}
		}
		return null;
	}

	/**
	 * 判断是否是十六进制的WEP密钥(10、26、58为密钥长度)
	 */
	private boolean isWepKey(String content) {
		int length = content.length();
		final int wep64KeyLen = 10;
		final int wep128KeyLen = 26;
		final int wep256KeyLen = 58;
		// Only the three hex lengths for 64-, 128- and 256-bit WEP keys qualify; a 10-character
		// string containing G is still rejected by the hex pattern.
		if (length == wep64KeyLen || length == wep128KeyLen || length == wep256KeyLen) {
			return content.matches("[0-9A-Fa-f]*");
		}
		return false;
	}

	private boolean ensureWifiEnabled() {
		if (!wifiManager.isWifiEnabled()) {
			// Returns whether the request to turn Wi-Fi on was accepted, not that Wi-Fi is already
			// up; ConnectTask then waits for the enabling state to pass.
			return wifiManager.setWifiEnabled(true);
		}
		return true;
	}

	/**
	 * 从wifi二维码中解析出ssid、password和type，连接wifi
	 * @param text
	 * 形式：WIFI:T:WPA;S:ExampleNet;P:example123;;
	 *      WIFI:T:WEP;S:ExampleNet;P:12345678;;
	 *      WIFI:T:;S:ExampleNet;P:;;
	 */
	public void connectFromText(String text) {
		String ssid;
		String password;
		WifiCipherType type;
		if (text.startsWith("http") && text.matches("^http[\\s\\S]*ssid=[\\s\\S]*&pwd=[\\s\\S]*")) {
			String ssidPart = text.substring(text.indexOf("ssid="));
			ssid = ssidPart.substring(5, ssidPart.indexOf("&"));
			try {
				ssid = URLDecoder.decode(ssid, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			password = text.substring(text.indexOf("pwd=")).substring(4);
			type = (TextUtils.isEmpty(password)) ? WifiCipherType.WIFI_CIPHER_NO_PASS : WifiCipherType.WIFI_CIPHER_WPA;
		}
		else if (text.startsWith("WIFI") || text.startsWith("wifi")) {
			// Each field runs from its tag to the next semicolon:
			// WIFI:T:WPA;S:ExampleNet;P:example123;; yields ssid ExampleNet, password example123
			// and type WPA.
			String ssidPart = text.substring(text.indexOf("S:"));
			ssid = ssidPart.substring(2, ssidPart.indexOf(";"));
			// The password and type fields are optional; a missing one reads as empty.
			String passwordPart = text.contains("P:") ? text.substring(text.indexOf("P:")) : "P:;";
			password = passwordPart.substring(2, passwordPart.indexOf(";"));
			String typePart = text.contains("T:") ? text.substring(text.indexOf("T:")) : "T:;";
			type = getCipherType(typePart.substring(2, typePart.indexOf(";")));
		}
		else {
			callback.onUnrecognized();
			return;
		}
		Log.d("wcmyyy", "ssid: " + ssid);
		connect(ssid, password, type);
	}

	public void connect(String ssid, String password, WifiCipherType type) {
		Log.d("wcm", "type: " + type);
		// Returns at once; the outcome comes later, and only failures reach the callback.
		executor.execute(new ConnectTask(ssid, password, type));
	}

	public enum WifiCipherType {
		WIFI_CIPHER_WEP, WIFI_CIPHER_WPA, WIFI_CIPHER_NO_PASS, WIFI_CIPHER_INVALID
	}

	public void setCallback(ConnectCallback callback) {
		this.callback = callback;
	}

	public interface ConnectCallback {
		/**
		 * 二维码格式无法识别: as a failed join.
		 */
		default void onUnrecognized() {
			onConnectFail();
		}

		/**
		 * Wi-Fi could not be switched on, or the network could not be added or enabled.
		 */
		void onConnectFail();
	}
}
