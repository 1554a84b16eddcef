/*
 * Drives one whole session through SecuritChannel as an app would. It starts a ChannelServer on a
 * free port that writes its certificate files into a temporary folder, and writes those files into
 * the SE. It then builds the channel, sends plaintext and SE-encrypted data, reads device state
 * and info, and closes. Each step waits for one printed listener event.
 */
package com.rensabex.tfsoft;

import com.rensabex.tfsoft.device.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChannelServer;

/**
 * The example: an app's part, under Robolectric, against the server stand-in. Realize type 0, or
 * the TF card with -Dexample.realizeType=1. Run: mvn -q test -Dtest=ChannelExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * The poll result is ignored, so after a failure or a 20-second timeout the example goes on to
     * the next step.
     */
    private void await() throws InterruptedException {
        events.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("tfsoft").toFile();
        // Port 0 lets the server pick a free port, and getPort tells the channel which one.
        try (ChannelServer server = new ChannelServer(0, folder)) {
            SecuritChannel channel = SecuritChannel.getInstance(RuntimeEnvironment.getApplication());
            channel.setOnDESListener(new DESListener() {
                public void onSuccess(String status) {
                    System.out.println("app: onSuccess " + status);
                    events.add(status);
                }

                public void onFailed(String reason, String code) {
                    System.out.println("app: onFailed " + reason + " " + code);
                    events.add(code);
                }

                public void onReceiveData(byte[] data) {
                    System.out.println("app: onReceiveData " + HexUtil.toHex(data) + " \""
                            + new String(data, StandardCharsets.US_ASCII).replaceAll("[^ -~]", ".") + "\"");
                    events.add("data");
                }
            });
            channel.setRealizeType(Integer.getInteger("example.realizeType", 0));
            channel.initSocketConfig("127.0.0.1", server.getPort());
            // Types 1, 2 and 3 are the client certificate, client key pair and CA root; without
            // the root the handshake stops with 6985, as SecuritChannelTest shows.
            channel.writeCertificate(1, Files.readAllBytes(new File(folder, ChannelServer.CLIENT_CERT).toPath()));
            channel.writeCertificate(2, Files.readAllBytes(new File(folder, ChannelServer.CLIENT_KEY_PAIR).toPath()));
            channel.writeCertificate(3, Files.readAllBytes(new File(folder, ChannelServer.CA_ROOT).toPath()));
            channel.buildSecuritChannel();
            await();
            byte[] plain = "hello in plaintext".getBytes(StandardCharsets.UTF_8);
            // Type 2 sends plaintext and type 1 goes through the SE; the length says how many
            // bytes of the array are sent.
            channel.sendData(plain, plain.length, 2);
            await();
            byte[] secret = "hello through the SE".getBytes(StandardCharsets.UTF_8);
            channel.sendData(secret, secret.length, 1);
            await();
            channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_STATE);
            await();
            channel.readTerminalnfo(SecuritChannel.READ_SE_DEVICE_INFO);
            await();
            channel.closeSecuritChannel();
            await();
            // A last short wait catches a trailing event, such as the TF card's 301 after closing.
            events.poll(1, TimeUnit.SECONDS);
        }
    }
}
