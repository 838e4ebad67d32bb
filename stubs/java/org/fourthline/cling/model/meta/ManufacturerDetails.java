// Stand-in for the cling UPnP library (not served): manufacturer and manufacturerURL of a device description.
package org.fourthline.cling.model.meta;

import java.net.URI;

public class ManufacturerDetails {
    private final String mManufacturer;
    private final URI mManufacturerURI;

    public ManufacturerDetails(String manufacturer, URI manufacturerURI) {
        mManufacturer = manufacturer;
        mManufacturerURI = manufacturerURI;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public URI getManufacturerURI() {
        return mManufacturerURI;
    }
}
