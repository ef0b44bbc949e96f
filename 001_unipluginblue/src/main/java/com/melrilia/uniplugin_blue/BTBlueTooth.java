/*
 * Connects to an RFID reader over a Bluetooth RFCOMM socket and runs a repeating tag inventory
 * that takes the antennas in turn. connectBlueTooth bonds the device, opens BTClient._socket and
 * marks the device open only after reader info has been read. scanBlueTooth stores the settings
 * and calls executeTask. The Timer task in executeTask scans one antenna on each tick and then
 * sends BTClient.lsTagList to the callback. stop, destroy and reStart cancel the timer, and
 * reStart reuses the settings from the last scanBlueTooth call, doing nothing before the first.
 * The fields are shared between the calling thread and the timer thread.
 */
package com.melrilia.uniplugin_blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙实现类
 */
public class BTBlueTooth implements IBlueTooth {
    private BluetoothDevice mBluetoothDevice;
    /**
     * Output buffers of fixed size that BTClient.GetReaderInfo fills during connectBlueTooth.
     */
    private byte[] version = new byte[2];
    private byte[] band = new byte[1];
    private byte[] Power = new byte[1];
    private byte[] Fre = new byte[2];
    private byte[] Ant = new byte[1];
    private Timer timer;
    /**
     * One entry per antenna, where 1 means scan it. executeTask rebuilds it from ckAnt1 to ckAnt4
     * each time it starts.
     */
    private int[] AntCheckList = new int[4];
    /**
     * Antenna handled by the next timer tick. It cycles 0, 1, 2, 3 and back to 0.
     */
    private int AntIndex = 0;
    private int selectedEd = 0;
    private int TidFlag = 0;
    private boolean isCanceled;
    /**
     * Set while a tick is running so that an overlapping tick returns at once.
     */
    private boolean Scanflag = false;
    // 默认3000毫秒扫描一次
    private int SCAN_INTERVAL = 3000;
    private boolean ckAnt1 = true;
    private boolean ckAnt2 = true;
    private boolean ckAnt3 = true;
    private boolean ckAnt4 = true;
    private IBlueModuleCallback callback = null;

    /**
     * 连接设备
     *
     * @param mac              蓝牙设备MAC地址
     * @param bluetoothAdapter 系统蓝牙适配器
     * @param context          上下文对象
     * @return 连接成功or失败
     */
    @Override
    public boolean connectBlueTooth(String mac, BluetoothAdapter bluetoothAdapter, Context context) {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (bluetoothAdapter != null && context != null) {
            mBluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            if (mBluetoothDevice == null) {
                return false;
            }
            // createBond only starts bonding, and the value of the re-read state is thrown away.
            // If bonding has not finished by the next check, the method takes the BOND_BONDING
            // branch and returns false, so the caller must try again.
            if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                mBluetoothDevice.createBond();
                mBluetoothDevice.getBondState();
            }
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                try {
                    // Uses the standard Serial Port Profile UUID.
                    BTClient._socket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(BTClient.MY_UUID));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(context, "蓝牙连接失败", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return false;
                }

                // Counts as connected only when both connect and GetReaderInfo return 0. Only then
                // is the device marked open, which executeTask checks before scanning.
                if (BTClient.connect() == 0) {
                    int k = BTClient.GetReaderInfo(version, Power, band, Fre, Ant);
                    if (k == 0) {
                        Toast toast = Toast.makeText(context, "连接成功！", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        BTClient.SetDeviceOpen(true);
                        return true;
                    } else {
                        Toast toast = Toast.makeText(context, "连接失败！", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // A failed info read closes the socket and clears the open mark.
                        BTClient.close();
                        BTClient.SetDeviceOpen(false);
                        return false;
                    }
                } else {
                    Toast toast = Toast.makeText(context, "连接失败！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return false;
                }
            } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                Toast toast = Toast.makeText(context, "匹配中稍后再试！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
        }
        // Also reached, without a toast, when the adapter or context is null or the bond state is
        // neither bonded nor bonding.
        return false;
    }

    /**
     * 扫描设备
     *
     * @param context  上下文对象
     * @param scanInfo 扫描参数
     * @param callback 扫描成功回调
     */
    @Override
    public void scanBlueTooth(Context context, BTBlueScanInfo scanInfo, IBlueModuleCallback callback) {
        // Only stores settings. The cycle, antennas and flags take effect in executeTask.
        ckAnt1 = scanInfo.getAerial1Flag() == 1;
        ckAnt2 = scanInfo.getAerial2Flag() == 1;
        ckAnt3 = scanInfo.getAerial3Flag() == 1;
        ckAnt4 = scanInfo.getAerial4Flag() == 1;
        SCAN_INTERVAL = scanInfo.getScanCycle();
        this.callback = callback;
        selectedEd = scanInfo.getScanFrequency();
        TidFlag = scanInfo.getTidReadFlag();
        executeTask(context);
    }

    /**
     * 暂停扫描
     */
    @Override
    public void stop() {
        if (timer != null) {
            isCanceled = true;
            // A cancelled Timer cannot be scheduled again, so the field is set to null and
            // executeTask creates a new one. The Bluetooth connection stays open.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 销毁扫描对象
     *
     * @return 0：扫描对象销毁成功
     */
    @Override
    public int destroy() {
        // Closes BTClient and clears the open mark whether or not a scan is running.
        BTClient.SetDeviceOpen(false);
        if (timer != null) {
            isCanceled = true;
            timer.cancel();
            timer = null;
        }
        return BTClient.close();
    }

    /**
     * 重新开始扫描
     *
     * @param context 上下文对象
     */
    @Override
    public void reStart(Context context) {
        if (timer != null) {
            isCanceled = true;
            timer.cancel();
            timer = null;
        }
        isCanceled = false;
        if (callback != null)
            executeTask(context);
    }

    public void executeTask(Context context) {
        try {
            if (!BTClient.isDeviceOpen()) {
                Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                return;
            }
            // Cancels any running timer first so that two timers never poll at the same time.
            if (timer != null) {
                isCanceled = true;
                timer.cancel();
                timer = null;
            }
            if (timer == null) {
                // Maps frequency value 4 to 255. Every other value passes through unchanged.
                if (selectedEd == 4) {
                    selectedEd = 255;
                }
                if (ckAnt1)
                    AntCheckList[0] = 1;
                else
                    AntCheckList[0] = 0;

                if (ckAnt2)
                    AntCheckList[1] = 1;
                else
                    AntCheckList[1] = 0;

                if (ckAnt3)
                    AntCheckList[2] = 1;
                else
                    AntCheckList[2] = 0;

                if (ckAnt4)
                    AntCheckList[3] = 1;
                else
                    AntCheckList[3] = 0;

                // Each start begins with the first antenna, code 0x80.
                AntIndex = 0;

                isCanceled = false;
                timer = new Timer();
                // Runs at once, then every SCAN_INTERVAL ms. With the 3000 ms default and four
                // antennas, each antenna comes up every 12000 ms. A disabled antenna still uses up
                // its tick.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (Scanflag)
                            return;
                        Scanflag = true;
                        try {
                            // 每个周期轮流扫描一根天线
                            if (AntIndex == 0) {
                                // Antennas 1 to 4 are sent to Inventory_G2 as codes 0x80 to 0x83.
                                if (AntCheckList[0] == 1)
                                    Inventory_6c(selectedEd, TidFlag, 0x80);
                            } else if (AntIndex == 1) {
                                if (AntCheckList[1] == 1)
                                    Inventory_6c(selectedEd, TidFlag, 0x81);
                            } else if (AntIndex == 2) {
                                if (AntCheckList[2] == 1)
                                    Inventory_6c(selectedEd, TidFlag, 0x82);
                            } else if (AntIndex == 3) {
                                if (AntCheckList[3] == 1)
                                    Inventory_6c(selectedEd, TidFlag, 0x83);
                            }
                            AntIndex = AntIndex + 1;
                            if (AntIndex > 3) {
                                AntIndex = 0;
                            }
                            // Runs on every tick, even when the current antenna was skipped.
                            sendMsg(callback);
                        } finally {
                            // Cleared even when the inventory or the callback throws, so that a
                            // later tick or reStart scans again.
                            Scanflag = false;
                        }
                    }
                }, 0, SCAN_INTERVAL);
            }
        } catch (Exception ex) {
            // Only errors thrown while setting up the timer reach this block. An exception inside
            // the task runs on the timer thread and is not caught here.
            Toast toast = Toast.makeText(context, "获取RFID信息失败", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            ex.printStackTrace();
            Log.e("scanBlueTooth", ex.getMessage());
        }
    }

    /**
     * Copies each entry of BTClient.lsTagList into a map with the keys EPC, RSSI, AntId and
     * ReadCount. The raw HashMap stores each value with its own type, so the call gets every entry
     * that the list holds at that moment.
     */
    private void sendMsg(IBlueModuleCallback cb) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        List<BTClient.InventoryTagMap> data = BTClient.lsTagList;
        for (int i = 0; i < data.size(); i++) {
            HashMap map = new HashMap<>();
            map.put("EPC", data.get(i).strEPC);
            map.put("RSSI", data.get(i).strRSSI);
            map.put("AntId", data.get(i).btAntId);
            map.put("ReadCount", data.get(i).nReadCount);
            list.add(map);
        }
        cb.call(list);
    }

    /**
     * Counts consecutive inventory calls that return 1.
     */
    private int NoTagCount = 0;
    /**
     * Target value passed to Inventory_G2. It is switched between 0 and 1 after repeated empty
     * reads.
     */
    byte Target = 0;


    private void Inventory_6c(int selectedEd, int tidFlag, int antenna) {
        byte ScanTime = 20;
        // Frequency values 0 and 1 reset Target to 0 on every call, so the switch below lasts
        // beyond one call only for other values such as 255.
        if ((selectedEd == 0) || (selectedEd == 1)) {
            Target = 0;
        }
        int result = BTClient.Inventory_G2((byte) 4, (byte) selectedEd, (byte) 0, (byte) 6, (byte) tidFlag, Target, ScanTime, (byte) antenna);
        // A result of 0 resets the count, a result of 1 adds to it, and any other result leaves
        // the count unchanged.
        if (result == 0) {
            NoTagCount = 0;
        } else if (result == 1) {
            NoTagCount++;
            // 连续多次未读到标签时切换目标
            if (NoTagCount > 15) {
                NoTagCount = 0;
                Target = (byte) (1 - Target);
            }
        }
    }
}
