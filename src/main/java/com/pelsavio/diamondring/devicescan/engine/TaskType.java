/*
 * Lists the scan task kinds, which are None and HostName.
 */
package com.pelsavio.diamondring.devicescan.engine;

enum TaskType {
    None,
    HostName,
}
