/*
 * Two states for the vulnerability flag in DeviceInfo, which starts at NONE.
 */
package com.pelsavio.diamondring.devicescan.model;

public enum VulnerbilityInfo {
  NONE,
  TCP_445_OPEN
}
