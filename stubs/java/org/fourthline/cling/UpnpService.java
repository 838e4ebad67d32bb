// Stand-in for the cling UPnP library (not served): the UPnP service the device scan searches through.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;

public interface UpnpService {
    ControlPoint getControlPoint();

    void shutdown();
}
