/*
 * Integer codes for device categories, assigned consecutively from 0 through 63, plus a separate
 * block from 999 up. DeviceInfo stores one of these as its category, defaulting to DC_Unknown. It
 * keeps the DF_ values in its separate deviceFlag field, which defaults to DF_OtherDevice. Fields
 * in an interface are implicitly public, static and final, so the written static final modifiers
 * add nothing.
 */
package com.pelsavio.diamondring.devicescan.model;

public interface DeviceCategory {
	/**
	 * Zero is both the default category in DeviceInfo and the value clear() restores.
	 */
	static final int DC_Unknown = 0;

	static final int DC_IPCamera = 1;
	static final int DC_Nas = 2;
	static final int DC_Router = 3;
	static final int DC_WindowOS = 4;
	static final int DC_MacOS = 5;
	static final int DC_iOS = 6;
	static final int DC_Printer = 7;
	static final int DC_GameConsole = 8;
	static final int DC_MediaDevice = 9;
	static final int DC_SmartTV = 10;
	static final int DC_DiscPlayer = 11;
	static final int DC_Android = 12;
	static final int DC_WindowsPhone = 13;
	static final int DC_Voip = 14;
	static final int DC_WifiSpeaker = 15;
	static final int DC_iPhone = 16;
	static final int DC_iPad = 17;
	static final int DC_IPStb = 18;
	static final int DC_Phone = 19;
	static final int DC_Switch = 20;
	static final int DC_Firewall = 21;
	static final int DC_RemoteManagement = 22;
	static final int DC_PowerDevice = 23;
	static final int DC_Bridge = 24;
	static final int DC_Terminal = 25;
	static final int DC_ProxyServer = 26;
	static final int DC_LoadBalancer = 27;
	static final int DC_PBX = 28;
	static final int DC_SecurityMisc = 29;
	static final int DC_TerminalServer = 30;
	static final int DC_PDA = 31;
	static final int DC_TelecomMisc = 32;
	static final int DC_MotherBoard = 33;
	static final int DC_EReader = 34;
	static final int DC_SmartPlug = 35;
	static final int DC_AP = 36;
	static final int DC_DirectTV = 37;
	static final int DC_Macbook = 38;
	static final int DC_UverseTV = 39;
	static final int DC_AndroidPhone = 40;
	static final int DC_WirelessThermostat = 41;
	static final int DC_Car = 42;
	static final int DC_SmartHomeController = 43;
	static final int DC_Hub = 44;
	static final int DC_Tablet = 45;
	static final int DC_Xserve = 46;
	static final int DC_iPod = 47;
	static final int DC_Computer = 48;
	static final int DC_DigitalSignage = 49;
	static final int DC_Watch = 50;
	static final int DC_Laptop = 51;
	static final int DC_MobileHotspot = 52;
	static final int DC_UsbStorage = 53;
	static final int DC_Robot = 54;
	static final int DC_JewelryBox = 55;
	static final int DC_AirPurifier = 56;
	static final int DC_WirelessAudioHub = 57;
	static final int DC_WirelessAlarm = 58;
	static final int DC_OfficeDevice = 59;
	static final int DC_SmartLighting = 60;
	static final int DC_VideoRecorder = 61;
	static final int DC_AirConditioner = 62;
	static final int DC_BaseStation = 63;

	/**
	 * These start well above the consecutive block, leaving 64 through 998 unused by any code
	 * here.
	 */
	static final int DC_VirtualDevice = 999;
	static final int DC_Other = 1000;
	/**
	 * The DF_ entries share this int space, but DeviceInfo keeps them in deviceFlag rather than in
	 * category, and clear() resets that flag to DF_OtherDevice.
	 */
	static final int DF_Gateway = 1001;
	static final int DF_SelfPhone = 1002;
	static final int DF_OtherDevice = 1003;
}
