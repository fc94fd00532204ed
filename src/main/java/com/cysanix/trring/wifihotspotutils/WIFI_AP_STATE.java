/*
 * Five access-point states; the declaration order fixes each constant's ordinal.
 */
package com.cysanix.trring.wifihotspotutils;

public enum  WIFI_AP_STATE {
    WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
}
