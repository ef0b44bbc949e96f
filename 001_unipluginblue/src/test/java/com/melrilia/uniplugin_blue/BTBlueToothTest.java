package com.melrilia.uniplugin_blue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uhfreader.ReaderSocket;
import uhfreader.UhfReader;

/** The RFID library against the reader stand-in at the far end of its RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocket.class)
public class BTBlueToothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String EPC = "E20000001111222233334444";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BTBlueTooth blueTooth = new BTBlueTooth();
    private final BlockingQueue<List<HashMap<String, String>>> lists = new LinkedBlockingQueue<>();
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        BTClient.lsTagList.clear();
        BTClient.dtIndexMap.clear();
        BTClient.SetDeviceOpen(false);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setCreatedBond(true);
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BTClient.MY_UUID));
    }

    private void readerAnswers(String... epcs) {
        ReaderSocket.attach(socket, new UhfReader(epcs));
    }

    @Test
    public void connectOpensTheReader() {
        readerAnswers();
        assertTrue(blueTooth.connectBlueTooth(MAC, adapter, context));
        assertTrue(BTClient.isDeviceOpen());
    }

    @Test
    public void connectFailsWithItsToastWhenNothingAnswers() {
        assertFalse(blueTooth.connectBlueTooth(MAC, adapter, context));
        assertEquals("连接失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(BTClient.isDeviceOpen());
        assertEquals(-1, BTClient.SetPower((byte) 20));
    }

    @Test
    public void scanSendsTheTagsOfEachAntennaInTurn() throws InterruptedException {
        readerAnswers(EPC);
        blueTooth.connectBlueTooth(MAC, adapter, context);
        BTBlueScanInfo scanInfo = new BTBlueScanInfo();
        scanInfo.setScanCycle(50);
        blueTooth.scanBlueTooth(context, scanInfo, lists::add);

        assertEquals("[{AntId=1, EPC=" + EPC + ", RSSI=-60, ReadCount=1}]", nextList());
        assertEquals("[{AntId=3, EPC=" + EPC + ", RSSI=-60, ReadCount=2}]", nextList());
        assertEquals(0, blueTooth.destroy());
    }

    @Test
    public void reStartScansFromTheFirstAntennaAgainAndDestroyClosesTheReader() throws InterruptedException {
        readerAnswers(EPC);
        blueTooth.connectBlueTooth(MAC, adapter, context);
        blueTooth.scanBlueTooth(context, new BTBlueScanInfo(1000, 1, 4, 1, 0, 0, 0), lists::add);
        assertEquals("[{AntId=1, EPC=" + EPC + ", RSSI=-60, ReadCount=1}]", nextList());
        blueTooth.stop();
        blueTooth.reStart(context);

        assertEquals("[{AntId=1, EPC=" + EPC + ", RSSI=-60, ReadCount=2}]", nextList());
        assertEquals(0, blueTooth.destroy());
        assertEquals(-1, BTClient.SetPower((byte) 20));
    }

    @Test
    public void aCallbackThatThrowsLeavesTheScanFreeToReStart() throws InterruptedException {
        readerAnswers(EPC);
        blueTooth.connectBlueTooth(MAC, adapter, context);
        blueTooth.scanBlueTooth(context, new BTBlueScanInfo(1000, 1, 4, 1, 0, 0, 0), list -> {
            lists.add(list);
            throw new IllegalStateException("page gone");
        });
        nextList();
        blueTooth.reStart(context);

        assertEquals("[{AntId=1, EPC=" + EPC + ", RSSI=-60, ReadCount=2}]", nextList());
        blueTooth.destroy();
    }

    private String nextList() throws InterruptedException {
        List<TreeMap<String, String>> tags = new ArrayList<>();
        for (HashMap<String, String> tag : lists.poll(5, TimeUnit.SECONDS)) {
            tags.add(new TreeMap<>(tag));
        }
        return tags.toString();
    }

    @Test
    public void scanWhileNotConnectedShowsItsToastAndStartsNoTimer() throws InterruptedException {
        blueTooth.scanBlueTooth(context, new BTBlueScanInfo(), lists::add);
        assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
        assertNull(lists.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void settingsAnswerTheReadersStatus() {
        readerAnswers();
        blueTooth.connectBlueTooth(MAC, adapter, context);
        assertEquals(0, BTClient.SetPower((byte) 20));
        byte[] power = new byte[1];
        BTClient.GetReaderInfo(new byte[2], power, new byte[1], new byte[2], new byte[1]);
        assertEquals(20, power[0]);
    }

    @Test
    public void tagMemoryReadsBackWhatWasWritten() {
        readerAnswers(EPC);
        blueTooth.connectBlueTooth(MAC, adapter, context);
        byte[] epc = BTClient.hexStringToBytes(EPC);
        byte[] password = new byte[4];
        byte[] words = {0x12, 0x34, 0x56, 0x78};
        assertEquals(0, BTClient.WriteData_G2((byte) 6, epc, (byte) 3, (byte) 0, (byte) 2, password, words));
        byte[] read = new byte[4];
        assertEquals(0, BTClient.ReadData_G2((byte) 6, epc, (byte) 3, (byte) 0, (byte) 2, password, read));
        assertArrayEquals(words, read);
    }

    @Test
    public void checksumIsTheReadersCrc() {
        byte[] frame = {0x04, (byte) 0xFF, 0x21, 0, 0, 0, 0};
        BTClient.getCRC(frame, 3);
        assertArrayEquals(new byte[]{0x04, (byte) 0xFF, 0x21, 0x19, (byte) 0x95, 0, 0}, frame);
        assertTrue(BTClient.CheckCRC(frame, 5));
        frame[2] = 0x22;
        assertFalse(BTClient.CheckCRC(frame, 5));
    }

    @Test
    public void inventoryTakesAFrameSplitAcrossReadsAfterStrayBytes() throws Exception {
        openPlainSocket((byte) 0);
        OutputStream reader = shadowOf(socket).getInputStreamFeeder();
        byte[] tag = frame(0x00, 0x01, 0x03, 0x01, 0x01, 0x02, 0xAB, 0xCD, 0xC4);
        reader.write(new byte[]{0x00, 0x07, 0x55});
        reader.write(tag, 0, 5);
        FutureTask<Integer> inventory = new FutureTask<>(BTClient::GetInventoryData);
        new Thread(inventory).start();
        Thread.sleep(100);
        reader.write(tag, 5, tag.length - 5);
        reader.write(frame(0x00, 0x01, 0x01, 0x01, 0x00));

        assertEquals(0, (int) inventory.get(5, TimeUnit.SECONDS));
        assertEquals("ABCD", BTClient.lsTagList.get(0).strEPC);
        assertEquals("-60", BTClient.lsTagList.get(0).strRSSI);
    }

    @Test
    public void inventoryTakesTheTagsOfAReaderAtAnAddressAbove0x7F() throws IOException {
        openPlainSocket((byte) 0x80);
        OutputStream reader = shadowOf(socket).getInputStreamFeeder();
        reader.write(frame(0x80, 0x01, 0x03, 0x01, 0x01, 0x02, 0xAB, 0xCD, 0xC4));
        reader.write(frame(0x80, 0x01, 0x01, 0x01, 0x00));

        assertEquals(0, BTClient.GetInventoryData());
        assertEquals("ABCD", BTClient.lsTagList.get(0).strEPC);
    }

    @Test
    public void aCommandSendsItsFrameAndNothingAfterIt() throws IOException {
        openPlainSocket((byte) 0);
        assertEquals(-1, BTClient.SetBaudRate((byte) 5));

        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertArrayEquals(frame(0x00, 0x28, 0x05), bytes);
    }

    /** Opens BTClient on Robolectric's own socket, whose far end the test plays, as the reader at address. */
    private void openPlainSocket(byte address) {
        BTClient._socket = socket;
        BTClient.connect();
        BTClient.ComAddr = address;
    }

    /** A frame: length byte, the reader address, the given bytes, checksum. */
    private static byte[] frame(int address, int... body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) (body.length + 3);
        frame[1] = (byte) address;
        for (int i = 0; i < body.length; i++) {
            frame[2 + i] = (byte) body[i];
        }
        BTClient.getCRC(frame, body.length + 2);
        return frame;
    }
}
