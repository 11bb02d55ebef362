/*
 * Wraps two BouncyCastle SEED engines, one per direction, that setKey keys together; they then run
 * block by block over the caller's buffers.
 */
package com.cytaro.comm.secu.seed;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (RFC 4269) on 16-byte blocks, handed on to BouncyCastle's SEEDEngine.
 */
public class Seed
{

    /**
     * Must be called before either block method, because both engines stay null until then;
     * calling it again re-keys both.
     */
    public void setKey(byte key[])
    {
        encryptor = new SEEDEngine();
        encryptor.init(true, new KeyParameter(key));
        decryptor = new SEEDEngine();
        decryptor.init(false, new KeyParameter(key));
    }

    public void encryptBlock(byte in[], int inOff, int len, byte out[], int outOff)
    {
        // Each pass processes one whole 16-byte block, so len is expected to be a multiple of 16,
        // e.g. 48 bytes take three calls.
        for(int done = 0; done < len; done += BLOCK_SIZE)
            encryptor.processBlock(in, inOff + done, out, outOff + done);
    }

    public void decryptBlock(byte in[], int inOff, int len, byte out[], int outOff)
    {
        for(int done = 0; done < len; done += BLOCK_SIZE)
            decryptor.processBlock(in, inOff + done, out, outOff + done);
    }

    private static final int BLOCK_SIZE = 16;
    private SEEDEngine encryptor;
    private SEEDEngine decryptor;
}
