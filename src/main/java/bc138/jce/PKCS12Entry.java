package bc138.jce;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for PKCS12 entries; bag attributes are keyed by dotted OID string, not by OID object.
 */
public class PKCS12Entry
{
    private Hashtable attributes;
    
    public PKCS12Entry(
        Hashtable attributes)
    {
        this.attributes = attributes;
    }

    /**
     * return the object identified by the passed in OID,
     * @param oid
     * @return ASN1Encodable
     */
    public ASN1Encodable getBagAttribute(
        DERObjectIdentifier  oid)
    {
        // Looks up by getId(), so the table keys must be the OID strings; an absent attribute
        // returns null.
        return (ASN1Encodable) attributes.get(oid.getId());
    }

    /**
     * return the object identified by the passed in OID string
     * 
     * @return ASN1Encodable
     */
    public ASN1Encodable getBagAttribute(
        String  oid)
    {
        return (ASN1Encodable) attributes.get(oid);
    }
    
    public Enumeration getBagAttributeKeys()
    {
        return attributes.keys();
    }
}
