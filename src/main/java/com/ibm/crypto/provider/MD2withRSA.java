/*
 * Defines a no-argument RSA signature class that hands two table strings and a byte array to
 * RSASignatureBase. The static initializer builds these values by passing each input through
 * xorChars and then xorString, before any instance can be created.
 */
package com.ibm.crypto.provider;

public final class MD2withRSA extends RSASignatureBase {
    private static String algorithm;
    private static byte[] params;
    private static final String[] strings;

    public MD2withRSA() {
        super(strings[0], params, strings[1]);
    }
    
    private static char[] xorChars(String input) {
        char[] ac = input.toCharArray();
        // Only a one-char input is XORed with the single key char; longer inputs pass through
        // unchanged.
        if (ac.length == 1)
            ac[0] = (char) (ac[0] ^ "$".charAt(0 % "$".length()));
        return ac;
    }

    private static String xorString(char[] ac) {
        for (int j = 0, k = ac.length; j < k; j++) {
            // The key index wraps at five, and the result is interned.
            ac[j] ^= "j+O\t$".charAt(j % "j+O\t$".length());
        }
        String input = new String(ac);
        return input.intern();
    }
    
    // decodes the obfuscated string table
    static {
        String[] s = new String[2];
        String t = "";
        int i = -1;
        decode:
        while(true) {
            // Two passes: default fills s[0], then case 0 fills s[1], sets the shared fields and
            // exits.
            switch (i) {
                default:
                    s[0] = xorString(xorChars(t));
                    t = "";
                    i = 0;
                    break;
                case 0:
                    s[1] = xorString(xorChars(t));
                    strings = s;
                    algorithm = xorString(xorChars(""));
                    params = new byte[] {  };
                    break decode;
            }
        }
    }
}
