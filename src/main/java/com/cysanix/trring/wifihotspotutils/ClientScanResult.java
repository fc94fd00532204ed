package com.cysanix.trring.wifihotspotutils;

/**
 * One client found by a hotspot client scan, as handed to FinishScanListener.
 */
public class ClientScanResult {
}
