/*
 * Mutable record of one scanned device, read and written through getters and setters. Every string
 * field starts empty rather than null, and category, class and flag start at their unknown or
 * other codes. clear() returns the object to those defaults. Only classes in the same package can
 * set the device id.
 */
package com.pelsavio.diamondring.devicescan.model;

public class DeviceInfo {

	private String deviceId = "";       // id of device
	private int category = DeviceCategory.DC_Unknown;        // predefined number
	private String deviceClass = DeviceClass.DCLS_Unknonw; // predefined string
	private String vendor = ""; 	  // vendor of device
	private String model = "";           // model of device
	private String ipAdder = "";          // ip address of device
	private String friendlyName = "";     // friendly name of device
	private String hostName = "";        // host name of device
	private String macAddr = "";         // mac address of device
	/**
	 * Defaults to NONE and is exposed as getVulFlag and setVulFlag.
	 */
	private VulnerbilityInfo vulData = VulnerbilityInfo.NONE; // opened port 445 or not
	private int deviceFlag = DeviceCategory.DF_OtherDevice;

	public String getDeviceId() {
		return deviceId;
	}

	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(String deviceClass) {
		this.deviceClass = deviceClass;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getIpAdder() {
		return ipAdder;
	}

	public void setIpAdder(String ipAdder) {
		this.ipAdder = ipAdder;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public int getDeviceFlag() {
		return deviceFlag;
	}

	public void setDeviceFlag(int deviceFlag) {
		this.deviceFlag = deviceFlag;
	}

	public VulnerbilityInfo getVulFlag() {
		return vulData;
	}

	public void setVulFlag(VulnerbilityInfo vulInfo) {
		this.vulData = vulInfo;
	}

	/**
	 * Resets every field except vulData, which keeps its last value on a reused object.
	 */
	public void clear() {
		setMacAddr("");
		setIpAdder("");
		setHostName("");
		setFriendlyName("");
		setCategory(DeviceCategory.DC_Unknown);
		setDeviceClass(DeviceClass.DCLS_Unknonw);
		setDeviceId("");
		setModel("");
		setVendor("");
		setDeviceFlag(DeviceCategory.DF_OtherDevice);
	}

	/**
	 * Omits deviceId and deviceFlag.
	 */
	@Override
	public String toString() {
		return "[" + "ip:" + this.getIpAdder() + ", mac:" + this.getMacAddr()
				+ ", vendor:" + this.getVendor() + ", host:" + this.getHostName()
				+ ", friendlyname:" + this.getFriendlyName() + ", category:" + this.getCategory()
				+ ", deviceclass:" + this.getDeviceClass() + ", model:" + this.getModel()
				+ ", vul:" + this.getVulFlag() + "]";
	}

	/**
	 * Hashes the MAC address alone, so macAddr must not be null. equals is inherited from Object,
	 * so two instances with the same MAC still count as distinct in hash-based collections.
	 */
	@Override
	public int hashCode() {
		return macAddr.hashCode();
	}
}
