/*
 * Stand-in for the secure-channel server that the app reaches at initSocketConfig's IP and port,
 * which can't be had here. It listens on the loopback address, makes an SM2 CA with a server
 * certificate and a client certificate and key pair, writes the client's three items into a folder,
 * and runs the server side of the handshake for real on each connection. After the handshake it
 * answers each A0 (plaintext) or 89 (encrypted) record with an 89 record of the same plaintext.
 * Start it with: java server.ChannelServer PORT FOLDER (port 0 takes a free one).
 */
package server;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import static org.bouncycastle.util.Arrays.concatenate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChannelServer implements Closeable {
    /** The client's items, in the order of writeCertificate's types 1, 2 and 3. */
    public static final String CLIENT_CERT = "client.der", CLIENT_KEY_PAIR = "client.key", CA_ROOT = "ca.der";
    /** V1[0]: ECC key exchange and a symmetric cipher. */
    private static final byte ALGORITHMS = 0x02 | 0x04;
    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair caKey = keyPair();
    private final KeyPair serverKey = keyPair();
    private final byte[] caCert = certificate("CN=Channel CA", caKey.getPublic());
    private final byte[] serverCert = certificate("CN=Channel server", serverKey.getPublic());
    private final ServerSocket serverSocket;

    public ChannelServer(int port, File folder) throws Exception {
        KeyPair clientKey = keyPair();
        Files.write(new File(folder, CA_ROOT).toPath(), caCert);
        Files.write(new File(folder, CLIENT_CERT).toPath(), certificate("CN=Channel client", clientKey.getPublic()));
        Files.write(new File(folder, CLIENT_KEY_PAIR).toPath(), clientKey.getPrivate().getEncoded());
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "ChannelServer").start();
    }

    public static void main(String[] args) throws Exception {
        ChannelServer server = new ChannelServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("server: listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "ChannelServer-connection");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            OutputStream out = socket.getOutputStream();
            try {
                exchange(new DataInputStream(socket.getInputStream()), out);
            } catch (Exception e) {
                System.out.println("server: error " + e.getMessage());
                out.write(record(0x88, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException gone) {
            // The client has gone.
        }
    }

    private void exchange(DataInputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        transcript.write(expect(in, 0x80));
        // 81: the algorithms and a server random. 82: four bytes of length, then the chain as one
        // element, the CA certificate and the server certificate.
        byte[] hello = concatenate(new byte[]{ALGORITHMS}, random(32));
        byte[] chain = new DERSequence(new Certificate[]{Certificate.getInstance(caCert),
                Certificate.getInstance(serverCert)}).getEncoded();
        byte[] elements = concatenate(chain, caCert, serverCert);
        byte[] certificates = concatenate(ByteBuffer.allocate(4).putInt(elements.length).array(), elements);
        transcript.write(chain);
        transcript.write(hello);
        out.write(concatenate(record(0x81, hello), record(0x82, certificates)));

        X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(expect(in, 0x83)));
        client.verify(caKey.getPublic(), BC);
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        verifier.initVerify(client.getPublicKey());
        verifier.update(hello);
        if (!verifier.verify(expect(in, 0x84))) throw new GeneralSecurityException("client signature");
        Cipher unwrap = Cipher.getInstance("SM2", BC);
        unwrap.init(Cipher.DECRYPT_MODE, serverKey.getPrivate());
        byte[] masterSecret = unwrap.doFinal(expect(in, 0x85));

        out.write(record(0x86, hmac(masterSecret, transcript, 0x01)));
        if (!MessageDigest.isEqual(expect(in, 0x87), hmac(masterSecret, transcript, 0x00))) {
            throw new GeneralSecurityException("client HMAC");
        }
        SecretKeySpec sessionKey = new SecretKeySpec(Arrays.copyOf(hmac(masterSecret, transcript, 0x02), 16), "SM4");

        for (int tag; (tag = in.read()) >= 0; ) {
            if (tag != 0xA0 && tag != 0x89) throw new IOException("unexpected record " + Integer.toHexString(tag));
            byte[] value = value(in, tag);
            Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", BC);
            if (tag == 0x89) {
                cipher.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, value, 0, 12));
                value = cipher.doFinal(value, 12, value.length - 12);
            }
            System.out.println("server: received " + new String(value, StandardCharsets.UTF_8));
            byte[] nonce = random(12);
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new GCMParameterSpec(128, nonce));
            out.write(record(0x89, concatenate(nonce, cipher.doFinal(value))));
        }
    }

    private static byte[] hmac(byte[] key, ByteArrayOutputStream transcript, int mode) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HMACSM3", BC);
        mac.init(new SecretKeySpec(key, "HMACSM3"));
        mac.update(transcript.toByteArray());
        return mac.doFinal(new byte[]{(byte) mode});
    }

    private static byte[] expect(DataInputStream in, int tag) throws IOException {
        int got = in.readUnsignedByte();
        if (got != tag) throw new IOException("expected record " + Integer.toHexString(tag) + ", got " + Integer.toHexString(got));
        return value(in, tag);
    }

    /** Lengths are low byte first, but for the client's A0 record. */
    private static byte[] value(DataInputStream in, int tag) throws IOException {
        int first = in.readUnsignedByte(), second = in.readUnsignedByte();
        byte[] value = new byte[tag == 0xA0 ? first << 8 | second : second << 8 | first];
        in.readFully(value);
        return value;
    }

    private static byte[] record(int tag, byte[] value) {
        byte[] header = {(byte) tag, (byte) value.length, (byte) (value.length >> 8)};
        return concatenate(header, value);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for key, issued by the CA. */
    private byte[] certificate(String subject, PublicKey key) {
        long now = System.currentTimeMillis();
        try {
            return new JcaX509v3CertificateBuilder(new X500Name("CN=Channel CA"), new BigInteger(64, RANDOM),
                    new Date(now - 60_000), new Date(now + 365L * 24 * 3600 * 1000), new X500Name(subject), key)
                    .build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(BC).build(caKey.getPrivate()))
                    .getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
