/*
 * Holds the fields of a UPnP device description, each starting as an empty string. equals,
 * hashCode and toString all cover the same ten fields, so two feedback objects with identical text
 * compare equal and dedupe in hash collections.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.util.Arrays;

class UpnpFeedback {
    String deviceType = "";
    String friendlyName = "";
    String manufacturer = "";
    String manufacturerURL = "";
    String modelDescription = "";
    String modelName = "";
    String modelNumber = "";
    String modelURL = "";
    String serialNumbr = "";
    String UDN = "";

    @Override
    public boolean equals(Object obj) {
        // instanceof makes a null argument return false and lets subclass instances compare equal.
        if (!(obj instanceof UpnpFeedback)) {
            return false;
        }
        UpnpFeedback other = (UpnpFeedback) obj;
        // Each comparison calls equals on the other object's field, so none of its fields may be
        // null.
        if (!other.deviceType.equals(deviceType)) {
            return false;
        } else if (!other.friendlyName.equals(friendlyName)) {
            return false;
        } else if (!other.manufacturer.equals(manufacturer)) {
            return false;
        } else if (!other.manufacturerURL.equals(manufacturerURL)) {
            return false;
        } else if (!other.modelDescription.equals(modelDescription)) {
            return false;
        } else if (!other.modelName.equals(modelName)) {
            return false;
        } else if (!other.modelNumber.equals(modelNumber)) {
            return false;
        } else if (!other.modelURL.equals(modelURL)) {
            return false;
        } else if (!other.serialNumbr.equals(serialNumbr)) {
            return false;
        } else if (!other.UDN.equals(UDN)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] {deviceType, friendlyName, manufacturer, manufacturerURL, modelDescription, modelName, modelNumber, modelURL, serialNumbr, UDN});
    }

    @Override
    public String toString() {
        return "[deviceType:" + deviceType + ", friendlyName:" + friendlyName + ", manufacturer:" + manufacturer + ", manufacturerURL:" + manufacturerURL + ", modelDescription:" + modelDescription + ", modelName:" + modelName + ", modelNumber:" + modelNumber + ", modelURL:" + modelURL + ", serialNumbr:" + serialNumbr + ", UDN:" + UDN + "]";
    }
}
