/*
 * The uni-app host's part, and no more, for the BlueUtilModule of the part chosen at build time
 * (-Dpart=001 or 002), under Robolectric as the Android host: an Activity, a WXSDKInstance on it,
 * the module with mWXSDKInstance set, then each JS method called as a page would. Inputs:
 *   -Dpermission=grant|deny  the user's answer to the permission request (grant)
 *   -Ddevices=MAC/bonded|new/name;...  what discovery finds (name optional)
 *   -Dmac=MAC -Djob=FILE  the printer to connect to and the print job (JSON) to print on it
 * It prints every value that reaches the page's callbacks, each toast and what reached the printer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melrilia.uniplugin_blue.BTClient;
import com.melrilia.uniplugin_blue.BlueUtilModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlueUtilModule module = new BlueUtilModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);

        module.checkKeyBoard(page("checkKeyBoard"));

        boolean granted = !"deny".equals(System.getProperty("permission"));
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        module.searchBlueTooth(page("searchBlueTooth"));
        if (granted) {
            for (String found : System.getProperty("devices", "").split(";")) {
                if (!found.isEmpty()) {
                    String[] parts = found.split("/", 3);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(parts[0]);
                    shadowOf(device).setBondState(parts.length > 1 && parts[1].equals("bonded")
                            ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
                    shadowOf(device).setName(parts.length > 2 ? parts[2] : null);
                    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } else {
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            int[] denied = new int[PERMISSIONS.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            Robolectric.buildActivity(PermissionActivity.class, request).setup().get()
                    .onRequestPermissionsResult(1, PERMISSIONS, denied);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        String mac = System.getProperty("mac", "");
        JSONObject params = new JSONObject();
        params.put("mac", mac);
        module.connectBlueTooth(params, page("connectBlueTooth"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            try {
                InputStream in = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                        .createRfcommSocketToServiceRecord(UUID.fromString(BTClient.MY_UUID)))
                        .getOutputStreamSink();
                for (int b = in.read(); b != -1; b = in.read()) {
                    printed.write(b);
                }
            } catch (Exception notConnected) {
                // nothing reaches a printer that was never connected
            }
        });
        printer.setDaemon(true);
        printer.start();
        String job = System.getProperty("job");
        if (job != null) {
            module.printBarCode(JSON.parseObject(new String(Files.readAllBytes(Paths.get(job)), "UTF-8")), page("printBarCode"));
        }
        module.destroyScan(page("destroyScan"));
        printer.join(2000);
        System.out.print("printer received:\n" + printed.toString("GB2312"));
    }

    private static JSCallback page(String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + " -> (kept alive) " + data);
            }
        };
    }
}
