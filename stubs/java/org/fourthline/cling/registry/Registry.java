// Stand-in for the cling UPnP library (not served): the registry handed to RegistryListener calls. Nothing reads
// it, so it has no members.
package org.fourthline.cling.registry;

public interface Registry {
}
