/*
 * Parses a key packet body into RSA, DSA or ElGamal numbers, derives the key's 8-byte ID, and
 * signs or verifies with those numbers. The constructor runs parseKey, which reads the version
 * header and the public integers. For a secret key it then reads either the secret integers in
 * clear, or an S2K descriptor, an IV and an encrypted buffer. An encrypted key must be passed to
 * unlock before makeSignature can use d, p1, p2, u or x: unlock derives a cipher key with
 * S2Kinfo.toKey, decrypts enckeybuf in CFB mode, checks a 16-bit byte sum and hands the plaintext
 * to parseSecretKey. isValidSignature needs only the public fields set by parseKey.
 */
package com.zenrivio.ebs.gui.comm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

public final class EBSCommKey
{
   int    version;
   /**
    * Filled by parseKey: for version 4 keys it is the last 8 bytes of a SHA-1 digest, for versions
    * 2 and 3 the low 8 bytes of the modulus n. EBSCommKeyStore indexes keys by it.
    */
   byte[] keyID = new byte[8];
   int    pkalg;
   long   creationdate;
   /**
    * parseKey stores 0 for version 4 keys, whose 6-byte header has no such field, and reads two
    * header bytes for older versions.
    */
   long   expirationdays;             // Days till expiration, 0=no expiration
   /**
    * True while the secret values exist only inside enckeybuf; parseSecretKey clears it once they
    * are parsed.
    */
   boolean encrypted;
   boolean secret;

   /**
    * Set only for encrypted secret keys; it carries the cipher id, hash id, salt and count that
    * unlock feeds into toKey.
    */
   S2Kinfo s2k;
   /**
    * 8 bytes, or 16 for the AES and Twofish ids, taken from the packet just before enckeybuf.
    */
   byte[]  iv;
   /**
    * The last two bytes of the decoded secret part, stored by parseSecretKey.
    */
   short   checksum;
   byte[]  enckeybuf;
   byte[]  clearkeybuf;

   BigInteger n;                      // RSA public key
   BigInteger e;
   BigInteger d;                      // RSA secret key stuff
   /**
    * makeSignature recombines with u times p1, so its result is correct only when u is the inverse
    * of p1 modulo p2.
    */
   BigInteger p1;
   BigInteger p2;
   BigInteger u;
   /**
    * DSA sets all four; ElGamal sets p, g and y and leaves q unset.
    */
   BigInteger p;                      // DSA public key
   BigInteger q;
   BigInteger g;
   BigInteger y;
   BigInteger x;                      // DSA secret key stuff

   /**
    * Public-key algorithm ids, compared with the algorithm byte of the key header.
    */
   static final int ALG_RSA        = 1;

   static final int ALG_ELGAMAL    = 16;

   static final int ALG_DSA        = 17;

   /**
    * Hash ids for S2Kinfo.hashalg; toKey selects SHA-1 for ALG_SHA1.
    */
   static final int ALG_MD5        = 1;
   static final int ALG_SHA1       = 2;

   /**
    * Cipher ids stored in s2k.encalg; unlock accepts IDEA, 3DES, CAST5 and the three AES sizes.
    */
   static final int ALG_IDEA       = 1;
   static final int ALG_3DES       = 2;
   static final int ALG_CAST5      = 3;
   static final int ALG_BLOWFISH   = 4;
   static final int ALG_AES128     = 7;
   static final int ALG_AES192     = 8;
   static final int ALG_AES256     = 9;
   static final int ALG_TWOFISH    = 10;

   /**
    * Bytes placed by pkcspad between the padding and the message digest.
    */
   static final String ASNSHA      = "";

   public boolean isRSA()
   {
      return pkalg == ALG_RSA;
   }

   /**
    * Call only on a key parsed as encrypted, since s2k is null otherwise. Returns false when the
    * decrypted byte sum does not match the stored checksum. Otherwise the secret fields are filled
    * and true is returned. A cipher id outside the supported set throws NoSuchAlgorithmException.
    */
   public boolean unlock(String passphrase) throws NoSuchAlgorithmException
   {
      // Key length in bytes per cipher id; for example ALG_AES192 gives 24. Blowfish and Twofish
      // fall through to 0 and are rejected.
      int keylen = (
         s2k.encalg == ALG_IDEA ? 16 :
         s2k.encalg == ALG_3DES ? 24 :
         s2k.encalg == ALG_CAST5 ? 16 :
         s2k.encalg == ALG_AES128 ? 16 :
         s2k.encalg == ALG_AES192 ? 24 :
         s2k.encalg == ALG_AES256 ? 32 :
         0
      );
      if (keylen == 0) {
         throw new NoSuchAlgorithmException();
      }
      byte[] key = new byte[keylen];
      s2k.toKey(key, passphrase);

      EBSCommBlockCipher bc = null;
      if (s2k.encalg == ALG_IDEA) {
         bc = new EBSCommBlockCipherIDEA(key, false);
      } else if (s2k.encalg == ALG_CAST5) {
         bc = new EBSCommBlockCipherCAST5(key, false);
      } else if (s2k.encalg == ALG_AES128 || s2k.encalg == ALG_AES192 || s2k.encalg == ALG_AES256){
         bc = new EBSCommBlockCipherAES(key, false);
      } else if (s2k.encalg == ALG_3DES) {
         // 3DES is built from the platform's DESede in ECB mode with no padding and wrapped in the
         // generic block cipher; a failed lookup is rethrown as NoSuchAlgorithmException.
         Cipher cipher = null;
         try {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
         } catch (Exception e) {
            throw new NoSuchAlgorithmException(e.getMessage());
         }
         bc = new EBSCommBlockCipher(cipher, key, false);
      } else {
         throw new NoSuchAlgorithmException();
      }

      // CFB starts from the packet's IV; the local bc reference is dropped because cfb holds the
      // cipher from here on.
      EBSCommCFB cfb = new EBSCommCFB(bc, iv);
      bc = null;
      byte[] alltext = new byte[enckeybuf.length];
      // Version 4 encrypts the whole secret part, checksum included, as one CFB stream.
      if (version == 4) {
         alltext = cfb.decrypt(enckeybuf);
      } else {
         // Older versions keep each integer's 2-byte bit count and the final 2-byte checksum in
         // clear and encrypt only the integer bytes, resyncing CFB before each one. Example: a
         // prefix of 1024 bits gives (1024+7)/8 = 128 bytes to decrypt.
         int pos=0;
         while (alltext.length - pos > 2) {
            int length = EBSCommParse.btoi(enckeybuf, pos, 2);
            int nbytes = (length + 7) / 8;
            System.arraycopy(enckeybuf, pos, alltext, pos, 2);
            pos += 2;
            cfb.resync();
            byte[] tmpbuf = new byte[nbytes];
            System.arraycopy(enckeybuf, pos, tmpbuf, 0, nbytes);
            byte[] ret = cfb.decrypt(tmpbuf);
            System.arraycopy(ret, 0, alltext, pos, nbytes) ; 
            pos += nbytes;
         }
         // After the loop exactly the two checksum bytes must remain; otherwise the length
         // prefixes did not tile the buffer.
         if (alltext.length - pos != 2) {
            throw new IllegalArgumentException();
         }
         System.arraycopy(enckeybuf, pos, alltext, pos, 2);
      }
      // The check sums every byte but the last two as unsigned values, wrapping to 16 bits, and
      // compares the result with the trailing two bytes.
      short sum = 0;
      for( int i=0; i< alltext.length-2; i++) {
         sum += EBSCommParse.us(alltext[i]);
      }
      short cksum = (short)EBSCommParse.btoi(alltext, alltext.length-2, 2);
      if (sum != cksum) {
         return false;
      }
      // parseSecretKey sets the secret fields and clears encrypted; the plaintext copy is then
      // overwritten with zeros.
      parseSecretKey(alltext, 0, alltext.length);
      Arrays.fill(alltext, (byte)0);
      return true;
   }

   /**
    * Reads four secret integers for RSA, or one for ElGamal and DSA, and requires them to fill
    * everything but the final 2 checksum bytes. Example: len 300 needs integers of exactly 298
    * bytes. Every failure, including an unknown algorithm, surfaces as an IllegalArgumentException
    * with no message.
    */
   private int parseSecretKey(byte[] rawpk, int ofs, int len)
   {
      // returns number of bytes used
      int ret = 0;
      try
      {
         BigInteger[] mpis = new BigInteger[4];
         switch (pkalg)
         {
         case ALG_RSA:
            ret = EBSCommParse.parsempis(mpis, 4, rawpk, ofs, len);
            d = mpis[0];
            p1 = mpis[1];
            p2 = mpis[2];
            u = mpis[3];
            break;
         case ALG_ELGAMAL:
            ret = EBSCommParse.parsempis(mpis, 1, rawpk, ofs, len);
            x = mpis[0];
            break;
         case ALG_DSA:
            ret = EBSCommParse.parsempis(mpis, 1, rawpk, ofs, len);
            x = mpis[0];
            break;
         default:
            throw new IllegalArgumentException();
         }
         if (ret + 2 != len) {
            throw new IllegalArgumentException();
         }
         checksum = (short)EBSCommParse.btoi(rawpk, ofs+len-2, 2);
         encrypted = false;
      } catch(Exception e) {
         throw new IllegalArgumentException();
      }
      return ret;
   }

   /**
    * Decodes the packet body in rawpk[ofs..ofs+len). Any exception inside is rethrown as
    * IOException carrying the original message, so callers see a single failure type.
    */
   private int parseKey(boolean secflag, byte[] rawpk, int ofs, int len)
                        throws IOException
   {
      int ret = 0;
      try
      {
         // The version 4 header holds the version byte, a 4-byte creation time and the algorithm
         // byte, 6 bytes in all. Older versions put a 2-byte expiry before the algorithm byte, 8
         // bytes in all.
         version = rawpk[ofs];
         creationdate = EBSCommParse.btol(rawpk, ofs+1, 4);
         expirationdays = ( (rawpk[ofs] == 4) ?
                            0L : EBSCommParse.btoi(rawpk, ofs+5, 2) );
         pkalg =
               ( (rawpk[ofs] == 4) ?
                 EBSCommParse.us(rawpk[ofs+5]) : EBSCommParse.us(rawpk[ofs+7]) );

         int hdrlen = (rawpk[ofs] == 4) ? 6 : 8;
         BigInteger mpis[] = new BigInteger[4];
         // The public integers are n and e for RSA, p, q, g and y for DSA, and p, g and y for
         // ElGamal. ret becomes their encoded size, and the header size is added after.
         if (pkalg == ALG_RSA)
         {
            ret = EBSCommParse.parsempis(mpis, 2, rawpk, ofs+hdrlen, len-hdrlen);
            n = mpis[0];
            e = mpis[1];
         }
         else if (pkalg == ALG_DSA)
         {
            ret = EBSCommParse.parsempis(mpis, 4, rawpk, ofs+hdrlen, len-hdrlen);
            p = mpis[0];
            q = mpis[1];
            g = mpis[2];
            y = mpis[3];
         }
         else if (pkalg == ALG_ELGAMAL)
         {
            ret = EBSCommParse.parsempis(mpis, 3, rawpk, ofs+hdrlen, len-hdrlen);
            p = mpis[0];
            g = mpis[1];
            y = mpis[2];
         } else {
            throw new IllegalArgumentException();
         }
         ret+= hdrlen;
         // The SHA-1 input is 0x99, a 2-byte length of header plus public integers, then those
         // bytes. For example, a 269-byte public part gives the prefix 99 01 0D.
         if (version == 4) {
            byte[] prefix = new byte[3];
            prefix[0] = (byte)0x99;
            prefix[1] = (byte)(ret >> 8);
            prefix[2] = (byte)(ret);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(prefix);
            sha.update(rawpk, ofs, ret); 
            byte[] md = sha.digest();
            System.arraycopy(md, md.length-keyID.length, keyID, 0, keyID.length);
         } else if (rawpk[ofs] == 2 || rawpk[ofs] == 3) {
            if (pkalg != ALG_RSA) {
               throw new IllegalArgumentException();
            }
            int nbytes = (EBSCommParse.btoi(rawpk, ofs+8, 2) + 7) / 8;
            if (len < 8 + 4 + nbytes) {
                throw new IllegalArgumentException();
            }
            System.arraycopy(rawpk, ofs+8+2+nbytes-keyID.length, keyID, 0, keyID.length);
         } else {
            throw new IllegalArgumentException();
         }
         // A public key must end exactly where the public integers end.
         if (!secflag)
         {
            if (ret != len) {	
               throw new IllegalArgumentException();
            }
            encrypted = false;
         } else {
            // The byte after the public part selects the protection. 0 means the secret integers
            // follow in clear. 255 means a cipher id and a full S2K descriptor follow. Any other
            // value is itself the cipher id, with simple MD5 derivation.
            if (rawpk[ofs+ret] == 0) {
                encrypted = false;
                parseSecretKey(rawpk, ofs+ret+1, len - ret - 1);
            } else {
               if (EBSCommParse.us(rawpk[ofs+ret]) == 255) {
                   encrypted = true;
                   s2k = new S2Kinfo(rawpk, ofs+ret+2, len-ret-2);
                   s2k.encalg = EBSCommParse.us(rawpk[ofs+ret+1]); 
                   // Skips the 255 marker, the cipher id byte and the descriptor bytes.
                   ret += s2k.bytesused + 2;
               } else {
                   encrypted = true;
                   s2k = new S2Kinfo();
                   s2k.type    = S2Kinfo.S2K_SIMPLE;
                   s2k.encalg  = EBSCommParse.us(rawpk[ofs+ret]);
                   s2k.hashalg = ALG_MD5;
                   s2k.itercount = 0;
                   ret++;
               }	 
	       if( encrypted ) {
	       // Everything after the IV is the encrypted secret part that unlock later decrypts.
	       int ivlen = 8;
	       switch( s2k.encalg) {
	       case ALG_AES128:
	       case ALG_AES192:
	       case ALG_AES256:
               case ALG_TWOFISH:
		  ivlen = 16; 
		  break;
	       }
               iv = new byte[ivlen];
               System.arraycopy(rawpk, ofs+ret, iv, 0, ivlen);
               ret += ivlen;   
               enckeybuf = new byte[len-ret];
               System.arraycopy(rawpk, ofs+ret, enckeybuf, 0, len-ret);
	       }
            }
         }
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      }
      return ret;
   }

   public EBSCommKey(boolean secflag, byte[] pk) throws IOException
   {
      this(secflag, pk, 0, pk.length);
   }

   /**
    * Malformed input throws IOException from parseKey, so no half-parsed key is returned.
    */
   public EBSCommKey(boolean secflag, byte[]rawpk, int ofs, int len )
                     throws IOException
   {
      secret = secflag;
      parseKey(secflag, rawpk, ofs, len);
   }

   /**
    * Builds a block the byte length of n, read as a positive integer: 00 01, a run of FF bytes,
    * 00, the ASNSHA bytes, then ba. For a 128-byte modulus and a 20-byte ba, the FF run is 105
    * bytes minus the ASNSHA length. If ba leaves no room, nbytes goes negative and Arrays.fill
    * throws.
    */
   private BigInteger pkcspad(byte[] ba)
   {
      int modlen = (n.bitLength() + 7) / 8;
      byte[] barg = new byte[modlen];
      byte[] asn = ASNSHA.getBytes();

      int o = 0;
      barg[o++] = 0x00;
      barg[o++] = 0x01;
      int nbytes = modlen - asn.length - ba.length - 3;
      Arrays.fill(barg, o, o + nbytes, (byte)-1);
      o += nbytes;
      barg[o++] = 0;
      System.arraycopy(asn, 0, barg, o, asn.length);
      o += asn.length;
      System.arraycopy(ba, 0, barg, o, ba.length);
      o += ba.length;
      return new BigInteger(1, barg);
   }

   /**
    * Writes an RSA signature to sig[0], or the DSA pair r and s to sig[0] and sig[1]; other
    * algorithms leave sig untouched. The secret fields must be present, so an encrypted key has to
    * be unlocked first.
    */
   public void makeSignature(BigInteger[] sig, byte[] msg, Random random)
   {
      if (pkalg == ALG_RSA)
      {
         BigInteger m = pkcspad(msg);
         // RSA uses the Chinese remainder method: d is reduced mod p1-1 and p2-1, each half is
         // computed mod its prime, and the two halves are joined with u into m^d mod n.
         BigInteger dp = d.mod(p1.subtract(BigInteger.ONE));
         BigInteger dq = d.mod(p2.subtract(BigInteger.ONE));
         BigInteger m1 = m.mod(p1).modPow(dp, p1);
         sig[0] = m.mod(p2).modPow(dq, p2)
                   .subtract(m1).mod(p2).multiply(p1).mod(n).multiply(u).mod(n)
                   .add(m1).mod(n);
         return;
      } else if (pkalg == ALG_DSA) {
         BigInteger m = new BigInteger(1, msg); 
         // k is drawn 64 bits wider than q and then reduced mod q, which keeps its distribution
         // close to uniform. If k comes out 0, modInverse throws ArithmeticException.
         BigInteger k = new BigInteger(q.bitLength()+64, random).mod(q);
         BigInteger r = g.modPow(k, p).mod(q);
         BigInteger s = x.multiply(r).mod(q).add(m)
                         .mod(q).multiply(k.modInverse(q)).mod(q);
         sig[0] = r;
         sig[1] = s;
         return;
      }
   }

   /**
    * For RSA, r is the signature and s is ignored: the padded block is recomputed and compared
    * with r^e mod n. For DSA, r and s must each have between half and all of q's bit length before
    * the w, u1, u2 check; with a 160-bit q, a 79-bit r is rejected at once. Other algorithms
    * return false.
    */
   public boolean isValidSignature(byte[] msg, BigInteger r, BigInteger s)
   {
      if (pkalg == ALG_RSA)
      {
         BigInteger m = pkcspad(msg);
         return( m.compareTo(r.modPow(e, n)) == 0 );
      } else if (pkalg == ALG_DSA) {
         BigInteger m = new BigInteger(1, msg);  
         int qbits = q.bitLength();
         if (r.bitLength() > qbits || r.bitLength() < qbits/2
             || s.bitLength() > qbits || s.bitLength() < qbits/2) {
            return false;
         }
         BigInteger w = s.modInverse(q);
         BigInteger u1 = r.multiply(w).mod(q);
         BigInteger u2 = m.multiply(w).mod(q);
         BigInteger v = y.modPow(u1, p).multiply(g.modPow(u2, p)).mod(p).mod(q);
         return r.compareTo(v) == 0;
      }
      return false;
   }

   /**
    * Describes how a passphrase becomes a cipher key: a plain hash, a salted hash or an iterated
    * salted hash, plus the cipher id that unlock uses.
    */
   private class S2Kinfo
   {
      int   type;
      int   encalg;
      int   hashalg;
      int   itercount;
      byte[] salt;
      int   bytesused;
   
      static final int S2K_ERROR     = -1;
      static final int S2K_SIMPLE    = 0;
      static final int S2K_SALTED    = 1;
      static final int S2K_ITERSALTED= 3;
      
      public S2Kinfo(){
      }
      
      /**
       * Parses a descriptor starting at buf[ofs]. Too-short or unknown input returns early,
       * leaving type as S2K_ERROR and bytesused as 0.
       */
      public S2Kinfo(byte[] buf, int ofs, int len)
      {
         type = S2K_ERROR;
   
         if (len < 2) {
            return;
         }
   
         int s2ktype = EBSCommParse.us(buf[ofs]);
         itercount = 0;
   
         if (s2ktype == S2K_SIMPLE)
         {
            hashalg = EBSCommParse.us(buf[ofs+1]);
            bytesused = 2;
         }
         else if (s2ktype == S2K_SALTED)
         {
            if (len < 10) {
               return;
            }
            hashalg = EBSCommParse.us(buf[ofs+1]);
            salt = new byte[8];
            System.arraycopy(buf, ofs+2, salt, 0, 8);
            bytesused = 10;
         }
         else if (s2ktype == S2K_ITERSALTED)
         {
            if (len < 11) {
               return;
            }
            hashalg = EBSCommParse.us(buf[ofs+1]);
            salt = new byte[8];
            System.arraycopy(buf, ofs+2, salt, 0, 8);
            // The count is coded in one byte as (16 + low nibble) shifted left by (high nibble +
            // 6); for example 0x60 gives 16 << 12 = 65536 bytes to hash.
            itercount = (16 + (EBSCommParse.us(buf[ofs+10])&15)) <<
                         ((EBSCommParse.us(buf[ofs+10])>>4)+6);
            bytesused = 11;
         }
         else {
            return;
         }
         type = s2ktype;
      }
   
      public S2Kinfo(byte[] buf, int ofs) 
      {
         this(buf, ofs, buf.length-ofs);
      }

      public S2Kinfo(byte[] buf) 
      {
         this(buf, 0, buf.length);
      }

      /**
       * Fills key from one or more digests. Round n first hashes n zero bytes, so the rounds
       * differ. For example, a 24-byte key from SHA-1 takes all 20 bytes of round 0 and 4 bytes of
       * round 1. getBytes uses the platform default charset.
       */
      public void toKey(byte[] key, String passphrase)
                            throws NoSuchAlgorithmException
      {
         MessageDigest hash;
         hash = MessageDigest.getInstance(hashalg == ALG_SHA1 ? 
         	                "SHA-1" : hashalg == ALG_MD5 ? "" : "");
         byte[] pass = passphrase.getBytes();

         int pos=0;
         int n=0;
         int nbytes = key.length;
         while (nbytes > 0)
         {
            int h=0;
            // each further digest round is prefixed with one more zero byte
            byte[] zerohack = new byte[n];
            hash.update(zerohack);
            
            if (type != S2K_SIMPLE) {
               hash.update(salt);
               h += salt.length;
            }
            hash.update(pass);
            h += pass.length;
            // itercount counts bytes, not rounds. Salt and passphrase are fed alternately, with
            // the last piece cut so that exactly itercount bytes go in. With a count of 0, as set
            // for simple and salted types, the loop is skipped.
            while (h < itercount)
            {
               hash.update(salt, 0, Math.min(salt.length,
                           itercount-h));
               h += Math.min(salt.length, itercount-h);
   
               hash.update(pass, 0, Math.min(pass.length,
                           itercount-h));
               h += Math.min(pass.length, itercount-h);
            }         
  
            // digest also resets the hash, so each round starts fresh.
            byte[] bbuf = hash.digest(); 
   
            int ncopy = Math.min(bbuf.length,nbytes);
            System.arraycopy(bbuf, 0, key, pos, ncopy);
            pos += ncopy;
            n++;
            nbytes -= ncopy;
         }
      }

   }
}
