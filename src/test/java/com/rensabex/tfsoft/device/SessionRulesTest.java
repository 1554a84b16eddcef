/*
 * Feeds hand-written frames into a SocketListener for a SecureSession that never connects, and
 * checks the error each frame reports. One test also checks an HMAC against a real ChannelServer
 * session. A frame is a tag, a two-byte length with its low byte first, then the value: 89 04 00
 * AA BB CC DD carries four bytes. poll does not wait, so every result must be reported before
 * receive returns.
 */
package com.rensabex.tfsoft.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rensabex.tfsoft.socket.message.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChannelServer;

/** SocketListener's frame rules, SecureSession's checks of the server's message, the SE's HMAC check. */
public class SessionRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ResultListener recorder = new ResultListener() {
        public void onStatus(String status) {
            events.add("status:" + status);
        }

        public void onError(String msg, String code) {
            events.add(msg + ":" + code);
        }

        public void onData(byte[] data) {
            events.add("data:" + HexUtil.toHex(data));
        }
    };
    /**
     * Port 1 in software mode; no connection is made, so only frame handling runs.
     */
    private final SecureSession session = new SecureSession(null, "127.0.0.1", 1, 0, recorder);

    private void receive(SecureSession to, String hex) {
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The client argument is null; the listener works from the session alone.
        new SocketListener(to).onResponse(null, new Response(data));
    }

    @Test
    public void rejectsFramesWhoseLengthsDisagree() {
        // A two-byte chunk, a stray byte after complete frames, and values longer than their
        // stated lengths all fail.
        for (String frame : new String[]{"81 01", "81 01 00 06 82 00 00 FF", "86 01 00 AA BB", "89 00 00 AA"}) {
            receive(session, frame);
            assertEquals(frame, "SDSC error:invalid frame length", events.poll());
        }
    }

    @Test
    public void joinsFramesThatArriveInParts() {
        receive(session, "89 04 00 AA");
        receive(session, "BB");
        assertNull(events.poll());
        receive(session, "CC DD");
        // The whole value reached the SE, which has no session key yet.
        assertEquals("decrypt server error:6985", events.poll());
        // A first chunk that ends before the second header waits for the rest too.
        receive(session, "81 01 00");
        receive(session, "04 82 00 00");
        // Once both frames are whole, the 81 value 04 is checked and refused.
        assertEquals("Remote Error not RSA、Ecc error:202", events.poll());
    }

    @Test
    public void reportsServerErrorFrame() {
        receive(session, "88 02 00 01 02");
        // The error carries the whole 88 frame in hex.
        assertEquals("remote error :8802000102", events.poll());
    }

    @Test
    public void checksServerAlgorithms() {
        // An 81 value of 04 is refused with 202, a value of 21 with 203, and an empty 81 value
        // with 402.
        receive(session, "81 01 00 04 82 00 00");
        assertEquals("Remote Error not RSA、Ecc error:202", events.poll());
        receive(session, "81 01 00 21 82 00 00");
        assertEquals("Remote Error not symmetry error:203", events.poll());
        receive(session, "81 00 00 82 00 00");
        assertEquals("server data length error:402", events.poll());
    }

    @Test
    public void checksCertificateLengths() {
        session.card.send(8);
        // The first element claims five bytes and has one.
        receive(session, "81 01 00 06 82 07 00 00000000 30 05 01");
        assertEquals("server certificate length error:402", events.poll());
        // The first element, in long form, is hashed; the CA element claims more than there is.
        receive(session, "81 01 00 06 82 0D 00 00000000 04 81 02 AA BB 30 82 FF FF");
        assertEquals("server certificate length error:402", events.poll());
    }

    @Test
    public void seRefusesWrongServerHmac() throws Exception {
        try (ChannelServer server = new ChannelServer(0, folder.getRoot())) {
            SecureSession connected = new SecureSession(null, "127.0.0.1", server.getPort(), 0, recorder);
            String[] files = {ChannelServer.CLIENT_CERT, ChannelServer.CLIENT_KEY_PAIR, ChannelServer.CA_ROOT};
            for (int type = 1; type <= 3; type++) {
                connected.writeCertificate(type, Files.readAllBytes(new File(folder.getRoot(), files[type - 1]).toPath()));
            }
            connected.connect(1);
            // Status 200, the finished handshake, must arrive before the wrong HMAC is sent.
            assertEquals("status:200", events.poll(20, TimeUnit.SECONDS));
            // The SE's check of the server HMAC refuses 32 zero bytes with 6982.
            receive(connected, "86 20 00" + "00".repeat(32));
            assertEquals("HMAC verify HMAC value error:6982", events.poll());
        }
    }
}
