/*
 * Exercises EBSCommSocket's keyed handshake and the key handling behind it, using OpenPGP keys
 * that Bouncy Castle builds in memory. rings turns a fresh DSA or RSA pair into secret and public
 * ring bytes protected by PASS. store loads one side's secret ring and the peer's public ring, and
 * unlocks the side's own key, which must be done before a handshake. Each handshake test binds a
 * loopback Server whose accept yields an EBSCommSocket, runs the server side on the shared pool
 * and connects a client. The server task's Future then yields the client's key id, or carries the
 * handshake's failure.
 */
package com.zenrivio.ebs.gui.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.bcpg.DSASecretBCPGKey;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class EBSCommKeyedHandshakeTest
{
    /**
     * A single provider instance serves both certification signing and the encryption of secret
     * keys.
     */
    static final Provider BC = new BouncyCastleProvider();
    static final String PASS = "open sesame";
    static final SecureRandom RAND = new SecureRandom();
    /**
     * A cached pool runs the server side of each connection; stopPool shuts it down once all tests
     * are done.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** One key as binary rings: secret ring, public ring, hex key id. */
    record Key(byte[] sec, byte[] pub, String id) {}

    /**
     * shutdownNow interrupts any server task still blocked on a socket.
     */
    @AfterAll
    static void stopPool()
    { POOL.shutdownNow(); }

    /**
     * alg is the JCA algorithm name and pgpAlg the matching OpenPGP tag; the key becomes a version
     * 4 packet created now.
     */
    static PGPKeyPair pair(String alg, int pgpAlg) throws Exception
    {
        // 1024 bits: the JDK's DSA uses precomputed parameters, so both are quick.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        kpg.initialize(1024);
        return new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, pgpAlg, kpg.generateKeyPair(), new Date());
    }

    /** Rings with the secret part under PASS: SHA-1 iterated S2K, old 16-bit checksum. */
    static Key rings(PGPKeyPair kp, int encAlg) throws Exception
    {
        // The SHA-1 calculator drives the iterated S2K that derives the cipher key from PASS.
        PGPDigestCalculator sha1 =
            new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The first null is the checksum calculator; without one, the secret key keeps the simple
        // 16-bit checksum, S2K usage 255, that the assertion below checks.
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, kp,
            "test <test@example.org>", null, null, null,
            new JcaPGPContentSignerBuilder(kp.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1)
                .setProvider(BC),
            new JcePBESecretKeyEncryptorBuilder(encAlg, sha1).setProvider(BC).build(PASS.toCharArray()));
        PGPSecretKeyRing ring = gen.generateSecretKeyRing();
        assertEquals(255, ring.getSecretKey().getS2KUsage()); // checksum mode, not SHA-1 integrity
        // The 64-bit key id is printed as 16 zero-padded hex digits, and a negative id prints in
        // two's complement, for example -1 gives ffffffffffffffff.
        return new Key(ring.getEncoded(), gen.generatePublicKeyRing().getEncoded(),
                       String.format("%016x", kp.getKeyID()));
    }

    static EBSCommKeyStore store(Key own, Key peer) throws Exception
    {
        // The own secret ring comes first and the peer's public ring second; the store then holds
        // both keys, looked up by id.
        EBSCommKeyStore keys = new EBSCommKeyStore(new ByteArrayInputStream(own.sec()),
                                                   new ByteArrayInputStream(peer.pub()));
        // The caller unlocks its own key before the handshake signs with it.
        assertTrue(keys.get(own.id()).unlock(PASS));
        return keys;
    }

    static final class Server extends ServerSocket
    {
        /**
         * Port 0 takes any free port, with a backlog of one, bound to the loopback address only.
         */
        Server() throws IOException
        { super(0, 1, InetAddress.getLoopbackAddress()); }

        @Override
        public Socket accept() throws IOException
        {
            // implAccept connects the given unconnected socket, so accept hands back the
            // EBSCommSocket subclass; wrapStreams is called only after that.
            EBSCommSocket s = new EBSCommSocket();
            implAccept(s);
            s.wrapStreams();
            return s;
        }
    }

    /** Accepts one client, handshakes, answers one message; yields the client's key id. */
    static Future<String> serve(Server ss, EBSCommKeyStore keys, String id)
    {
        return POOL.submit(() -> {
            try (EBSCommSocket s = (EBSCommSocket) ss.accept()) {
                // The 20 second read timeout stops a stalled handshake from holding a pool thread
                // forever.
                s.setSoTimeout(20000);
                s.setSecure(true);
                // Returns the id of the key the client signed with, which the test compares with
                // the client's own id.
                String peer = s.serverHandshake(RAND, keys, id);
                byte[] b = new byte[256];
                // A single read is expected to hold the whole message, answered as "pong "
                // followed by what arrived.
                int n = s.getInputStream().read(b);
                s.getOutputStream().write(("pong " + new String(b, 0, n, StandardCharsets.UTF_8))
                                          .getBytes(StandardCharsets.UTF_8));
                return peer;
            }
        });
    }

    static EBSCommSocket connect(Server ss) throws IOException
    {
        EBSCommSocket c = new EBSCommSocket(ss.getInetAddress().getHostAddress(), ss.getLocalPort(), 20000);
        c.setSecure(true);
        return c;
    }

    @Test
    void keyedHandshakeSignsBothWaysAndExchangesMessages() throws Exception
    {
        Key dsa = rings(pair("DSA", PublicKeyAlgorithmTags.DSA), SymmetricKeyAlgorithmTags.AES_128);
        Key rsa = rings(pair("RSA", PublicKeyAlgorithmTags.RSA_GENERAL), SymmetricKeyAlgorithmTags.CAST5);

        // Each side signs with one algorithm and checks the other; then the roles swap.
        for (Key[] cs : new Key[][] { { dsa, rsa }, { rsa, dsa } }) {
            Key c = cs[0], s = cs[1];
            try (Server ss = new Server()) {
                Future<String> server = serve(ss, store(s, c), s.id());
                try (EBSCommSocket sock = connect(ss)) {
                    // The client's handshake returns the server's key id.
                    assertEquals(s.id(), sock.clientHandshake(RAND, store(c, s), c.id()));
                    sock.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                    byte[] b = new byte[256];
                    int n = sock.getInputStream().read(b);
                    assertEquals("pong ping", new String(b, 0, n, StandardCharsets.UTF_8));
                }
                // The server's result is read only after the client socket has closed, and within
                // 30 seconds.
                assertEquals(c.id(), server.get(30, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void unlockNeedsTheRightPassphrase() throws Exception
    {
        PGPKeyPair kp = pair("DSA", PublicKeyAlgorithmTags.DSA);
        // The DSA private value x is kept so that it can be compared with what unlock decrypts.
        BigInteger x = ((DSASecretBCPGKey) kp.getPrivateKey().getPrivateKeyDataPacket()).getX();
        // A photo-sized user attribute packet follows the key: new format, five-octet length 9000.
        byte[] photo = new byte[6 + 9000];
        // 0xD1 is 0xC0 | 17, a new-format header for tag 17. 0xFF then announces a four-byte
        // big-endian length: 9000 is 0x2328, so only its two low bytes are set, 0x23 and 0x28, and
        // 9000 zero bytes follow.
        photo[0] = (byte) 0xD1; photo[1] = (byte) 0xFF; photo[4] = (byte) (9000 >> 8); photo[5] = (byte) 9000;

        // The same key pair is wrapped once under each cipher, so only the secret-key encryption
        // changes between rounds.
        for (int alg : new int[] { SymmetricKeyAlgorithmTags.IDEA, SymmetricKeyAlgorithmTags.CAST5,
                                   SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.AES_256 }) {
            Key k = rings(kp, alg);
            EBSCommKey key = new EBSCommKeyStore(new SequenceInputStream(
                new ByteArrayInputStream(k.sec()), new ByteArrayInputStream(photo))).get("0x" + k.id());
            // A wrong passphrase returns false rather than throwing, and it does not stop a later
            // unlock with the right one.
            assertFalse(key.unlock("not " + PASS), "alg " + alg);
            assertTrue(key.unlock(PASS), "alg " + alg);
            // Equality with the generator's x shows that the secret part was really decrypted.
            assertEquals(x, key.x, "alg " + alg);
        }
    }

    @Test
    void versionThreeRSAKeyInsideALargerBuffer() throws Exception
    {
        // version 3, creation time, validity days, RSA, then n (1024 bits) and e (17 bits)
        BigInteger n = new BigInteger(1024, RAND).setBit(1023);
        // Layout: 8 bytes of version, creation time, validity and algorithm, then n as a 2-byte
        // bit count and 128 bytes, then e as a 2-byte bit count and 3 bytes.
        byte[] body = new byte[8 + 2 + 128 + 2 + 3];
        // body[8] = 4 with body[9] = 0 gives a bit count of 0x0400, which is 1024.
        body[0] = 3; body[7] = (byte) EBSCommKey.ALG_RSA; body[8] = 4;
        byte[] magnitude = n.toByteArray();
        System.arraycopy(magnitude, magnitude.length - 128, body, 10, 128);
        // e has 17 bits and its bytes are 01 00 01, which is 65537.
        body[139] = 17; body[140] = 1; body[142] = 1;
        // The body starts 20 bytes into a larger buffer, so the constructor must honor the offset
        // and length it is given.
        byte[] buffer = new byte[20 + body.length];
        System.arraycopy(body, 0, buffer, 20, body.length);

        EBSCommKey key = new EBSCommKey(false, buffer, 20, body.length);
        assertEquals(n, key.n);
        // A version 3 key id is the low 64 bits of n, compared here through longValue.
        assertEquals(n.longValue(), new BigInteger(key.keyID).longValue());
    }

    @Test
    void peerWhoseSignatureDoesNotCheckIsRefused() throws Exception
    {
        Key dsa = rings(pair("DSA", PublicKeyAlgorithmTags.DSA), SymmetricKeyAlgorithmTags.AES_128);
        Key rsa = rings(pair("RSA", PublicKeyAlgorithmTags.RSA_GENERAL), SymmetricKeyAlgorithmTags.AES_128);
        Key dsa2 = rings(pair("DSA", PublicKeyAlgorithmTags.DSA), SymmetricKeyAlgorithmTags.AES_128);
        // The public half of an unrelated DSA key, used to replace the genuine entry for an id.
        EBSCommKey impostor = new EBSCommKeyStore(new ByteArrayInputStream(dsa2.pub())).get(dsa2.id());

        // The client holds another DSA key under the server's id: the server's signature fails.
        try (Server ss = new Server()) {
            Future<String> server = serve(ss, store(dsa, rsa), dsa.id());
            EBSCommKeyStore keys = store(rsa, dsa);
            // keyMap is keyed by the hex id as a BigInteger, so this put replaces the server's
            // genuine public key.
            keys.keyMap.put(new BigInteger(dsa.id(), 16), impostor);
            try (EBSCommSocket sock = connect(ss)) {
                // The client cannot verify the server's signature, and the handshake throws on the
                // client side.
                assertThrows(EBSCommCryptoErrorException.class,
                             () -> sock.clientHandshake(RAND, keys, rsa.id()));
            }
            // The server side fails as well once the client gives up; only that it fails is
            // checked, not why.
            assertThrows(ExecutionException.class, () -> server.get(30, TimeUnit.SECONDS));
        }

        // The server holds another DSA key under the client's id: the client's signature fails.
        try (Server ss = new Server()) {
            EBSCommKeyStore keys = store(rsa, dsa);
            keys.keyMap.put(new BigInteger(dsa.id(), 16), impostor);
            Future<String> server = serve(ss, keys, rsa.id());
            try (EBSCommSocket sock = connect(ss)) {
                // The client holds the server's genuine key, so its side of the handshake returns
                // normally; only the server refuses.
                sock.clientHandshake(RAND, store(dsa, rsa), dsa.id());
                ExecutionException e = assertThrows(ExecutionException.class,
                                                    () -> server.get(30, TimeUnit.SECONDS));
                // The server's failure reaches the Future wrapped in an ExecutionException, with
                // the crypto error as its cause.
                assertInstanceOf(EBSCommCryptoErrorException.class, e.getCause());
            }
        }
    }
}
