/*
 * Wraps SeedCBC for strings. Encryption passes the EUC-KR bytes of the text through
 * SeedCBC.encrypt, then CytaroUtil.convertByteArrayToHexString. Decryption reverses this with
 * convertHexStringToByteArray and an EUC-KR decode. Each call makes a new SeedCBC, so no chaining
 * state carries between calls. Null or empty text or key, or any exception, gives an empty string.
 */
package com.cytaro.comm.secu.seed.manager;

import com.cytaro.comm.secu.CytaroUtil;
import com.cytaro.comm.secu.seed.SeedCBC;

public class SeedManager
{
    public SeedManager()
    {
    }

    public String getEncryptSeed(String sEncryptData, String sEncryptKey)
    {
        String sResultData = "";
        try
        {
            // Key and IV bytes use the platform default charset and the text uses EUC-KR. The
            // one-shot encrypt zero-fills the last block instead of padding it.
            if(sEncryptData == null || sEncryptData.equals("") || sEncryptKey == null || sEncryptKey.equals(""))
                sResultData = "";
            else
                sResultData = CytaroUtil.convertByteArrayToHexString((new SeedCBC()).encrypt(sEncryptData.getBytes("EUC-KR"), sEncryptKey.getBytes(), seedIV.getBytes()));
        }
        catch(Exception e)
        {
            sResultData = "";
        }
        return sResultData;
    }

    public String getEncryptSeed(String sEncryptData, String sEncryptKey, String sEncryptIV)
    {
        String sResultData = "";
        try
        {
            // A null IV throws inside the try and so also gives an empty string.
            if(sEncryptData == null || sEncryptData.equals("") || sEncryptKey == null || sEncryptKey.equals(""))
                sResultData = "";
            else
                sResultData = CytaroUtil.convertByteArrayToHexString((new SeedCBC()).encrypt(sEncryptData.getBytes("EUC-KR"), sEncryptKey.getBytes(), sEncryptIV.getBytes()));
        }
        catch(Exception e)
        {
            sResultData = "";
        }
        return sResultData;
    }

    public String getDecryptSeed(String sEncryptedData, String sEncryptKey)
    {
        byte bEncryptedData[] = null;
        byte bDecryptedData[] = null;
        String sResult = "";
        try
        {
            if(sEncryptedData == null || sEncryptedData.equals("") || sEncryptKey == null || sEncryptKey.equals(""))
            {
                sResult = "";
            } else
            {
                SeedCBC espKr = new SeedCBC();
                bEncryptedData = CytaroUtil.convertHexStringToByteArray(sEncryptedData);
                // With NoPadding no bytes are stripped. The trim below removes the zero fill that
                // encrypt added to the last block, and also any leading or trailing whitespace of
                // the original text.
                espKr.engineInit(SeedCBC.DECRYPT_MODE, sEncryptKey.getBytes(), seedIV.getBytes(), SeedCBC.NoPadding);
                bDecryptedData = espKr.engineDoFinal(bEncryptedData, 0, bEncryptedData.length);
                sResult = new String(bDecryptedData, "EUC-KR");
                sResult = sResult.trim();
            }
        }
        catch(Exception e)
        {
            sResult = "";
        }
        return sResult;
    }

    public String getDecryptSeed(String sEncryptedData, String sEncryptKey, String sEncryptIV)
    {
        byte bEncryptedData[] = null;
        byte bDecryptedData[] = null;
        String sResult = "";
        try
        {
            if(sEncryptedData == null || sEncryptedData.equals("") || sEncryptKey == null || sEncryptKey.equals(""))
            {
                sResult = "";
            } else
            {
                SeedCBC espKr = new SeedCBC();
                bEncryptedData = CytaroUtil.convertHexStringToByteArray(sEncryptedData);
                espKr.engineInit(SeedCBC.DECRYPT_MODE, sEncryptKey.getBytes(), sEncryptIV.getBytes(), SeedCBC.NoPadding);
                bDecryptedData = espKr.engineDoFinal(bEncryptedData, 0, bEncryptedData.length);
                sResult = new String(bDecryptedData, "EUC-KR");
                sResult = sResult.trim();
            }
        }
        catch(Exception e)
        {
            sResult = "";
        }
        return sResult;
    }

    /**
     * IV for the two-argument overloads; its default-charset bytes must number at least 16 to fill
     * the chaining block.
     */
    private String seedIV = "3AD8D3E22F132AC7";
}
