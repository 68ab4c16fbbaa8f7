/*
 * RC4 stream cipher. setKey runs key scheduling on the key bytes, crypt draws one keystream byte
 * per input byte and XORs it in, and reset schedules the same key again to restart the keystream.
 * i, j and state carry over between crypt calls, so successive calls continue one stream.
 */
package unnamed;

public final class Rc4Cipher {
   private byte[] state = null;
   private int i = 0;
   private int j = 0;
   private byte[] key = null;

   public final void setKey(ByteData keyByteData) {
      this.key = keyByteData.data;
      this.initState(this.key);
   }

   // Encrypts input into output and XORs each output byte into psk as well
   public final void crypt(byte[] input, byte[] output, int inputOffset, int len, byte[] psk, int pskOffset) {
      int it = inputOffset;
      int end = inputOffset + len;
      int pskIt = pskOffset;

      while(it < end) {
         this.i = this.i + 1 & 255;
         // state holds signed bytes; the & 255 after each sum maps e.g. -1 + 5 to 4, the same as
         // unsigned 255 + 5 mod 256.
         int si = this.state[this.i];
         this.j = si + this.j & 255;
         int sj = this.state[this.j];
         this.state[this.i] = (byte)sj;
         this.state[this.j] = (byte)si;
         output[it] = (byte)(input[it] ^ this.state[sj + si & 255]);
         int pskIndex = pskIt++;
         // output shares input's offsets, while psk advances from its own offset.
         psk[pskIndex] = (byte)(psk[pskIndex] ^ output[it++]);
      }

   }

   public final void reset() {
      this.initState(this.key);
   }

   private void initState(byte[] in) {
      this.key = in;
      this.i = 0;
      this.j = 0;
      if (this.state == null) {
         this.state = new byte[256];
      }

      int j = 0;

      int k;
      for(k = 0; k < 256; ++k) {
         this.state[k] = (byte)k;
      }

      k = 0;

      // The key bytes are used in turn and wrap around; an empty key throws on the first in[k]
      // read.
      for(int i = 0; i < 256; ++i) {
         j = in[k] + this.state[i] + j & 255;
         byte temp = this.state[i];
         this.state[i] = this.state[j];
         this.state[j] = temp;
         k = (k + 1) % in.length;
      }

   }
}
