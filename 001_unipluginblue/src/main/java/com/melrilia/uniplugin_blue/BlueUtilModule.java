/*
 * Exposes Bluetooth scanning and label printing to the script layer as a Weex module, answering
 * each call through a JSCallback with a JSON object or a message string. Scanning goes
 * searchBlueTooth, then requestPermissions, then startScan, which registers mReceiver; the
 * receiver then pushes each found device and a finished marker to the stored search callback.
 * Printing is connectBlueTooth to open a port by MAC, then printBarCode to fill and print the
 * label buffer, and destroyScan or the activity stop and destroy hooks to close the port. All
 * printer calls go through the one shared tscActivity instance, so the port opened by connect is
 * the one that print writes to.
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
import com.example.tscdll.TSCActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class BlueUtilModule extends WXModule {
    /**
     * Taken from the Weex instance in checkKeyBoard and searchBlueTooth; startScan does nothing
     * while it is still null.
     */
    private Context mContext;
    /**
     * Set to true only by the permission grant callback, so a later searchBlueTooth can start
     * scanning at once.
     */
    private boolean bluePermsFlag = false;
    /**
     * Becomes true after the first discovery start and false again when onActivityDestroy
     * unregisters mReceiver, so mReceiver is registered at most once at a time.
     */
    private boolean scanFlag = false;
    /**
     * Set when discovery could not start because the adapter was still turning on; mReceiver then
     * starts it once the adapter is on.
     */
    private boolean pendingScanFlag = false;
    /**
     * Kept so the receiver can report every result; it is invoked with invokeAndKeepAlive so that
     * it stays usable for repeated results.
     */
    private JSCallback mSearchJSCallback;
    private BluetoothAdapter mBlueToothAdapter;
    private TSCActivity tscActivity=new TSCActivity();


    @JSMethod(uiThread = true)
    public void checkKeyBoard(JSCallback jsCallback) {
        Log.e("TAG", "checkKeyboard--");
        // Refreshes the context on each call rather than relying on the one that a search stored.
        mContext = this.mWXSDKInstance.getContext();
        ViewConfiguration vc = ViewConfiguration.get(this.mContext);
        // The result sent back is this boolean, wrapped under "data".
        boolean flag = vc.hasPermanentMenuKey();
        JSONObject ret = new JSONObject();
        ret.put("data", flag);
        jsCallback.invoke(ret);
    }


    @JSMethod(uiThread = true)
    public void searchBlueTooth(final JSCallback jsCallback) {
        Log.e("TAG", "searchBlueTooth--");
        this.mContext = this.mWXSDKInstance.getContext();
        this.mSearchJSCallback = jsCallback;
        // Permission results arrive through callbacks, and the grant callback starts the scan
        // itself; a repeat search after an earlier grant starts it directly, so that discovery is
        // started once per search.
        if (bluePermsFlag)
            startScan();
        else
            requestPermissions();
    }

    @JSMethod(uiThread = false)            //连接蓝牙
    public void connectBlueTooth(JSONObject obj, JSCallback jsCallback) {

        Log.e("TAG", "connectBlueTooth--" + obj);

        String mac = obj.getString("mac");                //需要连接的蓝牙的MAC

        // A null or missing "mac" value is passed through as it is.
        tscActivity.openport_without_security(mac);       //打开对应打印机的端口

        // The result reports the connection field as it stands once the open call returns, not a
        // separate check.
        boolean flag = tscActivity.IsConnected;

        if (jsCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("data", flag);
            jsCallback.invoke(ret);
        }

    }

    @JSMethod(uiThread = false)       //条码打印

    public void printBarCode(JSONObject obj,JSCallback jsCallback) {

        Log.e("printBarcode", "printBarcode" + obj);
        // Re-serialises the incoming object and binds it to BluePrintRoot, giving the item list
        // and the page settings list.
        BluePrintRoot bluePrintRoot = JSON.parseObject(obj.toJSONString(),BluePrintRoot.class);   //数据解析
        List<BluePrintInfo> plist = bluePrintRoot.getPrintInfo();                              //数据解析
        List<BluePrintPage> oplist = bluePrintRoot.getPrintSet();                              //数据解析
        int x;                  //x坐标
        int y;                  //y坐标
        int height;             //条码高度
        int rotation;           //旋转角度
        int narrow;             //窄元素的X方向点数
        int wide;               //宽元素的X方向点数
        int xMultiplication;    //字体X方向放大倍数
        int yMultiplication;    //字体Y方向放大倍数
        int qrcodeWidth;        //二维码宽度
        boolean qRMode;         //二维码模式
        String mode;
        String bindData;
        // Starts from an empty printer buffer so that items from an earlier job are not printed
        // again.
        tscActivity.clearbuffer();
        for (BluePrintInfo bean : plist) {

            // Every numeric field falls back to 0 when empty; a value that is not a whole number
            // makes Integer.valueOf throw NumberFormatException and ends the job before anything
            // is printed.
            x = TextUtils.isEmpty(bean.getXdata()) ? 0 : Integer.valueOf(bean.getXdata());
            y = TextUtils.isEmpty(bean.getYdata()) ? 0 : Integer.valueOf(bean.getYdata());
            height = TextUtils.isEmpty(bean.getHeight()) ? 0 : Integer.valueOf(bean.getHeight());
            rotation = TextUtils.isEmpty(bean.getRotation()) ? 0 : Integer.valueOf(bean.getRotation());
            narrow = TextUtils.isEmpty(bean.getNarrow()) ? 0 : Integer.valueOf(bean.getNarrow());
            wide = TextUtils.isEmpty(bean.getWide()) ? 0 : Integer.valueOf(bean.getWide());
            xMultiplication = TextUtils.isEmpty(bean.getxMultiplication()) ? 0 : Integer.valueOf(bean.getxMultiplication());
            yMultiplication = TextUtils.isEmpty(bean.getyMultiplication()) ? 0 : Integer.valueOf(bean.getyMultiplication());
            qrcodeWidth = TextUtils.isEmpty(bean.getWidth()) ? 0 : Integer.valueOf(bean.getWidth());
            // Boolean.valueOf is true only for "true" in any letter case, so "true" gives mode "A"
            // while "1" or an empty value gives "M".
            qRMode =TextUtils.isEmpty(bean.getMode())? false:Boolean.valueOf(bean.getMode());
            mode= qRMode ? "A" : "M";
            // A quote inside the data is sent as TSPL's \["] in each command; null stays "null".
            bindData = String.valueOf(bean.getBindData()).replace("\"", "\\[\"]");

            // A string switch throws NullPointerException on a null type; types other than "1",
            // "2" and "3" are skipped without error.
            switch (bean.getType()) {

                case "1":               //调打印机128条码指令
                    tscActivity.barcode(x, y, "128", height, 1, rotation, narrow, wide, bindData);
                    break;
                case "2":               //调打印机二维码指令
                    // Width and rotation are sent as strings; a width of 6 and rotation of 90
                    // become "6" and "90".
                    tscActivity.qrcode(x, y, "30%", String.valueOf(qrcodeWidth),mode, String.valueOf(rotation),"M1","S7", bindData);
                    break;
                case "3":               //调打印机文本指令
                    // Builds the command text by hand, so x=10, y=20, rotation 0, multipliers 1
                    // and 1 and data abc give TEXT 10,20,"Font001",0,1,1,"abc" plus a newline.
                    tscActivity.sendcommandGB2312("TEXT "+x+","+y+",\"Font001\","+rotation+","+xMultiplication+","+yMultiplication+",\""+bindData+"\"\n");    //支持中文
                    break;
            }

        }



        int printCount=1;
        // With no page settings one copy is printed and no callback is sent.
        if (oplist==null||oplist.size()==0){
            tscActivity.printlabel(1, 1);
        }else if (oplist.size() == 1){
            for (BluePrintPage bean : oplist) {

                // An empty count means 1 copy; "3" gives printlabel(1, 3).
                printCount=TextUtils.isEmpty(bean.getPrintCount())? 1: Integer.valueOf(bean.getPrintCount());
                tscActivity.printlabel(1, printCount);
                // Sends a success message string, not the JSON object used by the other methods.
                if (jsCallback != null)
                    jsCallback.invoke("打印成功");
            }
        }else {
            // With more than one page setting nothing is printed, and the buffer is still cleared
            // below.
            if (jsCallback != null)
                jsCallback.invoke("蓝牙打印模板数据表头有问题，无法打印");
        }




        tscActivity.clearbuffer();


    }        //条码打印



    /**
     * 关闭蓝牙打印机
     *
     *
     */

    @JSMethod(uiThread = false)


    public void destroyScan(final JSCallback jsCallback){
        Log.e("TAG", "destroyScan--");
        // Closes only the printer port; discovery and the registered receiver are left running.
        tscActivity.closeport(); //关闭端口
        boolean flag = tscActivity.IsConnected;
        JSONObject ret=new JSONObject();
        ret.put("data",flag);
        // The reply carries the connection field after closing, so the script layer can confirm
        // the port is down.
        jsCallback.invoke(ret);

    }

    private void requestPermissions() {
        // Asks for location and Bluetooth permissions together; the grant callback runs only when
        // all of them are granted.
        AndPermission
                .with(this.mContext)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN
                )
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        bluePermsFlag = true;
                        startScan();
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 判断是否点击不再询问
                        if (AndPermission
                                .hasAlwaysDeniedPermission(mContext, permissions)) {
                            Toast toast = Toast.makeText(mContext, "你已拒绝权限申请且不再提示，请在设置中开放蓝牙和定位权限", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // 弹出提示
                            Toast toast = Toast.makeText(mContext, "你已拒绝权限申请,会导致无法正常使用蓝牙功能", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                })
                .start();
    }

    /**
     * Public, so it can be called directly, but it returns at once unless permission has been
     * granted and a context is stored.
     */
    public void startScan() {
        if (this.bluePermsFlag == true) {
            if (this.mContext != null) {
                // The adapter is looked up once and cached; a device without one gets a toast and
                // no scan.
                if (mBlueToothAdapter == null) {
                    mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (mBlueToothAdapter == null) {
                        Toast toast = Toast.makeText(mContext, "请确认当前设备是否有蓝牙", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                }

                // Adds six actions to the filter, though the receiver only acts on device found,
                // discovery finished and the adapter turning on.
                if (this.mBlueToothAdapter != null && scanFlag == false) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    this.mContext.registerReceiver(mReceiver, intentFilter);
                }

                // Turns the adapter on without prompting the user when it is off.
                if (this.mBlueToothAdapter != null && !this.mBlueToothAdapter.isEnabled()) {
                    //如果蓝牙没打开，让系统自动打开蓝牙
                    this.mBlueToothAdapter.enable();
                }

                // Cancelling first means a second search restarts discovery instead of leaving the
                // earlier one running.
                if (this.mBlueToothAdapter != null && this.mBlueToothAdapter.isDiscovering()) {
                    //正在扫描时先取消，再重新开始扫描
                    this.mBlueToothAdapter.cancelDiscovery();
                }

                // An adapter that enable() has only begun to turn on refuses, and mReceiver
                // starts discovery when it reports the adapter on.
                if (this.mBlueToothAdapter != null) {
                    this.pendingScanFlag = !this.mBlueToothAdapter.startDiscovery();
                    this.scanFlag = true;
                }
            }
        }
    }


    //蓝牙扫描广播
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both branches send the same BlueDevice shape; only the last flag differs, true for a
            // device that is already bonded.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.e("deviceHardwareAddress", "----ACTION_FOUND");
                // The device name may be null for devices that do not report one, and it is passed
                // on as it is.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED){
                    final String deviceName = device.getName();
                    final String deviceHardwareAddress = device.getAddress();
                    Log.e("deviceHardwareAddress", "----" + deviceHardwareAddress);

                    if (mSearchJSCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("data", new BlueDevice(deviceName, deviceHardwareAddress, false));
                        mSearchJSCallback.invokeAndKeepAlive(ret);
                    }
                }else {
                    final String deviceName = device.getName();
                    final String deviceHardwareAddress = device.getAddress();
                    Log.e("deviceHardwareAddress", "----" + deviceHardwareAddress);

                    if (mSearchJSCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("data", new BlueDevice(deviceName, deviceHardwareAddress, true));
                        mSearchJSCallback.invokeAndKeepAlive(ret);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.e("deviceHardwareAddress", "----ACTION_DISCOVERY_FINISHED");
                // The end of a scan is signalled with data true, where found devices send a
                // BlueDevice object, so the script layer tells them apart by the type of value.
                if (mSearchJSCallback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("data", true);
                    mSearchJSCallback.invokeAndKeepAlive(ret);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && pendingScanFlag
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                pendingScanFlag = !mBlueToothAdapter.startDiscovery();
            }
        }
    };


    @Override
    public void onActivityStop() {
        // Closing the port when the host activity stops means a new connectBlueTooth is needed
        // after it resumes.
        if (tscActivity!=null)
           tscActivity.closeport();
        super.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        if (tscActivity!=null)
            tscActivity.closeport();
        if (scanFlag) {
            mContext.unregisterReceiver(mReceiver);
            scanFlag = false;
        }
        super.onActivityDestroy();
    }
}
