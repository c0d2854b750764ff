/*
 * Builds the provider's certificate object from a parsed structure or from DER bytes, and keeps
 * that structure so the subject public key info can be handed out directly.
 */
package bc138.jce;

import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * The library's X.509 certificate, built from its DER encoding, that also
 * hands out its subject public key info.
 */
public class X509CertificateObject
    extends org.bouncycastle.jce.provider.X509CertificateObject
{
    /**
     * Held so getSubjectPublicKeyInfo can answer from the parsed structure.
     */
    private X509CertificateStructure c;

    public X509CertificateObject(
        X509CertificateStructure    c)
        throws CertificateParsingException
    {
        super(c);
        this.c = c;
    }

    public static X509CertificateObject getInstance(
        byte[]  der)
        throws Exception
    {
        // Only the first DER object is read; trailing bytes are ignored.
        ASN1InputStream aIn = new ASN1InputStream(der);

        return new X509CertificateObject(X509CertificateStructure.getInstance(aIn.readObject()));
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return c.getSubjectPublicKeyInfo();
    }
}
