package bc138.crypto.paddings;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * Block cipher padders are expected to conform to this interface
 */
public interface BlockCipherPadding
{
    /**
     * Initialise the padder.
     *
     * @param random - a SecureRandom if available.
     */
	public void init(
        SecureRandom	random)
			throws IllegalArgumentException;

    /**
     * Returns the name that identifies this padding scheme.
     */
    public String getPaddingName();

	/**
	 * add the pad bytes to the passed in block, returning the
	 * number of bytes added.
	 */
	public int addPadding(
		byte[]      in,
		int         inOff);

	/**
	 * return the number of pad bytes present in the block.
	 */
	public int padCount(
		byte[]  in)
		throws InvalidCipherTextException;
}
