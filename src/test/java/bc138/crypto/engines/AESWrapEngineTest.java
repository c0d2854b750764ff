/*
 * Checks the AES key wrap engine against a published vector: wrapping must give the exact expected
 * bytes, unwrapping must restore the key, and a tampered wrap must be refused.
 */
package bc138.crypto.engines;

import static org.junit.Assert.*;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class AESWrapEngineTest
{
    // RFC 3394, 4.1: 128 bits of key data with a 128-bit KEK
    @Test
    public void wrapsAndUnwrapsTheRfcVector() throws Exception
    {
        byte[] kek = Hex.decode("000102030405060708090A0B0C0D0E0F");
        byte[] key = Hex.decode("00112233445566778899AABBCCDDEEFF");
        byte[] wrapped = Hex.decode("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5");
        AESWrapEngine engine = new AESWrapEngine();

        engine.init(true, new KeyParameter(kek));
        assertArrayEquals(wrapped, engine.wrap(key, 0, key.length));

        engine.init(false, new KeyParameter(kek));
        assertArrayEquals(key, engine.unwrap(wrapped, 0, wrapped.length));

        // Flipping one bit breaks the integrity value that unwrap checks, so unwrap must throw
        // rather than return a key.
        wrapped[0] ^= 1;
        try
        {
            engine.unwrap(wrapped, 0, wrapped.length);
            fail();
        }
        catch (InvalidCipherTextException e)
        {
            // integrity check failed
        }
    }
}
