/*
 * Groups the stateless helpers the rest of the program calls: hex conversion, random session keys,
 * padded 3DES-CBC, PKCS#1 v1.5 RSA, reading certificates and PKCS#7 bundles, extracting fields and
 * key identifiers, checking one certificate's signature with another's key, whole-unit time
 * differences and privileged file access. Every accepted certificate form (raw DER, bare Base64 or
 * PEM) goes through readDER before the library parses it. verifyCert chains getX509PublicKey,
 * rsaDecrypt and a digest chosen from the recovered DigestInfo. The only shared state is one
 * SecureRandom and the date pattern used by both the formatter and the parser.
 */
package bc138.crypto;

import java.security.AccessController;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import bc138.security.LocalFileReadPrivilegedAction;
import bc138.security.LocalFileWritePrivilegedAction;

/**
 * Static helpers for encoding, 3DES and RSA, certificates, CRL key
 * identifiers, time differences and local files.
 */
public class CryptoMethod
{
    /**
     * Shared by getX509NotBefore, getX509NotAfter and getCertCalendar, so a formatted time parses
     * back to the same second; the zero-padded fields with the year first also make two such
     * strings compare as text in time order, which the tests rely on.
     */
    private static final String CERT_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * One generator serves every call to genSessionKey; SecureRandom seeds itself on first use.
     */
    private static SecureRandom random = new SecureRandom();

    public static String hexEncode(
        byte[]  bytes)
    {
        // Hex.encode yields lowercase digits, so {0x00, 0x7f} becomes "007f"; getX509Serial
        // uppercases the result itself.
        return new String(Hex.encode(bytes));
    }

    public static byte[] hexDecode(
        String  hex)
    {
        return Hex.decode(hex);
    }

    public static byte[] genSessionKey(
        int     length)
    {
        // length is in bytes, so 24 gives a three-key 3DES key and 8 gives one block of IV; zero
        // yields an empty array.
        byte[] bytes = new byte[length];

        random.nextBytes(bytes);

        return bytes;
    }

    public static byte[] desEdeCbcEncrypt(
        byte[]  data,
        byte[]  key,
        byte[]  iv)
        throws Exception
    {
        return desEdeCbc(true, data, key, iv);
    }

    public static byte[] desEdeCbcDecrypt(
        byte[]  data,
        byte[]  key,
        byte[]  iv)
        throws Exception
    {
        return desEdeCbc(false, data, key, iv);
    }

    /**
     * Shared body of the two 3DES methods; key and IV go to the engine unchanged, so the IV must
     * be one 8-byte block and the key a length DESedeParameters accepts.
     */
    private static byte[] desEdeCbc(
        boolean forEncryption,
        byte[]  data,
        byte[]  key,
        byte[]  iv)
        throws Exception
    {
        // PaddedBufferedBlockCipher pads with PKCS#7 by default, so encryption always adds 1 to 8
        // bytes: the 10-byte "LoadIcCard" becomes 16.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));

        cipher.init(forEncryption, new ParametersWithIV(new DESedeParameters(key), iv));

        // getOutputSize is only an upper bound; on decryption the padding that doFinal strips
        // makes the real length shorter.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);

        // doFinal handles the last block and adds or removes the padding; with a wrong key on
        // decryption this is usually where an InvalidCipherTextException for a bad pad appears.
        len += cipher.doFinal(out, len);

        // Trims to the bytes actually produced, because out may be longer than len.
        byte[] ret = new byte[len];

        System.arraycopy(out, 0, ret, 0, len);

        return ret;
    }

    /**
     * PKCS#1 v1.5 encryption of data with the key.
     */
    public static byte[] rsaEncrypt(
        RSAKeyParameters    key,
        byte[]              data)
        throws Exception
    {
        // PKCS1Encoding wraps the raw RSA engine in the v1.5 block format; the output is as long
        // as the modulus, 256 bytes for a 2048-bit key.
        PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());

        cipher.init(true, key);

        return cipher.processBlock(data, 0, data.length);
    }

    /**
     * recover the PKCS#1 v1.5 content of a signature, null if it can't be recovered.
     */
    public static byte[] rsaDecrypt(
        RSAKeyParameters    key,
        byte[]              data)
    {
        try
        {
            // verifyCert calls this with a public key to undo a signature; the decoder checks the
            // block format and throws on a mismatch.
            PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());

            cipher.init(false, key);

            return cipher.processBlock(data, 0, data.length);
        }
        catch (Exception e)
        {
            // Any failure, whether a wrong key or a malformed block, becomes null, so callers test
            // one value instead of catching.
            return null;
        }
    }

    /**
     * one certificate from DER, Base64 or PEM.
     */
    public static X509CertificateStructure getX509Cert(
        byte[]  bytes)
        throws Exception
    {
        return X509CertificateStructure.getInstance(readDER(bytes));
    }

    /**
     * the certificates of a PKCS#7 bundle, DER, Base64 or PEM.
     */
    public static X509CertificateStructure[] getP7bCerts(
        byte[]  bytes)
        throws Exception
    {
        // The outer ContentInfo wraps a SignedData, whose optional certificates SET holds the
        // bundle.
        ContentInfo info = ContentInfo.getInstance(readDER(bytes));
        SignedData  signedData = SignedData.getInstance(info.getContent());
        ASN1Set     set = signedData.getCertificates();

        X509CertificateStructure[] certs = new X509CertificateStructure[set.size()];

        for (int i = 0; i != certs.length; i++)
        {
            // Certificates come back in the SET's stored order; the tests rely on the sample
            // bundle listing the root before the intermediate.
            certs[i] = X509CertificateStructure.getInstance(set.getObjectAt(i));
        }

        return certs;
    }

    private static DERObject readDER(
        byte[]  bytes)
        throws Exception
    {
        // Refused before bytes[0] is read, which would throw on an empty array.
        if (bytes == null || bytes.length == 0)
        {
            throw new IllegalArgumentException("no data");
        }

        // 0x30 is the DER tag for SEQUENCE, the outer type of both a certificate and a
        // ContentInfo, so any other first byte means the input is treated as text.
        if (bytes[0] != 0x30)
        {
            // Base64, with or without the PEM lines
            StringBuffer b64 = new StringBuffer();
            // ISO-8859-1 maps each byte to exactly one char, so no byte is lost before Base64
            // decoding; splitting on \n alone is enough because trim also removes a trailing \r.
            String[] lines = new String(bytes, "ISO-8859-1").split("\n");

            for (int i = 0; i != lines.length; i++)
            {
                String line = lines[i].trim();

                // Drops the PEM BEGIN and END lines; body lines are joined without separators, so
                // a 64-character line plus the remainder yields one Base64 string again.
                if (!line.startsWith("-----"))
                {
                    b64.append(line);
                }
            }
            bytes = Base64.decode(b64.toString());
        }

        ASN1InputStream aIn = new ASN1InputStream(bytes);
        DERObject obj = aIn.readObject();

        // Input that decodes to something other than a SEQUENCE is refused here, before a
        // certificate parser sees it.
        if (!(obj instanceof ASN1Sequence))
        {
            throw new IllegalArgumentException("not a DER sequence");
        }

        return obj;
    }

    public static String getX509CN(
        X509CertificateStructure    cert)
    {
        // The subject may hold several CN values; the first is used, and a subject with no CN
        // gives the empty string, not null.
        Vector cn = cert.getSubject().getValues(X509Name.CN);

        return cn.size() > 0 ? (String)cn.elementAt(0) : "";
    }

    public static String getX509Subject(
        X509CertificateStructure    cert)
    {
        return cert.getSubject().toString();
    }

    public static String getX509Issuer(
        X509CertificateStructure    cert)
    {
        return cert.getIssuer().toString();
    }

    public static String getX509Serial(
        X509CertificateStructure    cert)
    {
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
        // leading zero byte: 0x2001 gives "2001", but 0x80 would give "0080".
        return hexEncode(cert.getSerialNumber().getValue().toByteArray()).toUpperCase();
    }

    public static String getX509NotBefore(
        X509CertificateStructure    cert)
    {
        // A new SimpleDateFormat per call, because the class keeps mutable state; it formats in
        // the JVM's default time zone, the same zone getCertCalendar parses in.
        return new SimpleDateFormat(CERT_TIME_FORMAT).format(cert.getStartDate().getDate());
    }

    public static String getX509NotAfter(
        X509CertificateStructure    cert)
    {
        return new SimpleDateFormat(CERT_TIME_FORMAT).format(cert.getEndDate().getDate());
    }

    /**
     * parse a time in the form of getX509NotAfter, null if it doesn't parse.
     */
    public static Calendar getCertCalendar(
        String  time)
    {
        try
        {
            Calendar cal = Calendar.getInstance();

            // Parsing in the default zone mirrors the formatting, so the Calendar matches the
            // certificate time to the second; milliseconds are already lost by the pattern.
            cal.setTime(new SimpleDateFormat(CERT_TIME_FORMAT).parse(time));

            return cal;
        }
        catch (Exception e)
        {
            // A string in any other shape, or null, gives null rather than an exception.
            return null;
        }
    }

    /**
     * the key usage bits, no bit set when the certificate has none.
     */
    public static DERBitString getX509KeyUsage(
        X509CertificateStructure    cert)
    {
        // The extension value is an OCTET STRING wrapping the DER of the BIT STRING, hence the
        // second parse below.
        ASN1OctetString value = getExtensionValue(cert.getTBSCertificate().getExtensions(), X509Extensions.KeyUsage);

        try
        {
            if (value != null)
            {
                DERBitString ku = DERBitString.getInstance(new ASN1InputStream(value.getOctets()).readObject());

                if (ku.getBytes().length > 0)
                {
                    // Bit 0 of the BIT STRING is the top bit of the first byte, so
                    // digitalSignature reads as 0x80, keyEncipherment as 0x20 and keyCertSign as
                    // 0x04 in getBytes()[0]; an empty bit string is treated as a missing
                    // extension.
                    return ku;
                }
            }
        }
        catch (Exception e)
        {
            // taken as no usage
        }

        // One zero byte with no unused bits, so getBytes()[0] can always be read and every usage
        // bit tests as clear.
        return new DERBitString(new byte[1], 0);
    }

    public static RSAPublicKeyStructure getX509PublicKey(
        X509CertificateStructure    cert)
    {
        try
        {
            // getPublicKey parses the BIT STRING contents of the subject key info; for RSA that is
            // the modulus and exponent sequence, and any other key shape fails the cast or the
            // parse.
            return new RSAPublicKeyStructure((ASN1Sequence)cert.getSubjectPublicKeyInfo().getPublicKey());
        }
        catch (Exception e)
        {
            // Every failure becomes the same unchecked exception; verifyCert catches it and
            // returns false.
            throw new IllegalArgumentException("not an RSA public key");
        }
    }

    private static ASN1OctetString getExtensionValue(
        X509Extensions      extensions,
        DERObjectIdentifier oid)
    {
        if (extensions == null)
        {
            return null;
        }

        X509Extension ext = extensions.getExtension(oid);

        // The value is still DER content wrapped in an OCTET STRING; each caller parses it for its
        // own extension type.
        return ext == null ? null : ext.getValue();
    }

    public static String getExtensionsSubjectKeyIdentifier(
        X509Extensions  extensions)
    {
        ASN1OctetString value = getExtensionValue(extensions, X509Extensions.SubjectKeyIdentifier);

        try
        {
            if (value != null)
            {
                // SubjectKeyIdentifier content is itself an OCTET STRING, so the key id is the
                // inner octets, returned as lowercase hex.
                return hexEncode(ASN1OctetString.getInstance(new ASN1InputStream(value.getOctets()).readObject()).getOctets());
            }
        }
        catch (Exception e)
        {
            // taken as absent
        }

        // Absent, unreadable and no-extensions cases all give "", never null, so the result can be
        // compared directly with an authority key id.
        return "";
    }

    public static String getExtensionsAuthorityKeyIdentifier(
        X509Extensions  extensions)
    {
        ASN1OctetString value = getExtensionValue(extensions, X509Extensions.AuthorityKeyIdentifier);

        try
        {
            if (value != null)
            {
                // keyIdentifier is an optional field; an AuthorityKeyIdentifier that carries only
                // issuer name and serial gives null here.
                byte[] keyId = AuthorityKeyIdentifier.getInstance(new ASN1InputStream(value.getOctets()).readObject()).getKeyIdentifier();

                if (keyId != null)
                {
                    return hexEncode(keyId);
                }
            }
        }
        catch (Exception e)
        {
            // taken as absent
        }

        // A certificate without the extension, such as the test's root, gets "".
        return "";
    }

    public static String getX509AuthorityKeyIdentifier(
        X509CertificateStructure    cert)
    {
        // Matching this against a candidate issuer's subject key id links a certificate to the CA
        // whose key signed it.
        return getExtensionsAuthorityKeyIdentifier(cert.getTBSCertificate().getExtensions());
    }

    /**
     * true when the public key of caCert verifies the signature on cert.
     */
    public static boolean verifyCert(
        X509CertificateStructure    cert,
        X509CertificateStructure    caCert)
    {
        try
        {
            // The key comes from caCert; passing the same certificate twice checks a self-signed
            // one.
            RSAPublicKeyStructure pubKey = getX509PublicKey(caCert);
            byte[] signature = cert.getSignature().getBytes();
            // Decoding the signature with the public key recovers the DER DigestInfo that the
            // signer padded and signed.
            byte[] block = rsaDecrypt(new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent()), signature);

            if (block == null)
            {
                return false;
            }

            // The DigestInfo names the hash the signer used; only the five listed here are
            // recognised, and any other gives false.
            DigestInfo info = new DigestInfo((ASN1Sequence)new ASN1InputStream(block).readObject());
            DERObjectIdentifier digestOid = info.getAlgorithmId().getObjectId();
            org.bouncycastle.crypto.Digest digest;

            if (digestOid.equals(OIWObjectIdentifiers.idSHA1))
            {
                digest = new SHA1Digest();
            }
            else if (digestOid.equals(NISTObjectIdentifiers.id_sha256))
            {
                digest = new SHA256Digest();
            }
            else if (digestOid.equals(NISTObjectIdentifiers.id_sha384))
            {
                digest = new SHA384Digest();
            }
            else if (digestOid.equals(NISTObjectIdentifiers.id_sha512))
            {
                digest = new SHA512Digest();
            }
            else if (digestOid.equals(PKCSObjectIdentifiers.md5))
            {
                digest = new MD5Digest();
            }
            else
            {
                return false;
            }

            // The hash covers the DER of the to-be-signed part, the same bytes the issuer signed.
            byte[] tbs = cert.getTBSCertificate().getDEREncoded();
            byte[] hash = new byte[digest.getDigestSize()];

            digest.update(tbs, 0, tbs.length);
            digest.doFinal(hash, 0);

            // A signature from another key decodes to a bad block or a different hash, so both
            // paths end in false.
            return Arrays.equals(hash, info.getDigest());
        }
        catch (Exception e)
        {
            // A non-RSA issuer key, an unreadable DigestInfo or a malformed certificate all count
            // as not verified.
            return false;
        }
    }

    public static long calculateDays(
        Calendar    from,
        Calendar    to)
    {
        // Whole days from the elapsed milliseconds, truncated toward zero: 2 days 3:04:05 apart
        // gives 2, and -2 with the arguments swapped; only the two instants matter, not each
        // Calendar's zone.
        return (to.getTimeInMillis() - from.getTimeInMillis()) / (24L * 60 * 60 * 1000);
    }

    public static long calculateHours(
        Calendar    from,
        Calendar    to)
    {
        // Same truncation by the hour: the 2 days 3:04:05 example gives 51.
        return (to.getTimeInMillis() - from.getTimeInMillis()) / (60L * 60 * 1000);
    }

    public static long calculateMinutes(
        Calendar    from,
        Calendar    to)
    {
        // By the minute the same example gives 51 * 60 + 4 = 3064.
        return (to.getTimeInMillis() - from.getTimeInMillis()) / (60L * 1000);
    }

    public static long calculateSeconds(
        Calendar    from,
        Calendar    to)
    {
        // Keeps the sign of to minus from, so swapping the arguments negates the result.
        return (to.getTimeInMillis() - from.getTimeInMillis()) / 1000L;
    }

    /**
     * the file's bytes, null when it is missing.
     */
    public static byte[] localFileRead(
        String  fileName)
    {
        // doPrivileged runs the action under this class's own permissions rather than those of its
        // callers; the result is cast to the byte array the action returns.
        return (byte[])AccessController.doPrivileged(new LocalFileReadPrivilegedAction(fileName));
    }

    /**
     * write a new file; false when it exists or can't be written.
     */
    public static boolean localFileWrite(
        String  fileName,
        byte[]  bytes)
    {
        // Same privileged run; the action's Boolean result is unboxed here.
        return ((Boolean)AccessController.doPrivileged(new LocalFileWritePrivilegedAction(fileName, bytes))).booleanValue();
    }
}
