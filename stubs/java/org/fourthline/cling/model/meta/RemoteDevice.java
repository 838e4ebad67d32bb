// Stand-in for the cling UPnP library (not served): a device found on the network, with the details of its
// description.
package org.fourthline.cling.model.meta;

public class RemoteDevice {
    private final RemoteDeviceIdentity mIdentity;
    private final DeviceDetails mDetails;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceDetails details) {
        mIdentity = identity;
        mDetails = details;
    }

    public RemoteDeviceIdentity getIdentity() {
        return mIdentity;
    }

    /** Null while the description has not been read. */
    public DeviceDetails getDetails() {
        return mDetails;
    }
}
