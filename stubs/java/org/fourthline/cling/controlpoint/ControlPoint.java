// Stand-in for the cling UPnP library (not served): the control point that sends an SSDP search.
package org.fourthline.cling.controlpoint;

public interface ControlPoint {
    /** Searches for all devices; they may answer within mx seconds. */
    void search(int mx);
}
