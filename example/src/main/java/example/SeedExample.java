package example;

import com.cytaro.comm.secu.seed.manager.SeedManager;

/**
 * Encrypts a text with SEED (CBC) through SeedManager and decrypts it back.
 * Arguments: text key [iv]; the key and the IV are 16 characters long.
 */
public class SeedExample
{
    public static void main(String[] args)
    {
        if (args.length < 2) {
            System.err.println("usage: SeedExample <text> <16-character key> [16-character iv]");
            System.exit(2);
        }
        SeedManager manager = new SeedManager();
        String encrypted;
        String decrypted;
        // A third argument switches to the overloads that take an explicit IV. The decrypt call
        // then gets the same key and IV as the encrypt call.
        if (args.length > 2) {
            encrypted = manager.getEncryptSeed(args[0], args[1], args[2]);
            // Decrypt takes the encrypted text first, where encrypt takes the plain text first.
            decrypted = manager.getDecryptSeed(encrypted, args[1], args[2]);
        } else {
            encrypted = manager.getEncryptSeed(args[0], args[1]);
            decrypted = manager.getDecryptSeed(encrypted, args[1]);
        }
        System.out.println("encrypted: " + encrypted);
        System.out.println("decrypted: " + decrypted);
    }
}
