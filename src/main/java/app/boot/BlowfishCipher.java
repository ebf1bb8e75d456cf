/*
 * Implements a Blowfish-style 64-bit block cipher on pairs of ints. An 18-word P-array and four
 * 256-word S-boxes per instance hold the key-dependent state. initKey must run before any block
 * call: it copies the initial tables, folds the key into the P-array, then rewrites every table
 * entry by chaining encryptBlock. encryptBlock and decryptBlock change a two-int block in place
 * using the same tables, reading the P-array in opposite orders. clearKeys zeroes and drops the
 * P-array, after which every block call and initKey fail.
 */
package app.boot;

final class BlowfishCipher {
    final BlowfishConstants owner;
    /**
     * Eighteen subkeys; all of indexes 0 to 17 are read by encryptBlock and decryptBlock.
     */
    int[] pArray;
    int[] s0;
    int[] s1;
    int[] s2;
    int[] s3;

    BlowfishCipher(BlowfishConstants owner) {
        this.owner = owner;
        this.pArray = new int[18];
        this.s0 = new int[256];
        this.s1 = new int[256];
        this.s2 = new int[256];
        this.s3 = new int[256];
    }

    /**
     * initialSBoxes is read as four consecutive 256-word slices at offsets 0, 256, 512 and 768, so
     * it must hold at least 1024 entries.
     */
    final void copyInitialState() {
        System.arraycopy(BlowfishConstants.initialPArray, 0, this.pArray, 0, this.pArray.length);
        System.arraycopy(BlowfishConstants.initialSBoxes, 0, this.s0, 0, this.s0.length);
        System.arraycopy(BlowfishConstants.initialSBoxes, 256, this.s1, 0, this.s1.length);
        System.arraycopy(BlowfishConstants.initialSBoxes, 512, this.s2, 0, this.s2.length);
        System.arraycopy(BlowfishConstants.initialSBoxes, 768, this.s3, 0, this.s3.length);
    }

    /**
     * Afterwards encryptBlock, decryptBlock and initKey throw NullPointerException, since each
     * dereferences pArray.
     */
    final void clearKeys() {
        for (int i = 0; i < this.pArray.length; ++i) {
            this.pArray[i] = 0;
        }

        this.pArray = null;
    }

    /**
     * block[0] is the left half and block[1] the right. Each of the sixteen rounds computes F(x) =
     * ((S0[a] + S1[b]) ^ S2[c]) + S3[d], with a to d the bytes of x from most to least
     * significant; x = 0x12345678 gives a=0x12, b=0x34, c=0x56, d=0x78. Java binds + before ^, so
     * each line is half ^ F(other half) ^ P[i].
     */
    final void encryptBlock(int[] block) {
        int left = block[0];
        int right = block[1];
        int xl = left ^ this.pArray[0];
        int xr = right
                ^ (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[1];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[2];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[3];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[4];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[5];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[6];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[7];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[8];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[9];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[10];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[11];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[12];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[13];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[14];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[15];
        // The last round mixes in no subkey; P[16] and P[17] go into the outputs, which are
        // written back crossed, xr to block[0].
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255];
        block[0] = xr ^ this.pArray[17];
        block[1] = xl ^ this.pArray[16];
    }

    /**
     * Runs the same rounds with the subkeys reversed: P[17] enters first, P[16] down to P[2] go
     * into rounds, and P[0] and P[1] finish the outputs, so an encrypted block decrypts to the
     * original two ints under the same key.
     */
    final void decryptBlock(int[] block) {
        int left = block[0];
        int right = block[1];
        int xl = left ^ this.pArray[17];
        int xr = right
                ^ (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[16];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[15];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[14];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[13];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[12];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[11];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[10];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[9];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[8];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[7];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[6];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[5];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[4];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255] ^ this.pArray[3];
        xr ^= (this.s0[xl >>> 24 & 255] + this.s1[xl >>> 16 & 255] ^ this.s2[xl >>> 8 & 255])
                + this.s3[xl >>> 0 & 255] ^ this.pArray[2];
        xl ^= (this.s0[xr >>> 24 & 255] + this.s1[xr >>> 16 & 255] ^ this.s2[xr >>> 8 & 255])
                + this.s3[xr >>> 0 & 255];
        block[0] = xr ^ this.pArray[0];
        block[1] = xl ^ this.pArray[1];
    }

    // Key schedule: XOR the key bytes (cycled) into the P-array, then
    // regenerate all subkeys by repeatedly encrypting a zero block.
    void initKey(byte[] key, int offset, int length) {
        // The zero block is chained: each encryptBlock output is the next input, so every new
        // subkey depends on all earlier ones.
        int[] block = new int[]{0, 0};
        this.copyInitialState();
        int keyPos = 0;

        int i;
        for (i = 0; i < 18; ++i) {
            // Key bytes are read cyclically relative to offset. With length 5, P[0] takes bytes
            // 0,1,2,3 and keyPos becomes 4; P[1] takes 4,0,1,2 and keyPos becomes 3; P[2] takes
            // 3,4,0,1. A length of 0 throws ArithmeticException here.
            short index1 = (short) ((keyPos + 1) % length);
            short index2 = (short) ((keyPos + 2) % length);
            short index3 = (short) ((keyPos + 3) % length);
            int keyWord = (key[offset + keyPos] & 255) << 24 | (key[offset + index1] & 255) << 16
                    | (key[offset + index2] & 255) << 8 | key[offset + index3] & 255;
            this.pArray[i] ^= keyWord;
            keyPos = (keyPos + 4) % length;
        }

        // encryptBlock reads the tables while they are being replaced, so the fill order (P-array,
        // then S0 to S3) fixes the result. This takes nine encryptions here and 128 per S-box, 521
        // in all.
        for (i = 0; i < 18; i += 2) {
            encryptBlock(block);
            this.pArray[i] = block[0];
            this.pArray[i + 1] = block[1];
        }

        for (i = 0; i < 256; i += 2) {
            encryptBlock(block);
            this.s0[i] = block[0];
            this.s0[i + 1] = block[1];
        }

        for (i = 0; i < 256; i += 2) {
            encryptBlock(block);
            this.s1[i] = block[0];
            this.s1[i + 1] = block[1];
        }

        for (i = 0; i < 256; i += 2) {
            encryptBlock(block);
            this.s2[i] = block[0];
            this.s2[i + 1] = block[1];
        }

        for (i = 0; i < 256; i += 2) {
            this.encryptBlock(block);
            this.s3[i] = block[0];
            this.s3[i + 1] = block[1];
        }
    }
}
