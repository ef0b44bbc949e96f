/*
 * The RFID library's start, under Robolectric as the Android host: BTBlueTooth connects to the
 * reader at -Dmac (the UHF reader stand-in, seeing the tags -Dtags=EPC,EPC,... in hex), scans every
 * antenna in turn with a BTBlueScanInfo, prints each tag list that reaches the callback, then stops
 * and destroys the scan.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.melrilia.uniplugin_blue.BTBlueScanInfo;
import com.melrilia.uniplugin_blue.BTBlueTooth;
import com.melrilia.uniplugin_blue.BTClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uhfreader.UhfReader;

@RunWith(RobolectricTestRunner.class)
public class RfidExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String mac = System.getProperty("mac", "00:11:22:33:44:55");
        BluetoothDevice reader = adapter.getRemoteDevice(mac);
        shadowOf(reader).setCreatedBond(true);
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString(BTClient.MY_UUID));
        String[] tags = System.getProperty("tags", "").split(",");
        shadowOf(socket).setOutputStream(new UhfReader(shadowOf(socket).getInputStreamFeeder(), tags));

        BTBlueTooth blueTooth = new BTBlueTooth();
        System.out.println("connectBlueTooth -> " + blueTooth.connectBlueTooth(mac, adapter, context)
                + " (toast: " + ShadowToast.getTextOfLatestToast() + ")");

        CountDownLatch oneRound = new CountDownLatch(4);
        BTBlueScanInfo scanInfo = new BTBlueScanInfo(1000, 0, 4, 1, 1, 1, 1);
        blueTooth.scanBlueTooth(context, scanInfo, list -> {
            System.out.println("callback -> " + list);
            oneRound.countDown();
        });
        oneRound.await(10, TimeUnit.SECONDS);
        blueTooth.stop();
        System.out.println("destroy -> " + blueTooth.destroy());
    }
}
