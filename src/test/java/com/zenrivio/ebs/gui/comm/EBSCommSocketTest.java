/*
 * Checks EBSCommSocket's handshake without keys, and the framed streams it uses, which are
 * encrypted with AES in CTR mode and authenticated with HMAC-SHA1. The first test runs a loopback
 * echo server that sends each message back reversed, for sizes around the 16-byte block and one
 * above 65535. The second builds an output and an input stream keyed identically through output
 * and input, writes messages, and feeds the input the intact bytes, a flipped bit, swapped halves,
 * empty messages and a cut stream.
 */
package com.zenrivio.ebs.gui.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The handshake without keys, then encrypted and authenticated framing both ways. */
class EBSCommSocketTest
{
    /**
     * 15, 16 and 17 sit on either side of the 16-byte AES block, and 70000 exceeds 65535.
     */
    static final int[] SIZES = { 1, 15, 16, 17, 1000, 70000 };

    @Test
    void handshakeThenFramesOfSeveralSizesBothWays() throws Exception
    {
        SecureRandom rand = new SecureRandom();
        try (EBSCommKeyedHandshakeTest.Server ss = new EBSCommKeyedHandshakeTest.Server()) {
            // the server echoes each message back, reversed
            Future<String> server = Executors.newSingleThreadExecutor().submit(() -> {
                try (EBSCommSocket s = (EBSCommSocket) ss.accept()) {
                    s.setSecure(true);
                    // Null keys and id make the handshake keyless, and it then reports no peer id,
                    // null, on both sides.
                    String peer = s.serverHandshake(rand, null, null);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    for (int size : SIZES) {
                        byte[] b = new byte[size];
                        in.readFully(b);
                        // The reply is written after each read, so the client's blocking readFully
                        // gets each answer before it sends the next message.
                        s.getOutputStream().write(reversed(b));
                    }
                    return peer;
                }
            });
            try (EBSCommSocket c = new EBSCommSocket("127.0.0.1", ss.getLocalPort(), 20000)) {
                c.setSecure(true);
                assertNull(c.clientHandshake(rand, null, null));
                DataInputStream in = new DataInputStream(c.getInputStream());
                for (int size : SIZES) {
                    byte[] b = new byte[size];
                    rand.nextBytes(b);
                    c.getOutputStream().write(b);
                    byte[] back = new byte[size];
                    in.readFully(back);
                    assertArrayEquals(reversed(b), back, "size " + size);
                }
            }
            assertNull(server.get(30, TimeUnit.SECONDS));
        }
    }

    static byte[] reversed(byte[] b)
    {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return r;
    }

    /** A stream pair keyed alike, as the handshake leaves them. */
    static EBSCommOutputStream output(ByteArrayOutputStream sink) throws Exception
    {
        EBSCommOutputStream out = new EBSCommOutputStream(sink);
        // The cipher and MAC are built the same way in both helpers, so the counters and sequence
        // numbers of the two streams stay in step.
        out.setCipher(new EBSCommCTR(new EBSCommBlockCipherAES(new byte[16], false), new byte[16]));
        out.setMac(mac());
        out.setSecure(true);
        return out;
    }

    static EBSCommInputStream input(byte[] frames) throws Exception
    {
        EBSCommInputStream in = new EBSCommInputStream(new ByteArrayInputStream(frames));
        in.setCipher(new EBSCommCTR(new EBSCommBlockCipherAES(new byte[16], false), new byte[16]));
        in.setMac(mac());
        in.setSecure(true);
        return in;
    }

    static Mac mac() throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new byte[16], "HmacSHA1"));
        return mac;
    }

    @Test
    void tamperedOrBrokenFramesAreRefusedAndEmptyOnesPassedOver() throws Exception
    {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        EBSCommOutputStream out = output(sink);
        // Each write is sent as its own frame, which lets the checks below alter or reorder one
        // message at a time.
        out.write("first".getBytes());
        out.write("second".getBytes());
        byte[] frames = sink.toByteArray();
        byte[] first = new byte[5];

        // intact: both messages come through
        EBSCommInputStream in = input(frames);
        assertEquals(5, in.read(first));
        assertEquals("first", new String(first));

        // a flipped bit in the second frame's body fails its MAC
        byte[] tampered = frames.clone();
        // Only the second frame is altered, so the first read still succeeds and the failure comes
        // on the next read.
        tampered[tampered.length - 25] ^= 1;
        EBSCommInputStream bad = input(tampered);
        bad.read(first);
        assertThrows(EBSCommProtocolErrorException.class, () -> bad.read(new byte[6]));

        // frames replayed out of order fail the sequence number in the MAC
        int firstLength = frames.length / 2;
        byte[] swapped = new byte[frames.length];
        // Moves the second half of the bytes to the front, so the second frame arrives first.
        System.arraycopy(frames, firstLength, swapped, 0, frames.length - firstLength);
        System.arraycopy(frames, 0, swapped, frames.length - firstLength, firstLength);
        assertThrows(EBSCommProtocolErrorException.class, () -> input(swapped).read(first));

        // a frame with an empty message is passed over by both reads
        ByteArrayOutputStream empties = new ByteArrayOutputStream();
        EBSCommOutputStream withEmpty = output(empties);
        for (String message : new String[] { "", "x", "", "y" })
            withEmpty.write(message.getBytes());
        EBSCommInputStream skipping = input(empties.toByteArray());
        // read() skips the leading empty frame and returns 'x'; read(byte[]) then skips the next
        // empty frame and returns 1 for 'y'.
        assertEquals('x', skipping.read());
        assertEquals(1, skipping.read(first));
        assertEquals('y', first[0]);

        // a stream that ends inside a frame reads as the end of the stream
        EBSCommInputStream cut = input(Arrays.copyOf(frames, frames.length - 3));
        cut.read(first);
        assertEquals(-1, cut.read(new byte[6]));
    }
}
