package bc138.crypto.engines;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;

/**
 * An implementation of the AES Key Wrapper from the NIST Key Wrap Specification.
 */
public class AESWrapEngine
    extends RFC3394WrapEngine 
{
    /**
     * Uses AES as the block cipher under the RFC 3394 key wrap algorithm.
     */
    public AESWrapEngine()
    {
        super(new AESEngine());
    }
}
