/*
 * Contract for a Bluetooth helper that scans with a context and scan info, connects by a string
 * and an adapter, and can stop, restart or destroy.
 */
package com.melrilia.uniplugin_blue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public interface IBlueTooth {
    boolean connectBlueTooth(String paramString, BluetoothAdapter paramBluetoothAdapter, Context paramContext);

    int destroy();

    void reStart(Context paramContext);

    void scanBlueTooth(Context paramContext, BTBlueScanInfo paramBTBlueScanInfo, IBlueModuleCallback paramIBlueModuleCallback);

    void stop();
}
