/*
 * Robolectric shadow of BluetoothSocket for the UHF reader stand-in: once a UhfReader is attached,
 * the socket hands BTClient the reader's own streams, which any thread may read and write, in
 * place of Robolectric's pipes. A socket with no reader keeps Robolectric's streams.
 */
package uhfreader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ReaderSocket extends ShadowBluetoothSocket {
    private UhfReader reader;

    /** Puts the reader at the far end of the socket, which must be shadowed by this class. */
    public static void attach(BluetoothSocket socket, UhfReader reader) {
        ((ReaderSocket) Shadow.extract(socket)).reader = reader;
    }

    @Override
    @Implementation
    protected InputStream getInputStream() {
        return reader == null ? super.getInputStream() : reader.replies;
    }

    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        return reader == null ? super.getOutputStream() : reader;
    }
}
