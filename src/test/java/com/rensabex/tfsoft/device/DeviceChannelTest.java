/*
 * Calls DeviceChannel directly by command number in TF-card mode (1) and software mode (0), and
 * checks each answer's status word or bytes. The software case first creates and closes a
 * ChannelServer so that its folder holds the client certificate and key pair.
 */
package com.rensabex.tfsoft.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import server.ChannelServer;

/** DeviceChannel's public card calls in each mode; the handshake's commands run in SecuritChannelTest. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static String status(byte[] answer) {
        // The last two answer bytes as four hex digits, such as 9000.
        return HexUtil.toHexPair(answer[answer.length - 2], answer[answer.length - 1]);
    }

    @Test
    public void cardCallsInTfCardMode() {
        DeviceChannel card = new DeviceChannel(1);
        assertEquals("300", card.connect(RuntimeEnvironment.getApplication()));
        assertEquals("9000", status(card.send(0, new byte[23])));
        // A state byte of 00, then 9000.
        assertEquals("009000", HexUtil.toHex(card.send(1)));
        // After 8 serial bytes, that is 16 hex digits, come version 0100 and 9000.
        assertEquals("01009000", HexUtil.toHex(card.send(2)).substring(16));
        byte[] digest = new byte[32];
        byte[] signature = card.send(3, digest, (byte) 0);
        assertEquals("9000", status(signature));
        // No server root certificate has been set to check it with.
        assertEquals("6985", status(card.send(4, digest, (byte) 0, signature)));
        assertEquals("301", card.disconnect());
    }

    @Test
    public void cardCallsInSoftwareMode() throws Exception {
        new ChannelServer(0, folder.getRoot()).close();
        byte[] clientCert = Files.readAllBytes(new File(folder.getRoot(), ChannelServer.CLIENT_CERT).toPath());
        byte[] clientKey = Files.readAllBytes(new File(folder.getRoot(), ChannelServer.CLIENT_KEY_PAIR).toPath());
        DeviceChannel card = new DeviceChannel(0);
        byte[] ownKey = card.send(1);
        assertEquals("9000", status(ownKey));
        assertArrayEquals(ownKey, card.send(2));
        // The client certificate's answer is the same SE public key, and its key becomes the one
        // command 4 checks with.
        assertArrayEquals(ownKey, card.send(0, clientCert));

        byte[] data = "to sign".getBytes();
        Signature signer = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        signer.initSign(KeyFactory.getInstance("EC", signer.getProvider()).generatePrivate(new PKCS8EncodedKeySpec(clientKey)));
        signer.update(data);
        // A signature made with the client key pair verifies.
        assertEquals("9000", status(card.send(4, data, (byte) 0, signer.sign())));
        byte[] ownSignature = card.send(3, data, (byte) 0);
        // The SE's own signature, with its status bytes cut off, was made with a different key and
        // fails with 6982.
        assertEquals("6982", status(card.send(4, data, (byte) 0, Arrays.copyOf(ownSignature, ownSignature.length - 2))));
        // An unknown command number answers null.
        assertNull(card.send(16));
    }
}
