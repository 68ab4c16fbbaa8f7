package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/** The AES block cipher (16-byte blocks), on BouncyCastle's lightweight engine. */
public final class BlockCipher extends AESEngine {
    public void init(boolean encrypt, ByteData key) {
        init(encrypt, new KeyParameter(key.data));
    }
}
