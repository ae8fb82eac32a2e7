package com.zenrivio.ebs.gui.comm;

import java.math.BigInteger;

/** Tool class for data type conversion. */
public final class EBSCommParse
{
    /** Converts a signed byte to an unsigned int. */
    public static int us(int b)
    {
        // Example: -1 gives 255, and 127 stays 127.
        return ( b < 0) ? b + 256 : b;
    }

    /** Converts a byte array to an unsigned long. */
    public static long btol(byte buf[], int offset, int length)
    {
        long out = 0;

        // Bytes are read big-endian, so {0x01, 0x02} gives 258. Past eight bytes the first ones
        // shift out of the long. Zero length returns 0.
        while ( length-- > 0 ) {
            out <<= 8;
            // The mask stops a negative byte from sign-extending over the bits already collected.
            out |= (0xffL & buf[offset++]);
        }

        return out;
    }

    /** Converts a byte array to an unsigned int. */
    public static int btoi(byte buf[], int offset, int length)
    { return (int) btol(buf, offset, length); }

    /**
       Parse a raw array of MPI's.

       @param      out             output: the parsed bignum's
       @param      n               input: the number of mpi's
       @param      buf             input: byte buffer
       @param      off             input: offset into buffer
       @param      len             input: buffer length

       @return     number of bytes parsed
    */
    public static int parsempis(BigInteger[] out, int n, byte buf[], int off, int len)
    {
        int       used = 0;

        for ( int i = 0; i < n; i++ ) {
            if ( 2 > len )
                throw new ArrayIndexOutOfBoundsException();

            // The two-byte prefix counts bits, rounded up to bytes: 9 bits take 2 bytes. Both
            // checks use the remaining len, not the array size.
            int l = 0, b = btoi(buf, off, 2);

            if ( (l = (b + 7) / 8) + 2 > len )
                throw new ArrayIndexOutOfBoundsException();

            byte tmp[] = new byte[l];
            System.arraycopy(buf, off + 2, tmp, 0, l);

            // Signum 1 reads the magnitude as non-negative, even when its top bit is set.
            out[i] = new BigInteger(1, tmp);
            used += (2 + l);
            off += (2 + l);
            len -= (2 + l);
        }

        return used;
    }


    /** Writes a byte array for the mpi: two bytes of bit length, then the magnitude. */
    public static byte[] mpiCreate(BigInteger x)
    {
        // A null value encodes as nothing, so an absent second signature part adds no bytes.
        if ( x == null )
            return new byte[0];

        int bits = x.bitLength();
        int bytes = (bits + 7) / 8;
        byte b[] = new byte[bytes + 2];

        b[0] = (byte) (bits >> 8);
        b[1] = (byte) (bits >> 0);

        byte tmp[] = x.toByteArray();
        // toByteArray may add a leading sign byte. Copying only the last bytes bytes drops it: 255
        // has 8 bits and 1 byte, while toByteArray gives {0, -1}.
        System.arraycopy(tmp, tmp.length - bytes, b, 2, b.length - 2);

        return b;
    }


    /** Hex-encodes the bytes from index from up to (not including) index len. */
    public static String toHex(byte[] b, int from, int len)
    {
        StringBuffer str = new StringBuffer();

        // len is an end index, not a count.
        while ( from < len ) {
            String temp = Integer.toHexString(b[from++] & 0xff);

            if ( temp.length() == 1 )
                str.append("0");

            str.append(temp);
        }

        return str.toString();
    }
    /** Hex-encodes the whole array. */
    public static String toHex(byte[] b)
    { return toHex(b, 0, b.length); }

}
