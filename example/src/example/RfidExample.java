/*
 * The RFID library's start, under Robolectric as the Android host: BTBlueTooth connects to the
 * reader at -Dmac (the UHF reader stand-in, seeing the tags -Dtags=EPC,EPC,... in hex), scans every
 * antenna in turn with a BTBlueScanInfo and prints each tag list that reaches the callback. After the
 * first round it stops and restarts the scan, prints the next round's lists, then destroys the
 * running scan, which closes the connection.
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import uhfreader.ReaderSocket;
import uhfreader.UhfReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocket.class)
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
        ReaderSocket.attach(socket, new UhfReader(tags));

        BTBlueTooth blueTooth = new BTBlueTooth();
        System.out.println("connectBlueTooth -> " + blueTooth.connectBlueTooth(mac, adapter, context)
                + " (toast: " + ShadowToast.getTextOfLatestToast() + ")");

        Semaphore lists = new Semaphore(0);
        BTBlueScanInfo scanInfo = new BTBlueScanInfo(1000, 0, 4, 1, 1, 1, 1);
        blueTooth.scanBlueTooth(context, scanInfo, list -> {
            System.out.println("callback -> " + list);
            lists.release();
        });
        lists.tryAcquire(4, 10, TimeUnit.SECONDS);
        blueTooth.stop();
        lists.drainPermits();
        System.out.println("stop, reStart");
        blueTooth.reStart(context);
        lists.tryAcquire(4, 10, TimeUnit.SECONDS);
        System.out.println("destroy -> " + blueTooth.destroy());
    }
}
