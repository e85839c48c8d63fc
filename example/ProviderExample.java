/*
 * Registers the provider, prints each service it lists as type, algorithm and implementing class,
 * then encrypts and decrypts one message with a DES key from that same provider and reports
 * whether the bytes came back unchanged.
 */
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Adds the provider, prints its services, and runs one DES round trip
 * through it.
 */
public class ProviderExample {
    public static void main(String[] args) throws Exception {
        Provider provider = new com.ibm.crypto.provider.IBMJCE();
        // Appended to the end of the JVM's provider list; the lookups below pass the provider
        // object itself, so its place in that order does not matter to them.
        Security.addProvider(provider);
        for (Provider.Service service : provider.getServices()) {
            System.out.println(service.getType() + " " + service.getAlgorithm()
                + " -> " + service.getClassName());
        }

        SecretKey key = KeyGenerator.getInstance("DES", provider).generateKey();
        byte[] message = "a DES round trip".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("DES", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(message);
        // The same Cipher is re-initialised for decryption with the same key; nothing produced
        // during encryption other than the ciphertext is handed over.
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encrypted);
        System.out.println("DES: " + encrypted.length + " bytes encrypted, "
            + (Arrays.equals(message, decrypted) ? "decrypted back"
                : "NOT decrypted back"));
    }
}
