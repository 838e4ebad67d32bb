// Stand-in for the cling UPnP library (not served): a device this app would publish. It publishes none, so the
// class only names the type in RegistryListener.
package org.fourthline.cling.model.meta;

public class LocalDevice {
}
