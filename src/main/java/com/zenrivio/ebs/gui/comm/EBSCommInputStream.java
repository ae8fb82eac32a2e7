/*
 * Reads the underlying stream as-is or, once marked secure, as framed packets of type Type_Data.
 * Each body is MAC-checked, decrypted, held in _decrypted and handed out from offset _decoff until
 * used up. When a cipher is set, readBuffer also needs the MAC set. An eight-byte sequence number
 * of verified packets enters every MAC, so a packet out of its expected position fails the check.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Mac;

public final class EBSCommInputStream extends InputStream {
    InputStream _istream;
    EBSCommCTR _inCipher;
    Mac _inMac;
    byte[] _decrypted;
    int _decoff;
    byte[] _inSeqno;
    boolean _isSecure;

    public EBSCommInputStream(InputStream stream) {
        _istream = stream;
        _inCipher = null;
        _inMac = null;
        _decrypted = null;
        _decoff = 0;

        // Starts at zero and advances after each decrypted packet.
        _inSeqno = new byte[8];
        _isSecure = false;
    }

    void setSecure(boolean s) {
        _isSecure = s;
    }

    public void setCipher(EBSCommCTR c) {
        _inCipher = c;
    }

    public void setMac(Mac mac) {
        _inMac = mac;
    }

    //------------------ Standard Stream read() methods -------------------------

    public int read() throws IOException {
        if (_isSecure) {
            // A packet with an empty body holds nothing to read, so the next one is read.
            while (_decrypted == null || _decoff == _decrypted.length) {
                try {
                    _decrypted = readBuffer(EBSCommSocket.Type_Data);
                } catch (EBSCommProtocolEOFException e) {
                    return -1;
                }
                _decoff = 0;
            }
            // Masking keeps byte values in 0..255, so a data byte is never mistaken for the -1
            // end-of-stream value.
            return _decrypted[_decoff++] & 0xff;
        }
        return _istream.read();
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (_isSecure) {
            if (b == null) {
                throw new NullPointerException();
            }
            if (len == 0) {
                return 0;
            }
            while (_decrypted == null || _decoff == _decrypted.length) {
                try {
                    _decrypted = readBuffer(EBSCommSocket.Type_Data);
                } catch (EBSCommProtocolEOFException e) {
                    return -1;
                }
                _decoff = 0;
            }
            // One call copies only from the current packet, so it can return fewer than len bytes
            // even when more packets follow.
            int rem = _decrypted.length - _decoff;
            if (rem > len) {
                rem = len;
            }
            System.arraycopy(_decrypted, _decoff, b, off, rem);
            _decoff += rem;
            return rem;
        }
        return _istream.read(b, off, len);
    }

    public int available() throws IOException {
        // Buffered decrypted bytes are counted exactly; otherwise any unread underlying bytes are
        // reported only as 1.
        if (_decrypted != null && _decoff < _decrypted.length) {
            return _decrypted.length - _decoff;
        }
        if (_istream.available() > 0) {
            return 1;
        }
        return 0;
    }

    //------------------ EBS internal helper methods -------------------------------------

    // hdr (1 byte type, [encoded] 4 byte length);
    // decrypt (data, 5 .. length + 5);
    // { data; mac }
    // returns the packet body
    public byte[] readBuffer(int expectedType) throws IOException, EBSCommException {

        // read complete header
        byte[] header = new byte[5];

        // Loops because one read may return fewer bytes than asked; end of stream before five
        // bytes surfaces as the EOF exception.
        for (int readcnt = 0; readcnt < header.length;) {
            int nread = _istream.read(header, readcnt, header.length - readcnt);
            if (nread < 0) {
                throw new EBSCommProtocolEOFException();
            }
            readcnt += nread;
        }

        // test first byte of header
        if (header[0] == EBSCommSocket.Type_Error) {
            throw new EBSCommRemoteErrorException();
        }
        if (header[0] != expectedType) {
            throw new EBSCommProtocolErrorException();
        }

        // read body plus eventual MAC
        final int msglen = EBSCommParse.btoi(header, 1, 4);
        // This bound keeps msglen + 5 from overflowing int in the buffer size and in the decrypt
        // length.
        if (msglen < 0 || msglen > Integer.MAX_VALUE - 5) {
            throw new EBSCommProtocolErrorException();
        }
        // With encryption on, the length includes the MAC, so a shorter body cannot hold one.
        if (_inCipher != null && msglen < _inMac.getMacLength()) {
            throw new EBSCommProtocolErrorException();
        }
        // grow the buffer as data arrives instead of trusting the announced length up front
        byte[] msg = new byte[Math.min(msglen, 8192) + 5];

        System.arraycopy(header, 0, msg, 0, 5);

        for (int readcnt = 0; readcnt < msglen;) {
            // A full buffer grows to twice the bytes read so far, capped at msglen. For msglen
            // 20000, capacity goes from 8192 to 16384 to 20000 body bytes.
            if (readcnt + 5 == msg.length) {
                msg = Arrays.copyOf(msg, 5 + (int)Math.min(msglen, 2L * readcnt));
            }
            int nread = _istream.read(msg, readcnt + 5, msg.length - 5 - readcnt);
            if (nread < 0) {
                throw new EBSCommProtocolEOFException();
            }
            readcnt += nread;
        }

        byte[] decrypted = null;
        if (_inCipher != null) {
            decrypted = decrypt(msg, 0, msglen + 5);
        } else {
            decrypted = new byte[msglen];
            System.arraycopy(msg, 5, decrypted, 0, msglen);
        }

        return decrypted;
    }

    private byte[] decrypt(byte[] buf, int off, int len) throws EBSCommProtocolErrorException {

        // snip mac and check
        _inMac.update(buf, off, len - _inMac.getMacLength());
        _inMac.update(_inSeqno);
        byte[] actualmac = _inMac.doFinal();
        byte[] expectmac = new byte[actualmac.length];
        System.arraycopy(buf, off + len - expectmac.length, expectmac, 0, expectmac.length);
        if (!Arrays.equals(actualmac, expectmac)) {
            throw new EBSCommProtocolErrorException();
        }

        // snip real data and decrypt
        byte[] realdata = new byte[len - 5 - actualmac.length];
        System.arraycopy(buf, off + 5, realdata, 0, realdata.length);
        byte[] decrypted = _inCipher.decrypt(realdata);
        // increment seqno
        for (int i = _inSeqno.length; --i >= 0 && ++_inSeqno[i] == 0;)
            ;

        return decrypted;
    }

}
