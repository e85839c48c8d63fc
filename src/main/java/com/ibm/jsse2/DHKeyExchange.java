/*
 * Runs one side of a Diffie-Hellman key agreement for the TLS handshake. A constructor fixes the
 * group (prime and generator) and at once creates a key pair, checking it with KeyValidator and
 * retrying a bounded number of times. That sets the private key and public value that the getters
 * and computeSharedSecret rely on. computeSharedSecret turns the peer's public value into a key in
 * the same group and runs a two-party KeyAgreement to give a SecretKey. The static initializer
 * fills a shared string table first, then builds the group constants from it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyValidator;

final class DHKeyExchange {
  private BigInteger prime;
  private BigInteger generator;
  private PrivateKey privateKey;
  /**
   * Y component of the key pair that passed validation; privateKey is its matching half, and both
   * are replaced on every retry.
   */
  private BigInteger publicValue;
  /**
   * Extra attempts allowed after the first failed validation; set to 2 in the static block, so at
   * most three key pairs are generated.
   */
  private static int maxRetries;
  private static final Debug debug;
  static final BigInteger DEFAULT_PRIME;
  static final BigInteger DEFAULT_GENERATOR;
  static final BigInteger ALT_PRIME_1;
  static final BigInteger STRONG_PRIME;
  static final BigInteger STRONG_GENERATOR;
  static final BigInteger ALT_PRIME_2;
  static final BigInteger EXPORT_PRIME;
  static final BigInteger EXPORT_GENERATOR;
  static final BigInteger ALT_PRIME_3;
  /**
   * Eighteen entries filled by the static block, holding algorithm names, debug option and message
   * text, and the hexadecimal group values.
   */
  private static final String[] strings;

  // Decodes the obfuscated string table, then builds the group constants from it.
  static {
    // The loop starts in state -1, so the default branch fills slot 0; each later case k fills
    // slot k + 1. Case 16 fills slot 17 and then sets up the other statics, so every entry exists
    // before it is read.
    String[] decoded = new String[18];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int state = -1;
    while (true) {
      String value = decodeString(xorChars(encoded));
      switch (state) {
        case 0:
          target[slot] = value;
          target = decoded;
          slot = 2;
          encoded = "";
          state = 1;
          continue;
        case 1:
          target[slot] = value;
          target = decoded;
          slot = 3;
          encoded = "";
          state = 2;
          continue;
        case 2:
          target[slot] = value;
          target = decoded;
          slot = 4;
          encoded = "";
          state = 3;
          continue;
        case 3:
          target[slot] = value;
          target = decoded;
          slot = 5;
          encoded = "";
          state = 4;
          continue;
        case 4:
          target[slot] = value;
          target = decoded;
          slot = 6;
          encoded = "";
          state = 5;
          continue;
        case 5:
          target[slot] = value;
          target = decoded;
          slot = 7;
          encoded = "";
          state = 6;
          continue;
        case 6:
          target[slot] = value;
          target = decoded;
          slot = 8;
          encoded = "";
          state = 7;
          continue;
        case 7:
          target[slot] = value;
          target = decoded;
          slot = 9;
          encoded = "";
          state = 8;
          continue;
        case 8:
          target[slot] = value;
          target = decoded;
          slot = 10;
          encoded = "";
          state = 9;
          continue;
        case 9:
          target[slot] = value;
          target = decoded;
          slot = 11;
          encoded = "";
          state = 10;
          continue;
        case 10:
          target[slot] = value;
          target = decoded;
          slot = 12;
          encoded = "";
          state = 11;
          continue;
        case 11:
          target[slot] = value;
          target = decoded;
          slot = 13;
          encoded = "";
          state = 12;
          continue;
        case 12:
          target[slot] = value;
          target = decoded;
          slot = 14;
          encoded = "";
          state = 13;
          continue;
        case 13:
          target[slot] = value;
          target = decoded;
          slot = 15;
          encoded = "";
          state = 14;
          continue;
        case 14:
          target[slot] = value;
          target = decoded;
          slot = 16;
          encoded = "";
          state = 15;
          continue;
        case 15:
          target[slot] = value;
          target = decoded;
          slot = 17;
          encoded = "";
          state = 16;
          continue;
        case 16:
          target[slot] = value;
          strings = decoded;
          maxRetries = 2;
          debug = Debug.getInstance(decodeString(xorChars("")));
          // Each constant is parsed as base 16, so a malformed table entry would raise
          // NumberFormatException during class initialization.
          DEFAULT_PRIME = new BigInteger(strings[12], 16);
          DEFAULT_GENERATOR = new BigInteger(strings[17], 16);
          ALT_PRIME_1 = new BigInteger(strings[9], 16);
          STRONG_PRIME = new BigInteger(strings[10], 16);
          STRONG_GENERATOR = new BigInteger(strings[16], 16);
          ALT_PRIME_2 = new BigInteger(strings[14], 16);
          EXPORT_PRIME = new BigInteger(strings[15], 16);
          EXPORT_GENERATOR = new BigInteger(strings[13], 16);
          ALT_PRIME_3 = new BigInteger(strings[11], 16);
          break;
        default:
          target[slot] = value;
          target = decoded;
          slot = 1;
          encoded = "";
          state = 0;
          continue;
      }
      break;
    }
  }

  /**
   * With useConfiguredGroup true, the strong group is used only when the mode is not 1 and the
   * strength is 0; any other combination falls back to the export group. With false, the default
   * group is used whatever the settings are.
   */
  DHKeyExchange(boolean useConfiguredGroup, SecureRandom random) {
    super();
    if (useConfiguredGroup) {
      if (SecuritySettings.getMode() != 1 && SecuritySettings.getStrength() == 0) {
        this.prime = STRONG_PRIME;
        this.generator = STRONG_GENERATOR;
      } else {
        this.prime = EXPORT_PRIME;
        this.generator = EXPORT_GENERATOR;
      }
    } else {
      this.prime = DEFAULT_PRIME;
      this.generator = DEFAULT_GENERATOR;
    }

    // Keys are made here, so a finished object always has privateKey and publicValue set.
    this.generateKeys(this.prime, this.generator, random);
  }

  /**
   * The caller's group is used as given; only the key generated from it is checked.
   */
  DHKeyExchange(BigInteger prime, BigInteger generator, SecureRandom random) {
    super();
    this.prime = prime;
    this.generator = generator;
    this.generateKeys(prime, generator, random);
  }

  /**
   * Any GeneralSecurityException, including the final validation failure, is rethrown unchecked
   * with the same table message used when no spec comes back.
   */
  void generateKeys(BigInteger prime, BigInteger generator, SecureRandom random) {
    try {
      KeyPairGenerator keyPairGenerator = CryptoFactory.getKeyPairGenerator(strings[3]);
      DHParameterSpec params = new DHParameterSpec(prime, generator);
      keyPairGenerator.initialize(params, random);
      if (debug != null && Debug.isOn(strings[0])) {
        System.out.println(strings[6] + keyPairGenerator.getProvider());
      }

      DHPublicKeySpec spec = this.generateValidKeySpec(keyPairGenerator);
      if (spec == null) {
        throw new RuntimeException(strings[7]);
      } else {
        this.publicValue = spec.getY();
      }
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(strings[7], e);
    }
  }

  /**
   * A DHPublicKey is read directly; any other key goes through a KeyFactory, and any failure there
   * becomes a RuntimeException.
   */
  static DHPublicKeySpec toKeySpec(PublicKey key) {
    if (key instanceof DHPublicKey) {
      DHPublicKey dhKey = (DHPublicKey) key;
      DHParameterSpec params = dhKey.getParams();
      return new DHPublicKeySpec(dhKey.getY(), params.getP(), params.getG());
    } else {
      try {
        KeyFactory factory = CryptoFactory.getKeyFactory(strings[8]);
        return factory.getKeySpec(key, DHPublicKeySpec.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  BigInteger getPrime() {
    return this.prime;
  }

  BigInteger getGenerator() {
    return this.generator;
  }

  BigInteger getPublicValue() {
    return this.publicValue;
  }

  /**
   * Needs the private key from construction. Peer values are checked only when trusted is false,
   * and an invalid one surfaces as SSLHandshakeException, which fits the declared IOException.
   */
  SecretKey computeSharedSecret(BigInteger peerPublicValue, boolean trusted) throws IOException {
    try {
      KeyFactory factory = CryptoFactory.getKeyFactory(strings[3]);
      DHPublicKeySpec spec = new DHPublicKeySpec(peerPublicValue, this.prime, this.generator);
      // The peer key is built before validation, so a value the factory rejects fails as a
      // RuntimeException instead of a handshake exception.
      PublicKey peerKey = factory.generatePublic(spec);
      KeyAgreement agreement = CryptoFactory.getKeyAgreement(strings[3]);
      if (debug != null && Debug.isOn(strings[0])) {
        System.out.println(strings[4] + agreement.getProvider());
      }

      if (!trusted) {
        try {
          KeyValidator.validate(spec);
        } catch (InvalidKeyException e) {
          throw new SSLHandshakeException(e.getMessage());
        }
      }

      agreement.init(this.privateKey);
      if (debug != null && Debug.isOn(strings[0])) {
        System.out.println(strings[1] + agreement.getProvider());
      }

      // lastPhase is true because only two parties take part, so one phase completes the
      // agreement.
      agreement.doPhase(peerKey, true);
      return agreement.generateSecret(strings[5]);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(strings[2], e);
    }
  }

  /**
   * Trace with maxRetries 2: attempts 0 and 1 swallow InvalidKeyException and increment, and a
   * failure on attempt 2 is rethrown. A pass on any attempt returns that spec at once.
   */
  private DHPublicKeySpec generateValidKeySpec(KeyPairGenerator keyPairGenerator) throws GeneralSecurityException {
    int attempt = 0;

    while (attempt <= maxRetries) {
      KeyPair pair = keyPairGenerator.generateKeyPair();
      // Stored before validation, so after a rejected pair this briefly holds the rejected key
      // until the next attempt replaces it.
      this.privateKey = pair.getPrivate();
      PublicKey publicKey = pair.getPublic();
      DHPublicKeySpec spec = toKeySpec(publicKey);

      try {
        KeyValidator.validate(spec);
        return spec;
      } catch (InvalidKeyException e) {
        if (attempt == maxRetries) {
          throw e;
        }

        ++attempt;
      }
    }

    return null;
  }

  /**
   * Arrays of two or more chars come back unchanged. A one-char array has its char XORed with
   * 0x14. The array is changed in place and returned, not copied.
   */
  private static char[] xorChars(String text) {
    char[] chars = text.toCharArray();
    char[] current = chars;
    int length;
    char[] result;
    do {
      length = current.length;
      result = chars;
      if (length >= 2) {
        return result;
      }
      chars = result;
      current = result;
    } while (length == 0);
    result = chars;
    current[0] ^= 0x14;
    return result;
  }

  /**
   * Each char is XORed in place with a key chosen by its index modulo 5, and the result is
   * interned so equal table entries share one String instance.
   */
  private static String decodeString(char[] chars) {
    int length = chars.length;
    int index = 0;
    int limit = length;
    char[] buffer = chars;
    int checkBound;
    if (length <= 1) {
      checkBound = 0;
    } else {
      checkBound = 1;
    }
    while (true) {
      if (checkBound != 0) {
        if (limit <= index) {
          return new String(buffer).intern();
        }
        checkBound = 0;
        continue;
      }
      char[] target = buffer;
      int position = index;
      while (true) {
        char original = target[position];
        int key;
        // Keys cycle 118, 111, 103, 52, 20. For example, index 7 gives 7 % 5 = 2, so key 103.
        switch (index % 5) {
          case 0:
            key = 118;
            break;
          case 1:
            key = 111;
            break;
          case 2:
            key = 103;
            break;
          case 3:
            key = 52;
            break;
          default:
            key = 20;
            break;
        }
        target[position] = (char) (original ^ key);
        index++;
        // limit is the array length; for non-empty input this always passes control back to the
        // outer bound check, so the next char is handled by the outer loop.
        if (limit != 0) {
          checkBound = 1;
          break;
        }
        target = buffer;
        position = limit;
      }
    }
  }
}
