package com.melrilia.uniplugin_blue;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Each JS method of the BlueUtilModule of the part under test (001 or 002), called as a page would. */
@RunWith(RobolectricTestRunner.class)
public class BlueUtilModuleTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    private final List<String> answers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(String.valueOf(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add("kept " + data);
        }
    };
    private Activity activity;
    private BlueUtilModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new BlueUtilModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @Test
    public void checkKeyBoardAnswersWhetherThereIsAMenuKey() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        module.checkKeyBoard(callback);
        assertEquals(asList("{\"data\":false}"), answers);
    }

    @Test
    public void grantedSearchReportsEachFoundDeviceThenTheEnd() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        module.searchBlueTooth(callback);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());

        found(adapter.getRemoteDevice(MAC), "Printer", BluetoothDevice.BOND_BONDED);
        found(adapter.getRemoteDevice("66:77:88:99:AA:BB"), null, BluetoothDevice.BOND_NONE);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("kept {\"data\":{\"address\":\"00:11:22:33:44:55\",\"bonded\":true,\"name\":\"Printer\"}}",
                "kept {\"data\":{\"address\":\"66:77:88:99:AA:BB\",\"bonded\":false}}",
                "kept {\"data\":true}"), answers);
    }

    private void found(BluetoothDevice device, String name, int bondState) {
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    @Config(shadows = TurningOnAdapter.class)
    public void searchWithTheAdapterOffDiscoversOnceTheAdapterIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        module.searchBlueTooth(callback);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
    }

    /** An adapter that, as on a device, is only turning on when enable() returns and refuses discovery until it is on. */
    @Implements(BluetoothAdapter.class)
    public static class TurningOnAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            return getState() == BluetoothAdapter.STATE_ON && super.startDiscovery();
        }
    }

    @Test
    public void deniedSearchShowsItsToastAndDoesNotScan() {
        module.searchBlueTooth(callback);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionActivity dialog = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        int denied = PackageManager.PERMISSION_DENIED;
        dialog.onRequestPermissionsResult(1, PERMISSIONS, new int[]{denied, denied, denied, denied});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("你已拒绝权限申请且不再提示，请在设置中开放蓝牙和定位权限", ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void connectAnswersWhetherThePrinterPortOpened() {
        module.connectBlueTooth(mac(MAC), callback);
        module.connectBlueTooth(mac(""), callback);
        module.connectBlueTooth(mac("xyz"), callback);
        assertEquals(asList("{\"data\":true}", "{\"data\":false}", "{\"data\":false}"), answers);
    }

    @Test
    public void printSendsEachItemThenPrintsTheCopies() throws IOException {
        module.connectBlueTooth(mac(MAC), null);
        module.printBarCode(JSON.parseObject("{'ODKTable1':[{'FPrintCount':'2'}],'ODKTable2':["
                + "{'FType':'1','FXdata':'10','FYdata':'10','FHeight':'40','FNarrow':'2','FWide':'4','FBindData':'BC-1'},"
                + "{'FType':'2','FXdata':'10','FYdata':'60','FWidth':'6','FMode':'true','FBindData':'QR-1'},"
                + "{'FType':'3','FXdata':'10','FYdata':'120','FXMultiplication':'1','FYMultiplication':'2','FBindData':'品名'}]}"),
                callback);

        String qrCode = "001".equals(System.getProperty("plugin.part"))
                ? "QRCODE 10,60,30%,6,A,0,M1,S7,\"QR-1\"\r\n"
                : "QRCODE 10,60,M,6,A,0,M1,S2,\"QR-1\"\n";
        assertEquals("CLS\r\nBARCODE 10,10,\"128\",40,1,0,2,4,\"BC-1\"\r\n" + qrCode
                + "TEXT 10,120,\"Font001\",0,1,2,\"品名\"\nPRINT 1,2\r\nCLS\r\n", printed());
        assertEquals(asList("打印成功"), answers);
    }

    @Test
    public void pageSettingsDecideWhetherAndHowOftenToPrint() throws IOException {
        module.connectBlueTooth(mac(MAC), null);
        module.printBarCode(JSON.parseObject("{'ODKTable1':[{'FPrintCount':''}],'ODKTable2':[]}"), callback);
        assertEquals("CLS\r\nPRINT 1,1\r\nCLS\r\n", printed());
        module.printBarCode(JSON.parseObject("{'ODKTable2':[]}"), callback);
        assertEquals("CLS\r\nPRINT 1,1\r\nCLS\r\n", printed());
        module.printBarCode(JSON.parseObject("{'ODKTable1':[{'FPrintCount':'1'},{'FPrintCount':'1'}],'ODKTable2':[]}"), callback);
        assertEquals("CLS\r\nCLS\r\n", printed());
        assertEquals(asList("打印成功", "蓝牙打印模板数据表头有问题，无法打印"), answers);
    }

    @Test
    public void destroyScanClosesThePortAndAnswersFalse() throws IOException {
        module.connectBlueTooth(mac(MAC), null);
        module.destroyScan(callback);
        assertEquals(asList("{\"data\":false}"), answers);
        assertFalse(printerSocket().isConnected());
    }

    @Test
    public void activityStopClosesThePort() throws IOException {
        module.connectBlueTooth(mac(MAC), null);
        module.onActivityStop();
        assertFalse(printerSocket().isConnected());
    }

    @Test
    public void activityDestroyClosesThePortAndEndsTheSearchReports() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        module.searchBlueTooth(callback);
        module.connectBlueTooth(mac(MAC), null);
        module.onActivityDestroy();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(answers.isEmpty());
        assertFalse(printerSocket().isConnected());
    }

    private static JSONObject mac(String mac) {
        JSONObject params = new JSONObject();
        params.put("mac", mac);
        return params;
    }

    private static BluetoothSocket printerSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString(BTClient.MY_UUID));
    }

    /** What reached the printer's end of the socket since the last look. */
    private static String printed() throws IOException {
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "GB2312");
    }
}
