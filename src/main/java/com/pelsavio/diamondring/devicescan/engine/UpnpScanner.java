/*
 * Discovers UPnP devices on the local network through the Cling control point and reports each
 * one's description fields to a server as JSON. A scan shuts down any earlier shared UpnpService
 * and starts a new one with this object as the registry listener. It then issues a search and
 * starts a raw SSDP scan through a fresh UpnpServiceUtil. Each remote device the registry reports
 * is stored by host IP in mUpnpFeedback and sent at once. mFeedbackDeviceSet records the IPs
 * already sent, so doUpnpQuery later resends only those skipped because no MAC was found, then
 * asks UpnpServiceUtil to send its raw results.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.json.JSONException;
import org.json.JSONObject;

class UpnpScanner extends ScannerBase implements RegistryListener {
	private final static String TAG = "UpnpScanner";
	/**
	 * Static, so all scanner instances share one UPnP service; doScan shuts down the previous one
	 * before replacing it.
	 */
	private static UpnpService mUpnpService;
	private final Pattern mSchemaPartPtn = Pattern.compile("");
	private final Pattern mAuthPtn = Pattern.compile("");
	private String serverUrl = "";
	private UpnpServiceUtil mUpnpServiceUtil;
	/**
	 * Feedback keyed by device host IP; the first device reported for an IP is kept, and later
	 * ones with the same host are only logged.
	 */
	private HashMap<String, UpnpFeedback> mUpnpFeedback = new HashMap<>();
	/**
	 * IPs whose feedback has reached queryServer; an IP is added only after a MAC address was
	 * found for it.
	 */
	private Set<String> mFeedbackDeviceSet = new HashSet<>();

	UpnpScanner(DeviceScanUtil util) {
		super(util);
		// The server address is read once here, so later changes to the util's server are not seen
		// by this scanner.
		serverUrl = util.getDrServer() + "";
	}

	@Override
	public void scan() {
		doScan();
	}

	private void doScan() {

		Logger.i(TAG, "UPnP start to search");

		// Clearing both collections lets every device be reported again on a new scan.
		mUpnpFeedback.clear();
		mFeedbackDeviceSet.clear();

		// Only one service, with this scanner as its listener, runs at a time; the old one is shut
		// down before the new one is built.
		if (mUpnpService != null) {
			mUpnpService.shutdown();
		}
		AndroidUpnpServiceConfiguration configuration = new AndroidUpnpServiceConfiguration();
		mUpnpService = new UpnpServiceImpl(configuration, this);
		// Cling's search takes an MX value in seconds, here 15; devices that answer arrive later
		// through remoteDeviceAdded.
		mUpnpService.getControlPoint().search(15);

		// A failure here is only logged and leaves mUpnpServiceUtil null, so doUpnpQuery skips the
		// raw query while Cling discovery carries on.
		try {
			if (mUpnpServiceUtil != null) {
				mUpnpServiceUtil.close();
			}
			mUpnpServiceUtil = new UpnpServiceUtil(this);
			mUpnpServiceUtil.scan();
		} catch (Exception e) {
			Logger.e(TAG, "UpnpServiceUtil initialize failed:" + e.toString());
			mUpnpServiceUtil = null;
		}

	}

	/**
	 * Second pass over the devices found so far: it retries those whose MAC lookup failed at
	 * discovery, then sends the raw SSDP results.
	 */
	void doUpnpQuery() {

		for(Map.Entry<String,UpnpFeedback> entry: mUpnpFeedback.entrySet()){

			String deviceIP = entry.getKey();

			if(mFeedbackDeviceSet.contains(deviceIP) == false) {

				String clientMac = mDSUtil.getMacAddress(deviceIP);
				UpnpFeedback feedback = entry.getValue();

				if(deviceIP.length() == 0 || clientMac.length() == 0){
					Logger.e(TAG, "can not get mac address:" + deviceIP + clientMac);
				}else{
					queryUpnp(deviceIP, feedback);
				}
			}else{
				Logger.i(TAG, "this device is already feedback:" + deviceIP);
			}
		}

		if(mUpnpServiceUtil != null) {
			mUpnpServiceUtil.queryRawUpnp();
		}
	}

	@Override
	public void afterShutdown() {
	}

	@Override
	public void beforeShutdown(Registry registry) {
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}

	/**
	 * Called by Cling's registry for each newly found remote device; each null check below logs
	 * and drops a device with missing parts.
	 */
	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {

		if(device == null){
			Logger.e(TAG, "remote device null");
			return;
		}

		URL deviceURL = device.getIdentity().getDescriptorURL();
		if(deviceURL == null) {
			Logger.e(TAG, "deviceURL is null");
			return;
		}

		DeviceDetails deviceDetails = device.getDetails();
		if(deviceDetails == null) {
			Logger.e(TAG, "device details is null");
			return;
        }

        String deviceIP = deviceURL.getHost();
		if(deviceIP == null || deviceIP.length() == 0){
			Logger.e(TAG, "host is null");
			return;
		}

		String manufacturer = deviceDetails.getManufacturerDetails().getManufacturer();
		String modelName = deviceDetails.getModelDetails().getModelName();
		String friendlyName = deviceDetails.getFriendlyName();

		Logger.i(TAG , String.format(Locale.getDefault(),
                "", deviceIP, manufacturer, modelName, friendlyName));

		// Only the first device seen for an IP is stored and sent, so a second UPnP device on the
		// same host is ignored here.
		if(mUpnpFeedback.containsKey(deviceIP) == false){

			UpnpFeedback feedback = new UpnpFeedback();
			feedback.deviceType = "";

			// Each field is set only when the description has it; otherwise it keeps
			// UpnpFeedback's own default.
			if(deviceDetails.getFriendlyName() != null)
				feedback.friendlyName = deviceDetails.getFriendlyName();

			if(deviceDetails.getManufacturerDetails().getManufacturer() != null)
				feedback.manufacturer = deviceDetails.getManufacturerDetails().getManufacturer();

			if(deviceDetails.getManufacturerDetails().getManufacturerURI() != null)
				feedback.manufacturerURL = deviceDetails.getManufacturerDetails().getManufacturerURI().toString();

			if(deviceDetails.getModelDetails().getModelDescription() != null)
				feedback.modelDescription = deviceDetails.getModelDetails().getModelDescription();

			if(deviceDetails.getModelDetails().getModelName() != null)
				feedback.modelName = deviceDetails.getModelDetails().getModelName();

			if(deviceDetails.getModelDetails().getModelNumber() != null)
				feedback.modelNumber = deviceDetails.getModelDetails().getModelNumber();

			if(deviceDetails.getModelDetails().getModelURI() != null)
				feedback.modelURL = deviceDetails.getModelDetails().getModelURI().toString();

			if(deviceDetails.getSerialNumber() != null)
				feedback.serialNumbr = deviceDetails.getSerialNumber();

			feedback.UDN = "";

			mUpnpFeedback.put(deviceIP, feedback);
			queryUpnp(deviceIP, feedback);
		}else{
			Logger.i(TAG, "this device is already sent to server:" + deviceIP);
		}
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception e) {
		Logger.e(TAG, "remoteDeviceDiscoveryFailed" + e.toString());
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

	/**
	 * Builds one JSON report from the feedback, the IP and a MAC looked up now; with no MAC the IP
	 * is not marked, so doUpnpQuery can retry it.
	 */
	private void queryUpnp(String deviceIP, UpnpFeedback feedback){

		String clientMac = mDSUtil.getMacAddress(deviceIP);

		if(deviceIP.length() == 0 || clientMac.length() == 0){
			Logger.e(TAG, "[queryServer] do not get upnp ip or mac:" + deviceIP);
			return;
		}

		try {
			// The IP is marked before the JSON is built, so a JSONException still counts the
			// device as sent.
			mFeedbackDeviceSet.add(deviceIP);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("dev_ip", deviceIP);
			jsonObject.put("dev_mac", clientMac);

			jsonObject.put("deviceType", feedback.deviceType);
			jsonObject.put("friendlyName", feedback.friendlyName);
			jsonObject.put("manufacturer", feedback.manufacturer);
			jsonObject.put("manufacturerURL", feedback.manufacturerURL);
			jsonObject.put("modelDescription", feedback.modelDescription);
			jsonObject.put("modelName", feedback.modelName);
			jsonObject.put("modelNumber", feedback.modelNumber);
			jsonObject.put("modelURL", feedback.modelURL);
			jsonObject.put("serialNumber", feedback.serialNumbr);
			jsonObject.put("", feedback.UDN);

			mDSUtil.queryServer("", serverUrl, jsonObject, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
