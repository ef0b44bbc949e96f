/*
 * Gives a Weex JavaScript page Bluetooth label printing: it scans for nearby devices, connects to
 * one by MAC address through a TSCActivity instance, turns a JSON label description into printer
 * commands, and closes the port on request or when the host activity stops or is destroyed.
 * Scanning goes through a permission request whose grant callback starts discovery. A broadcast
 * receiver then pushes each found device, and the end of discovery, back through the callback
 * saved by the search call. Connecting comes before printing, since printing only writes to the
 * shared tscActivity port.
 */
package com.melrilia.uniplugin_blue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class BlueUtilModule extends WXModule {
    /**
     * Set from the Weex instance by checkKeyBoard and searchBlueTooth. The permission request and
     * startScan depend on it, so startScan does nothing until a search call has filled it.
     */
    private Context mContext;
    /**
     * Fetched on the first startScan and then kept. It stays null on a device without Bluetooth,
     * and every later adapter step checks for null.
     */
    private BluetoothAdapter mBlueToothAdapter;
    /**
     * Becomes true only in the permission grant callback, and startScan refuses to run while it is
     * false.
     */
    private boolean bluePermsFlag = false; //蓝牙权限是否开启
    /**
     * Set once discovery has started, so later startScan calls skip registering mReceiver again.
     * Discovery itself is still restarted on each call. onActivityDestroy unregisters mReceiver
     * and clears it.
     */
    private boolean scanFlag=false;
    /**
     * Set when discovery could not start because the adapter was still turning on; mReceiver then
     * starts it once the adapter is on.
     */
    private boolean pendingScanFlag=false;
    /**
     * One printer connection shared by connect, print, close and the lifecycle hooks. Its
     * IsConnected field is read back after opening and closing to report the result.
     */
    private com.example.tscdll.TSCActivity tscActivity = new com.example.tscdll.TSCActivity();
    /**
     * Saved by searchBlueTooth and invoked with keep-alive from mReceiver, so one JavaScript
     * callback receives every found device and the discovery-finished signal.
     */
    private JSCallback mSearchJSCallback;
    /**
     * Replies {"data": true|false}, telling whether the device has a permanent hardware menu key.
     */
    @JSMethod(uiThread = true)
    public void checkKeyBoard(JSCallback callback) {
        Log.e("TAG", "checkKeyboard--");
        mContext = mWXSDKInstance.getContext();

        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();

        JSONObject data = new JSONObject();
        data.put("data", hasMenuKey);
        callback.invoke(data);
    }

    @JSMethod(uiThread = true)
    public void searchBlueTooth(JSCallback callback) {
        Log.e("TAG", "searchBlueTooth--");
        mContext = mWXSDKInstance.getContext();
        // Stored before the permission request because results arrive later through mReceiver, not
        // from this call.
        mSearchJSCallback = callback;

        // The grant callback sets the flag and starts discovery on the first search. Once
        // granted, later searches start discovery directly without asking again, so that it is
        // started once per search.
        if (bluePermsFlag) {
            // 权限获取成功
            startScan();
        } else {
            // 检查蓝牙权限
            requestPermissions();
        }
    }

    /**
     * Expects params such as {"mac": "..."}. It replies {"data": connected} only when a callback
     * is given.
     */
    @JSMethod(uiThread = false)
    public void connectBlueTooth(JSONObject params, JSCallback callback) {
        Log.e("TAG", "connectBlueTooth--" + params);
        String mac = params.getString("mac");
        tscActivity.openport_without_security(mac);
        // Connection success is read from the field after the open call, not from a return value.
        boolean resultFlag = tscActivity.IsConnected;
        if (callback!=null){
            JSONObject data = new JSONObject();
            data.put("data", resultFlag);
            callback.invoke(data);
        }
    }

    /**
     * Parses params into BluePrintRoot. printInfo lists the label items, and printSet is expected
     * to hold a single page setting that carries the copy count.
     */
    @JSMethod(uiThread = false)
    public void printBarCode(JSONObject params, JSCallback callback) {
        Log.e("printBarcode", "printBarcode" + params);

        BluePrintRoot printRoot = JSON.parseObject(params.toJSONString(), BluePrintRoot.class);
        List<BluePrintInfo> printInfo = printRoot.getPrintInfo();
        List<BluePrintPage> printSet = printRoot.getPrintSet();
        // Clears the buffer so items from an earlier label are not printed with this one. It is
        // cleared again after printing.
        tscActivity.clearbuffer();
        for (BluePrintInfo info : printInfo) {
            // Each numeric field defaults to 0 when empty. Non-numeric text throws
            // NumberFormatException and ends the call before printlabel is reached.
            int x = TextUtils.isEmpty(info.getXdata()) ? 0 : Integer.valueOf(info.getXdata());
            int y = TextUtils.isEmpty(info.getYdata()) ? 0 : Integer.valueOf(info.getYdata());
            int height = TextUtils.isEmpty(info.getHeight()) ? 0 : Integer.valueOf(info.getHeight());
            int rotation = TextUtils.isEmpty(info.getRotation()) ? 0 : Integer.valueOf(info.getRotation());
            int narrow = TextUtils.isEmpty(info.getNarrow()) ? 0 : Integer.valueOf(info.getNarrow());
            int wide = TextUtils.isEmpty(info.getWide()) ? 0 : Integer.valueOf(info.getWide());
            int xMultiplication = TextUtils.isEmpty(info.getxMultiplication()) ? 0 : Integer.valueOf(info.getxMultiplication());
            int yMultiplication = TextUtils.isEmpty(info.getyMultiplication()) ? 0 : Integer.valueOf(info.getyMultiplication());
            int qrcodeWidth = TextUtils.isEmpty(info.getWidth()) ? 0 : Integer.valueOf(info.getWidth());
            // Boolean.valueOf is true only for the text "true", in any letter case. So mode "true"
            // selects "A", and anything else, including empty, selects "M".
            boolean qRMode = TextUtils.isEmpty(info.getMode()) ? false : Boolean.valueOf(info.getMode());
            String mode = qRMode ? "A" : "M";
            // A quote inside the data is sent as TSPL's \["] in each command; null stays "null".
            String bindData = String.valueOf(info.getBindData()).replace("\"", "\\[\"]");
            // type string 1 是一维码 2是二维码 3 文本
            if (info.getType().equals("1")) {
                // Type "1" draws a barcode with symbology "128" at (x, y), using the given height,
                // rotation and narrow and wide bar widths.
                tscActivity.barcode(x, y, "128", height, 1, rotation, narrow, wide, bindData);
            }
            if (info.getType().equals("2")) {
                // QRCODE 指令：x,y,容错等级,单元宽度,模式(A 自动 / M 手动),旋转角度,M1,S2,数据
                String code= "QRCODE "+ x +","+ y +",M,"+qrcodeWidth+","+mode+","+rotation+",M1,S2,\""+bindData+ "\""+"\n";
                tscActivity.sendcommand(code);
            }
            if (info.getType().equals("3")) {
                // Example: x=10, y=20, rotation 90, multipliers 1 and 1 and data abc give TEXT
                // 10,20,"Font001",90,1,1,"abc" plus a newline. It is sent through
                // sendcommandGB2312 rather than sendcommand.
                String text="TEXT "+x+","+y+",\"Font001\","+rotation+","+xMultiplication+","+yMultiplication+",\""+bindData+"\""+"\n";
                tscActivity.sendcommandGB2312(text);
            }
        }

        // An empty or missing printSet prints one copy and sends no reply. Exactly one page prints
        // getPrintCount copies (1 when empty) and replies with the success text. More than one
        // page prints nothing and replies with an error text.
        if (printSet == null || printSet.size()==0) {
            tscActivity.printlabel(1, 1);
        }else {
            if (printSet.size()==1){
                for (BluePrintPage page : printSet){
                    int count=TextUtils.isEmpty(page.getPrintCount())?1:Integer.valueOf(page.getPrintCount());
                    tscActivity.printlabel(1, count);
                    if (callback != null)
                        callback.invoke("打印成功");
                }
            }else if (callback != null) {
                callback.invoke("蓝牙打印模板数据表头有问题，无法打印");
            }
        }
        // Drops the queued commands so the next label starts empty, whichever branch ran.
        tscActivity.clearbuffer();
    }

    /**
     * Closes the printer port and replies {"data": IsConnected}, read after closing. It does not
     * cancel discovery or unregister mReceiver.
     */
    @JSMethod(uiThread = false)
    public void destroyScan(JSCallback callback) {
        Log.e("TAG", "destroyScan--");
     tscActivity.closeport();
        boolean resultFlag=tscActivity.IsConnected;
        JSONObject data = new JSONObject();
        data.put("data", resultFlag);
        callback.invoke(data);
    }

    /**
     * 蓝牙及定位权限申请
     */
    private void requestPermissions() {
        // Asks for fine and coarse location plus BLUETOOTH and BLUETOOTH_ADMIN together. Only the
        // grant path sets bluePermsFlag and starts scanning. Denial only shows a centred toast,
        // with a different text when the user chose never to be asked again.
        AndPermission.with(mContext)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 权限申请成功回调。
                        bluePermsFlag = true;
                        startScan();
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 权限申请失败回调。
                        // 这些权限被用户总是拒绝。
                        if (AndPermission.hasAlwaysDeniedPermission(mContext, permissions)) {
                            //List<String>为拒绝授权的权限
                            Toast toast = Toast.makeText(mContext, "你已拒绝权限申请且不再提示，请在设置中开放蓝牙和定位权限", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(mContext, "你已拒绝权限申请,会导致无法正常使用蓝牙功能", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                })
                .start();
    }

    /**
     * 开启扫描
     */
    public void startScan() {
        // Needs both the granted flag and a context; otherwise it returns without doing anything.
        if (bluePermsFlag && mContext != null) {
            // 获取本地蓝牙适配器，以及判断蓝牙开关状态
            if (mBlueToothAdapter == null) {
                mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
                // 不支持蓝牙模块
                if (mBlueToothAdapter == null) {
                    Toast toast = Toast.makeText(mContext, "请确认当前设备是否有蓝牙", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            // Registers mReceiver for device-found, bond, discovery start and finish, connection
            // and adapter state actions. onReceive acts only on device-found, discovery-finished
            // and the adapter turning on.
            if(mBlueToothAdapter!=null && !scanFlag) {
                // 注册Receiver来获取蓝牙设备相关的结果
                IntentFilter intent = new IntentFilter();
                intent.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
                intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                mContext.registerReceiver(mReceiver, intent);
            }
            //如果本地蓝牙没有开启，则开启
            if(mBlueToothAdapter!=null && !mBlueToothAdapter.isEnabled()) {
                // Turns the adapter on when it is off, without asking the user.
                mBlueToothAdapter.enable();
            }
            if (mBlueToothAdapter != null && mBlueToothAdapter.isDiscovering()) {
                // Cancels a running discovery so that startDiscovery begins a fresh scan.
                mBlueToothAdapter.cancelDiscovery();
            }
            // 寻找蓝牙设备，android会将查找到的设备以广播形式发出去
            // An adapter that enable() has only begun to turn on refuses, and mReceiver starts
            // discovery when it reports the adapter on.
            if(mBlueToothAdapter!=null) {
                pendingScanFlag = !mBlueToothAdapter.startDiscovery();
                scanFlag=true;
            }
        }
    }
    /**
     * 自定义广播
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Each found device is sent as {"data": BlueDevice(name, address, bonded)}, where bonded
        // is true only for BOND_BONDED. The end of discovery is sent as {"data": true}, which the
        // page can tell apart from device entries by its type. Discovery that the adapter refused
        // while turning on starts when it reports the adapter on.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 获取到蓝牙设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.e("deviceHardwareAddress", "----ACTION_FOUND");
                // 获取到设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // 获取蓝牙设备名称
                    String deviceName = device.getName();
                    // 获取蓝牙设备地址
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    Log.e("deviceHardwareAddress", "----" + deviceHardwareAddress);
                    if (mSearchJSCallback != null) {
                        JSONObject data = new JSONObject();
                        data.put("data", new BlueDevice(deviceName, deviceHardwareAddress, false));
                        // invokeAndKeepAlive leaves the callback usable after the call, so every
                        // found device reaches the same JavaScript function.
                        mSearchJSCallback.invokeAndKeepAlive(data);
                    }
                } else {
                    // 获取蓝牙设备名称
                    String deviceName = device.getName();
                    // 获取蓝牙设备地址
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    Log.e("deviceHardwareAddress", "----" + deviceHardwareAddress);
                    if (mSearchJSCallback != null) {
                        JSONObject data = new JSONObject();
                        data.put("data", new BlueDevice(deviceName, deviceHardwareAddress, true));
                        mSearchJSCallback.invokeAndKeepAlive(data);
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 蓝牙搜索结束
                Log.e("deviceHardwareAddress", "----ACTION_DISCOVERY_FINISHED");
                if (mSearchJSCallback != null) {
                    JSONObject data = new JSONObject();
                    data.put("data", true);
                    mSearchJSCallback.invokeAndKeepAlive(data);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && pendingScanFlag
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                pendingScanFlag = !mBlueToothAdapter.startDiscovery();
            }
        }
    };

    /**
     * Closes the printer port whenever the host activity stops. Nothing in this class reopens it
     * except connectBlueTooth.
     */
    @Override
    public void onActivityStop() {
        if (tscActivity!=null){
            tscActivity.closeport();
        }
        super.onActivityStop();
    }

    /**
     * Closes the port again on destroy, so closing happens on both stop and destroy, and
     * unregisters mReceiver if a search registered it.
     */
    @Override
    public void onActivityDestroy() {
        if (tscActivity!=null){
            tscActivity.closeport();
        }
        if (scanFlag){
            mContext.unregisterReceiver(mReceiver);
            scanFlag=false;
        }
        super.onActivityDestroy();
    }
}
