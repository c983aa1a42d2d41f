/*
 * Plain record of one connected client, mapped to JSON keys by Gson annotations and used by
 * ConnectedListAdapter to draw and toggle a row. The three flags the list toggles, lock, speaker
 * and share, have synchronized setters, while their getters read without the lock.
 */
package cn.synenia.jkf.connectedmanager;

import cn.synenia.jkf.connectedmanager.enums.ClientMode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectedUser {
	
	@Expose
	@SerializedName("name")
	public String name = "";
	
	@Expose
	@SerializedName("ip")
	public String ip;
	
	@Expose
	@SerializedName("client")
	public long client;
	
	@Expose
	@SerializedName("clientMode")
	public ClientMode clientMode;
	
	@Expose
	@SerializedName("slide")
	public boolean slide;
	
	/**
	 * -1 is both the starting value and the value resetSlideType restores.
	 */
	@Expose
	@SerializedName("slideType")
	public int slideType = -1;
	
	@Expose
	@SerializedName("checking")
	public boolean checking = false;
	
	@Expose
	@SerializedName("isWirlessTalk")
	public boolean isWirlessTalk = false;
	
	/**
	 * Serialized under the key isLock. It is private, so it is read through isLock() and changed
	 * through setLock.
	 */
	@Expose
	@SerializedName("isLock")
	private boolean isLock = false;
	
	@Expose
	@SerializedName("speaker")
	public boolean speaker = false;
	
	@Expose
	@SerializedName("isShare")
	private boolean isShare = false;
	
	@Expose
	@SerializedName("isReverseMirroring")
	private boolean isReverseMirroring = false;

	@Expose
	@SerializedName("isStop")
	private volatile boolean isStop = false;
	
	/**
	 * Sets only ip, client, mode and slide; the flags keep their field defaults.
	 */
	public ConnectedUser(String ip, long client, ClientMode clientMode, boolean slide) {
		super();
		this.ip = ip;
		this.client = client;
		this.clientMode = clientMode;
		this.slide = slide;
	}
	
	public String getName() {
		return name;
	}

	public long getClient() {
		return client;
	}

	public String getIp() {
		return ip;
	}

	public ClientMode getClientMode() {
		return clientMode;
	}

	public boolean isSlide() {
		return slide;
	}

	public int getSlideType() {
		return slideType;
	}

	public boolean isWirlessTalk() {
		return isWirlessTalk;
	}

	public boolean isChecking() {
		return checking;
	}

	public void setChecking(boolean checking) {
		this.checking = checking;
	}

	public void setWirlessTalking(boolean wirlessTalking) {
		this.isWirlessTalk = wirlessTalking;
	}

	public void setReverseMirroring(boolean reverseMirroring) {
		this.isReverseMirroring = reverseMirroring;
	}

	public boolean isLock() {
		return isLock;
	}
	
	public synchronized void setLock(boolean lock) {
		this.isLock = lock;
	}
	
	public boolean isSpeaker() {
		return speaker;
	}
	
	public synchronized void setSpeaker(boolean speaker) {
		this.speaker = speaker;
	}
	
	public synchronized void setShare(boolean share) {
		this.isShare = share;
	}
	
	public boolean isShare() {
		return isShare;
	}
	
	public boolean isReverseMirroring() {
		return isReverseMirroring;
	}

	public void setSlideType(int slideType) {
		this.slideType = slideType;
	}

	/**
	 * Restores slideType to -1 and marks the user as checking in one call, without the lock the
	 * other setters take.
	 */
	public void resetSlideType() {
		slideType = -1;
		checking = true;
	}
}
