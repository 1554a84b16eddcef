/*
 * Runs SecuritChannel against one ChannelServer shared by the whole class and checks the codes
 * each job reports. The listener turns callbacks into strings in a queue: success:code,
 * failed:code or data:hex. next reads them one at a time, so assertions see events in arrival
 * order. Tests open a session in realize type 0, the software SE, or type 1, the TF card, and
 * write only the items they need.
 */
package com.rensabex.tfsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rensabex.tfsoft.device.HexUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChannelServer;

/** The jobs, through SecuritChannel, against the server and TF card stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SecuritChannelTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static ChannelServer server;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SecuritChannel channel;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; the folder holds the certificate files the tests read.
        server = new ChannelServer(0, folder.getRoot());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setUp() {
        channel = SecuritChannel.getInstance(RuntimeEnvironment.getApplication());
        // Set again for every test so events reach this instance's queue.
        channel.setOnDESListener(new DESListener() {
            public void onSuccess(String status) {
                events.add("success:" + status);
            }

            public void onFailed(String reason, String code) {
                events.add("failed:" + code);
            }

            public void onReceiveData(byte[] data) {
                events.add("data:" + HexUtil.toHex(data));
            }
        });
    }

    /** A session in the realize type, with the client's items of writeCertificate's types. */
    private void open(int type, int... items) throws Exception {
        channel.setRealizeType(type);
        channel.initSocketConfig("127.0.0.1", server.getPort());
        // Item i reads files[i - 1]: 1 client certificate, 2 client key pair, 3 CA root.
        String[] files = {ChannelServer.CLIENT_CERT, ChannelServer.CLIENT_KEY_PAIR, ChannelServer.CA_ROOT};
        for (int item : items) {
            channel.writeCertificate(item, Files.readAllBytes(new File(folder.getRoot(), files[item - 1]).toPath()));
        }
    }

    private String next() throws InterruptedException {
        String event = events.poll(20, TimeUnit.SECONDS);
        // A 20-second timeout gives "nothing" instead of null, so assertEquals shows a readable
        // mismatch.
        return event == null ? "nothing" : event;
    }

    private static String data(String text) {
        return "data:" + HexUtil.toHex(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void configureReportsBadPortAndIp() throws Exception {
        // Port 70000 is above 65535 and reports 503.
        channel.initSocketConfig("127.0.0.1", 70000);
        assertEquals("failed:503", next());
        // Each is refused with 502: not numeric, five parts, an octet over 255, a zero first
        // octet.
        for (String ip : new String[]{"abc", "1.2.3.4.5", "256.1.1.1", "0.1.2.3"}) {
            channel.initSocketConfig(ip, 7000);
            assertEquals(ip, "failed:502", next());
        }
    }

    @Test
    public void buildsAndClosesChannelWithSoftwareSE() throws Exception {
        open(0, 1, 2, 3);
        channel.buildSecuritChannel();
        assertEquals("success:200", next());
        channel.closeSecuritChannel();
        // Closing reports 401, and with the software SE no further event follows.
        assertEquals("failed:401", next());
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void unreachableServerGives401() throws Exception {
        int port;
        // The socket is closed at once, so connecting to its port is refused and reports 401.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        channel.setRealizeType(0);
        channel.initSocketConfig("127.0.0.1", port);
        channel.buildSecuritChannel();
        assertEquals("failed:401", next());
    }

    @Test
    public void buildsAndClosesChannelWithTfCard() throws Exception {
        open(1, 1, 2, 3);
        channel.buildSecuritChannel();
        assertEquals("success:200", next());
        channel.closeSecuritChannel();
        assertEquals("failed:401", next());
        // The TF card adds its disconnect status 301 after the 401.
        assertEquals("success:301", next());
    }

    @Test
    public void missingTfCardGives302() throws Exception {
        open(1);
        // Makes the card absent; it is cleared in finally so later tests see a card again.
        System.setProperty("sdsc.nocard", "true");
        try {
            channel.buildSecuritChannel();
            assertEquals("failed:302", next());
        } finally {
            System.clearProperty("sdsc.nocard");
        }
    }

    @Test
    public void sendsPlaintext() throws Exception {
        open(0, 1, 2, 3);
        channel.buildSecuritChannel();
        assertEquals("success:200", next());
        byte[] text = "plain text, and more".getBytes(StandardCharsets.UTF_8);
        // Only the first 10 bytes are sent, and the data event carries exactly those.
        channel.sendData(text, 10, 2);
        assertEquals(data("plain text"), next());
    }

    @Test
    public void sendsCiphertextThroughTfCard() throws Exception {
        open(1, 1, 2, 3);
        channel.buildSecuritChannel();
        assertEquals("success:200", next());
        channel.sendData("secret".getBytes(StandardCharsets.UTF_8), 6, 1);
        assertEquals(data("secret"), next());
    }

    @Test
    public void sendChecksLengthAndConnection() throws Exception {
        open(0, 1, 2, 3);
        // Lengths 0 and 2001 both give 504, before any connection check.
        channel.sendData(new byte[2001], 0, 2);
        assertEquals("failed:504", next());
        channel.sendData(new byte[2001], 2001, 1);
        assertEquals("failed:504", next());
        // Without buildSecuritChannel there is no connection, so both send types give 402.
        channel.sendData(new byte[4], 4, 2);
        assertEquals("failed:402", next());
        channel.sendData(new byte[4], 4, 1);
        assertEquals("failed:402", next());
    }

    @Test
    public void readsTerminalInfo() throws Exception {
        open(0);
        channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_STATE);
        // No items, no server root and no session key give state byte 00.
        assertEquals("data:00", next());
        channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_INFO);
        String info = next();
        // Eight serial bytes as 16 hex digits, then version 0100; the status bytes are not in the
        // data.
        assertTrue(info, info.matches("data:[0-9A-F]{16}0100"));
        channel.readTerminalnfo((byte) 0x02);
        // An unknown info byte comes back as the SE's status 6A86.
        assertEquals("failed:6A86", next());
    }

    @Test
    public void writtenCertificatesAreKept() throws Exception {
        open(0, 1, 2, 3);
        channel.writeCertificate(4, Files.readAllBytes(new File(folder.getRoot(), ChannelServer.CA_ROOT).toPath()));
        channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_STATE);
        // F0 is the item flags 0x20|0x40|0x80 plus 0x10, the server-root flag that the type-4
        // write sets.
        assertEquals("data:F0", next());
    }

    @Test
    public void handshakeStopsWithoutCaRoot() throws Exception {
        open(0, 1, 2);
        channel.buildSecuritChannel();
        // Without the CA root the server certificate cannot be checked, so the handshake stops
        // with the SE's 6985.
        assertEquals("failed:6985", next());
        // The failed step releases the session: the next send reaches the server, which refuses it.
        channel.sendData(new byte[4], 4, 2);
        String refusal = next();
        assertTrue(refusal, refusal.startsWith("failed:88"));
    }

    @Test
    public void debugLogSwitchesLogLines() throws Exception {
        open(0);
        channel.debugLog(true);
        channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_STATE);
        // Waiting for the event makes sure the job and its logging have finished before the check.
        next();
        assertTrue(ShadowLog.getLogsForTag("InfoDES").size() > 0);
        ShadowLog.clear();
        channel.debugLog(false);
        channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_STATE);
        next();
        assertEquals(0, ShadowLog.getLogsForTag("InfoDES").size());
    }
}
