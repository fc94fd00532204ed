/*
 * Callback that hands over a list of ClientScanResult objects through onFinishScan.
 */
package com.cysanix.trring.wifihotspotutils;

import java.util.ArrayList;

public interface FinishScanListener {
    public void onFinishScan(final ArrayList<ClientScanResult> clients);
}
