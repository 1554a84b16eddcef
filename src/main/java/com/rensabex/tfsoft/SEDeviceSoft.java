/*
 * Emulates a card in software, where each public method is one command that answers data plus 90
 * 00, or a two-byte status word alone. A handshake runs in a fixed order. getClientHello starts
 * the transcript, and hashServerCertificate and clientSign append to it. verifyServerCertificate
 * checks the server against the stored CA root, exportMasterKey makes and wraps the master secret,
 * and hMac derives the HMACs and the session key from the transcript. The session key then drives
 * plaintextEncryption and ciphertextDecryption, while run turns every failure into a status word.
 */
package com.rensabex.tfsoft;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import static org.bouncycastle.util.Arrays.concatenate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The software secure element of realize type 0. Every answer is its data followed by the status
 * bytes 90 00, or an ISO status word alone. SM2 signs, verifies and wraps the master secret, SM3
 * keys the handshake HMACs, SM4-GCM carries the data. Certificates are X.509 DER, the client key
 * pair is its PKCS#8 DER private key.
 */
public class SEDeviceSoft {
    /**
     * The provider object is passed to each getInstance call directly, so it never has to be
     * registered with Security.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * One generator shared by key generation, signing, SM2 encryption and every random(n) call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A signature, HMAC, certificate or ciphertext did not verify. */
    private static final byte[] SW_SECURITY = {0x69, (byte) 0x82};
    /** An item or handshake step that the command needs is missing. */
    private static final byte[] SW_CONDITIONS = {0x69, (byte) 0x85};
    /**
     * Answered through run when input is malformed or a non-security exception escapes a command.
     */
    private static final byte[] SW_WRONG_DATA = {0x6A, (byte) 0x80};
    /**
     * Answered for an unknown helpval, item flag or HMAC mode.
     */
    private static final byte[] SW_WRONG_P1P2 = {0x6A, (byte) 0x86};

    /** addCertificate's items, by their flags; getDeviceStatus(0x00) ORs the flags it holds. */
    private static final int CLIENT_CERT = 0x20;
    private static final int CLIENT_KEY_PAIR = 0x40;
    private static final int CA_ROOT = 0x80;
    /** State flags of the server root certificate (setData) and of a session key. */
    private static final int PEER_KEY = 0x10;
    private static final int SESSION_KEY = 0x01;
    private static final byte[] VERSION = {0x01, 0x00};

    /**
     * Raw bytes from addCertificate keyed by their flag, so getDeviceStatus can OR the keys
     * straight into the state byte; a second add of the same flag replaces the first.
     */
    private final Map<Integer, byte[]> items = new HashMap<>();
    /**
     * Fixed for the life of this instance and answered by getDeviceStatus(0x01).
     */
    private final byte[] serial = random(8);
    private KeyPair ownKey;
    /**
     * From the certificate given to setData; only SM2PublicKeySignature checks with it.
     */
    private PublicKey peerKey;
    /**
     * Set only after verifyServerCertificate's check passes; exportMasterKey needs it and
     * getClientHello clears it.
     */
    private PublicKey serverKey;
    /** The handshake so far: client hello, the hashed element, the server's 0x81 value. */
    private ByteArrayOutputStream transcript;
    private byte[] masterSecret;
    private byte[] sessionKey;

    /**
     * Lets command bodies throw checked exceptions so run can map them to status words.
     */
    private interface Command {
        byte[] run() throws Exception;
    }

    public SEDeviceSoft() {
        // Makes a key at construction so readSESM2Key and signing have one before any command; the
        // answer is discarded.
        getSM2Key();
    }

    /** Keeps the server root certificate's key as the peer key; answers the SE's public key. */
    public byte[] setData(byte[] data) {
        return run(() -> {
            // Parsing from offset 0 takes a bare DER certificate, without the C0 00 prefix the
            // server-certificate commands need; a parse failure answers 69 82.
            peerKey = certificate(data, 0).getPublicKey();
            return ok(ownKey.getPublic().getEncoded());
        });
    }

    /**
     * Replaces the SE key pair with a fresh one on sm2p256v1, so signatures made before no longer
     * verify against the new public key.
     */
    public byte[] getSM2Key() {
        return run(() -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            ownKey = generator.generateKeyPair();
            return ok(ownKey.getPublic().getEncoded());
        });
    }

    public byte[] readSESM2Key() {
        return ok(ownKey.getPublic().getEncoded());
    }

    /**
     * Signs with the SE's own private key, not the client key pair from addCertificate.
     */
    public byte[] SM2PrivateKeySignature(byte[] data, byte helpval) {
        return run(() -> ok(sign(ownKey.getPrivate(), data)));
    }

    /** Checks signature over data with the peer key from setData. */
    public byte[] SM2PublicKeySignature(byte[] data, byte[] signature, byte helpval) {
        return run(() -> {
            if (peerKey == null) return SW_CONDITIONS;
            Signature verifier = Signature.getInstance("SM3withSM2", BC);
            verifier.initVerify(peerKey);
            verifier.update(data);
            return verifier.verify(signature) ? ok(new byte[0]) : SW_SECURITY;
        });
    }

    /** 0x00: one byte of state flags; 0x01: the serial made at creation, then the version. */
    public byte[] getDeviceStatus(byte helpval) {
        switch (helpval) {
            case 0x00:
                // Example: all three items plus a server root give 0x20|0x40|0x80|0x10 = 0xF0; a
                // fresh instance gives 0x00.
                int state = (peerKey != null ? PEER_KEY : 0) | (sessionKey != null ? SESSION_KEY : 0);
                for (int item : items.keySet()) state |= item;
                return ok(new byte[]{(byte) state});
            case 0x01:
                // Eight serial bytes then 01 00, ten bytes before 90 00.
                return ok(concatenate(serial, VERSION));
            default:
                return SW_WRONG_P1P2;
        }
    }

    /** helpval 0x20 client certificate, 0x40 client key pair, 0x80 CA root certificate. */
    public byte[] addCertificate(byte helpval, byte[] data) {
        int item = helpval & 0xff;
        // The data is stored unparsed, so a bad key pair first shows at clientSign.
        if (item != CLIENT_CERT && item != CLIENT_KEY_PAIR && item != CA_ROOT) return SW_WRONG_P1P2;
        if (data == null) return SW_WRONG_DATA;
        // A copy, so later changes to the caller's array do not reach the stored item.
        items.put(item, data.clone());
        return ok(new byte[0]);
    }

    /** 0x00: the SE's own certificate, the client certificate. */
    public byte[] getCertificate(byte helpval) {
        if (helpval != 0x00) return SW_WRONG_P1P2;
        return items.containsKey(CLIENT_CERT) ? ok(items.get(CLIENT_CERT)) : SW_CONDITIONS;
    }

    /** Starts a handshake: version 01 and a 32-byte client random. */
    public byte[] getClientHello() {
        // 33 bytes: VERSION's first byte 0x01, then the random.
        byte[] hello = concatenate(new byte[]{VERSION[0]}, random(32));
        // The new transcript and the cleared keys make every call restart the handshake and drop
        // any running session key.
        transcript = new ByteArrayOutputStream();
        transcript.write(hello, 0, hello.length);
        serverKey = null;
        masterSecret = null;
        sessionKey = null;
        return ok(hello);
    }

    /** data: C0 00 and the server's first DER element, which joins the handshake. */
    public byte[] hashServerCertificate(byte[] data) {
        return run(() -> {
            // The transcript exists only after getClientHello, so the hello must come first.
            if (transcript == null) return SW_CONDITIONS;
            checkPrefix(data);
            // Only the element after the two prefix bytes is hashed; data shorter than two bytes
            // throws in checkPrefix and answers 6A 80.
            transcript.write(data, 2, data.length - 2);
            return ok(new byte[0]);
        });
    }

    /** data: C0 00 and the server certificate, which the CA root must have signed. */
    public byte[] verifyServerCertificate(byte[] data) {
        return run(() -> {
            if (!items.containsKey(CA_ROOT)) return SW_CONDITIONS;
            checkPrefix(data);
            X509Certificate server = certificate(data, 2);
            // A failed signature or malformed certificate answers 69 82 and leaves serverKey null,
            // so exportMasterKey keeps refusing.
            server.verify(certificate(items.get(CA_ROOT), 0).getPublicKey(), BC);
            serverKey = server.getPublicKey();
            return ok(new byte[0]);
        });
    }

    /** Signs the server's 0x81 value with the client key pair; the value joins the handshake. */
    public byte[] clientSign(byte[] data) {
        return run(() -> {
            if (transcript == null || !items.containsKey(CLIENT_KEY_PAIR)) return SW_CONDITIONS;
            PrivateKey key = KeyFactory.getInstance("EC", BC)
                    .generatePrivate(new PKCS8EncodedKeySpec(items.get(CLIENT_KEY_PAIR)));
            byte[] signature = sign(key, data);
            // Appended only after signing succeeds, so a failed signature leaves the transcript
            // unchanged.
            transcript.write(data, 0, data.length);
            return ok(signature);
        });
    }

    /** Makes the master secret and answers it SM2-encrypted to the server certificate's key. */
    public byte[] exportMasterKey() {
        return run(() -> {
            if (serverKey == null) return SW_CONDITIONS;
            // Each call makes a new secret, so HMACs computed before it no longer match.
            masterSecret = random(32);
            Cipher cipher = Cipher.getInstance("SM2", BC);
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, RANDOM);
            return ok(cipher.doFinal(masterSecret));
        });
    }

    /**
     * HMAC-SM3 under the master secret of the handshake and the mode byte: 0x01 checks the
     * server's (data), 0x00 answers the client's, 0x02 keeps the first 16 bytes as the session key.
     */
    public byte[] hMac(byte mode, byte length, byte[] data) {
        return run(() -> {
            if (masterSecret == null) return SW_CONDITIONS;
            Mac mac = Mac.getInstance("HMACSM3", BC);
            mac.init(new SecretKeySpec(masterSecret, "HMACSM3"));
            // The HMAC covers the whole transcript and then the mode byte, so the client, server
            // and session-key values all differ under one secret.
            mac.update(transcript.toByteArray());
            byte[] value = mac.doFinal(new byte[]{mode});
            switch (mode) {
                case 0x00:
                    return ok(value);
                case 0x01:
                    // All 32 bytes must match; a different length or any changed byte answers 69
                    // 82.
                    return MessageDigest.isEqual(value, data) ? ok(new byte[0]) : SW_SECURITY;
                case 0x02:
                    // HMAC-SM3 gives 32 bytes; the first 16 form the SM4 key.
                    sessionKey = Arrays.copyOf(value, 16);
                    return ok(new byte[0]);
                default:
                    return SW_WRONG_P1P2;
            }
        });
    }

    /** data: the 12-byte nonce, then the SM4-GCM ciphertext under the session key. */
    public byte[] ciphertextDecryption(byte[] data) {
        // Input is 12 nonce bytes, then the ciphertext with its 16-byte GCM tag; any changed byte
        // fails the tag check and answers 69 82.
        return run(() -> sessionKey == null ? SW_CONDITIONS
                : ok(sm4(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12), data, 12)));
    }

    public byte[] plaintextEncryption(byte[] data) {
        return run(() -> {
            if (sessionKey == null) return SW_CONDITIONS;
            // A fresh nonce per message goes in front of the ciphertext. Example: 6 plaintext
            // bytes give 12 + 6 + 16 = 34 bytes, then 90 00.
            byte[] nonce = random(12);
            return ok(concatenate(nonce, sm4(Cipher.ENCRYPT_MODE, nonce, data, 0)));
        });
    }

    /**
     * Shared by both directions; offset lets decryption skip the nonce it already copied.
     */
    private byte[] sm4(int mode, byte[] nonce, byte[] data, int offset) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", BC);
        cipher.init(mode, new SecretKeySpec(sessionKey, "SM4"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data, offset, data.length - offset);
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SM3withSM2", BC);
        signer.initSign(key, RANDOM);
        signer.update(data);
        return signer.sign();
    }

    /**
     * Reads one certificate from offset to the end of data, which lets callers skip a prefix.
     */
    private static X509Certificate certificate(byte[] data, int offset) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(data, offset, data.length - offset));
    }

    private static void checkPrefix(byte[] data) {
        if (data[0] != (byte) 0xC0 || data[1] != 0x00) throw new IllegalArgumentException("no C0 00");
    }

    /** A command that fails answers a status word. */
    private static byte[] run(Command command) {
        // Failed verifies, bad certificates, keys and tags answer 69 82; anything else, such as a
        // missing prefix or short input, answers 6A 80.
        try {
            return command.run();
        } catch (GeneralSecurityException e) {
            return SW_SECURITY;
        } catch (Exception e) {
            return SW_WRONG_DATA;
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] ok(byte[] data) {
        // copyOf fills the two new bytes with zero, so setting the first to 0x90 gives 90 00.
        // Example: data AB answers AB 90 00; empty data answers 90 00.
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }
}
