/*
 * Wraps a TCP socket in EBSComm input and output streams and runs a Diffie-Hellman handshake that
 * installs their cipher and MAC. The client sends Handshake1 with its key id, a nonce and its
 * public value. The server answers with Handshake2, holding its own id, nonce, public value and,
 * if it has a key, a signature. The client then sends Handshake3 with its signature only when it
 * chose a key. Each side checks the peer's public value and verifies the peer's signature when the
 * peer sent a nonzero id. keygen then hashes the shared secret into separate keys, IVs and MAC
 * keys for each direction. wrapStreams must run before any handshake or stream call.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Encrypted and authenticated socket. */
public final class EBSCommSocket extends Socket
{
    /**
     * Null until wrapStreams runs; getInputStream, getOutputStream, setSecure and both handshakes
     * all use these wrappers.
     */
    EBSCommInputStream _EBSistream;
    EBSCommOutputStream _EBSostream;
    SecureRandom _rand;

    /**
     * Message types passed to payloadSend, and the type each readBuffer call expects for the next
     * incoming message.
     */
    static final int Type_Handshake1 = 1;
    static final int Type_Handshake2 = 2;
    static final int Type_Handshake3 = 3;
    static final int Type_Data = 64;
    static final int Type_Error = 65;

    /**
     * Byte length of a key id field and of each nonce in the handshake messages.
     */
    static final int IDLEN = 8;
    static final int NONCELEN = 16;

    /** Constructor, client socket. */
    public EBSCommSocket(String hostname, int port, int timeout)
        throws IOException
    {
        // This constructor connects at once, so the streams can be wrapped right away.
        super(hostname, port);

	// The read timeout is in milliseconds, and 0 means reads block without limit, as in
	// java.net.Socket.
	super.setSoTimeout(timeout);
	
        // Wrapping has to come after the connect, because the underlying socket has no streams
        // before it is connected.
        wrapStreams();
    }

    /** Constructor, unconnected server side socket, for ServerSocket.implAccept. */
    public EBSCommSocket()
    {
        // Leaves the socket unconnected and the wrappers null, so the caller must call wrapStreams
        // once implAccept has connected it.
        super();
    }

    /** Wraps the streams of the connected socket: the client's, or one that implAccept connected. */
    public void wrapStreams()
        throws IOException
    {
        // Each wrapper sits over the raw socket stream, and keygen later gives it its cipher and
        // MAC.
        _EBSistream = new EBSCommInputStream(super.getInputStream());
        _EBSostream = new EBSCommOutputStream(super.getOutputStream());
    }

    /**
     * Returns the wrapper rather than the raw stream, so callers read through EBSCommInputStream,
     * and this is null before wrapStreams.
     */
    public InputStream getInputStream ()
    { return _EBSistream; }
    public OutputStream getOutputStream ()
    { return _EBSostream; }

    /**
     * Passes the same flag to both wrappers, so input and output always switch together.
     */
    public void setSecure (boolean b)
    { _EBSistream.setSecure(b); _EBSostream.setSecure(b); }

    /** Client handshake. */
    public String clientHandshake(SecureRandom rand, EBSCommKeyStore keys,
                                  String keyid)
        throws IOException, NoSuchAlgorithmException // only if no digest...
    {
        // A fresh random nonce for each handshake, fed into both signature hashes and into every
        // derived key.
        byte       nonce1 [] = new byte[NONCELEN];
        rand.nextBytes(nonce1);

        byte       id [] = new byte[IDLEN];
        EBSCommKey key = null;

        // With no keyid, id stays IDLEN zero bytes, the client does not sign, and it sends no
        // Handshake3.
        if ( keyid != null ) {
            if ( keyid.startsWith("0X") || keyid.startsWith("0x") )
                keyid = keyid.substring(2);

            // Parses keyid as hex, which throws NumberFormatException for anything that is not
            // hex. For example, "0x1A2B" becomes "1A2B" and then the bytes {0x1A, 0x2B}.
            byte t [] = (new BigInteger(keyid, 16)).toByteArray();
            // drop the sign byte toByteArray adds when the top bit is set
            int skip = (t.length > IDLEN && t[0] == 0) ? 1 : 0;
            // Right-aligns the value in id, so {0x1A, 0x2B} lands in id[6..7] with zeros before
            // it. The value must fit in IDLEN bytes.
            System.arraycopy(t, skip, id, IDLEN - (t.length - skip), t.length - skip);

            if ( (key = keys.get(id)) == null )
                throw new IllegalArgumentException();

            // Replaces the parsed id with the id stored on the key, and this stored id is the one
            // sent to the server.
            System.arraycopy(key.keyID, 0, id, 0, IDLEN);
        }

        // fixed Diffie-Hellman group: modulus, subgroup order, generator
        final String p = "F8F5595FDC76524F3D3D8DDBCE99E1579259CDFDB8AE744FC5FC76BC83C5473061CE7CC966FF15F9BBFD915EC701AAD35B9E8DA0A5723AD41AF0BF4600582BE5F488FD584E49DBCD20B49DE49107366B336C380D451D0F7C88B31C7C5B2D8EF6F3C923C043F0A55B188D8EBB558CB85D38D334FD7C175743A31D186CDE33212CB52AFF3CE1B1294018118D7C84A70A72D686C40319C807297ACA950CD9969FABD00A509B02472CCBA682A5EBA2843EE33D56E7A9F3E1C43D229880F3C308498F";
        final String q = "3FFD66A45D419F9C7CBD894B221926BAABA25EC355E927C243";
        final String g = "6458DDEB6E73118C3FE6785B29DC5863DA300FAEE0307BCA7253D786DAB637D6114BAB3BEB89E2FE81D8A0A02C1E25805004EF755482349FDD6FA853154A56FEF3DB708C9AE62D3DE7A7DFA65F19E6B6E4E1082583F769B0C8B1B9662F702625ECC003D41827523A77CB14F22871B4C75AF65CB29BC47CA4849B27C5AA821ACDB2638806DEF107D420495125750D9397DEEDA4CD4F0B940FE914ED482F3DD1968500C1482ADAB6C2555B408977D574EFB96DF3A785D5C0857060B9B99BB77F6F";

        // Both handshakes build the same group, so the two sides compute the shared value in the
        // same modulus.
        BigInteger P = new BigInteger(p, 16);
        BigInteger Q = new BigInteger(q, 16);
        BigInteger G = new BigInteger(g, 16);

        BigInteger privateInt = null;
        BigInteger publicInt  = null;
        {
            // The private exponent is drawn from as many random bytes as Q needs, read as an
            // unsigned number.
            byte value [] = new byte[(Q.bitLength() + 7) / 8];
            rand.nextBytes(value);

            privateInt = new BigInteger(1, value);
            // Sends G^private mod P. The peer raises it to its own private exponent, so both sides
            // reach G^(ab) mod P.
            publicInt  = G.modPow(privateInt, P);
        }


        byte mpi1 [] = EBSCommParse.mpiCreate(publicInt);
        // Layout: five bytes not written here, then id, nonce1 and the MPI public value. The extra
        // five bytes are the offset that off starts at.
        byte buffer1 [] = new byte[IDLEN + NONCELEN + mpi1.length + 5];
        {
            int off = 5;

            System.arraycopy(id, 0, buffer1, off, IDLEN);
            off += IDLEN;
            System.arraycopy(nonce1, 0, buffer1, off, NONCELEN);
            off += NONCELEN;
            System.arraycopy(mpi1, 0, buffer1, off, mpi1.length);
            off += mpi1.length;
        }
        // The server reads this message with readBuffer(Type_Handshake1).
        _EBSostream.payloadSend(Type_Handshake1, buffer1);

        // Handshake2 body: server id, nonce2, server public value, then zero, one or two signature
        // MPIs.
        byte inbuf[] = _EBSistream.readBuffer(Type_Handshake2);

        int i = 0;

        byte keyid2 [] = new byte[IDLEN];
        System.arraycopy(inbuf, i, keyid2, 0, IDLEN);
        i += IDLEN;

        byte nonce2 [] = new byte[NONCELEN];
        System.arraycopy(inbuf, i, nonce2, 0, NONCELEN);
        i += NONCELEN;

        BigInteger pubData [] = new BigInteger[2];
        // Only pubData[0] is filled here, and pubData is reused for the signature values that
        // follow.
        i += EBSCommParse.parsempis(pubData, 1, inbuf, i, inbuf.length - i);

        BigInteger publicInt2 = pubData [0];
        // Rejects the value before any signature check or key use.
        checkPublicValue(publicInt2, P, Q);

        EBSCommKey key2 = null;

        // An id field equal to IDLEN zero bytes means the server did not sign. Any other id must
        // be found in the key store.
        boolean noKey = Arrays.equals(new byte [IDLEN], keyid2);

        if ( ! noKey )
            if ( (key2 = keys.get(keyid2)) == null )
                throw new EBSCommProtocolUnknownKeyException();

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        if ( key2 != null ) {
            // The server's signature comes as r and, for non-RSA keys, a second MPI s.
            i += EBSCommParse.parsempis(pubData, 1, inbuf, i, inbuf.length - i);
            BigInteger r = pubData [0];
            BigInteger s = null; // second signature part, absent for RSA

            // A second MPI is parsed only if bytes remain after r.
            if ( i < inbuf.length ) {
                i += EBSCommParse.parsempis(pubData, 1, inbuf, i, inbuf.length - i);
                s = pubData [0];
            }

            // The number of signature parts must match the key type: RSA keys have r only, and
            // other keys have both r and s.
            if ( key2.isRSA() != (s == null) )
                throw new EBSCommProtocolErrorException();

            // The server signed nonce1, nonce2, the client public value, then the server public
            // value, then the client's id. Rebuilding that order here is what lets the check pass.
            digest.update(nonce1, 0, NONCELEN);
            digest.update(nonce2, 0, NONCELEN);
            digest.update(EBSCommParse.mpiCreate(publicInt));
            digest.update(EBSCommParse.mpiCreate(publicInt2));
            digest.update(id);

            byte hash [] = digest.digest();
            digest.reset();

            if ( ! key2.isValidSignature(hash, r, s) )
                throw new EBSCommCryptoErrorException();
        }

        // No trailing bytes are allowed. When the server sent no id, this also rejects any
        // signature bytes it appended.
        if ( i != inbuf.length )
            throw new EBSCommProtocolErrorException();

        // Signs the same fields but ends with the server's id, which matches what serverHandshake
        // verifies.
        if ( key != null ) {
            digest.update(nonce1, 0, NONCELEN);
            digest.update(nonce2, 0, NONCELEN);
            digest.update(EBSCommParse.mpiCreate(publicInt));
            digest.update(EBSCommParse.mpiCreate(publicInt2));
            digest.update(keyid2);

            byte hash [] = digest.digest();
            digest.reset();

            // Fills pubData[0] and pubData[1]. If pubData[1] is left null, mpiCreate gives no
            // bytes for it, so only r is sent.
            key.makeSignature(pubData, hash, rand);
            BigInteger r = pubData [0];
            BigInteger s = pubData [1];

            byte sigMpi1 [] = EBSCommParse.mpiCreate(r);
            byte sigMpi2 [] = EBSCommParse.mpiCreate(s);

            byte buffer2 [] = new byte[sigMpi1.length + sigMpi2.length + 5];
            int  off = 5;

            System.arraycopy(sigMpi1, 0, buffer2, off, sigMpi1.length);
            off += sigMpi1.length;
            System.arraycopy(sigMpi2, 0, buffer2, off, sigMpi2.length);
            off += sigMpi2.length;

            // Sent only when the client has a key. The server expects it exactly when the id in
            // Handshake1 is nonzero.
            _EBSostream.payloadSend(Type_Handshake3, buffer2);
        }

        // The shared value G^(ab) mod P that the server also computes.
        BigInteger B = publicInt2.modPow(privateInt, P);

        try {
            // The client passes server=false, so its streams get the direction assignment that
            // mirrors the server's.
            keygen(B, P, nonce1, nonce2, false);
        } catch ( Exception e ) {
            throw new EBSCommProtocolErrorException(e);
        }

        // Returns the server's key id in hex when its signature was checked, and null otherwise.
        return (key2 == null) ? null : EBSCommParse.toHex(keyid2);
    }


    /** Server handshake. */
    public String serverHandshake(SecureRandom rand, EBSCommKeyStore keys, String keyid)
        throws Exception
    {
        // The server's nonce, placed second in every hash and key derivation, after the client's
        // nonce1.
        byte       nonce2 [] = new byte[NONCELEN];
        rand.nextBytes(nonce2);

        byte       id [] = new byte[IDLEN];
        EBSCommKey key = null;

        // The same key id parsing and lookup as on the client side, with the same fit and lookup
        // failures.
        if ( null != keyid ) {
            if ( keyid.startsWith("0X") || keyid.startsWith("0x") )
                keyid = keyid.substring(2);

            byte t [] = (new BigInteger(keyid, 16)).toByteArray();
            // drop the sign byte toByteArray adds when the top bit is set
            int skip = (t.length > IDLEN && t[0] == 0) ? 1 : 0;
            System.arraycopy(t, skip, id, IDLEN - (t.length - skip), t.length - skip);

            if ( (key = keys.get(id)) == null )
                throw new IllegalArgumentException();

            System.arraycopy(key.keyID, 0, id, 0, IDLEN);
        }

        // fixed Diffie-Hellman group: modulus, subgroup order, generator
        final String p = "F8F5595FDC76524F3D3D8DDBCE99E1579259CDFDB8AE744FC5FC76BC83C5473061CE7CC966FF15F9BBFD915EC701AAD35B9E8DA0A5723AD41AF0BF4600582BE5F488FD584E49DBCD20B49DE49107366B336C380D451D0F7C88B31C7C5B2D8EF6F3C923C043F0A55B188D8EBB558CB85D38D334FD7C175743A31D186CDE33212CB52AFF3CE1B1294018118D7C84A70A72D686C40319C807297ACA950CD9969FABD00A509B02472CCBA682A5EBA2843EE33D56E7A9F3E1C43D229880F3C308498F";
        final String q = "3FFD66A45D419F9C7CBD894B221926BAABA25EC355E927C243";
        final String g = "6458DDEB6E73118C3FE6785B29DC5863DA300FAEE0307BCA7253D786DAB637D6114BAB3BEB89E2FE81D8A0A02C1E25805004EF755482349FDD6FA853154A56FEF3DB708C9AE62D3DE7A7DFA65F19E6B6E4E1082583F769B0C8B1B9662F702625ECC003D41827523A77CB14F22871B4C75AF65CB29BC47CA4849B27C5AA821ACDB2638806DEF107D420495125750D9397DEEDA4CD4F0B940FE914ED482F3DD1968500C1482ADAB6C2555B408977D574EFB96DF3A785D5C0857060B9B99BB77F6F";

        BigInteger P = new BigInteger(p, 16);
        BigInteger Q = new BigInteger(q, 16);
        BigInteger G = new BigInteger(g, 16);

        BigInteger privateInt = null;
        BigInteger publicInt  = null;
        {
            byte value [] = new byte[(Q.bitLength() + 7) / 8];
            rand.nextBytes(value);

            privateInt = new BigInteger(1, value);
            publicInt  = G.modPow(privateInt, P);
        }


        byte mpi1 [] = EBSCommParse.mpiCreate(publicInt);
        // The group and public value are already computed before the client's Handshake1 is read.
        byte inbuf [] = _EBSistream.readBuffer(Type_Handshake1);

        int i = 0;

        byte keyid2 [] = new byte[IDLEN];
        System.arraycopy(inbuf, i, keyid2, 0, IDLEN);
        i += IDLEN;

        byte nonce1 [] = new byte[NONCELEN];
        System.arraycopy(inbuf, i, nonce1, 0, NONCELEN);
        i += NONCELEN;

        BigInteger pubData [] = new BigInteger[2];
        i += EBSCommParse.parsempis(pubData, 1, inbuf, i, inbuf.length - i);

        BigInteger publicInt2 = pubData [0];
        // The client's public value must pass this check before the server signs over it.
        checkPublicValue(publicInt2, P, Q);

        // Handshake1 must end right after the public value.
        if ( i != inbuf.length )
            throw new EBSCommProtocolErrorException();

        EBSCommKey key2 = null;

        // A nonzero client id means Handshake3 with the client's signature must follow.
        boolean noKey = Arrays.equals(new byte [IDLEN], keyid2);

        if ( ! noKey )
            if ( (key2 = keys.get(keyid2)) == null )
                throw new EBSCommProtocolUnknownKeyException();

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        BigInteger r = null;
        BigInteger s = null;

        // The server signs nonce1, nonce2, the client value, the server value and the client's id
        // as received, and the client rebuilds the same order.
        if ( key != null ) {
            digest.update(nonce1, 0, NONCELEN);
            digest.update(nonce2, 0, NONCELEN);
            digest.update(EBSCommParse.mpiCreate(publicInt2));
            digest.update(EBSCommParse.mpiCreate(publicInt));
            digest.update(keyid2);

            byte hash [] = digest.digest();
            digest.reset();

            key.makeSignature(pubData, hash, rand);
            r = pubData [0];
            s = pubData [1];

        }

        // With no server key, r and s stay null and both become empty arrays, so Handshake2 ends
        // after the public value.
        byte mpi2 [] = EBSCommParse.mpiCreate(r);
        byte mpi3 [] = EBSCommParse.mpiCreate(s);

        // Five leading bytes, as in the client's Handshake1 buffer, then id, nonce2, the public
        // value and the signature MPIs.
        byte buffer1 [] = new byte[mpi1.length + mpi2.length + mpi3.length +
                                   IDLEN + NONCELEN + 5];

        int  off = 5;

        System.arraycopy(id, 0, buffer1, off, IDLEN);
        off += IDLEN;
        System.arraycopy(nonce2, 0, buffer1, off, NONCELEN);
        off += NONCELEN;
        System.arraycopy(mpi1, 0, buffer1, off, mpi1.length);
        off += mpi1.length;
        System.arraycopy(mpi2, 0, buffer1, off, mpi2.length);
        off += mpi2.length;
        System.arraycopy(mpi3, 0, buffer1, off, mpi3.length);
        off += mpi3.length;

        _EBSostream.payloadSend(Type_Handshake2, buffer1);
        byte buffer2 [] = null;

        // Reads Handshake3 only when the client's id was found. Its body is r and an optional s,
        // with nothing after them.
        if ( key2 != null ) {
            buffer2 = _EBSistream.readBuffer(Type_Handshake3);

            i = 0;

            i += EBSCommParse.parsempis(pubData, 1, buffer2, i, buffer2.length - i);
            r = pubData [0];
            s = null;

            if ( i < buffer2.length ) {
                i += EBSCommParse.parsempis(pubData, 1, buffer2, i, buffer2.length - i);
                s = pubData [0];
            }

            if ( i != buffer2.length )
                throw new EBSCommProtocolErrorException();

            if ( key2.isRSA() != (s == null) )
                throw new EBSCommProtocolErrorException();

            // Rebuilds the client's hash: the same nonce and value order, ending with the server's
            // own id.
            digest.update(nonce1, 0, NONCELEN);
            digest.update(nonce2, 0, NONCELEN);
            digest.update(EBSCommParse.mpiCreate(publicInt2));
            digest.update(EBSCommParse.mpiCreate(publicInt));
            digest.update(id);

            byte hash [] = digest.digest();
            digest.reset();

            if ( ! key2.isValidSignature(hash, r, s) )
                throw new EBSCommCryptoErrorException();
        }

        // Same shared value as the client's: the client public value raised to the server's
        // private exponent.
        BigInteger B = publicInt2.modPow(privateInt, P);

        try {
            // Any failure in key derivation or stream setup is reported as a protocol error.
            keygen(B, P, nonce1, nonce2, true);
        } catch ( Exception e ) {
            throw new EBSCommProtocolErrorException();
        }

        return (key2 == null) ? null : EBSCommParse.toHex(keyid2);
    }

    /** The peer's public value must lie in 2..P-2 and in the subgroup of order Q. */
    private static void checkPublicValue (BigInteger y, BigInteger P, BigInteger Q)
        throws EBSCommProtocolErrorException
    {
        // Accepts only 2..P-2 whose Q-th power mod P is 1, so 1 and P-1 both fail. A null value
        // also fails.
        if ( y == null
             || y.compareTo(BigInteger.ONE) <= 0
             || y.compareTo(P.subtract(BigInteger.ONE)) >= 0
             || ! y.modPow(Q, P).equals(BigInteger.ONE) )
            throw new EBSCommProtocolErrorException();
    }

    /**
     * Computes HMAC(nonce1 | nonce2 | label) and keeps the first out.length bytes, 16 of the 20.
     * doFinal resets the Mac, so each label starts fresh with the same key.
     */
    private void deriveKey (byte out[], Mac mac, byte nonce1[], byte nonce2[], String label)
    {
        mac.update(nonce1);
        mac.update(nonce2);
        mac.update(label.getBytes());

        System.arraycopy(mac.doFinal(), 0, out, 0, out.length);
    }

    private void keygen (BigInteger B, BigInteger P, byte nonce1[], byte nonce2[], boolean server)
        throws Exception
    {
        // toByteArray may add a sign byte or drop leading zeros, so the length is brought to the
        // exact byte length of P before hashing.
        byte buffer[] = B.toByteArray();

        // Example: if P needs 4 bytes, {0x00,0x9A,0xBC,0xDE,0xF0} loses its front byte, and
        // {0x12,0x34} becomes {0,0,0x12,0x34}.
        if ( buffer.length != (P.bitLength() + 7) / 8 ) {
            byte t [] = new byte[(P.bitLength() + 7) / 8];

            if ( buffer.length < t.length )
                System.arraycopy(buffer, 0, t, t.length - buffer.length, buffer.length);
            else
                System.arraycopy(buffer, buffer.length - t.length, t, 0, t.length);

            buffer = t;
        }

        // The SHA-1 of the fixed-length secret becomes the HMAC key for all six derivations.
        buffer = MessageDigest.getInstance("SHA-1").digest(buffer);

        SecretKeySpec key = new SecretKeySpec(buffer, "HmacSHA1");
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(key);

        byte encryption1 [] = new byte[16];
        byte encryption2 [] = new byte[16];
        byte mac1 [] = new byte[16];
        byte mac2 [] = new byte[16];
        byte iv1 [] = new byte[16];
        byte iv2 [] = new byte[16];

        if ( server ) {
            deriveKey(encryption2, hmac, nonce1, nonce2, "I->R Encryption Key");
            deriveKey(encryption1, hmac, nonce1, nonce2, "R->I Encryption Key");
            deriveKey(mac2, hmac, nonce1, nonce2, "I->R Mac Key");
            deriveKey(mac1, hmac, nonce1, nonce2, "R->I Mac Key");
            deriveKey(iv2, hmac, nonce1, nonce2, "I->R Encryption IV");
            deriveKey(iv1, hmac, nonce1, nonce2, "R->I Encryption IV");
        } else {
            deriveKey(encryption1, hmac, nonce1, nonce2, "I->R Encryption Key");
            deriveKey(encryption2, hmac, nonce1, nonce2, "R->I Encryption Key");
            deriveKey(mac1, hmac, nonce1, nonce2, "I->R Mac Key");
            deriveKey(mac2, hmac, nonce1, nonce2, "R->I Mac Key");
            deriveKey(iv1, hmac, nonce1, nonce2, "I->R Encryption IV");
            deriveKey(iv2, hmac, nonce1, nonce2, "R->I Encryption IV");
        }

        // Input and output each get their own cipher from their own key and IV.
        _EBSistream.setCipher(new EBSCommCTR(new EBSCommBlockCipherAES(encryption1, false),
                                        iv1));
        _EBSostream.setCipher(new EBSCommCTR(new EBSCommBlockCipherAES(encryption2, false),
                                        iv2));

        // Each direction gets its own HMAC-SHA1 instance keyed with that direction's MAC key.
        Mac inmac = Mac.getInstance("HmacSHA1");
        inmac.init(new SecretKeySpec(mac1, "HmacSHA1"));
        _EBSistream.setMac(inmac);

        Mac outmac = Mac.getInstance("HmacSHA1");
        outmac.init(new SecretKeySpec(mac2, "HmacSHA1"));

        _EBSostream.setMac(outmac);
    }


}
