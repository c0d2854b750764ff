/*
 * Reads and writes PKCS#12 containers of private keys and X.509 certificates, holding them in five
 * in-memory hashtables keyed by friendly name, by the hex form of a local key id, or by a subject
 * key identifier. The byte-array constructor checks the password-based MAC first. It then walks
 * the authenticated safe, decrypting shrouded keys and encrypted bag sets with the same password,
 * and links certificates to keys in a second pass once every key is known. Lookups read those
 * tables, the add and delete methods edit them, and saveStore rebuilds a DER store from them with
 * fresh salts and a SHA-1 PBE MAC. saveStore expects every key name to resolve to a certificate
 * through getCertificate.
 */
package bc138.jce;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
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
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import bc138.crypto.CryptoMethod;
import org.bouncycastle.crypto.Mac;
import bc138.crypto.PBEUtil;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is an implementation of the cryptographic
 * PKCS#12 keystore.
 */
public class PKCS12Store
{
    /**
     * Keys are filed under different names during loading. A key with a friendly name goes under
     * that alias. A key with only a local key id goes under the hex form of that id. A key without
     * a local key id goes under the literal "unmarked", in addition to any alias, until the
     * certificate pass renames it.
     */
    private Hashtable keys = new Hashtable();   //PKCS12 包含的私密金鑰

    /**
     * Maps a key's friendly name to the hex form of its local key id, so getCertificate can reach
     * a certificate that keyCerts holds under that id.
     */
    private Hashtable localIds = new Hashtable();
    /**
     * Keyed by friendly name. A name that is also in keys holds that key's first certificate. A
     * name found only here is a standalone certificate entry, which isCertificateEntry reports.
     */
    private Hashtable certs = new Hashtable();      //PKCS12 包含的憑證資料
    /**
     * Keyed by a CertId built from each certificate's subject key identifier. getCertificateChain
     * resolves issuers through this table, and saveStore's last pass writes whatever here was not
     * already written.
     */
    private Hashtable chainCerts = new Hashtable(); //憑證鏈中的憑證
    /**
     * Holds certificates that carried a local key id but no friendly name, keyed by the hex form
     * of that id. For an unmarked key it is keyed by the hex SKI instead. Either way the name
     * matches the one used in keys or localIds.
     */
    private Hashtable keyCerts = new Hashtable();

    /**
     * PBE scheme saveStore applies to each private key separately. The certificate bag set is
     * encrypted as one block with certAlgorithm instead.
     */
    private static final DERObjectIdentifier     keyAlgorithm = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
    private static final DERObjectIdentifier     certAlgorithm = PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC;

    /**
     * saveStore uses this as the exact iteration count for each key, for the certificate block and
     * for the MAC, each time with saltSize fresh random bytes of salt. Loading uses whatever
     * counts and salts the file itself records.
     */
    private static final int     minIterations = 1024;
    private static final int     saltSize = 20;

    /**
     * Wraps a key identifier byte array so it can key a Hashtable by content rather than by array
     * identity. Both constructors store the array they get without copying it.
     */
    private class CertId
    {
        byte[]  id;

        /**
         * Derives the id from an RSA public key via createSubjectKeyId. The class is an inner
         * class because that helper is an instance method of the store.
         */
        CertId(
                RSAKeyParameters    pubKey)
        {
            this.id = createSubjectKeyId(pubKey).getKeyIdentifier();
        }

        CertId(
                byte[]  id)
        {
            this.id = id;
        }

        /**
         * Starts from the first byte, then XORs in a big-endian 32-bit word read at each offset
         * from 1 up to length minus 5. For a 20-byte id that is 15 words, at offsets 1 through 15.
         * Equal byte arrays therefore always hash alike, as equals requires.
         */
        public int hashCode()
        {
            int     value = 0;

            value = (id[0] & 0xff);
            for (int i = 1; i != id.length - 4; i++)
            {
                value ^= (id[i] & 0xff) << 24 |
                         (id[i + 1] & 0xff) << 16 |
                         (id[i + 2] & 0xff) << 8 |
                         (id[i + 3] & 0xff);
            }

            return value;
        }

        /**
         * Content comparison: the arrays must have the same length and identical bytes, and any
         * object that is not a CertId is unequal.
         */
        public boolean equals(
            Object  o)
        {
            if (!(o instanceof CertId))
            {
                return false;
            }

            CertId  cId = (CertId)o;

            if (cId.id.length != id.length)
            {
                return false;
            }

            for (int i = 0; i != id.length; i++)
            {
                if (cId.id[i] != id[i])
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Rebuilds a SubjectPublicKeyInfo from the modulus and exponent, using rsaEncryption with NULL
     * parameters, and derives the key identifier from it. This lets the id be compared with
     * identifiers computed from certificate key info. Any failure becomes a RuntimeException that
     * does not carry the cause.
     */
    private SubjectKeyIdentifier createSubjectKeyId(
            RSAKeyParameters    pubKey)
    {
        try
        {
            RSAPublicKeyStructure             pks = new RSAPublicKeyStructure(pubKey.getModulus(), pubKey.getExponent());
            AlgorithmIdentifier         aid = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
            SubjectPublicKeyInfo        info = new SubjectPublicKeyInfo(aid, pks.toASN1Object());

            return new SubjectKeyIdentifier(info);
        }
        catch (Exception e)
        {
            throw new RuntimeException("error creating key");
        }
    }

    /**
     * Converts a local key id or an SKI into the string used as a name in keys, keyCerts and
     * localIds. Loading, lookup and renaming all depend on every such name going through this same
     * encoder.
     */
    private String hexEncode (byte[] bs)
    {
        return CryptoMethod.hexEncode(bs);
    }

    /**
     * Create a PKCS12 trust store object.
     */
    public PKCS12Store()
    {
    }

    /**
     * 以 PBE 產生的金鑰計算資料的 MAC 值。
     */
    private static byte[] calculatePbeMac(
            AlgorithmIdentifier algId,
            byte[]              pfxSalt,
            int                 pfxItCount,
            char[]              password,
            byte[]              data)
            throws Exception
    {
        // Salt and iteration count become algorithm parameters, from which PBEUtil derives the MAC
        // key using the password. The same OID selects the engine, which must be a Mac or the cast
        // throws ClassCastException.
        ASN1Encodable  parameters = PBEUtil
                .generateAlgorithmParameters(algId.getObjectId(), pfxSalt, pfxItCount);

        CipherParameters    keyParameters = PBEUtil
                .generateCipherParameters(algId.getObjectId(), password, parameters);

        Mac m = (Mac)PBEUtil.createEngine(algId.getObjectId());

        m.init(keyParameters);
        m.update(data, 0, data.length);

        // The output buffer is sized by the engine, so the constructor compares the stored digest
        // against whatever length this MAC produces.
        byte[] res = new byte[m.getMacSize()];

        m.doFinal(res, 0);

        return res;
    }

    /**
     * Construct a PKCS#12 keystore.
     *
     * Construct from a given password, and the encoded store.
     *
     * @param input PKCS#12 的編碼內容
     * @param password PKCS#12 的密碼
     * @exception IOException I/O 或 ASN.1 解析問題
     * @exception CryptoException 沒有密碼、MAC 驗證失敗或檔案格式錯誤
     */
    public PKCS12Store(
            byte[]              input,
            char[]              password) throws IOException, CryptoException
    {
        // Checked before parsing, because the password is needed both for the MAC and for every
        // encrypted bag.
        if (password == null)
        {
            throw new CryptoException("No password supplied for PKCS#12 KeyStore.");
        }

        ASN1InputStream     bIn = new ASN1InputStream(input);
        Pfx                 bag = null;
        ContentInfo         info = null;

        // The input must begin with a Pfx SEQUENCE; anything else fails here with an IOException
        // or ClassCastException before any other check runs.
        bag = new Pfx((ASN1Sequence)bIn.readObject());
        info = bag.getAuthSafe();

        // Only stores with MacData are accepted. Without it the else branch at the end rejects the
        // file as invalid, so the MAC check cannot be skipped.
        if (bag.getMacData() != null)   // check the mac code
        {
            MacData     mData = bag.getMacData();
            DigestInfo  dInfo = mData.getMac();
            AlgorithmIdentifier algId = dInfo.getAlgorithmId();
            byte[] pfxSalt = mData.getSalt();
            int pfxItCount = mData.getIterationCount().intValue();

            // The MAC covers the raw octets of the outer data content, the encoded
            // AuthenticatedSafe, so integrity is checked before any inner structure is parsed.
            byte[]      data = ((ASN1OctetString)info.getContent()).getOctets();
            byte[]      calcMac = null;

            try
            {
                // construct expected MAC
                calcMac = calculatePbeMac(algId, pfxSalt, pfxItCount, password, data);

            }
            catch (Exception e)
            {
                // A failure while deriving the MAC is printed to standard output and rethrown as a
                // CryptoException that carries only its text.
                System.out.println("憑證檔 MAC 驗證(Exception) : " + e.getMessage());
                throw new CryptoException("error constructing MAC: " + e.toString());
            }

            byte[]  dig = dInfo.getDigest();

            // 先比較 MAC 長度
            if (calcMac.length != dig.length)
            {
                throw new CryptoException("PKCS12 key store mac invalid - wrong password or corrupted file.");
            }

            // Compares byte by byte after the length check. The first differing byte rejects the
            // store with the same message as a length mismatch, so the caller cannot tell a wrong
            // password from a damaged file.
            for (int i = 0; i < dig.length; i++)
            {
                if (calcMac[i] != dig[i])
                {
                    throw new CryptoException("PKCS12 key store mac invalid - wrong password or corrupted file.");
                }
            }

            // Certificate bags are only collected during this pass. They are handled after every
            // key is read, because how a certificate is linked depends on whether any key lacked a
            // local key id, which unmarkedKey records.
            Vector chain = new Vector();
            boolean unmarkedKey = false;

            // Replaced with fresh tables before filling. certs, chainCerts and keyCerts are
            // replaced the same way just before the certificate pass.
            keys = new Hashtable();
            localIds = new Hashtable();

            // Only an authSafe whose content type is data is handled; any other content type falls
            // through to the format error below.
            if (info.getContentType().equals(PKCSObjectIdentifiers.data))
            {
                bIn = new ASN1InputStream(new ByteArrayInputStream(((ASN1OctetString)info.getContent()).getOctets()));
                AuthenticatedSafe   authSafe = new AuthenticatedSafe((ASN1Sequence)bIn.readObject());
                ContentInfo []      c = authSafe.getContentInfo();

                // Each ContentInfo in the safe is either plain data holding a SafeContents
                // sequence or encryptedData whose SafeContents is PBE-encrypted with the store
                // password. Any other type is skipped without error.
                for (int i = 0; i != c.length; i++)
                {
                    if (c[i].getContentType().equals(PKCSObjectIdentifiers.data))
                    {
                        // In a plain-data SafeContents only shrouded key bags and cert bags are
                        // recognised. Plain keyBag entries are read only inside the encryptedData
                        // branch.
                        ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(((ASN1OctetString)c[i].getContent()).getOctets()));
                        ASN1Sequence            seq = (ASN1Sequence)dIn.readObject();
                        for (int j = 0; j != seq.size(); j++)
                        {
                            SafeBag b = new SafeBag((ASN1Sequence)seq.getObjectAt(j));

                            if (b.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
                            {
                                EncryptedPrivateKeyInfo eIn = EncryptedPrivateKeyInfo.getInstance(b.getBagValue());
                                PrivateKeyInfo          privInfo = null;

                                try {
                                    // Decrypts the PKCS#8 blob with the store password. On failure
                                    // the message is printed and rethrown as a CryptoException.
                                    privInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(password, eIn);
                                }
                                catch (Exception e) {
                                    System.out.println("PBE 解密金鑰失敗 : createPrivateKeyInfo() Exception : "
                                            + e.getMessage());
                                    throw new CryptoException(e.getMessage());
                                }

                                AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(privInfo);
                                // Filled below with the first value of each bag attribute, keyed
                                // by the attribute's OID string.
                                Hashtable attributes = new Hashtable();
                                AsymmetricKeyEntry pkcs12Key = new AsymmetricKeyEntry(privKey, attributes);
                                String                    alias = null;
                                ASN1OctetString           localId = null;
                                if (b.getBagAttributes() != null)
                                {
                                    Enumeration e = b.getBagAttributes().getObjects();
                                    while (e.hasMoreElements())
                                    {
                                        ASN1Sequence            sq = (ASN1Sequence)e.nextElement();
                                        DERObjectIdentifier           aOid = (DERObjectIdentifier)sq.getObjectAt(0);
                                        ASN1Set                 attrSet = (ASN1Set)sq.getObjectAt(1);
                                        ASN1Encodable attr = null;
                                        // Only the first value of each attribute set is kept; an
                                        // empty set leaves attr null for the checks that follow.
                                        if (attrSet.size() > 0)
                                        {
                                            // TODO We should be adding all attributes in the set
                                            attr = (ASN1Encodable)attrSet.getObjectAt(0);
                                            // TODO We might want to "merge" attribute sets with
                                            // the same OID - currently, differing values give an error
                                            attributes.put(aOid.getId(), attr);
                                        }
                                        // A friendly name files the key under that alias
                                        // immediately, whether or not a local key id turns up
                                        // later in the same set.
                                        if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                                        {
                                            alias = ((DERBMPString)attr).getString();
                                            keys.put(alias, pkcs12Key);
                                        }
                                        else if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                                        {
                                            localId = (ASN1OctetString)attr;
                                        }
                                    }
                                }

                                String name;
                                // With a local key id, the hex id names the key only when there is
                                // no friendly name; otherwise localIds links the alias to the hex
                                // id for getCertificate. Example: friendly name "me" with key id
                                // bytes 01 02 gives keys {"me"} and localIds {"me" → hex of 0102}.
                                if (localId != null)
                                {
                                    name = hexEncode(localId.getOctets());

                                    if (alias == null)
                                    {
                                        keys.put(name, pkcs12Key);
                                    }
                                    else
                                    {
                                        localIds.put(alias, name);
                                    }
                                }
                                else
                                {
                                    // A second key without an id replaces the first under
                                    // "unmarked", so at most one unmarked key remains after
                                    // loading.
                                    unmarkedKey = true;
                                    keys.put("unmarked", pkcs12Key);
                                }
                            }
                            else if (b.getBagId().equals(PKCSObjectIdentifiers.certBag))
                            {
                                chain.addElement(b);
                            }
                        }
                    }
                    else if (c[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData))
                    {
                        // The EncryptedData's algorithm identifier carries the PKCS#12 PBE salt
                        // and iteration count that decryptData turns into cipher parameters.
                        EncryptedData d = new EncryptedData((ASN1Sequence)c[i].getContent());
                        ASN1Sequence            seq = null;

                        // 以同一組密碼解開加密的 SafeContents
                        try {
                            seq = decryptData(d.getEncryptionAlgorithm(),
                                    d.getContent().getOctets(),
                                    password);
                        }
                        catch (Exception e) {
                            System.out.println("createPrivateKeyInfo() Exception : " + e.getMessage());
                            throw new CryptoException(e.getMessage());
                        }


                        // Same bag handling as the plain-data branch, plus plain keyBag entries.
                        // The continue statements below move straight to the next bag once a key
                        // without an id is stored.
                        for (int j = 0; j != seq.size(); j++)
                        {
                            SafeBag b = new SafeBag((ASN1Sequence)seq.getObjectAt(j));

                            if (b.getBagId().equals(PKCSObjectIdentifiers.certBag))
                            {
                                chain.add(b);
                            }
                            else if (b.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
                            {
                                EncryptedPrivateKeyInfo eIn = EncryptedPrivateKeyInfo.getInstance(b.getBagValue());
                                PrivateKeyInfo          privInfo = null;

                                try {
                                    privInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(password, eIn);
                                }
                                catch (Exception e) {
                                    System.out.println("PBE 解密金鑰失敗 : createPrivateKeyInfo() Exception : "
                                            + e.getMessage());
                                    throw new CryptoException(e.getMessage());
                                }

                                AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(privInfo);
                                Hashtable attributes = new Hashtable();
                                AsymmetricKeyEntry pkcs12Key = new AsymmetricKeyEntry(privKey, attributes);

                                String                    alias = null;
                                ASN1OctetString           localId = null;

                                // A bag with no attributes gets an empty enumeration, so the loop
                                // does nothing and the key ends up unmarked.
                                Enumeration e = (b.getBagAttributes() != null) ? b.getBagAttributes().getObjects() : new Vector().elements();
                                while (e.hasMoreElements())
                                {
                                    ASN1Sequence            sq = (ASN1Sequence)e.nextElement();
                                    DERObjectIdentifier           aOid = (DERObjectIdentifier)sq.getObjectAt(0);
                                    ASN1Set                 attrSet = (ASN1Set)sq.getObjectAt(1);
                                    ASN1Encodable attr = null;
                                    if (attrSet.size() > 0)
                                    {
                                        // TODO We should be adding all attributes in the set
                                        attr = (ASN1Encodable)attrSet.getObjectAt(0);
                                        // TODO We might want to "merge" attribute sets with
                                        // the same OID - currently, differing values give an error
                                        attributes.put(aOid.getId(), attr);
                                    }
                                    if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                                    {
                                        alias = ((DERBMPString)attr).getString();
                                        keys.put(alias, pkcs12Key);
                                    }
                                    else if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                                    {
                                        localId = (ASN1OctetString)attr;
                                    }
                                }

                                // Without a local key id the key stays under "unmarked", and also
                                // under its alias if it had one, and the remaining naming steps
                                // are skipped.
                                if (localId == null)
                                {
                                    unmarkedKey = true;
                                    keys.put("unmarked", pkcs12Key);
                                    continue;
                                }
                                String name = hexEncode(localId.getOctets()); //轉成十六進位字串
                                if (alias == null)
                                {
                                    keys.put(name, pkcs12Key);
                                }
                                else
                                {
                                    localIds.put(alias, name);
                                }
                            }
                            else if (b.getBagId().equals(PKCSObjectIdentifiers.keyBag))
                            {
                                // Plain keyBag: the PrivateKeyInfo is read directly with no
                                // decryption, then named by the same alias and local-id rules as
                                // shrouded keys.
                                PrivateKeyInfo pIn = PrivateKeyInfo.getInstance(b.getBagValue());
                                AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(pIn);
                                String                    alias = null;
                                ASN1OctetString           localId = null;

                                Hashtable attributes = new Hashtable();
                                AsymmetricKeyEntry pkcs12Key = new AsymmetricKeyEntry(privKey, attributes);

                                Enumeration e = (b.getBagAttributes() != null) ? b.getBagAttributes().getObjects() : new Vector().elements();
                                while (e.hasMoreElements())
                                {
                                    ASN1Sequence sq = (ASN1Sequence)e.nextElement();
                                    DERObjectIdentifier           aOid = (DERObjectIdentifier)sq.getObjectAt(0);
                                    ASN1Set               attrSet = (ASN1Set)sq.getObjectAt(1);
                                    ASN1Encodable attr = null;
                                    if (attrSet.size() > 0)
                                    {
                                        // TODO We should be adding all attributes in the set
                                        attr = (ASN1Encodable)attrSet.getObjectAt(0);
                                        // TODO We might want to "merge" attribute sets with
                                        // the same OID - currently, differing values give an error
                                        attributes.put(aOid.getId(), attr);
                                    }
                                    if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                                    {
                                        alias = ((DERBMPString)attr).getString();
                                        keys.put(alias, pkcs12Key);
                                    }
                                    else if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                                    {
                                        localId = (ASN1OctetString)attr;
                                    }
                                }

                                if (localId == null)
                                {
                                    unmarkedKey = true;
                                    keys.put("unmarked", pkcs12Key);
                                    continue;
                                }
                                String name = hexEncode(localId.getOctets()); //轉成十六進位字串
                                if (alias == null)
                                {
                                    keys.put(name, pkcs12Key);
                                }
                                else
                                {
                                    localIds.put(alias, name);
                                }
                            }
                        }
                    }
                }

                // The certificate tables are created only now, after every key and its naming are
                // settled.
                certs = new Hashtable();
                chainCerts = new Hashtable();
                keyCerts = new Hashtable();
                System.out.println("PKCS12 憑證鏈中憑證數量 : " + chain.size());

                //process cert datas
                for (int i = 0; i != chain.size(); i++)
                {
                    SafeBag b = (SafeBag)chain.get(i);
                    // Each collected bag holds a CertBag whose value is the DER certificate in an
                    // OCTET STRING. A parse failure is printed and rethrown as a CryptoException.
                    CertBag cb = new CertBag((ASN1Sequence)b.getBagValue());
                    X509CertificateObject cert = null;

                    try {
                        cert = X509CertificateObject.getInstance(((ASN1OctetString)cb.getCertValue()).getOctets());
                    }
                    catch (Exception e) {
                        System.out.println("X509CertificateObject.getInstance() Exception : " + e.getMessage());
                        throw new CryptoException(e.getMessage());
                    }

                    Hashtable attributes = new Hashtable();
                    X509CertificateEntry pkcs12cert = new X509CertificateEntry(cert, attributes);

                    ASN1OctetString localId = null;
                    String alias = null;

                    // Unlike the key loops, alias and local id are read only inside the non-empty
                    // check, so an empty attribute set cannot reach the casts with a null value.
                    if (b.getBagAttributes() != null)
                    {
                        Enumeration e = b.getBagAttributes().getObjects();
                        while (e.hasMoreElements())
                        {
                            ASN1Sequence            sq = (ASN1Sequence)e.nextElement();
                            DERObjectIdentifier           aOid = (DERObjectIdentifier)sq.getObjectAt(0);
                            ASN1Set                 attrSet = (ASN1Set)sq.getObjectAt(1);
                            ASN1Encodable attr = null;
                            if (attrSet.size() > 0)
                            {
                                // TODO We should be adding all attributes in the set
                                attr = (ASN1Encodable)attrSet.getObjectAt(0);
                                // TODO We might want to "merge" attribute sets with
                                // the same OID - currently, differing values give an error
                                attributes.put(aOid.getId(), attr);
                                if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                                {
                                    alias = ((DERBMPString)attr).getString();
                                }
                                else if (aOid.equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                                {
                                    localId = (ASN1OctetString)attr;
                                }
                            }

                        }
                    }
                    // Each certificate is indexed in chainCerts by its SKI, whatever its
                    // attributes, so chain building and saving can reach it. Certificates with the
                    // same SKI replace one another here.
                    byte[] ski = certificateObjectGetSKI(cert);
                    chainCerts.put(new CertId(ski), pkcs12cert);

                    // When an unmarked key exists, only the first certificate processed is linked
                    // to it. Its SKI hex becomes both the keyCerts name and the key's new name;
                    // for example, SKI hex X gives keys {X} and keyCerts {X}. Later certificates,
                    // even named ones, go only into chainCerts.
                    if (unmarkedKey)
                    {
                        // 沒有 localKeyId 的金鑰改以第一張憑證的 SKI 命名
                        if (keyCerts.size() == 0)
                        {
                            String name = hexEncode(ski);
                            keyCerts.put(name, pkcs12cert);
                            Object unmarkedEntry = keys.get("unmarked");
                            keys.put(name, unmarkedEntry);
                            keys.remove("unmarked");
                        }
                    }

                    else
                    {
                        // Without an unmarked key, a friendly name puts the certificate in certs
                        // under that alias. Failing that, a local key id puts it in keyCerts under
                        // the hex id that matches the key's name or localIds value. A certificate
                        // with neither is only in chainCerts.
                        if (alias == null)
                        {
                            if (localId != null)
                            {
                                String name = hexEncode(localId.getOctets());
                                keyCerts.put(name, pkcs12cert);
                            }
                        }
                        else
                        {
                            certs.put(alias, pkcs12cert);
                        }
                    }

                }
                // A successful load ends here. Every path that reaches the lines below has failed
                // a format check.
                return;
            }
            System.out.println("PKCS12 ContentType != data");
            System.out.println("憑證檔格式錯誤!!");

            throw new CryptoException("PKCS12 file format invalid.");



        }
        else
        {
            System.out.println("憑證檔格式錯誤!!");

            throw new CryptoException("PKCS12 file format invalid.");
        }
    }

    /**
     * 從 X509CertificateObject 物件中取出憑證 ski (subject key identifier);
     */
    public byte[] certificateObjectGetSKI( X509CertificateObject certObj ) {

        // Computes the identifier from the certificate's SubjectPublicKeyInfo, not from any SKI
        // extension the certificate carries. If anything throws, ret is left null and returned as
        // is.
        byte[]     ret = null;

        try {
            SubjectPublicKeyInfo certKeyInfo = certObj.getSubjectPublicKeyInfo();

            // 以憑證的公鑰資訊計算, 不限 RSA 金鑰
            SubjectKeyIdentifier ski = new SubjectKeyIdentifier( certKeyInfo );

            ret = ski.getKeyIdentifier();


        }
        catch ( Exception e ) {
            // 失敗時回傳 null
        }


        return ret;
    }

    ASN1Sequence decryptData(
            AlgorithmIdentifier  algId,     // 加密演算法種類
            byte[]               data,      // 加密的資料
            char[]               password)
            throws Exception
    {
        // Reads the salt and iteration count from the algorithm parameters. Together with the
        // password and OID they must reproduce exactly the parameters encryptData used.
        PKCS12PBEParams         pbeParams = PKCS12PBEParams.getInstance(algId.getParameters());

        CipherParameters keyParameters = PBEUtil.generateCipherParameters(algId.getObjectId(), password, pbeParams);

        byte[]     encoding = null;

        // The OID alone decides the engine; the result is tested as a block or a stream cipher to
        // choose how to run it.
        Object engine = PBEUtil.createEngine(algId.getObjectId());

        //加密方式是否採取 Block cipher
        if (engine instanceof BufferedBlockCipher) {
            BufferedBlockCipher cipher = (BufferedBlockCipher)engine;

            cipher.init(false, keyParameters);
            // Output is sized by getOutputSize, and doFinal writes after the off bytes already
            // produced. Because the parser below reads a single object, unused bytes at the end of
            // the buffer are ignored.
            encoding = new byte[cipher.getOutputSize(data.length)];
            int off = cipher.processBytes(data, 0, data.length, encoding, 0);
            cipher.doFinal(encoding, off);

        }
        else if (engine instanceof StreamCipher) {
            StreamCipher cipher = (StreamCipher)engine;

            cipher.init(false, keyParameters);
            // A stream cipher keeps the length, so the plaintext is exactly data.length bytes.
            encoding = new byte[data.length];
            cipher.processBytes(data, 0, data.length, encoding, 0);
        }

        //先把明文按照 ASN.1 解析出來
        ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(encoding));

        // The decrypted plaintext must be one ASN.1 SEQUENCE of SafeBags; the constructor iterates
        // it bag by bag.
        return (ASN1Sequence)bIn.readObject();
    }

    byte[]  encryptData(
            AlgorithmIdentifier  algId,
            byte[]               data,
            char[]               password)
            throws Exception
    {
        // Counterpart of decryptData. The same algId, with the same salt and count, has to be
        // stored next to the ciphertext for it to be decrypted again.
        PKCS12PBEParams pbeParams = PKCS12PBEParams.getInstance(algId.getParameters());

        CipherParameters keyParameters = PBEUtil.generateCipherParameters(algId.getObjectId(), password, pbeParams);

        byte[]     encoding = null;

        Object engine = PBEUtil.createEngine(algId.getObjectId());

        //加密方式是否採取 Block cipher
        if (engine instanceof BufferedBlockCipher) {
            BufferedBlockCipher cipher = (BufferedBlockCipher)engine;

            cipher.init(true, keyParameters);
            encoding = new byte[cipher.getOutputSize(data.length)];
            int off = cipher.processBytes(data, 0, data.length, encoding, 0);
            cipher.doFinal(encoding, off);
        }
        //Stream cipher
        else if (engine instanceof StreamCipher) {
            StreamCipher cipher = (StreamCipher)engine;

            cipher.init(true, keyParameters);
            encoding = new byte[data.length];
            cipher.processBytes(data, 0, data.length, encoding, 0);
        }

        return encoding;
    }

    /**
     * Return the key entry (if any) associated with alias
     *
     * @param alias the alias of interest.
     * @return the key entry associated with alias, null if one does not exist.
     */
    public AsymmetricKeyEntry getKey(
            String alias)
    {
        // Returns null for an unknown name. A key renamed from "unmarked" can only be found under
        // the hex SKI name chosen during loading.
        if (alias == null) {
            throw new NullPointerException("null alias passed to getKey.");
        }

        return (AsymmetricKeyEntry)keys.get(alias);
    }

    /**
     * Return if the alias passed to us relates to a certificate entry.
     *
     * @return true if the alias relates to a certificate entry, false otherwise.
     */
    public boolean isCertificateEntry(
            String alias)
    {
        // An alias counts as a certificate entry only if it has a certificate and no key, since a
        // key's first certificate is also kept in certs under the key's alias.
        if (certs.get(alias) != null && keys.get(alias) == null) {
            return true;
        }

        return false;
    }

    /**
     * Return if the alias passed to us relates to a key entry.
     *
     * @return true if the alias relates to a key entry, false otherwise.
     */
    public boolean isKeyEntry(
            String alias)
    {
        // True for any name in keys, including "unmarked" when loading found no certificate to
        // rename that key by.
        if (keys.get(alias) != null) {
            return true;
        }

        return false;
    }

    /**
     * Set an aliases set containing all the aliases in this KeyStore.
     *
     * @return an Enumeration of the aliases present in the keystore.
     */
    public Enumeration aliases()
    {
        // Merges the names from certs and keys into one table, so a name in both appears once. The
        // values "cert" and "key" are never read.
        Hashtable tab = new Hashtable();
        Enumeration e = certs.keys();

        while (e.hasMoreElements()) {
            tab.put(e.nextElement(), "cert");
        }

        e = keys.keys();
        while (e.hasMoreElements()) {
            String  a = (String)e.nextElement();
            if (tab.get(a) == null) {
                tab.put(a, "key");
            }
        }

        return tab.keys();
    }

    /**
     * Return a matching certificate for the given alias.
     *
     * @param alias the alias of interest.
     * @return A certificate present in the keystore, or null.
     */
    public X509CertificateEntry getCertificate(
            String alias)
    {
        if (alias == null) {
            throw new NullPointerException("null alias passed to getCertificate.");
        }

        // Lookup order: certs by alias first. If that misses, the alias is translated through
        // localIds to a hex id for keyCerts, or, with no localIds entry, is used directly as a
        // keyCerts name. The direct case covers keys that were named by their hex id during
        // loading.
        X509CertificateEntry c = (X509CertificateEntry)certs.get(alias);

        if (c == null) {
            String id = (String)localIds.get(alias);

            if (id != null) {
                c = (X509CertificateEntry)keyCerts.get(id);
            }
            else {
                c = (X509CertificateEntry)keyCerts.get(alias);
            }
        }

        return c;
    }

    /**
     * Return the certificate alias associated with a/the certificate.
     *
     * @param cert the certificate of interest.
     * @return The alias if any, null otherwise.
     */
    public String getCertificateAlias(
            X509Certificate     cert)
    {
        Enumeration k = certs.keys();

        while (k.hasMoreElements()) {
            String ta = (String)k.nextElement();
            X509CertificateEntry tc = (X509CertificateEntry)certs.get(ta);

            if (tc.getCertificate().equals(cert)) {
                return ta;
            }
        }

        return null;
    }

    /**
     * Return an array of certificates in the same chain as alias if it represents a key entry, "null"
     * otherwise.
     *
     * @param alias the alias of interest.
     * @return the certificate chain associated with the alias if there is one.
     */
    public X509CertificateEntry[] getCertificateChain(
            String          alias)
    {
        if (alias == null) {
            throw new NullPointerException("null alias passed to getCertificateChain.");
        }

        // Starts from the alias's certificate and repeatedly looks up its issuer in chainCerts,
        // appending each certificate, so the result runs from the leaf toward the root.
        X509CertificateEntry    c = getCertificate(alias);

        if (c != null)
        {
            ArrayList       cs = new ArrayList();

            while (c != null)
            {
                X509CertificateObject x509c = c.getCertificate();
                X509CertificateEntry nextC = null;

                // First choice is the key id in the AuthorityKeyIdentifier extension, looked up as
                // a CertId in chainCerts. A missing extension, a missing key id or a parse error
                // leaves nextC null.
                byte[] ext = x509c.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
                if (ext != null)
                {
                    ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(ext));
                    try
                    {
                        AuthorityKeyIdentifier id = new AuthorityKeyIdentifier((ASN1Sequence)aIn.readObject());
                        if (id.getKeyIdentifier() != null)
                        {
                            nextC = (X509CertificateEntry)chainCerts.get(new CertId(id.getKeyIdentifier()));
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }

                // Fallback for certificates whose issuer differs from their subject. chainCerts is
                // scanned for a certificate whose subject equals this issuer and whose public key
                // verifies this certificate's signature. Candidates that fail verification are
                // skipped; names are compared after rebuilding them from their string form.
                if (nextC == null)
                {
                  X509Name i = new X509Name(x509c.getIssuerDN().toString());
                  X509Name s = new X509Name(x509c.getSubjectDN().toString());
                  if (!i.equals(s))
                  {
                    Enumeration e = chainCerts.keys();

                    while (e.hasMoreElements())
                    {
                        Object key = e.nextElement();
                        X509CertificateObject crt = ((X509CertificateEntry)chainCerts.get(key)).getCertificate();
                        X509Name sub = new X509Name(crt.getSubjectDN().toString());
                        if (sub.equals(i))
                        {
                            try
                            {
                                x509c.verify(crt.getPublicKey());
                            }
                            catch (Exception ex)
                            {
                                continue;
                            }
                            nextC = (X509CertificateEntry)chainCerts.get(key);
                            break;
                        }
                    }
                  }
                }

                cs.add(c);

                // The walk ends when the issuer lookup returns this same entry, as with a root
                // found by its own key id, or returns nothing. Example: leaf → CA → root, where
                // the root's AKI points to itself, gives a chain of three.
                if (nextC != c)  // self signed - end of the chain
                {
                    c = nextC;
                }
                else
                {
                    c = null;
                }
            }

            X509CertificateEntry[] certChain = new X509CertificateEntry[cs.size()];

            for (int i = 0; i != certChain.length; i++) {
                certChain[i] = (X509CertificateEntry)cs.get(i);
            }

            return certChain;
        }

        return null;
    }

    /**
     * Add a certificate entry to the keyStore with an alias.
     *
     * @param alias the alias to associate the certificate with.
     * @param certEntry the certificate.
     */
    public void addCertificateEntry(
            final String                alias,
            final X509CertificateEntry  certEntry)
            throws Exception
    {
        // Rejects a name already used in certs but does not check keys. The certificate is also
        // indexed in chainCerts by SKI so chains can pass through it.
        if (certs.get(alias) != null) {
            throw new CryptoException("There is already a certificate with the name " + alias + ".");
        }

        certs.put(alias, certEntry);

        byte[] ski = certificateObjectGetSKI( certEntry.getCertificate() );
        chainCerts.put(new CertId(ski), certEntry);

    }

    /**
     * Add a key entry to the keyStore with an alias. If there is already
     * a key with the passed in alias the operation will fail.
     *
     * @param alias the alias to associate the key with.
     * @param keyEntry the key.
     * @param chain the certificate chain for the key.
     */
    public void addKeyEntry(
            String                    alias,
            AsymmetricKeyEntry        keyEntry,
            X509CertificateEntry []   chain)
            throws Exception
    {
        // A private key needs a chain. chain[0] becomes the certificate in certs under the alias,
        // and every chain member is indexed in chainCerts, replacing any entry with the same SKI.
        if (keyEntry.getKey().isPrivate() && (chain == null)) {
            throw new CryptoException("No certificate chain for private key");
        }

        if (keys.get(alias) != null && !keyEntry.getKey().equals(keys.get(alias)))
        {
            throw new CryptoException("There is already a key with the name " + alias + ".");
        }

        keys.put(alias, keyEntry);
        certs.put(alias, chain[0]);

        for (int i = 0; i != chain.length; i++)
        {
            byte[] ski = certificateObjectGetSKI( chain[i].getCertificate() );
            chainCerts.put(new CertId(ski), chain[i]);
        }

    }

    /**
     * Delete the key entry associated with alias, if it represents one.
     *
     * @param alias the alias for the key entry to be deleted.
     */
    public void deleteKeyEntry(
            String  alias) throws Exception
    {
        if (alias == null) {
            throw new CryptoException("attempt to pass null to delete Key Entry");
        }

        // Removes the alias from keys and certs and drops that certificate's index in chainCerts.
        AsymmetricKeyEntry    k = (AsymmetricKeyEntry)keys.get(alias);

        if (k != null) {
            keys.remove(alias);
        }

        X509CertificateEntry    c = (X509CertificateEntry)certs.get(alias);

        if (c != null) {
            certs.remove(alias);

            byte[] ski = certificateObjectGetSKI( c.getCertificate() );
            chainCerts.remove(new CertId(ski));
        }

        // For a key, also follows localIds to the keyCerts certificate and removes both that entry
        // and its chainCerts index. When the alias has no localIds entry, c still holds the certs
        // entry, and removing its index again changes nothing.
        if (k != null) {
            String id = (String)localIds.get(alias);

            if (id != null) {
                localIds.remove(alias);
                c = (X509CertificateEntry)keyCerts.get(id);
            }

            if (c != null) {
                if (id != null) {
                    keyCerts.remove(id);
                }

                byte[] ski = certificateObjectGetSKI( c.getCertificate() );
                chainCerts.remove(new CertId(ski));
            }
        }

        // Throws only when neither a key nor any certificate was found, so deleting a
        // certificate-only alias also succeeds.
        if (c == null && k == null) {
            throw new CryptoException("no such entry as " + alias);
        }
    }

    /**
     * Return the number of entries in the key store.
     *
     * @return the number of key/certificate entries in the keystore.
     */
    public int size() {
        // Counts distinct names across certs and keys; for example, certs {a} and keys {a, b} give
        // 2.
        Hashtable tab = new Hashtable();
        Enumeration e = certs.keys();

        while (e.hasMoreElements()) {
            tab.put(e.nextElement(), "cert");
        }

        e = keys.keys();
        while (e.hasMoreElements()) {
            String  a = (String)e.nextElement();
            if (tab.get(a) == null) {
                tab.put(a, "key");
            }
        }

        return tab.size();
    }

    /**
     * API：儲存 PKCS12 檔案到本機.
     * @param fileName 檔名
     * @param password 檔案密碼
     * @return 寫入成功與否
     */
    public boolean saveFile(final String fileName,
                            final char[] password) {

        // Returns false when encoding throws, after printing the stack trace, or when it yields
        // null. Otherwise it returns the result of CryptoMethod.localFileWrite.
        boolean ret = false;
        byte[] bytes = null;

        try {
            bytes = this.saveStore(password);

            if (bytes == null)
                return ret;

        }
        catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        ret = CryptoMethod.localFileWrite(fileName, bytes);

        return ret;
    }

    /**
     * 將 PKCS12 keystore 以指定密碼編碼成 DER byte 陣列.
     *
     * @param password 檔案密碼
     * @return 編碼後的 PKCS12 內容
     */
    public byte[] saveStore(final char[] password) throws Exception
    {
        if (password == null) {
            throw new CryptoException("No password supplied for PKCS12Store.");
        }

        // Two ContentInfos: index 0 is the unencrypted key SafeContents, in which each key is
        // shrouded on its own; index 1 is the PBE-encrypted certificate SafeContents.
        ContentInfo         []c = new ContentInfo[2];
        ASN1EncodableVector      keyS = new ASN1EncodableVector();

        Enumeration                 ks = keys.keys();

        // One SecureRandom supplies a fresh salt of saltSize bytes for each key, one for the
        // certificate block and one for the MAC.
        SecureRandom rand = new SecureRandom();

        // 私密金鑰以 PKCS#8 加密後放入 shrouded key bag
        while (ks.hasMoreElements())
        {
            byte[] kSalt = new byte[saltSize];

            rand.nextBytes(kSalt);

            String                      name = (String)ks.nextElement();
            AsymmetricKeyEntry    privKey = (AsymmetricKeyEntry)keys.get(name);
            // Each key is encrypted with keyAlgorithm, its own salt and minIterations, producing
            // an EncryptedPrivateKeyInfo for a shrouded key bag.
            EncryptedPrivateKeyInfo kInfo = PrivateKeyInfoFactory.createEncryptedPrivateKeyInfo(
                                           keyAlgorithm,
                                           password,
                                           kSalt,
                                           minIterations,
                                           privKey.getKey());

            // Existing bag attributes are copied first, each as a SEQUENCE of the OID and a SET
            // holding its value.
            ASN1EncodableVector kName = new ASN1EncodableVector();
            Enumeration e = privKey.getBagAttributeKeys();

            while (e.hasMoreElements())
            {
                String  oid = (String)e.nextElement();
                ASN1EncodableVector kSeq = new ASN1EncodableVector();

                kSeq.add(new DERObjectIdentifier(oid));
                kSeq.add(new DERSet(privKey.getBagAttribute(new DERObjectIdentifier(oid))));
                kName.add(new DERSequence(kSeq));
            }

            // When there is no local key id, one is derived from the SubjectKeyIdentifier of the
            // certificate that getCertificate(name) returns, so that certificate must exist. The
            // certificate bag below derives its id the same way when it has none, so key and
            // certificate still match on reload.
            if (privKey.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId) == null)
            {
                ASN1EncodableVector kSeq0 = new ASN1EncodableVector();
                X509CertificateEntry ct = getCertificate(name);

                kSeq0.add(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                kSeq0.add(new DERSet(new SubjectKeyIdentifier( ct.getCertificate().getSubjectPublicKeyInfo() )));

                kName.add(new DERSequence(kSeq0));
            }

            // A friendly name equal to the table name is added when none exists or the existing
            // one differs, so the key comes back under the same alias after reload.
            DERBMPString nm = (DERBMPString)privKey.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);

            if (nm == null || !nm.getString().equals(name))
            {
                ASN1EncodableVector kSeq = new ASN1EncodableVector();

                kSeq.add(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
                kSeq.add(new DERSet(new DERBMPString(name)));

                kName.add(new DERSequence(kSeq));
            }

            // The shrouded key bags are DER-encoded as one SEQUENCE and wrapped in an OCTET
            // STRING, which becomes the plain data ContentInfo c[0].
            SafeBag   kBag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                                         kInfo.toASN1Object(),
                                         new DERSet(kName));
            keyS.add(kBag);
        }

        ByteArrayOutputStream       bOut = new ByteArrayOutputStream();
        DEROutputStream             dOut = new DEROutputStream(bOut);

        dOut.writeObject(new DERSequence(keyS));

        DEROctetString keyString = new DEROctetString(bOut.toByteArray());

        byte[] cSalt = new byte[saltSize];

        rand.nextBytes(cSalt);

        ASN1EncodableVector         certSeq = new ASN1EncodableVector();

        // The salt and count in cParams are used both in cAlgId, which is stored with the
        // ciphertext, and for the actual encryption below. They must stay the same object or the
        // block cannot be decrypted.
        PKCS12PBEParams cParams = new PKCS12PBEParams(cSalt, minIterations);
        AlgorithmIdentifier         cAlgId = new AlgorithmIdentifier(certAlgorithm, cParams.toASN1Object());

        // 已寫入的憑證, 避免憑證鏈重複寫入
        Hashtable                   doneCerts = new Hashtable();

        // 先寫入與金鑰對應的憑證
        Enumeration cs = keys.keys();
        // First pass writes each key's certificate, found through getCertificate. It adds a
        // friendly name equal to the key name and, when missing, a local key id derived from the
        // public key, then records the entry in doneCerts.
        while (cs.hasMoreElements())
        {
            try
            {
                String                      name = (String)cs.nextElement();
                X509CertificateEntry        cert = getCertificate(name);
                CertBag                     cBag = new CertBag( PKCSObjectIdentifiers.x509Certificate,
                                                                new DEROctetString(cert.getCertificate().getEncoded()) );

                ASN1EncodableVector         fName = new ASN1EncodableVector();
                Enumeration e = cert.getBagAttributeKeys();

                while (e.hasMoreElements())
                {
                    String  oid = (String)e.nextElement();
                    ASN1EncodableVector         kSeq = new ASN1EncodableVector();

                    kSeq.add(new DERObjectIdentifier(oid));
                    kSeq.add(new DERSet(cert.getBagAttribute(new DERObjectIdentifier(oid))));
                    fName.add(new DERSequence(kSeq));
                }

                DERBMPString nm = (DERBMPString)cert.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);

                if (nm == null || !nm.getString().equals(name)) {
                    ASN1EncodableVector         fSeq = new ASN1EncodableVector();

                    fSeq.add(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
                    fSeq.add(new DERSet(new DERBMPString(name)));

                    fName.add(new DERSequence(fSeq));
                }

                if (cert.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId) == null)
                {
                    ASN1EncodableVector         fSeq = new ASN1EncodableVector();

                    fSeq.add(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                    fSeq.add(new DERSet(new SubjectKeyIdentifier(cert.getCertificate().getSubjectPublicKeyInfo())));

                    fName.add(new DERSequence(fSeq));
                }

                SafeBag                     sBag = new SafeBag(PKCSObjectIdentifiers.certBag,
                                                              cBag.toASN1Object(),
                                                              new DERSet(fName));

                certSeq.add(sBag);

                doneCerts.put(cert, cert);
            }
            catch (Exception e) {
                throw new Exception("Error encoding certificate: " + e.getMessage());
            }
        }

        // 寫入獨立的憑證 Entry
        cs = certs.keys();
        // Second pass writes standalone certificate entries from certs under their own name as
        // friendly name, without adding a local key id.
        while (cs.hasMoreElements())
        {
            try
            {
                String                  certId = (String)cs.nextElement();
                X509CertificateEntry    cert = (X509CertificateEntry)certs.get(certId);

                if (keys.get(certId) != null) { //already written with its key
                    continue;
                }

                CertBag     cBag = new CertBag(PKCSObjectIdentifiers.x509Certificate,
                                               new DEROctetString(cert.getCertificate().getEncoded()));
                ASN1EncodableVector fName = new ASN1EncodableVector();
                Enumeration e = cert.getBagAttributeKeys();

                while (e.hasMoreElements()) {
                    String  oid = (String)e.nextElement();
                    ASN1EncodableVector    kSeq = new ASN1EncodableVector();

                    kSeq.add(new DERObjectIdentifier(oid));
                    kSeq.add(new DERSet(cert.getBagAttribute(new DERObjectIdentifier(oid))));

                    fName.add(new DERSequence(kSeq));
                }

                DERBMPString    nm = (DERBMPString)cert.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);

                if (nm == null || !nm.getString().equals(certId)) {
                    ASN1EncodableVector         fSeq = new ASN1EncodableVector();

                    fSeq.add(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
                    fSeq.add(new DERSet(new DERBMPString(certId)));

                    fName.add(new DERSequence(fSeq));
                }

                SafeBag                     sBag = new SafeBag(PKCSObjectIdentifiers.certBag,
                                                               cBag.toASN1Object(),
                                                               new DERSet(fName));

                certSeq.add(sBag);
                doneCerts.put(cert, cert);

            }
            catch (Exception e) {
                throw new Exception("Error encoding certificate: " + e.getMessage());
            }
        }

        // 寫入其餘的憑證鏈憑證
        cs = chainCerts.keys();
        // Last pass writes chainCerts members not present in doneCerts, with only their existing
        // attributes, so chain certificates that were never given a name are stored without one.
        while (cs.hasMoreElements()) {
            try {
                CertId                      certId = (CertId)cs.nextElement();
                X509CertificateEntry    cert = (X509CertificateEntry)chainCerts.get(certId);

                if (doneCerts.get(cert) != null) {
                    continue;
                }

                CertBag     cBag = new CertBag(PKCSObjectIdentifiers.x509Certificate,
                                               new DEROctetString(cert.getCertificate().getEncoded()));
                ASN1EncodableVector        fName = new ASN1EncodableVector();
                Enumeration         e = cert.getBagAttributeKeys();

                while (e.hasMoreElements()) {
                    String  oid = (String)e.nextElement();
                    ASN1EncodableVector    kSeq = new ASN1EncodableVector();

                    kSeq.add(new DERObjectIdentifier(oid));
                    kSeq.add(new DERSet(cert.getBagAttribute(oid)));

                    fName.add(new DERSequence(kSeq));
                }

                SafeBag sBag = new SafeBag(PKCSObjectIdentifiers.certBag,
                                           cBag.toASN1Object(),
                                           new DERSet(fName));

                certSeq.add(sBag);
            }
            catch (Exception e) {
                throw new Exception("Error encoding certificate: " + e.getMessage());
            }
        }

        bOut = new ByteArrayOutputStream();
        dOut = new DEROutputStream(bOut);

        dOut.writeObject(new DERSequence(certSeq));
        // Closing the DER stream finishes the certificate SafeContents before it is encrypted with
        // certAlgorithm under the password.
        dOut.close();

        // 憑證部分以密碼加密
        byte[]      certBytes = encryptData(new AlgorithmIdentifier(certAlgorithm, cParams),
                                           bOut.toByteArray(),
                                           password);

        // Stored as EncryptedData with content type data and algorithm cAlgId; decryptData reads
        // back exactly these parameters when the store is loaded.
        EncryptedData       cInfo = new EncryptedData(
                                     PKCSObjectIdentifiers.data,
                                     cAlgId,
                                     new DEROctetString(certBytes));

        c[0] = new ContentInfo(PKCSObjectIdentifiers.data, keyString);

        c[1] = new ContentInfo(PKCSObjectIdentifiers.encryptedData, cInfo.toASN1Object());

        // The safe lists keys first, then certificates. Loading copes with any order, because
        // certificates are only linked after all bags are read.
        AuthenticatedSafe   auth = new AuthenticatedSafe(c);

        bOut = new ByteArrayOutputStream();
        DEROutputStream berOut = new DEROutputStream(bOut);
        berOut.writeObject(auth);

        byte[]      pkg = bOut.toByteArray();

        byte[] pfxSalt;
        int itCount = minIterations;
        MacData mData = null;

        // The encoded AuthenticatedSafe is wrapped as data. The MAC is computed over exactly these
        // octets, which is what the constructor recomputes.
        ContentInfo     mainInfo = new ContentInfo(
                                   PKCSObjectIdentifiers.data,
                                   new DEROctetString(pkg));

        pfxSalt = new byte[saltSize];
        rand.nextBytes(pfxSalt);

        byte[]      data = ((ASN1OctetString)mainInfo.getContent()).getOctets();

        byte[]      macValue = null;

        try
        {
            // SHA-1 is named as the MAC algorithm. calculatePbeMac has PBEUtil turn that OID, the
            // random salt and minIterations into a key and an engine, and MacData records the salt
            // and count so the MAC can be checked again.
            AlgorithmIdentifier     algId = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);

            macValue = calculatePbeMac(algId, pfxSalt, itCount, password, data);

            DigestInfo              dInfo = new DigestInfo(algId, macValue);

            mData = new MacData(dInfo, pfxSalt, itCount);
        }
        catch (Exception e)
        {
            throw new Exception("error constructing MAC: " + e.getMessage());
        }

        // The final Pfx pairs the data ContentInfo with its MacData and is DER-encoded into the
        // bytes that are returned.
        Pfx         pfx = new Pfx(mainInfo, mData);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        berOut = new DEROutputStream(baos);
        berOut.writeObject(pfx);

        return baos.toByteArray();
    }

}
