package bc138.asn1;

import java.io.OutputStream;

/**
 * The library's DER output stream, with the length helpers used to write
 * a DER structure whose contents are streamed.
 */
public class DEROutputStream
    extends org.bouncycastle.asn1.DEROutputStream
{
    public DEROutputStream(
        OutputStream    os)
    {
        super(os);
    }

    /**
     * return the size of a whole DER element (tag, length and contents)
     * whose contents are length bytes.
     */
    public static long calcWriteLength(
        int     tag,
        long    length)
    {
        // The tag argument is not used, and the tag is always counted as one byte. For example,
        // length 200 needs the two length bytes 0x81 0xC8, so the whole element is 1 + 2 + 200 =
        // 203 bytes.
        return 1 + writeLength(length).length + length;
    }

    /**
     * return the DER encoding of the passed in length.
     */
    public static byte[] writeLength(
        long    length)
    {
        // Lengths below 128 use the short form: one byte that holds the length itself.
        if (length < 128)
        {
            return new byte[] { (byte)length };
        }

        int size = 1;
        long val = length;

        // Counts the bytes the length needs. For example, 300 is 0x01 0x2C, so size ends at 2 and
        // the encoding is 0x82 0x01 0x2C.
        while ((val >>>= 8) != 0)
        {
            size++;
        }

        byte[] bytes = new byte[size + 1];

        // The high bit marks the long form, and the low bits give how many length bytes follow.
        bytes[0] = (byte)(size | 0x80);
        for (int i = size; i > 0; i--)
        {
            bytes[i] = (byte)length;
            length >>>= 8;
        }

        return bytes;
    }
}
