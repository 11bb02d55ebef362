/*
 * Implements cipher block chaining over the 16-byte Seed block cipher, with two ways in. The
 * one-shot encrypt and decrypt methods set the key and IV themselves and work on whole blocks with
 * no padding step. The engineInit, engineUpdate, engineDoFinal sequence buffers input, adds or
 * strips padding, and must begin with engineInit. Both ways share the iv field, which each block
 * call overwrites with the latest ciphertext, and the amalgam and ciphertext scratch arrays, so
 * one instance serves one message at a time.
 */
package com.cytaro.comm.secu.seed;

import java.security.SecureRandom;

public class SeedCBC
{

    public SeedCBC()
    {
        blockSize = 16;
        seed = new Seed();
        amalgam = new byte[blockSize];
        ciphertext = new byte[blockSize];
        tempBlock = new byte[512];
        // Room for the 256 bytes engineUpdate holds back, plus one spare block.
        bufferedData = new byte[MaximunPaddedCipherText + blockSize];
        bufferedLength = 0;
        // Default PKCS5, so a fresh instance's engineGetOutputSize leaves room for a padding block
        // in the one-shot methods.
        padding = PKCS5Padding;
    }

    protected int addToBufferedData(byte buf[], int off, int len)
    {
        // Copying is skipped for a null buffer or zero length, but len is still added to the
        // count.
        if(buf != null && len != 0)
            System.arraycopy(buf, off, bufferedData, bufferedLength, len);
        bufferedLength += len;
        return bufferedLength;
    }

    protected void getBufferedData(byte buf[], int off)
    {
        // buf must have room for bufferedLength bytes; the buffer is left empty.
        System.arraycopy(bufferedData, 0, buf, off, bufferedLength);
        bufferedLength = 0;
    }

    protected int engineGetOutputSize(int inputLen)
    {
        int total;
        int rem;
        int padlen;
        total = inputLen + bufferedLength;
        rem = total % blockSize;
        padlen = blockSize - rem;
        // PKCS5 rounds buffered plus new bytes up to the next block, adding a whole block when
        // already aligned: 20 bytes give 32, 32 give 48. NoPadding returns inputLen alone, and TLS
        // allows the 256-byte window, the input and one block.
        switch(padding)
        {
        case NoPadding:
            return inputLen;

        case PKCS5Padding:
            if(rem == 0)
                return total + blockSize;
            else
                return total + padlen;

        case TLSPadding:
            return MaximunPaddedCipherText + inputLen + blockSize;
        }
        return 0;
    }

    protected int engineTransformBlock(byte in[], int inoff, int inLen, byte out[], int outoff)
    {
        if(cipherMode == ENCRYPT_MODE)
            return encryptBlock(in, inoff, inLen, out, outoff);
        if(cipherMode == DECRYPT_MODE)
            return decryptBlock(in, inoff, inLen, out, outoff);
        else
            return 0;
    }

    public void engineInit(int opmode, byte key[], byte ivbytes[], int pad)
        throws Exception
    {
        cipherMode = opmode;
        padding = pad;
        seed.setKey(key);
        // Cloned because the block methods overwrite iv with each ciphertext block.
        iv = ivbytes.clone();
        amalgam = new byte[blockSize];
        ciphertext = new byte[blockSize];
    }

    protected byte[] engineUpdate(byte in[], int off, int len)
    {
        // Trimmed to the bytes actually produced, which is zero while input is only being
        // buffered.
        byte out[] = new byte[engineGetOutputSize(len)];
        int offset = engineUpdate(in, off, len, out, 0);
        if(offset < out.length)
        {
            byte tmp[] = new byte[offset];
            System.arraycopy(out, 0, tmp, 0, offset);
            out = tmp;
        }
        return out;
    }

    protected int engineUpdate(byte in[], int off, int len, byte out[], int outoff)
    {
        int lengthTobuffer = bufferedLength;
        // tobeBlocked is how far pending plus new bytes exceed 256. Only that excess, rounded up
        // to whole blocks, is processed, so about the last 256 bytes stay buffered for
        // engineDoFinal, which pads or checks them.
        int tobeBlocked = len + bufferedLength - MaximunPaddedCipherText;
        if(tobeBlocked <= 0)
        {
            if(in != null)
                addToBufferedData(in, off, len);
            return 0;
        }
        int offset;
        int blockoff;
        offset = 0;
        blockoff = 0;
        // Buffered bytes are no more than the excess. With nothing buffered and len 300, the
        // excess is 44: tempBlock takes in[0..16), the loop below processes in[16..48), and the
        // other 252 bytes are buffered.
        if(lengthTobuffer <= tobeBlocked)
        {
            if(lengthTobuffer >= blockSize)
            {
                // Stops one block short, so 1 to 16 buffered bytes stay as left to be joined with
                // the start of in.
                for(offset = 0; offset < lengthTobuffer - blockSize; offset += blockSize)
                    blockoff += engineTransformBlock(bufferedData, offset, blockSize, out, outoff + blockoff);

            }
            int left = lengthTobuffer - offset;
            int needToBeProcessedFromIn = tobeBlocked - lengthTobuffer;
            // Otherwise in cannot complete that block within the excess; the buffered tail is
            // moved to the front and in is appended.
            if(blockSize - left <= needToBeProcessedFromIn)
            {
                System.arraycopy(bufferedData, offset, tempBlock, 0, left);
                System.arraycopy(in, off, tempBlock, left, blockSize - left);
                blockoff += engineTransformBlock(tempBlock, 0, blockSize, out, outoff + blockoff);
                int i;
                for(i = off + (blockSize - left); i < needToBeProcessedFromIn + off; i += blockSize)
                    blockoff += engineTransformBlock(in, i, blockSize, out, outoff + blockoff);

                // Reset before re-adding, so the unprocessed tail of in starts the new buffer.
                bufferedLength = 0;
                addToBufferedData(in, i, len - (i - off));
            } else
            {
                int bufferedLengthBase = bufferedLength;
                bufferedLength = 0;
                addToBufferedData(bufferedData, bufferedLengthBase - left, left);
                addToBufferedData(in, off, len);
            }
        } else
        if(tobeBlocked >= blockSize)
        {
            for(offset = 0; offset < tobeBlocked; offset += blockSize)
                blockoff += engineTransformBlock(bufferedData, offset, blockSize, out, outoff + blockoff);

            int bufferedLengthBase = bufferedLength;
            bufferedLength = 0;
            if(offset < bufferedLengthBase)
                addToBufferedData(bufferedData, offset, bufferedLengthBase - offset);
            addToBufferedData(in, off, len);
        } else
        {
            // Excess under one block: the buffer may grow past 256 by at most 15 bytes, which the
            // spare block in bufferedData holds.
            addToBufferedData(in, off, len);
        }
        return blockoff;
    }

    public byte[] engineDoFinal(byte in[], int inoff, int inLen)
        throws Exception
    {
        byte out[] = new byte[engineGetOutputSize(inLen)];
        int offset = engineDoFinal(in, inoff, inLen, out, 0);
        if(offset < out.length)
        {
            byte tmpout[] = new byte[offset];
            System.arraycopy(out, 0, tmpout, 0, offset);
            out = tmpout;
        }
        return out;
    }

    protected int engineDoFinal(byte in[], int inoff, int inLen, byte out[], int outoff)
        throws Exception
    {
        // The final input goes through engineUpdate first, so only the held-back tail is left
        // here.
        int blockoff = engineUpdate(in, inoff, inLen, out, outoff);
        switch(cipherMode)
        {
        case ENCRYPT_MODE:
        {
            // Makes finallen + padlen a multiple of 16. For example, 37 buffered bytes with PKCS5
            // leave remainder 5, giving 11 pad bytes of value 11 and three blocks.
            int padlen = getPaddingLength(bufferedLength % blockSize);
            int finallen = bufferedLength;
            // tempBlock's 512 bytes hold the buffered tail plus padding; TLS padding can add up to
            // 15 blocks.
            getBufferedData(tempBlock, 0);
            getPadded(padlen, tempBlock, finallen);
            for(int i = 0; i < padlen + finallen; i += blockSize)
                blockoff += engineTransformBlock(tempBlock, i, blockSize, out, outoff + blockoff);

            return blockoff;
        }

        case DECRYPT_MODE:
            for(int i = 0; i < bufferedLength; i += blockSize)
                blockoff += engineTransformBlock(bufferedData, i, blockSize, out, outoff + blockoff);

            bufferedLength = 0;
            if(padding != NoPadding)
            {
                // The last decrypted byte gives the pad length, and each byte of that length must
                // repeat it. A final 4 requires the three bytes before it to be 4 and drops 4
                // bytes from the count; a final 0 removes nothing.
                int padlen = out[outoff + blockoff - 1] & 0xff;
                if(padlen < 0 || padlen > 255)
                {
                    throw new Exception("PKCS5 or TLS: " + padlen);
                }
                // Rejects a pad length larger than all output produced.
                if(blockoff - padlen < 0)
                {
                    throw new Exception("minus padding: " + (blockoff - padlen) + " < 0, padding length = " + padlen);
                }
                for(int i = 2; i <= padlen; i++)
                    if((out[(outoff + blockoff) - i] & 0xff) != padlen)
                    {
                        throw new Exception("Padding does not match");
                    }

                return blockoff - padlen;
            }
            return blockoff;
        }
        return 0;
    }

    protected int getPaddingLength(int remainder)
    {
        // remainder is the buffered length mod 16. PKCS5 returns the gap to the next block, or 16
        // when aligned. NoPadding returns 0 when aligned and otherwise the same gap.
        int padlen = blockSize - remainder;
        switch(padding)
        {
        case NoPadding:
            if(remainder == 0)
                return remainder;
            break;

        case PKCS5Padding:
            break;

        case TLSPadding:
            // Chosen once per instance and reused on later calls.
            if(tlsPaddingLength == 0)
            {
                if(random == null)
                    random = new SecureRandom();
                // nextInt() % 15 lies in -14..14 and is made non-negative, giving 0 to 14 extra
                // blocks. With 3 extra blocks and remainder 5 the length is 48 + 11 = 59; at
                // remainder 0 a whole block is added on top.
                int padblock = random.nextInt() % (MaximunPaddedCipherText / blockSize - 1);
                if(padblock < 0)
                    padblock = -padblock;
                tlsPaddingLength = padblock * blockSize + padlen;
                return tlsPaddingLength;
            } else
            {
                return tlsPaddingLength;
            }

        default:
            return 0;
        }
        if(padlen == 0)
            return blockSize;
        return padlen;
    }

    protected void getPadded(int size, byte buf[], int off)
    {
        switch(padding)
        {
        case NoPadding:
            break;

        case PKCS5Padding:
        case TLSPadding:
            // Every pad byte holds the pad length; TLS lengths peak at 14 * 16 + 16 = 240, so they
            // fit in one unsigned byte.
            for(int i = off; i < off + size; i++)
                buf[i] = (byte)size;

            break;
        }
    }

    public byte[] decrypt(byte in[], byte key[], byte ivbytes[])
    {
        // Decrypts whole blocks with no padding removal, then trims the buffer to the block count.
        byte out[] = new byte[engineGetOutputSize(in.length)];
        int offset = decryptBlock(in, 0, in.length, out, 0, key, ivbytes);
        if(offset < out.length)
        {
            byte tmp[] = new byte[offset];
            System.arraycopy(out, 0, tmp, 0, offset);
            out = tmp;
        }
        return out;
    }

    public byte[] encrypt(byte in[], byte key[], byte ivbytes[])
    {
        // in is copied into an array one block longer, so the last partial block reads zeros. For
        // example, 20 bytes give two blocks (32 bytes of output), with plaintext bytes 20..31
        // zero; empty input gives empty output.
        byte buf[] = new byte[in.length + blockSize];
        System.arraycopy(in, 0, buf, 0, in.length);
        byte out[] = new byte[engineGetOutputSize(buf.length)];
        int offset = encryptBlock(buf, 0, in.length, out, 0, key, ivbytes);
        if(offset < out.length)
        {
            byte tmp[] = new byte[offset];
            System.arraycopy(out, 0, tmp, 0, offset);
            out = tmp;
        }
        return out;
    }

    protected int decryptBlock(byte in[], int inoff, int len, byte out[], int outoff, byte key[], byte ivbytes[])
    {
        // Key and IV are loaded on every call, so each call starts a new chain; setKey errors are
        // rethrown unchecked.
        iv = ivbytes.clone();
        int ret = 0;
        int ofs_in = inoff;
        int ofs_end = inoff + len;
        try
        {
            seed.setKey(key);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);
        }
        while(ofs_in < ofs_end)
        {
            // Steps in 16-byte blocks until the end is reached or passed.
            ret += decryptBlock(in, ofs_in, blockSize, out, outoff);
            ofs_in += blockSize;
            outoff += blockSize;
        }
        return ret;
    }

    protected int encryptBlock(byte in[], int inoff, int len, byte out[], int outoff, byte key[], byte ivbytes[])
    {
        iv = ivbytes.clone();
        int ret = 0;
        int ofs_in = inoff;
        int ofs_end = inoff + len;
        try
        {
            seed.setKey(key);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);
        }
        while(ofs_in < ofs_end)
        {
            ret += encryptBlock(in, ofs_in, blockSize, out, outoff);
            ofs_in += blockSize;
            outoff += blockSize;
        }
        return ret;
    }

    protected int encryptBlock(byte in[], int inoff, int len, byte out[], int outoff)
    {
        // Plaintext is XORed with the previous ciphertext (the IV at first), then encrypted; the
        // result becomes the next chaining value.
        for(int i = 0; i < blockSize; i++)
            amalgam[i] = (byte)(in[inoff + i] ^ iv[i]);

        seed.encryptBlock(amalgam, 0, blockSize, ciphertext, 0);
        System.arraycopy(ciphertext, 0, out, outoff, blockSize);
        System.arraycopy(ciphertext, 0, iv, 0, blockSize);
        return blockSize;
    }

    protected int decryptBlock(byte in[], int inoff, int len, byte out[], int outoff)
    {
        // The ciphertext block is saved before out is written, so chaining holds even when out is
        // the same region as in.
        System.arraycopy(in, inoff, ciphertext, 0, blockSize);
        seed.decryptBlock(ciphertext, 0, blockSize, amalgam, 0);
        for(int i = 0; i < blockSize; i++)
            out[outoff + i] = (byte)(amalgam[i] ^ iv[i]);

        System.arraycopy(ciphertext, 0, iv, 0, blockSize);
        return blockSize;
    }

    protected byte iv[];
    /**
     * Size of engineUpdate's held-back window; 256 / 16 - 1 also caps TLS padding at 14 extra
     * blocks.
     */
    protected final int MaximunPaddedCipherText = 256;
    protected byte amalgam[];
    protected byte ciphertext[];
    protected int blockSize;
    private byte tempBlock[];
    protected byte bufferedData[];
    protected int bufferedLength;
    Seed seed;
    public static final int NoPadding = 0;
    public static final int PKCS5Padding = 1;
    protected static final int TLSPadding = 2;
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    protected int padding;
    /**
     * 0 until the first TLS length is picked.
     */
    protected int tlsPaddingLength;
    protected int cipherMode;
    protected SecureRandom random;
}
