/*
 * Converts RSA private keys between lightweight CRT parameters, plain PKCS#8 PrivateKeyInfo
 * structures and password-encrypted EncryptedPrivateKeyInfo structures. Encryption and decryption
 * both go through PBEUtil: an algorithm identifier yields PBE parameters, then cipher parameters
 * from the passphrase, then an engine that is either a buffered block cipher or a stream cipher.
 * The encrypting path encrypts the DER encoding of a PrivateKeyInfo. The decrypting path reverses
 * this and parses the plaintext back as ASN.1. Only RSA CRT keys are handled when turning a key
 * into an info structure.
 */
package bc138.jce;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import bc138.crypto.PBEUtil;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.io.ByteArrayInputStream;

/**
 * factory to create ASN.1 private key info objects from lightweight private keys and public key
 * info objects.
 */
public class PrivateKeyInfoFactory
{
    /**
     * Builds a PKCS#8 structure tagged rsaEncryption with NULL parameters. It embeds all eight CRT
     * values in the constructor's order: modulus, public exponent, private exponent, primes p and
     * q, the two CRT exponents and the coefficient.
     */
    public static PrivateKeyInfo createPrivateKeyInfo(
        RSAPrivateCrtKeyParameters  key)
    {
        PrivateKeyInfo          info;

        info = new PrivateKeyInfo(
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
            new RSAPrivateKeyStructure(
                key.getModulus(),
                key.getPublicExponent(),
                key.getExponent(),
                key.getP(),
                key.getQ(),
                key.getDP(),
                key.getDQ(),
                key.getQInv()
            ).toASN1Object());

        return info;
    }
    
    /**
     * Derives keys from the passphrase and from the algorithm OID and parameters stored in
     * encInfo, decrypts the encrypted data, then parses the plaintext as a PrivateKeyInfo.
     */
    public static PrivateKeyInfo createPrivateKeyInfo(
        char[]                      passPhrase,
        EncryptedPrivateKeyInfo     encInfo)
        throws Exception
    {
        CipherParameters        keyParameters = PBEUtil.generateCipherParameters(encInfo.getEncryptionAlgorithm().getObjectId().getId(), passPhrase, (ASN1Encodable)encInfo.getEncryptionAlgorithm().getParameters());
        Object                  engine = PBEUtil.createEngine(encInfo.getEncryptionAlgorithm().getObjectId());
        byte[]                  encoding = null;
        
        if (engine instanceof BufferedBlockCipher)
        {
            BufferedBlockCipher     cipher = (BufferedBlockCipher)engine;
            
            cipher.init(false, keyParameters);

            byte[]  keyBytes = encInfo.getEncryptedData();
            
            // For decryption getOutputSize is an upper bound that allows for padding, so the
            // buffer can be longer than the real key. Bytes after the key stay zero, and the
            // parser below reads only the leading ASN.1 object.
            int     encLen = cipher.getOutputSize(keyBytes.length);
            
            encoding = new byte[encLen];
            
            // Any exception from processBytes or doFinal, for example padding that does not verify
            // under the derived key, leads to a second attempt with keys from
            // generateCipherParameters95a.
            try
            {
	            int plaintextLength = cipher.processBytes(keyBytes, 0, keyBytes.length, encoding, 0);
	            cipher.doFinal(encoding, plaintextLength);
            }catch(Exception ex)
            {
        
            	/**
            	 * use old generate algorithm method
            	 */            	
            	keyParameters = PBEUtil.generateCipherParameters95a(encInfo.getEncryptionAlgorithm().getObjectId().getId(), passPhrase, (ASN1Encodable)encInfo.getEncryptionAlgorithm().getParameters());
            	// The same cipher object is initialised again with the alternative parameters, and
            	// a fresh buffer is sized from the ciphertext. Exceptions from this retry are not
            	// caught and reach the caller.
            	cipher.init(false,  keyParameters);
                keyBytes = encInfo.getEncryptedData();
            	encLen = cipher.getOutputSize(keyBytes.length);
                encoding = new byte[encLen];
            	int plaintextLength = cipher.processBytes(keyBytes, 0, keyBytes.length, encoding, 0);
	            cipher.doFinal(encoding, plaintextLength);            	
            }
        }
        else if (engine instanceof StreamCipher)
        {
            // A stream cipher writes exactly one output byte per input byte, so the buffer matches
            // the ciphertext length and no doFinal step is needed.
            StreamCipher    cipher = (StreamCipher)engine;

            cipher.init(false, keyParameters);
            
            byte[]  keyBytes = encInfo.getEncryptedData();

            encoding = new byte[keyBytes.length];
            
            cipher.processBytes(keyBytes, 0, keyBytes.length, encoding, 0);
        }
        
        // A stream cipher performs no padding check, so a wrong passphrase is not detected during
        // decryption and can only show up while parsing here.
        ASN1InputStream     aIn = new ASN1InputStream(new ByteArrayInputStream(encoding));

        return PrivateKeyInfo.getInstance(aIn.readObject());
    }
    
    public static EncryptedPrivateKeyInfo createEncryptedPrivateKeyInfo(
        DERObjectIdentifier   algorithm,
        char[]                passPhrase,
        byte[]                salt,
        int                   iterationCount,
        AsymmetricKeyParameter     key)
        throws Exception
    {
        // Casts the key to RSA CRT parameters, so any other AsymmetricKeyParameter subtype fails
        // with ClassCastException before any encryption. The OID is passed on as its dotted
        // string.
        return createEncryptedPrivateKeyInfo(algorithm.getId(), passPhrase, salt, iterationCount, createPrivateKeyInfo((RSAPrivateCrtKeyParameters)key));
    }

    public static EncryptedPrivateKeyInfo createEncryptedPrivateKeyInfo(
        String                algorithm,
        char[]                passPhrase,
        byte[]                salt,
        int                   iterationCount,
        PrivateKeyInfo        keyInfo)
        throws Exception
    {
        // Rejects algorithms that PBEUtil does not treat as password-based, before any parameters
        // are derived.
        if (!PBEUtil.isPBEAlgorithm(algorithm))
        {
            throw new Exception("attempt to use non-PBE algorithm with PBE EncryptedPrivateKeyInfo generation");
        }
        
        // Packs the salt and iteration count into the algorithm's parameter structure. The same
        // object derives the key here and is stored in the returned AlgorithmIdentifier, which
        // lets decryption derive the same key again.
        ASN1Encodable           parameters = PBEUtil.generateAlgorithmParameters(algorithm, salt, iterationCount);
        CipherParameters        keyParameters = PBEUtil.generateCipherParameters(algorithm, passPhrase, parameters);
        byte[]                  encoding = null;
        Object                  engine = PBEUtil.createEngine(algorithm);

        if (engine instanceof BufferedBlockCipher)
        {
            BufferedBlockCipher     cipher = (BufferedBlockCipher)engine;

            cipher.init(true, keyParameters);

            byte[]  keyBytes = keyInfo.getEncoded();

            // With a padded block mode the ciphertext is longer than keyBytes, so the buffer is
            // sized by the cipher rather than by the input.
            int     encLen = cipher.getOutputSize(keyBytes.length);

            encoding = new byte[encLen];

            // processBytes returns how many bytes it has written so far. doFinal writes the last
            // block and its padding at that offset.
            int     plaintextLength = cipher.processBytes(keyBytes, 0, keyBytes.length, encoding, 0);

            cipher.doFinal(encoding, plaintextLength);
        }
        else if (engine instanceof StreamCipher)
        {
            StreamCipher    cipher = (StreamCipher)engine;

            cipher.init(true, keyParameters);

            byte[]  keyBytes = keyInfo.getEncoded();

            encoding = new byte[keyBytes.length];

            cipher.processBytes(keyBytes, 0, keyBytes.length, encoding, 0);
        }

        // The result holds the algorithm OID with the salt and iteration parameters, followed by
        // the ciphertext. createPrivateKeyInfo(char[], EncryptedPrivateKeyInfo) reads both back.
        return new EncryptedPrivateKeyInfo((new AlgorithmIdentifier(PBEUtil.getObjectIdentifier(algorithm), parameters)), encoding);
    }
}
