// Stand-in for the cling UPnP library (not served): where a found device's description is.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {
    private final URL mDescriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) {
        mDescriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return mDescriptorURL;
    }
}
