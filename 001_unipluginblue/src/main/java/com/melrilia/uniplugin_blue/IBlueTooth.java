/*
 * Contract for a Bluetooth helper that scans with a context and scan info, connects by a string
 * and an adapter, and can stop, restart or destroy.
 */
package com.melrilia.uniplugin_blue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public interface IBlueTooth {
    boolean connectBlueTooth(String mac, BluetoothAdapter bluetoothAdapter, Context context);

    int destroy();

    void reStart(Context context);

    void scanBlueTooth(Context context, BTBlueScanInfo scanInfo, IBlueModuleCallback callback);

    void stop();
}
