/*
 * Encrypts and decrypts byte streams of any length in cipher feedback mode: each keystream block
 * is the cipher output of the previous ciphertext block, starting from the IV. The offset cnt
 * inside the current block and the latest ciphertext bytes carry over between calls, so successive
 * encrypt or decrypt calls form one continuous stream. resync starts a fresh block at the current
 * position.
 */
package com.zenrivio.ebs.gui.comm;

import java.util.Arrays;

public final class EBSCommCFB {
    byte[] ectxt;
    byte[] ctxt;
    EBSCommBlockCipher cipher;
    int blocksize;
    int cnt;

    public EBSCommCFB(EBSCommBlockCipher cipher, byte[] iv) {
        this.cipher = cipher;
        blocksize = cipher.getBlockSize();

        cnt = 0;
        ectxt = cipher.doBlock(iv);
        ctxt = new byte[blocksize];
    }

    public void cleanup() {
        Arrays.fill(ectxt, (byte)0);
        Arrays.fill(ctxt, (byte)0);
        cipher.cleanup();
    }

    public void resync() {
        if (cnt > 0) {
            // shift offset bytes into ectxt
            System.arraycopy(ctxt, cnt, ectxt, 0, blocksize - cnt);
            System.arraycopy(ctxt, 0, ectxt, blocksize - cnt, cnt);
            // re-encrypt ectxt
            ectxt = cipher.doBlock(ectxt);
            cnt = 0;
        }
    }

    public byte[] encrypt(byte[] ptxt) {
        int inoff = 0, inlen = ptxt.length;
        byte[] outbuf = new byte[inlen];
        int outlen = 0;

        for (;;) {
            for (; cnt < blocksize && inlen > 0; outlen++, cnt++, inoff++, inlen--) {
                ctxt[cnt] = outbuf[outlen] = (byte)(ptxt[inoff] ^ ectxt[cnt]);
            }
            if (inlen > 0) {
                ectxt = cipher.doBlock(ctxt);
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
                this.ctxt[cnt] = ctxt[inoff];
                outbuf[outlen] = (byte)(ctxt[inoff] ^ ectxt[cnt]);
            }
            if (inlen > 0) {
                ectxt = cipher.doBlock(this.ctxt);
                cnt = 0;
            } else {
                break;
            }
        }

        return outbuf;
    }
}
