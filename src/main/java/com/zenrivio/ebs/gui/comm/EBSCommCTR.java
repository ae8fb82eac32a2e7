/*
 * Encrypts and decrypts whole messages in counter mode. Encrypt pads the plaintext to a multiple
 * of the block size, and decrypt strips that padding after applying the keystream. The counter
 * starts as a copy of the IV, and each later keystream block is the encryption of the incremented
 * counter. The counter and the offset cnt carry over between calls, so both sides must process
 * messages in the same order.
 */
package com.zenrivio.ebs.gui.comm;

import java.util.Arrays;

public final class EBSCommCTR {
    byte[] ectr;
    byte[] ctr;
    EBSCommBlockCipher cipher;
    int blocksize;
    int cnt;

    public EBSCommCTR(EBSCommBlockCipher cipher, byte[] iv) {
        this.cipher = cipher;
        blocksize = cipher.getBlockSize();

        cnt = 0;
        ectr = cipher.doBlock(iv);
        ctr = new byte[blocksize];
        System.arraycopy(iv, 0, ctr, 0, blocksize);
    }

    public void cleanup() {
        Arrays.fill(ectr, (byte)0);
        Arrays.fill(ctr, (byte)0);
        cipher.cleanup();
    }

    private byte[] pad(byte[] data) {
        // pad is always between 1 and blocksize, and every pad byte holds that count. With block
        // size 16, 13 bytes get three bytes of 3, and 16 bytes get a full extra block of 16s.
        final int inlen = data.length, pad = blocksize - (inlen % blocksize);
        byte[] padded = new byte[inlen + pad];

        System.arraycopy(data, 0, padded, 0, inlen);
        Arrays.fill(padded, inlen, inlen + pad, (byte)pad);
        return padded;
    }

    private byte[] unpad(byte[] data) {
        // A last byte larger than the block size counts as no padding, and the data is returned
        // whole.
        int inlen = data.length, pad = data[inlen - 1] & 0xff;
        if (pad > blocksize) {
            pad = 0;
        }
        byte[] padded = new byte[inlen - pad];
        System.arraycopy(data, 0, padded, 0, inlen - pad);
        return padded;
    }

    private void increment() {
        // The counter is incremented as a big-endian number, carrying into the next byte while a
        // byte wraps to zero.
        for (int i = ctr.length; --i >= 0 && ++ctr[i] == 0;)
            ;
    }

    public byte[] encrypt(byte[] ptxt) {
        byte[] outbuf = pad(ptxt);
        int inoff = 0, inlen = outbuf.length;
        int outlen = 0;

        for (;;) {
            for (; cnt < blocksize && inlen > 0; outlen++, cnt++, inoff++, inlen--) {
                outbuf[outlen] = (byte)(outbuf[inoff] ^ ectr[cnt]);
            }
            if (inlen > 0) {
                increment();
                ectr = cipher.doBlock(ctr);
                cnt = 0;
            } else {
                break;
            }
        }

        return outbuf;
    }

    public byte[] decrypt(byte[] ctxt) {
        int inoff = 0, inlen = ctxt.length;
        byte[] outbuf = new byte[inlen];
        int outlen = 0;

        for (;;) {
            for (; cnt < blocksize && inlen > 0; outlen++, cnt++, inoff++, inlen--) {
                outbuf[outlen] = (byte)(ctxt[inoff] ^ ectr[cnt]);
            }
            if (inlen > 0) {
                increment();
                ectr = cipher.doBlock(ctr);
                cnt = 0;
            } else {
                break;
            }
        }

        return unpad(outbuf);
    }
}
