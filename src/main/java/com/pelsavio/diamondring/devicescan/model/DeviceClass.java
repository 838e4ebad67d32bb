/*
 * String codes "C0" through "C14" for broad device classes, stored in DeviceInfo's deviceClass
 * field. DCLS_Unknonw is that field's default and the value clear() restores.
 */
package com.pelsavio.diamondring.devicescan.model;

public interface DeviceClass {
	static final String DCLS_Unknonw = "C0";
	static final String DCLS_IPCamera = "C1";
	static final String DCLS_NetworkStorage = "C2";
	static final String DCLS_Router = "C3";
	static final String DCLS_MacPC = "C4";
	static final String DCLS_PC = "C5";
	static final String DCLS_Printer = "C6";
	static final String DCLS_GameDevice = "C7";
	static final String DCLS_Home_Audio_Theater = "C8";
	static final String DCLS_TV = "C9";
	static final String DCLS_Desk_Phone = "C10";
	static final String DCLS_iPhone_iPad_iPod = "C11";
	static final String DCLS_PhonePad = "C12";
	static final String DCLS_SmartHomeDevice = "C13";
	static final String DCLS_NetworkDevice = "C14";
}
