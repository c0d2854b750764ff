/*
 * Exercises CryptoMethod against sample files under stubs/sample: a PKCS#7 bundle with a root and
 * an intermediate CA, a card certificate issued by the intermediate, and a PKCS#12 file with an
 * RSA key. bundle() and card() re-read their files on every call, so tests share no state. Round
 * trips check hex, 3DES and RSA, and the certificate tests check field values, the key identifier
 * links and signature checks along the chain.
 */
package bc138.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import bc138.jce.PKCS12Store;

public class CryptoMethodTest
{
    /**
     * A relative path, so the tests must run from the project root.
     */
    static final String SAMPLE = "stubs/sample/";

    static byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(SAMPLE + name).toPath());
    }

    static X509CertificateStructure[] bundle() throws Exception
    {
        return CryptoMethod.getP7bCerts(read("UCA/uca.p7b"));
    }

    static X509CertificateStructure card() throws Exception
    {
        return CryptoMethod.getX509Cert(read("Partner/TESTBANK01.cer"));
    }

    @Test
    public void hexBothWays()
    {
        // Covers the 0x7f/0x80 sign boundary and 0xff, none of which may turn negative in the hex.
        byte[] bytes = { 0x00, 0x7f, (byte)0x80, (byte)0xff };

        assertEquals("007f80ff", CryptoMethod.hexEncode(bytes));
        // Decoding accepts mixed case while encoding gives lowercase.
        assertArrayEquals(bytes, CryptoMethod.hexDecode("007F80ff"));
    }

    @Test
    public void desEdeRoundTripAndWrongKey() throws Exception
    {
        byte[] key = CryptoMethod.genSessionKey(24);
        byte[] iv = CryptoMethod.genSessionKey(8);
        byte[] enc = CryptoMethod.desEdeCbcEncrypt("LoadIcCard".getBytes(), key, iv);

        // 10 plaintext bytes pad up to two 8-byte blocks.
        assertEquals(16, enc.length);
        assertEquals("LoadIcCard", new String(CryptoMethod.desEdeCbcDecrypt(enc, key, iv)));

        byte[] other = CryptoMethod.genSessionKey(24);
        try
        {
            // A wrong key may throw on the padding check or return other bytes; either outcome
            // passes.
            assertFalse("LoadIcCard".equals(new String(CryptoMethod.desEdeCbcDecrypt(enc, other, iv))));
        }
        catch (Exception e)
        {
            // a bad pad is the usual answer to a wrong key
        }
    }

    @Test
    public void rsaEncryptWithPublicRecoverWithPrivate() throws Exception
    {
        PKCS12Store store = new PKCS12Store(read("card/card.p12"), "123456".toCharArray());
        RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters)store.getKey("card").getKey();
        RSAKeyParameters pub = new RSAKeyParameters(false, priv.getModulus(), priv.getPublicExponent());
        byte[] key = CryptoMethod.genSessionKey(24);

        byte[] enc = CryptoMethod.rsaEncrypt(pub, key);

        // PKCS#1 output is as long as the modulus: 2048 bits make 256 bytes.
        assertEquals(256, enc.length);
        assertArrayEquals(key, CryptoMethod.rsaDecrypt(priv, enc));
        // The public half fails the block check, which rsaDecrypt reports as null.
        assertNull(CryptoMethod.rsaDecrypt(pub, enc));
    }

    @Test
    public void certificateFields() throws Exception
    {
        X509CertificateStructure card = card();

        assertEquals("TESTBANK01", CryptoMethod.getX509CN(card));
        // Serial 0x2001 has its top bit clear, so no leading zero byte appears.
        assertEquals("2001", CryptoMethod.getX509Serial(card));
        assertTrue(CryptoMethod.getX509Subject(card).contains("OU=Security"));
        assertTrue(CryptoMethod.getX509Issuer(card).contains("CN=Welnotix Test Intermediate CA"));
        // The first byte must hold digitalSignature (0x80) and keyEncipherment (0x20).
        assertEquals(0x20 | 0x80, CryptoMethod.getX509KeyUsage(card).getBytes()[0] & 0xff);
        assertEquals(2048, CryptoMethod.getX509PublicKey(card).getModulus().bitLength());
        // Checks the shape CERT_TIME_FORMAT produces, not a particular date.
        assertTrue(CryptoMethod.getX509NotBefore(card).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // the card hands its certificate as Base64; PEM reads the same
        byte[] der = card.getEncoded();
        String b64 = new String(Base64.encode(der));
        assertArrayEquals(der, CryptoMethod.getX509Cert(b64.getBytes()).getEncoded());
        // The Base64 is split after 64 characters to exercise the joining of PEM body lines.
        String pem = "-----BEGIN CERTIFICATE-----\n" + b64.substring(0, 64) + "\n" + b64.substring(64) + "\n-----END CERTIFICATE-----\n";
        assertArrayEquals(der, CryptoMethod.getX509Cert(pem.getBytes()).getEncoded());
        try
        {
            // The first byte is not 0x30, so this goes down the Base64 path, which must end in an
            // exception.
            CryptoMethod.getX509Cert("not a certificate".getBytes());
            fail();
        }
        catch (Exception e)
        {
            // refused
        }
    }

    @Test
    public void bundleChainAndKeyIdentifiers() throws Exception
    {
        X509CertificateStructure[] certs = bundle();
        // Indices follow the bundle's stored SET order: root first, intermediate second.
        X509CertificateStructure root = certs[0], inter = certs[1], card = card();

        assertEquals(2, certs.length);
        assertEquals("Welnotix Test Root CA", CryptoMethod.getX509CN(root));
        // Each authority key id must equal its issuer's subject key id, linking card to
        // intermediate and intermediate to root.
        assertEquals(CryptoMethod.getExtensionsSubjectKeyIdentifier(inter.getTBSCertificate().getExtensions()),
            CryptoMethod.getX509AuthorityKeyIdentifier(card));
        assertEquals(CryptoMethod.getExtensionsSubjectKeyIdentifier(root.getTBSCertificate().getExtensions()),
            CryptoMethod.getX509AuthorityKeyIdentifier(inter));
        assertEquals("", CryptoMethod.getX509AuthorityKeyIdentifier(root));
        // a CA has keyCertSign, so the service takes it as an intermediate
        assertEquals(4, CryptoMethod.getX509KeyUsage(inter).getBytes()[0] & 4);

        // Each certificate verifies under its issuer's key and the root under its own; the card
        // fails under the root, which did not sign it.
        assertTrue(CryptoMethod.verifyCert(card, inter));
        assertTrue(CryptoMethod.verifyCert(inter, root));
        assertTrue(CryptoMethod.verifyCert(root, root));
        assertFalse(CryptoMethod.verifyCert(card, root));
    }

    @Test
    public void timeDifferences()
    {
        Calendar a = Calendar.getInstance();
        Calendar b = (Calendar)a.clone();
        // 2 days, 3 h, 4 min and 5 s make 183845 seconds.
        b.add(Calendar.SECOND, 2 * 86400 + 3 * 3600 + 4 * 60 + 5);

        assertEquals(2, CryptoMethod.calculateDays(a, b));
        // 48 + 3 hours, with the remaining minutes truncated.
        assertEquals(51, CryptoMethod.calculateHours(a, b));
        assertEquals(51 * 60 + 4, CryptoMethod.calculateMinutes(a, b));
        assertEquals(-(51 * 3600 + 4 * 60 + 5), CryptoMethod.calculateSeconds(b, a));
        // Truncation goes toward zero, so the reverse direction gives -2, not -3.
        assertEquals(-2, CryptoMethod.calculateDays(b, a));
    }

    @Test
    public void certCalendarOfNotAfter() throws Exception
    {
        X509CertificateStructure card = card();
        Calendar notAfter = CryptoMethod.getCertCalendar(CryptoMethod.getX509NotAfter(card));

        // Compared in whole seconds because the pattern drops milliseconds.
        assertEquals(card.getEndDate().getDate().getTime() / 1000, notAfter.getTimeInMillis() / 1000);
        // The zero-padded pattern makes string order follow time order.
        assertTrue(CryptoMethod.getX509NotBefore(card).compareTo(CryptoMethod.getX509NotAfter(card)) < 0);
    }
}
