package bc138.jce;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * factory to create ASN.1 public key info objects from lightweight public keys.
 */
public class PublicKeyInfoFactory
{
    /**
    * <b>function CreateSubjectPublicKeyInfo</b>
    * convert a generic,lightweight AsymmetricKeyParameter public key into an abstract ASN1 SubjectPublicKeyInfo
    * representation. This function checks, that only public keys have been submitted
    * which are convertable to public key definitions of PKCS standard documents.
    * 
    * @param key actually a public key or a private key
    * @return object usefull for writing to file
    * @throws Exception message describing the error
    */
    public static SubjectPublicKeyInfo CreateSubjectPublicKeyInfo(AsymmetricKeyParameter key) throws Exception
    {
        SubjectPublicKeyInfo    ret=null;

        // A null key fails here; private keys are refused before the type is checked.
        if( key.isPrivate() ) throw new Exception("Private key passed - public key expected.");
        
        // Only RSA converts: modulus and public exponent under rsaEncryption with NULL parameters.
        // Any other class throws.
        if( key instanceof RSAKeyParameters )
        {
             RSAKeyParameters _key=(RSAKeyParameters)key;
             if( _key.isPrivate() ) throw new Exception("Private RSA Key provided.");
             ret=new SubjectPublicKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
                    new RSAPublicKeyStructure(_key.getModulus(), _key.getExponent()).toASN1Object());
        } else
                throw new Exception("Class provided no convertable:"+key.getClass().getName());

        return ret;
    }

}
