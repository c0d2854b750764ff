/*
 * Pairs a lightweight asymmetric key parameter with the bag-attribute table kept by PKCS12Entry.
 * The one-argument constructor starts with an empty table, so attribute lookups return null
 * instead of failing.
 */
package bc138.jce;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

import java.util.Hashtable;

public class AsymmetricKeyEntry
    extends PKCS12Entry
{
    private AsymmetricKeyParameter  key;

    public AsymmetricKeyEntry(
        AsymmetricKeyParameter  key)
    {
        super(new Hashtable());

        this.key = key;
    }

    public AsymmetricKeyEntry(
        AsymmetricKeyParameter  key,
        Hashtable               attributes)
    {
        super(attributes);

        this.key = key;
    }
    
    public AsymmetricKeyParameter  getKey()
    {
        return key;
    }
}
