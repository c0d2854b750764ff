/*
 * Maps the six PKCS#12 password-based encryption identifiers, and the SHA-1 identifier used for
 * the MAC, to derived key sizes and to the engines that use them. A caller builds salt-and-count
 * parameters with generateAlgorithmParameters, turns a password and those parameters into key (and
 * IV) material with generateCipherParameters, and initialises the object from createEngine with
 * that material. The row index returned by indexOf ties ALGORITHMS, both size tables and the
 * switch in createEngine together, so their orders must stay in step.
 */
package bc138.crypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * PKCS#12 password based encryption: the algorithms' parameters, the keys
 * derived from a password, and the engines.
 */
public class PBEUtil
{
    /**
     * Kept as dotted strings so that the String overloads can look identifiers up with equals.
     */
    private static final String[] ALGORITHMS =
    {
        PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId(),
        PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC.getId(),
        PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC.getId(),
        PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC.getId(),
        PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4.getId(),
        PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4.getId()
    };

    // key and IV sizes in bits, in the order of ALGORITHMS
    private static final int[] KEY_SIZES = { 192, 128, 128, 40, 128, 40 };
    /**
     * The RC4 rows have no IV because RC4 is a stream cipher, and a 0 here selects key-only
     * derivation; two-key 3DES takes 128 bits, a 16-byte key.
     */
    private static final int[] IV_SIZES = { 64, 64, 64, 64, 0, 0 };

    /**
     * Not in ALGORITHMS, so isPBEAlgorithm is false for it, and both derivation and engine
     * creation check for it first.
     */
    private static final String MAC_ALGORITHM = OIWObjectIdentifiers.idSHA1.getId();

    private static int indexOf(
        String  algorithm)
    {
        // Linear search using equals; a null algorithm matches nothing and yields -1.
        for (int i = 0; i != ALGORITHMS.length; i++)
        {
            if (ALGORITHMS[i].equals(algorithm))
            {
                return i;
            }
        }

        return -1;
    }

    public static boolean isPBEAlgorithm(
        String  algorithm)
    {
        return indexOf(algorithm) >= 0;
    }

    public static DERObjectIdentifier getObjectIdentifier(
        String  algorithm)
    {
        // Accepts any dotted identifier; nothing checks it against ALGORITHMS.
        return new DERObjectIdentifier(algorithm);
    }

    public static ASN1Encodable generateAlgorithmParameters(
        DERObjectIdentifier algorithm,
        byte[]              salt,
        int                 iterationCount)
    {
        return generateAlgorithmParameters(algorithm.getId(), salt, iterationCount);
    }

    public static ASN1Encodable generateAlgorithmParameters(
        String  algorithm,
        byte[]  salt,
        int     iterationCount)
    {
        // The result holds only the salt and iteration count, the same shape for every algorithm.
        return new PKCS12PBEParams(salt, iterationCount);
    }

    public static CipherParameters generateCipherParameters(
        DERObjectIdentifier algorithm,
        char[]              password,
        ASN1Encodable       pbeParameters)
        throws Exception
    {
        return generateCipherParameters(algorithm.getId(), password, pbeParameters);
    }

    public static CipherParameters generateCipherParameters(
        String          algorithm,
        char[]          password,
        ASN1Encodable   pbeParameters)
        throws Exception
    {
        // PKCS12PasswordToBytes gives each char as two big-endian bytes plus a two-zero
        // terminator, so "pw" becomes 00 70 00 77 00 00.
        return generateCipherParameters(algorithm, PKCS12ParametersGenerator.PKCS12PasswordToBytes(password), pbeParameters);
    }

    /**
     * the same derivation from the password's 8-bit (PKCS#5) bytes.
     */
    public static CipherParameters generateCipherParameters95a(
        String          algorithm,
        char[]          password,
        ASN1Encodable   pbeParameters)
        throws Exception
    {
        // Each char contributes only its low byte and no terminator is added, so "pw" becomes 70
        // 77; the same password therefore derives different keys here than in
        // generateCipherParameters.
        return generateCipherParameters(algorithm, PKCS12ParametersGenerator.PKCS5PasswordToBytes(password), pbeParameters);
    }

    private static CipherParameters generateCipherParameters(
        String          algorithm,
        byte[]          passwordBytes,
        ASN1Encodable   pbeParameters)
        throws Exception
    {
        PKCS12PBEParams params = PKCS12PBEParams.getInstance(pbeParameters);
        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());

        // getIV of PKCS12PBEParams returns the salt; the SHA-1 generator then follows the PKCS#12
        // derivation with that salt and count.
        generator.init(passwordBytes, params.getIV(), params.getIterations().intValue());

        if (MAC_ALGORITHM.equals(algorithm))
        {
            // A 160-bit key for HMAC with SHA-1, derived with the MAC diversifier instead of the
            // encryption one.
            return generator.generateDerivedMacParameters(160);
        }

        int index = indexOf(algorithm);

        if (index < 0)
        {
            // An identifier that is neither the MAC nor one of the six rows is refused with a
            // checked exception.
            throw new Exception("not a PBE algorithm: " + algorithm);
        }
        if (IV_SIZES[index] == 0)
        {
            // For RC4 the result is a plain key with no IV.
            return generator.generateDerivedParameters(KEY_SIZES[index]);
        }

        // For the CBC ciphers the result carries an IV as well; row 0, for example, derives 192
        // key bits and a 64-bit IV, one 8-byte block.
        return generator.generateDerivedParameters(KEY_SIZES[index], IV_SIZES[index]);
    }

    public static Object createEngine(
        DERObjectIdentifier algorithm)
        throws Exception
    {
        return createEngine(algorithm.getId());
    }

    /**
     * a padded CBC cipher for 3DES and RC2, the RC4 engine, or an HMac with SHA-1.
     */
    public static Object createEngine(
        String  algorithm)
        throws Exception
    {
        // The return type is Object, so callers cast to PaddedBufferedBlockCipher, RC4Engine or
        // HMac according to the identifier they passed.
        if (MAC_ALGORITHM.equals(algorithm))
        {
            return new HMac(new SHA1Digest());
        }

        switch (indexOf(algorithm))
        {
        // Cases follow the row order of ALGORITHMS: rows 0 and 1 are 3DES, 2 and 3 RC2, 4 and 5
        // RC4; within a pair only the derived key length differs.
        case 0:
        case 1:
            return new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
        case 2:
        case 3:
            return new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
        case 4:
        case 5:
            return new RC4Engine();
        default:
            throw new Exception("not a PBE algorithm: " + algorithm);
        }
    }
}
