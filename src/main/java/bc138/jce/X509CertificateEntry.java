/*
 * Holds an X509CertificateObject together with the bag-attribute table kept by PKCS12Entry.
 * Without a supplied table, the constructor uses an empty Hashtable, so lookups return null.
 */
package bc138.jce;

import java.util.Hashtable;

public class X509CertificateEntry
    extends PKCS12Entry
{
    private X509CertificateObject  cert;

    public X509CertificateEntry(
        X509CertificateObject  cert)
    {
        super(new Hashtable());

        this.cert = cert;
    }

    public X509CertificateEntry(
        X509CertificateObject  cert,
        Hashtable               attributes)
    {
        super(attributes);

        this.cert = cert;
    }

    public X509CertificateObject  getCertificate()
    {
        return cert;
    }
}
