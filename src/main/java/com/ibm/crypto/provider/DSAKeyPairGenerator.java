package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class constructs keypairs for the DSA algorithm.  This class
 * will attempt to use the key size given at initialization time,
 * otherwise it uses a default size of 2048 bits.
 *
 * @see DSAPrivateKey
 * @see DSAPublicKey
 * @see java.security.KeyPairGenerator
 */
public class DSAKeyPairGenerator
    extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator
{

    /**
     * Construct a DSAKeyPairGenerator object.
     */
    public DSAKeyPairGenerator() {
        super(strings[7]);
        initialize(2048, null);
    }

    /**
     * Initialize this DSAKeyPairGenerator with our parameters.
     *
     * @param paramSpec the parameters to use.
     * @param random the random number generator to use.
     *
     * @exception InvalidAlgorithmParameterException if the parameters can't be used.
     *
     * @see java.security.spec.DSAParameterSpec
     */
    @Override
    public void initialize(AlgorithmParameterSpec paramSpec, SecureRandom random)
	throws InvalidAlgorithmParameterException
    {
	//  Extract the key parameters from the AlgorithmParameterSpec
	DSAParameterSpec dsaParamSpec = (DSAParameterSpec)paramSpec;

	//  Get the parameters
	this.paramSpec = dsaParamSpec;
	this.random = random;
    }

    /**
     * Initialize this DSAKeyPairGenerator with our parameters.
     *
     * @param keySize the requested key size.
     * @param random the random number generator to use.
     */
    @Override
    public void initialize(int keySize, SecureRandom random) {
	if ((keySize < 512) || (keySize > 2048) || (keySize%64!= 0)) {
	    throw new InvalidParameterException(strings[3]);
	}
	this.keySize = keySize;
	this.random = random;
	paramSpec = null;
    }

    /**
     * Initialize this DSAKeyPairGenerator with our parameters.
     *
     * @param keySize the requested key size.
     * @param params true to drop the current parameters, false to load the default ones.
     * @param random a random number generator.
     */
    @Override
    public void initialize(int keySize, boolean params, SecureRandom random) {
	if ((keySize < 512) || (keySize > 2048)|| (keySize%64!= 0)) {
	    throw new InvalidParameterException(strings[3]);
	}
	this.keySize = keySize;
	if (params) {
	    paramSpec = null;
	} else {
	    //  Initialize algorithm parameters for default sizes
	    initDefaultParams();
	    if (paramSpec == null) {
		throw new InvalidParameterException(strings[6]);
	    }
	}
	this.random = random;
    }

    /**
     * Initialize this DSAKeyPairGenerator with our parameters.
     *
     * @param params a DSAParams object for this object's parameters.
     * @param random the random number generator to use.
     */
    @Override
    public void initialize(DSAParams params, SecureRandom random) {
	//  Check if these parameters are null
	if (params == null) {
	    throw new InvalidParameterException(strings[4]);
	}

	//  Convert the parameters into a key spec
	DSAParameterSpec dsaParamSpec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());

	//  Check the modulus size
	int keySize = params.getP().bitLength();
	if ((keySize < 512) || (keySize > 2048) || (keySize%64!= 0)) {
	    throw new InvalidParameterException(strings[3]);
	}
	this.keySize = keySize;
	this.paramSpec = dsaParamSpec;
	this.random = random;
    }

    /**
     * Computes the DSA private value.
     *
     * @return a value in the interval [0, q-1].
     */
    private BigInteger generatePrivateValue() {
        int seedBits = (keySize == 2048) ? 256 : 160;
        String hashAlg = (keySize == 2048)? strings[1] : strings[2];

    //  Get two random numbers of seedBits bits and reduce their sum to seedBits bits.
    int numBytes = seedBits/8;
    byte[] rnum1 = new byte[numBytes];
    random.nextBytes(rnum1);
    byte[] rnum2 = new byte[numBytes];
    random.nextBytes(rnum2);
    BigInteger randNum = (new BigInteger(1, rnum1)).add(
              new BigInteger(1, rnum2));
        BigInteger seedNum = randNum.mod(TWO.pow(seedBits));

    //  Calculate the hash of the seed value.
    MessageDigest md = null;
    try {
        md = MessageDigest.getInstance(hashAlg,strings[0]);
    } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e.getMessage()); 
    } catch (NoSuchProviderException e) {
         throw new RuntimeException(e.getMessage());
    }
    byte[] seedDigest = md.digest(seedNum.toByteArray());
    return new BigInteger(1, seedDigest).mod(paramSpec.getQ());

    }


    /**
     * Computes the DSA public value, y.
     *
     * @param x the previously computed DSA private value.
     *
     * @return a value between 0 and p.
     */
    private BigInteger computePublicValue(BigInteger x) {

	//  Do the DSA calulation
	return paramSpec.getG().modPow(x, paramSpec.getP());
    }

    /**
     * This generates the DSA keypair.
     *
     * @return A DSA pair containing the public key and the private key.
     */
    @Override
    public KeyPair generateKeyPair() {
        //  Check the key parameters
        if (paramSpec == null) {
            initDefaultParams();
        }
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[5]);
            } catch (NoSuchAlgorithmException exception) {
		random = new SecureRandom();
            }
        }
        //  Compute the private and public values.
        BigInteger x = generatePrivateValue();
        DSAPrivateKey dsaPrivate = null;
        try {
            dsaPrivate = new DSAPrivateKey(x, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
        } catch (Exception exception) {
        }
        BigInteger y = computePublicValue(x);
        DSAPublicKey dsaPublic = null;
        try {
            dsaPublic = new DSAPublicKey(y, paramSpec.getP(), paramSpec.getQ(), paramSpec.getG());
        } catch (Exception exception) {
        }

        return new KeyPair(dsaPublic, dsaPrivate);
    }

    /**
     * Default algorithm parameters.
     */
    private void initDefaultParams() {
        switch (keySize) {
        case 512:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.primeP,
                                             DSAParameterGenerator.primeQ,
                                             DSAParameterGenerator.generatorG);
            break;
                
        case 768:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.primeP768,
                                             DSAParameterGenerator.primeQ768,
                                             DSAParameterGenerator.generatorG768);
            break;
                
        case 1024:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.primeP1024,
                                             DSAParameterGenerator.primeQ1024,
                                             DSAParameterGenerator.generatorG1024);
            break;
                
        case 2048:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.primeP2048,
                                             DSAParameterGenerator.primeQ2048,
                                             DSAParameterGenerator.generatorG2048);
            break;
                
        default:
            AlgorithmParameterGenerator apg = null;
            try {
                apg = AlgorithmParameterGenerator.getInstance(strings[7], strings[0]);
            } catch (NoSuchAlgorithmException e) {
                 throw new RuntimeException(e.getMessage());
            } catch (NoSuchProviderException e) {
                 throw new RuntimeException(e.getMessage());
            }
            apg.init(keySize, random);

	    AlgorithmParameters params = apg.generateParameters();
	    try {
		paramSpec = params.getParameterSpec(DSAParameterSpec.class);
	    } catch (InvalidParameterSpecException exception) {
		//  This should never happen since we always give a DSAParameterSpec.class
		throw new Error();
	    }
            break;
                
        }
    }

    /**
     * Our key size.
     */
    private int keySize = 2048;

    /**
     * Our parameters kept as a convenience.
     */
    private DSAParameterSpec paramSpec;

    /**
     * Our random number generator.
     */
    private SecureRandom random;

    private static final String[] strings;


    /**
    * Decodes the string table.
    */
    static {
        String[] table = new String[8];
        String buffer = "";
        int mask = -1;
        decode:
        while (true) {
            char[] setup = buffer.toCharArray();
            int length = setup.length;
            int i = 0;
            while (i < length) {
                switch(i % 5) {
                  case 0:
                    setup[i] ^= 0x34;
                    break;
                  case 1:
                    setup[i] ^= 0x41;
                    break;
                  case 2:
                    setup[i] ^= 0x11;
                    break;
                  case 3:
                    setup[i] ^= 0x1f;
                    break;
                  case 4:
                    setup[i] ^= 0x27;

                }
                i += 1;
            }
            String value = (new String(setup)).intern();
            switch(mask) {
              case 0:
                table[1] = value;
                buffer = "";
                mask = 1;
                break;
              case 1:
                table[2] = value;
                buffer = "";
                mask = 2;
                break;
              case 2:
                table[3] = value;
                buffer = "";
                mask = 3;
                break;
              case 3:
                table[4] = value;
                buffer = "";
                mask = 4;
                break;
              case 4:
                table[5] = value;
                buffer = "";
                mask = 5;
                break;
              case 5:
                table[6] = value;
                buffer = "";
                mask = 6;
                break;
              case 6:
                table[7] = value;
                break decode;
              default:
                table[0] = value;
                buffer = "";
                mask = 0;
            }
        }
        strings = table;
        TWO = BigInteger.valueOf(2L);
    }
    private static final BigInteger TWO;




}
