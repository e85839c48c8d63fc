import java.security.Provider;
import java.security.Security;

/**
 * Adds the provider, prints its services.
 */
public class ProviderExample {
    public static void main(String[] args) throws Exception {
        Provider provider = new com.ibm.crypto.provider.IBMJCE();
        Security.addProvider(provider);
        for (Provider.Service service : provider.getServices()) {
            System.out.println(service.getType() + " " + service.getAlgorithm()
                + " -> " + service.getClassName());
        }
    }
}
