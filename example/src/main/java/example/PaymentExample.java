package example;

import kr.co.dranodex.xpg_pay.crypt;

/**
 * Encrypts a text with the payment Triple-DES helper in both directions and decrypts it back.
 * Arguments: key text; the key is 88 characters long.
 */
public class PaymentExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: PaymentExample <88-character key> <text>");
            System.exit(2);
        }
        crypt helper = new crypt();
        // Client-encrypted text goes to the server-side decrypt, and server-encrypted text goes to
        // the client-side decrypt. All four calls take the same key text.
        String toServer = helper.xpgClientEncrypt(args[0], args[1]);
        System.out.println("client -> server: " + toServer);
        System.out.println("server decrypted: " + helper.xpgServerDecrypt(args[0], toServer));
        String toClient = helper.xpgServerEncrypt(args[0], args[1]);
        System.out.println("server -> client: " + toClient);
        System.out.println("client decrypted: " + helper.xpgClientDecrypt(args[0], toClient));
    }
}
