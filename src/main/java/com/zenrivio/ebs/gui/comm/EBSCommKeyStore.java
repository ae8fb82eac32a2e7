/*
 * Reads a stream of key-ring packets, builds an EBSCommKey from each public or secret key packet
 * and indexes it under its 8-byte ID and under the last 4 bytes of that ID. The constructors call
 * nextPGPKey until it returns null. nextPGPKey in turn reads PGPheader objects, skipping all other
 * packet types, and throws IOException on a malformed header. Both get methods turn their argument
 * into an unsigned BigInteger and look it up in the same map.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class EBSCommKeyStore
{
   /**
    * Keys are BigInteger IDs, long and short; a later key with the same ID replaces the earlier
    * one.
    */
   Map keyMap = new HashMap();

   /**
    * Returns the next key packet as a key, or null when the stream ends cleanly between packets.
    */
   private EBSCommKey nextPGPKey(InputStream in) throws IOException
   {
      for (;;)
      {
         PGPheader ph = new PGPheader(in);
         if (ph.type == PGPheader.PKT_ERROR) {
            throw new IOException("Bad PGP packet header");
         }
         if (ph.type == PGPheader.PKT_EOF) {
            return null;
         }
         if (ph.type == PGPheader.PKT_KEYPUB
             || ph. type == PGPheader.PKT_KEYSEC) {
            return new EBSCommKey( (ph.type == PGPheader.PKT_KEYSEC),
                                   ph.data);
         }
      }
   }

   /**
    * Reads exactly length bytes in chunks of at most 8192. Returns null for a negative length or
    * an early end of stream, which PGPheader treats as a bad packet; a length of 0 gives an empty
    * array.
    */
   private byte[] readPacketData(InputStream in, int length) throws IOException
   {
      if (length < 0) {
         return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] buf = new byte[8192];
      int remaining = length;
      while (remaining > 0) {
         int n = in.read(buf, 0, Math.min(buf.length, remaining));
         if (n <= 0) {
            return null;
         }
         out.write(buf, 0, n);
         remaining -= n;
      }
      return out.toByteArray();
   }

   /**
    * The short ID is keyID bytes 4 to 7. BigInteger(1, ...) drops leading zero bytes, so lookups
    * need no fixed width.
    */
   private void addKeyToMap(EBSCommKey k)
   {
      byte[] tmpKeyId = new byte[4];
      System.arraycopy(k.keyID,4, tmpKeyId, 0, 4);
      BigInteger tmpLongKeyId = new BigInteger(1, k.keyID);
      BigInteger tmpShortKeyId = new BigInteger(1, tmpKeyId);
      keyMap.put(tmpLongKeyId, k);
      keyMap.put(tmpShortKeyId, k);
   }

   public EBSCommKeyStore(InputStream in1, InputStream in2)
                          throws IOException
   {
      EBSCommKey k = null;
      while ((k = nextPGPKey(in1)) != null) {
         addKeyToMap(k);
      }
      if (in2 != null) {
         k = null;
         while ((k = nextPGPKey(in2)) != null) {
            addKeyToMap(k);
         }
      }
   }

   public EBSCommKeyStore(InputStream in1) throws IOException
   {
      this(in1, null);
   }

   /**
    * Accepts an optional 0x or 0X prefix and parses the rest as hex: 8 digits match a short ID and
    * 16 a long one. Text that is not hex throws NumberFormatException.
    */
   public EBSCommKey get(String keyid)
   {
      if (keyid.startsWith("0X")
            || keyid.startsWith("0x")) {
         keyid = keyid.substring(2);
      }
      BigInteger lkid = new BigInteger(keyid,16);
      return (EBSCommKey)keyMap.get(lkid);
   }

   public EBSCommKey get(byte[] keyid)
   {
      BigInteger lkid = new BigInteger(1,keyid);
      return (EBSCommKey)keyMap.get(lkid);
   }

   /**
    * Reads one packet header and its body. type stays PKT_EOF only when the stream ends before the
    * first byte; any later failure leaves PKT_ERROR.
    */
   private class PGPheader
   {
      static final int PKT_ERROR      = -1;
      static final int PKT_EOF        = 0;
      static final int PKT_PKESK      = 1;
      static final int PKT_SIG        = 2;
      static final int PKT_SKESK      = 3;
      static final int PKT_SIG1PASS   = 4;
      static final int PKT_KEYSEC     = 5;
      static final int PKT_KEYPUB     = 6;
      static final int PKT_KEYSUBSEC  = 7;
      static final int PKT_COMPRESSED = 8;
      static final int PKT_ENCDATA    = 9;
      static final int PKT_MARKER     = 10;
      static final int PKT_LITERAL    = 11;
      static final int PKT_TRUST      = 12;
      static final int PKT_USERID     = 13;
      static final int PKT_KEYSUBPUB  = 14;

      public byte[] data = null;
      public int type = PKT_EOF;

      PGPheader(InputStream in) throws IOException
      {
         int c = in.read();
         if (c < 0) {
            return;
         }
         type = PKT_ERROR;
         c &= 255;

         // Old format: bits 5 to 2 are the type, and bits 1 and 0 choose 1, 2 or 4 length bytes,
         // or 3 for an indeterminate length.
         if ( (c & 0xC0) == 0x80 )
         {
            int type = (c>>2) & 0x0F;
            int llen =  c & 0x03;
            // An indeterminate length gathers whatever in.available() reports, repeatedly, until
            // it reports nothing more.
            if (llen++ == 3) 
            {
               for (;;) 
               {
                  int navail = in.available();
                  if (navail <= 0) {
                     break;
                  }
                  byte[] buf = new byte[navail];
                  if (in.read(buf) < navail) {
                     return;
                  }
                  if( data == null ) { 
                     data = buf;
                  } else {
                     byte[] olddata = data;
                     data = new byte[ olddata.length + buf.length ];
                     System.arraycopy(olddata, 0, data, 0, olddata.length);
                     System.arraycopy(buf, 0, data, olddata.length, buf.length); 
                  }
               }
               this.type = type;
               return;
            }
            if (llen == 3) {
               llen = 4;
            }
            // The length bytes are right-aligned in a zeroed 4-byte buffer, so one call reads all
            // three sizes.
            byte[] buf = new byte[4];
            Arrays.fill(buf, (byte)0);
            if (in.read(buf, 4-llen, llen) < llen) {
               return;
            }
            int length = EBSCommParse.btoi(buf, 0, 4);
            data = readPacketData(in, length);
            if (data == null) { 
                return;
            }
            this.type = type;
            return;
         }
         else if ( (c & 0xC0) == 0xC0 )
         {
            // New format: the low 6 bits are the type. A first length byte below 192 is the
            // length, 192 to 223 starts a two-byte length and 255 a four-byte length; 224 to 254
            // is rejected.
            int type = (c) & 0x3F;

            int llen1 = in.read();
            if (llen1 < 0) {
               return;
            }
            llen1 &= 255;

            int length;
            if (llen1 == 255)
            {
               byte[] buf = new byte[4];
               if (in.read(buf) < 4) {
                  return;
               }
               length = EBSCommParse.btoi(buf, 0, 4);
            }
            else if (llen1 >= 224) {
               return;
            }
            else if (llen1 >= 192)
            {
               int llen2 = in.read();
               if (llen2 < 0) {
                  return;
               }
               // Example: bytes C5 10 give 0xC510 - 0xC000 + 192 = 1296 + 192 = 1488.
               length = ( (llen1<<8) + (llen2&0xFF) - 0xC000 ) + 192;
            }
            else
            {
               length = llen1;
            }
            data = readPacketData(in, length);
            if (data == null) {
                return;
            }
            this.type = type;
            return;
         }
         else {
            return;
         }
      }
   }
}
