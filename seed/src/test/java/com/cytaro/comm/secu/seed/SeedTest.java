/*
 * Round-trip tests for SeedManager's hex-string encryption with the default IV and with a
 * caller-given IV. Further tests check SeedCBC, empty and null input, and the raw Seed block
 * cipher against a fixed expected block.
 */
package com.cytaro.comm.secu.seed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.cytaro.comm.secu.CytaroUtil;
import com.cytaro.comm.secu.seed.manager.SeedManager;
import org.junit.jupiter.api.Test;

class SeedTest
{
    private static final String KEY = "0123456789abcdef";

    @Test
    void roundTripWithTheDefaultIv()
    {
        SeedManager manager = new SeedManager();
        String encrypted = manager.getEncryptSeed("seed 암호화 test", KEY);
        // The 32 hex digits expected here are 16 bytes of ciphertext.
        assertEquals(32, encrypted.length());
        assertEquals("seed 암호화 test", new SeedManager().getDecryptSeed(encrypted, KEY));
    }

    @Test
    void roundTripWithAGivenIv()
    {
        SeedManager manager = new SeedManager();
        String iv = "FEDCBA9876543210";
        String encrypted = manager.getEncryptSeed("a longer text that spans three blocks", KEY, iv);
        // With the same text and key, the given IV must produce different ciphertext from the
        // default one.
        assertNotEquals(new SeedManager().getEncryptSeed("a longer text that spans three blocks", KEY), encrypted);
        assertEquals("a longer text that spans three blocks", new SeedManager().getDecryptSeed(encrypted, KEY, iv));
        // a given IV is for that call only: the two-argument calls still use the default IV
        assertEquals("same text", new SeedManager().getDecryptSeed(manager.getEncryptSeed("same text", KEY), KEY));
    }

    @Test
    void roundTripOfATextLongerThan4096Bytes()
    {
        String text = "0123456789".repeat(500);
        String encrypted = new SeedManager().getEncryptSeed(text, KEY);
        // 10016 hex digits are 5008 bytes, i.e. 313 blocks of 16, the first multiple of 16 above
        // the 5000-byte ASCII text.
        assertEquals(10016, encrypted.length());
        assertEquals(text, new SeedManager().getDecryptSeed(encrypted, KEY));
    }

    @Test
    void cbcLeavesTheCallersIvUnchanged()
    {
        byte iv[] = "FEDCBA9876543210".getBytes();
        byte plain[] = "sixteen byte txt".getBytes();
        byte cipher[] = new SeedCBC().encrypt(plain, KEY.getBytes(), iv);
        // The same iv array is reused for decryption, so this round-trips only if encrypt left the
        // array as it was.
        assertArrayEquals(plain, new SeedCBC().decrypt(cipher, KEY.getBytes(), iv));
    }

    @Test
    void emptyDataOrKeyGivesEmptyText()
    {
        SeedManager manager = new SeedManager();
        // Empty text, a null or empty key and null data each return an empty string rather than
        // throwing.
        assertEquals("", manager.getEncryptSeed("", KEY));
        assertEquals("", manager.getEncryptSeed("text", null));
        assertEquals("", manager.getDecryptSeed(null, KEY));
        assertEquals("", manager.getDecryptSeed("00", ""));
    }

    @Test
    void blockCipherMatchesTheRfc4269Vector()
    {
        Seed seed = new Seed();
        seed.setKey(new byte[16]);
        byte plain[] = CytaroUtil.convertHexStringToByteArray("000102030405060708090A0B0C0D0E0F");
        byte cipher[] = new byte[16];
        seed.encryptBlock(plain, 0, 16, cipher, 0);
        // Encrypting one block must give this exact hex, and decrypting it must restore the input.
        assertEquals("5EBAC6E0054E166819AFF1CC6D346CDB", CytaroUtil.convertByteArrayToHexString(cipher));
        byte back[] = new byte[16];
        seed.decryptBlock(cipher, 0, 16, back, 0);
        assertArrayEquals(plain, back);
    }
}
