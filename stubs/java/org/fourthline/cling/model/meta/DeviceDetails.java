// Stand-in for the cling UPnP library (not served): the details from a device description; absent ones are null.
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    private final String mFriendlyName;
    private final ManufacturerDetails mManufacturerDetails;
    private final ModelDetails mModelDetails;
    private final String mSerialNumber;

    /**
     * Only these four; cling's DeviceDetails also has others such as the presentation URI and UPC.
     */
    public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails,
            String serialNumber) {
        mFriendlyName = friendlyName;
        mManufacturerDetails = manufacturerDetails;
        mModelDetails = modelDetails;
        mSerialNumber = serialNumber;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return mManufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return mModelDetails;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
