/*
 * Tests PKCS12Store on a PKCS#12 file made outside this code and on files it saves, builds or
 * changes itself. card() opens the sample card.p12 with the PIN on every call; several tests move
 * its RSA key and certificates into new stores or hand-built PFX structures, then reopen the
 * result to check that aliases, keys and chains come back. PrivateKeyInfoFactory and
 * PublicKeyInfoFactory are checked with the same key.
 */
package bc138.jce;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS12StoreTest
{
    /**
     * The PIN of the sample file; it also protects the files the tests save.
     */
    static final char[] PIN = "123456".toCharArray();

    /**
     * Gives each test a fresh directory, removed afterwards, for saveFile.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static PKCS12Store card() throws Exception
    {
        // made by OpenSSL: 3DES-shrouded key, 3DES certificates, SHA-1 MAC
        return new PKCS12Store(Files.readAllBytes(new File("stubs/sample/card/card.p12").toPath()), PIN);
    }

    static String cn(X509CertificateEntry entry)
    {
        // Returns the subject distinguished name, which starts with CN= for these certificates.
        return entry.getCertificate().getSubjectX500Principal().getName();
    }

    @Test
    public void opensAFileMadeOutside() throws Exception
    {
        PKCS12Store store = card();
        List aliases = Collections.list(store.aliases());

        assertEquals(Collections.singletonList("card"), aliases);
        assertTrue(store.isKeyEntry("card"));
        assertFalse(store.isCertificateEntry("card"));
        assertTrue(store.getKey("card").getKey() instanceof RSAPrivateCrtKeyParameters);

        // The chain starts at the card certificate, followed by the intermediate.
        X509CertificateEntry[] chain = store.getCertificateChain("card");
        assertEquals(2, chain.length);
        assertTrue(cn(chain[0]).startsWith("CN=TESTBANK01"));
        assertTrue(cn(chain[1]).startsWith("CN=Welnotix Test Intermediate CA"));
        // An unknown alias gives null, not an empty array.
        assertNull(store.getCertificateChain("nobody"));
    }

    @Test
    public void wrongPasswordIsRefusedByTheMac() throws Exception
    {
        try
        {
            // Another password derives a different MAC key, so the file's integrity check fails.
            new PKCS12Store(Files.readAllBytes(new File("stubs/sample/card/card.p12").toPath()), "654321".toCharArray());
            fail();
        }
        catch (CryptoException e)
        {
            // The test checks the message text as well as the exception type.
            assertTrue(e.getMessage().contains("mac invalid"));
        }
    }

    @Test
    public void savedStoreOpensWithTheSameKey() throws Exception
    {
        PKCS12Store card = card();
        X509CertificateEntry[] chain = card.getCertificateChain("card");
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters)card.getKey("card").getKey();

        // a chain certificate that carries a bag attribute of its own
        Hashtable attributes = new Hashtable();
        attributes.put(PKCSObjectIdentifiers.pkcs_9_at_friendlyName.getId(), new DERBMPString("intermediate"));
        // The attribute is keyed by the friendly name's dotted identifier string.
        X509CertificateEntry inter = new X509CertificateEntry(chain[1].getCertificate(), attributes);

        PKCS12Store store = new PKCS12Store();
        // A new store, so saving it exercises this code's own writer rather than the outside
        // tool's.
        store.addKeyEntry("signer", new AsymmetricKeyEntry(key), new X509CertificateEntry[] { chain[0], inter });

        // Saved under a different password, "pw", and read back with it.
        PKCS12Store copy = new PKCS12Store(store.saveStore("pw".toCharArray()), "pw".toCharArray());
        assertTrue(copy.isKeyEntry("signer"));
        assertEquals(key.getModulus(), ((RSAKeyParameters)copy.getKey("signer").getKey()).getModulus());
        assertEquals(key.getExponent(), ((RSAKeyParameters)copy.getKey("signer").getKey()).getExponent());
        assertEquals(2, copy.getCertificateChain("signer").length);

        copy.addCertificateEntry("ca", new X509CertificateEntry(chain[1].getCertificate()));
        assertTrue(copy.isCertificateEntry("ca"));
        // deleteKeyEntry also removes the certificate entry "ca".
        copy.deleteKeyEntry("ca");
        // the chain certificate came back under its own friendly name
        assertTrue(copy.isCertificateEntry("intermediate"));
        // Two aliases remain: the key entry and the intermediate under its friendly name.
        assertEquals(2, copy.size());
        try
        {
            // A second delete of the same alias must throw.
            copy.deleteKeyEntry("ca");
            fail();
        }
        catch (CryptoException e)
        {
            // no such entry
        }

        String file = new File(tmp.getRoot(), "copy.p12").getPath();
        // The first save creates the file; the second returns false because the file now exists.
        assertTrue(copy.saveFile(file, PIN));
        assertFalse(copy.saveFile(file, PIN));
        // Reopening the saved file with the PIN checks its content, not just the return value.
        assertTrue(new PKCS12Store(Files.readAllBytes(new File(file).toPath()), PIN).isKeyEntry("signer"));
    }

    @Test
    public void keyBagWithoutAttributesInEncryptedContentsAndAnEcCertificate() throws Exception
    {
        PKCS12Store card = card();
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters)card.getKey("card").getKey();
        X509CertificateObject cert = card.getCertificate("card").getCertificate();

        // a key bag and a certificate bag, neither with bag attributes, in one encrypted SafeContents
        ASN1EncodableVector bags = new ASN1EncodableVector();
        // A plain keyBag holds an unencrypted PrivateKeyInfo, unlike the shrouded key bag of
        // card.p12.
        bags.add(new SafeBag(PKCSObjectIdentifiers.keyBag, PrivateKeyInfoFactory.createPrivateKeyInfo(key).toASN1Object()));
        bags.add(new SafeBag(PKCSObjectIdentifiers.certBag, new CertBag(PKCSObjectIdentifiers.x509certType, new DEROctetString(cert.getEncoded())).toASN1Object()));
        // A 20-byte zero salt and 1024 iterations, the same values the MAC uses below.
        AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new PKCS12PBEParams(new byte[20], 1024));
        // Encrypts the DER SafeContents with the PIN to form the EncryptedData content.
        byte[] encrypted = new PKCS12Store().encryptData(algId, new DERSequence(bags).getDEREncoded(), PIN);
        ContentInfo[] contents = { new ContentInfo(PKCSObjectIdentifiers.encryptedData, new EncryptedData(PKCSObjectIdentifiers.data, algId, new DEROctetString(encrypted)).toASN1Object()) };
        byte[] authSafe = new AuthenticatedSafe(contents).getDEREncoded();
        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
        // The MAC key follows PKCS#12: SHA-1 generator, the PIN in two-byte form, the MacData salt
        // and count, and a 160-bit key.
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(PIN), new byte[20], 1024);
        HMac hMac = new HMac(new SHA1Digest());
        hMac.init(generator.generateDerivedMacParameters(160));
        // The MAC covers the DER of the AuthenticatedSafe, the same bytes placed in the outer data
        // ContentInfo.
        hMac.update(authSafe, 0, authSafe.length);
        byte[] mac = new byte[hMac.getMacSize()];
        hMac.doFinal(mac, 0);
        Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)),
            new MacData(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), mac), new byte[20], 1024));

        // Neither bag has a friendly name or local key id, yet key and certificate must come out
        // under one alias.
        PKCS12Store store = new PKCS12Store(pfx.getDEREncoded(), PIN);
        List aliases = Collections.list(store.aliases());
        assertEquals(1, aliases.size());
        String alias = (String)aliases.get(0);
        assertTrue(store.isKeyEntry(alias));
        assertEquals(key.getModulus(), ((RSAKeyParameters)store.getKey(alias).getKey()).getModulus());
        assertArrayEquals(cert.getEncoded(), store.getCertificate(alias).getCertificate().getEncoded());

        // a certificate whose key is not RSA
        X509CertificateObject ec = X509CertificateObject.getInstance(Files.readAllBytes(new File("src/test/resources/ec-cert.der").toPath()));
        // A certificate entry needs no key of a type these helpers read.
        store.addCertificateEntry("ec", new X509CertificateEntry(ec));
        assertTrue(store.isCertificateEntry("ec"));
        // A lone certificate entry has a chain of one.
        assertEquals(1, store.getCertificateChain("ec").length);
    }

    @Test
    public void privateKeyEncryptedAndDecryptedWithAPassword() throws Exception
    {
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters)card().getKey("card").getKey();
        PrivateKeyInfo info = PrivateKeyInfoFactory.createPrivateKeyInfo(key);
        byte[] salt = new byte[20];

        // One CBC block cipher with an IV and one stream cipher without, covering both derivation
        // branches in PBEUtil.
        String[] algorithms = { PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId(), PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4.getId() };
        for (int i = 0; i != algorithms.length; i++)
        {
            EncryptedPrivateKeyInfo enc = PrivateKeyInfoFactory.createEncryptedPrivateKeyInfo(algorithms[i], PIN, salt, 1024, info);
            assertEquals(algorithms[i], enc.getEncryptionAlgorithm().getObjectId().getId());
            // The round trip must give back the exact DER of the original PrivateKeyInfo.
            assertArrayEquals(info.getEncoded(), PrivateKeyInfoFactory.createPrivateKeyInfo(PIN, enc).getEncoded());
        }

        // This overload takes the identifier object and the key parameters instead of a string and
        // a PrivateKeyInfo.
        EncryptedPrivateKeyInfo enc = PrivateKeyInfoFactory.createEncryptedPrivateKeyInfo(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, PIN, salt, 1024, key);
        try
        {
            // A wrong password must end in an exception rather than in wrong key bytes.
            PrivateKeyInfoFactory.createPrivateKeyInfo("wrong".toCharArray(), enc);
            fail();
        }
        catch (Exception e)
        {
            // neither derivation decrypts it
        }
        try
        {
            // An identifier outside PBEUtil's table must be refused.
            PrivateKeyInfoFactory.createEncryptedPrivateKeyInfo("1.2.840.113549.1.1.1", PIN, salt, 1024, info);
            fail();
        }
        catch (Exception e)
        {
            // not a PBE algorithm
        }
    }

    @Test
    public void publicKeyInfoOfTheCardKey() throws Exception
    {
        PKCS12Store store = card();
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters)store.getKey("card").getKey();
        X509CertificateObject cert = store.getCertificate("card").getCertificate();

        // The SubjectPublicKeyInfo built from modulus and public exponent must match the
        // certificate's byte for byte.
        assertArrayEquals(cert.getSubjectPublicKeyInfo().getEncoded(),
            PublicKeyInfoFactory.CreateSubjectPublicKeyInfo(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent())).getEncoded());
        try
        {
            // The CRT key is itself an RSAKeyParameters with its private flag set; it must still
            // be refused.
            PublicKeyInfoFactory.CreateSubjectPublicKeyInfo(key);
            fail();
        }
        catch (Exception e)
        {
            // a private key is refused
        }
    }
}
