/*
 * Wraps an output stream and passes bytes through unchanged until setSecure(true). After that,
 * each write becomes one data record: a type byte, a 4-byte length, the CTR-encrypted payload, and
 * a MAC over the header, the ciphertext and an 8-byte sequence number. setCipher and setMac must
 * be called before any secure write. payloadSend fills in the header of a record the caller built
 * and sends it without encryption.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public final class EBSCommOutputStream extends OutputStream
{
   OutputStream _ostream;
   EBSCommCTR _outCipher;
   Mac    _outMac;
   /**
    * Counter mixed into each MAC and increased after every secure record.
    */
   byte[] _outSeqno;
   boolean _isSecure;
 
   public EBSCommOutputStream(OutputStream out)
   {
      _ostream = out;
      _outCipher = null;
      _outMac = null;
      _outSeqno = new byte[8];
      _isSecure = false;
   }
 
    void setSecure(boolean secure) {
      _isSecure = secure;
   }
 
   public void setCipher(EBSCommCTR cipher)
   {
      _outCipher = cipher;
   }

   public void setMac(Mac mac)
   {
      _outMac = mac;
   }

   public void write(byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }
 
   public void write(int b) throws IOException
   {
      byte[] bbuf = new byte[1];
      bbuf[0] = (byte)b;
      write(bbuf, 0, 1);
   }
 
   /**
    * In secure mode each call, even a one-byte write, produces a whole record.
    */
   public void write(byte[] b, int off, int len) throws IOException
   {
      if( _isSecure ) {
         _ostream.write(encrypt(b, off, len));
      } else {
      _ostream.write(b, off, len);
      }
   }
 
   public void flush() throws IOException
   {
      _ostream.flush();
   }

   private byte[] encrypt(byte[] buf, int ofs, int len) 
   {
      byte[] obuf = new byte[len];
      System.arraycopy(buf, ofs, obuf, 0, len);
      byte[] wbuf = _outCipher.encrypt(obuf);
      // The length field counts ciphertext plus MAC, not the 5 header bytes.
      int obuflen = wbuf.length + _outMac.getMacLength();
      int opktlen = obuflen + 5;
      byte[] opkt = new byte[opktlen];
      opkt[0] = (byte)EBSCommSocket.Type_Data;
      opkt[1] = (byte)(obuflen>>24);
      opkt[2] = (byte)(obuflen>>16);
      opkt[3] = (byte)(obuflen>>8);
      opkt[4] = (byte)obuflen;
      System.arraycopy(wbuf, 0, opkt, 5, wbuf.length);
      _outMac.update(opkt, 0, 5+wbuf.length);
      _outMac.update(_outSeqno);
      try {
          // opkt was sized to hold the MAC, so the tag is written in place after the ciphertext.
          _outMac.doFinal(opkt, 5+wbuf.length);
      } catch (ShortBufferException e) {}

      // Increments the counter as a big-endian number, carrying only when a byte wraps to 0; for
      // example ...00 FF becomes ...01 00.
      for (int i = _outSeqno.length; --i >= 0 &&
            ++_outSeqno[i]==0;) {}
      return opkt;
   }
 
    /**
     * b must reserve 5 header bytes before the payload; the length written is b.length - 5. The
     * record is neither encrypted nor MACed, even in secure mode.
     */
    public void payloadSend(int type, byte[] b) throws IOException
   {
      int plen = b.length - 5;
      b[0] = (byte)type;
      b[1] = (byte)(plen>>24);
      b[2] = (byte)(plen>>16);
      b[3] = (byte)(plen>>8);
      b[4] = (byte)plen;
      _ostream.write(b);
   }

}
