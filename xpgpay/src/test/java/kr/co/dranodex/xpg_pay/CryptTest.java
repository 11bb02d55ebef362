/*
 * Round-trips text through the crypt helper in both directions and checks the key length it
 * requires.
 */
package kr.co.dranodex.xpg_pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CryptTest
{
    /**
     * This key is 88 characters long: 10 digits, 26 lowercase, 26 uppercase, 10 digits and 16
     * lowercase.
     */
    private static final String KEY =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnop";

    @Test
    void clientToServerRoundTrip() throws Exception
    {
        crypt helper = new crypt();
        String sent = helper.xpgClientEncrypt(KEY, "amount=1000&order=42");
        // Client-side encryption output starts with smt02 and server-side output with smt01, so
        // the prefix shows the direction.
        assertTrue(sent.startsWith("smt02"));
        assertEquals("amount=1000&order=42", helper.xpgServerDecrypt(KEY, sent));
    }

    @Test
    void serverToClientRoundTrip() throws Exception
    {
        crypt helper = new crypt();
        String sent = helper.xpgServerEncrypt(KEY, "result=OK");
        assertTrue(sent.startsWith("smt01"));
        assertEquals("result=OK", helper.xpgClientDecrypt(KEY, sent));
    }

    @Test
    void keyShorterThan88IsRefused()
    {
        crypt helper = new crypt();
        // At 87 characters, one short of the 88-character key, this must make both encryption and
        // decryption throw.
        String shortKey = KEY.substring(0, 87);
        assertThrows(Exception.class, () -> helper.xpgClientEncrypt(shortKey, "data"));
        assertThrows(Exception.class, () -> helper.xpgServerDecrypt(shortKey, "smt02AAAA"));
    }
}
