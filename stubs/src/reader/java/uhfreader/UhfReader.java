/*
 * Stand-in for the UHF RFID reader at the far end of BTClient's Bluetooth RFCOMM socket (a device,
 * so not rebuilt). ReaderSocket hands BTClient this stream to write to and the replies stream to
 * read from. It takes each frame that BTClient writes by its length byte, checks it with
 * BTClient's CRC and queues its answer, from reader address 0x00, as BTClient parses it: reader
 * info, a status for each setting, one frame per tag seen and a closing frame for an inventory,
 * and the words of a tag's memory, which a write changes. It answers in the writing thread, so the
 * answer is there when BTClient starts to read, on whatever thread it reads. Once either stream
 * is closed, both refuse with an IOException.
 */
package uhfreader;

import com.melrilia.uniplugin_blue.BTClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UhfReader extends OutputStream {
    private static final byte RSSI = (byte) -60;
    private final ArrayDeque<Byte> queued = new ArrayDeque<>();
    private boolean closed;
    private final List<byte[]> tags = new ArrayList<>();
    private final Map<String, byte[]> memory = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte power = 30;
    private byte antennas = 0x0F;
    private byte maxFre = 0x3E;
    private byte minFre = 0x00;

    /** The reader's replies, waiting for BTClient to read them. */
    public final InputStream replies = new InputStream() {
        @Override
        public int available() throws IOException {
            synchronized (UhfReader.this) {
                checkOpen();
                return queued.size();
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (UhfReader.this) {
                checkOpen();
                return queued.isEmpty() ? -1 : queued.poll() & 0xFF;
            }
        }

        @Override
        public void close() {
            UhfReader.this.close();
        }
    };

    public UhfReader(String... epcs) {
        for (String epc : epcs) {
            tags.add(BTClient.hexStringToBytes(epc));
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        pending.write(b, off, len);
        byte[] in = pending.toByteArray();
        int start = 0;
        while (start < in.length && start + (in[start] & 0xFF) < in.length) {
            int size = (in[start] & 0xFF) + 1;
            byte[] frame = Arrays.copyOfRange(in, start, start + size + 2);
            if (BTClient.CheckCRC(frame, size)) {
                answer(frame);
            }
            start += size;
        }
        pending.reset();
        pending.write(in, start, in.length - start);
    }

    private void answer(byte[] f) {
        switch (f[2]) {
            case 0x21:
                reply(0x21, 0x00, 0x01, 0x02, 0x0B, 0x02, maxFre, minFre, power, 0x0A, antennas);
                break;
            case 0x2F:
                power = f[3];
                reply(0x2F, 0x00);
                break;
            case 0x3F:
                antennas = f[3];
                reply(0x3F, 0x00);
                break;
            case 0x22:
                maxFre = f[3];
                minFre = f[4];
                reply(0x22, 0x00);
                break;
            case 0x40:
            case 0x28:
                reply(f[2], 0x00);
                break;
            case 0x01:
                inventory((byte) (1 << (f[(f[0] & 0xFF) - 3] & 0x03)));
                break;
            case 0x02: {
                int epcBytes = f[3] * 2;
                byte[] words = memory(f, 4, epcBytes);
                int from = f[5 + epcBytes] * 2;
                reply(0x02, concat(new byte[]{0x00}, Arrays.copyOfRange(words, from, from + f[6 + epcBytes] * 2)));
                break;
            }
            case 0x03: {
                int epcBytes = f[4] * 2;
                System.arraycopy(f, 7 + epcBytes, memory(f, 5, epcBytes), f[6 + epcBytes] * 2, f[3] * 2);
                reply(0x03, 0x00);
                break;
            }
            default:
                break;
        }
    }

    /** One frame per tag that the asked antenna sees, status 0x03, then the closing frame, status 0x01. */
    private void inventory(byte antenna) {
        if ((antennas & antenna) != 0) {
            for (byte[] epc : tags) {
                reply(0x01, concat(new byte[]{0x03, antenna, 0x01, (byte) epc.length}, epc, new byte[]{RSSI}));
            }
        }
        reply(0x01, 0x01, antenna, 0x00);
    }

    /** The memory bank named after the EPC of epcBytes bytes at f[from], 128 words of it. */
    private byte[] memory(byte[] f, int from, int epcBytes) {
        String key = BTClient.bytesToHexString(f, from, epcBytes) + "/" + f[from + epcBytes];
        return memory.computeIfAbsent(key, k -> new byte[256]);
    }

    private void reply(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        reply(command, bytes);
    }

    private void reply(int command, byte[] data) {
        byte[] frame = concat(new byte[]{(byte) (data.length + 4), 0x00, (byte) command}, data, new byte[2]);
        BTClient.getCRC(frame, frame.length - 2);
        for (byte each : frame) {
            queued.add(each);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
