/*
 * Generates DSA domain parameters (p, q, g) for the JCA AlgorithmParameterGenerator service, or
 * wraps a caller-supplied DSAParameterSpec. Either engineInit stores the random source; the size
 * variant also stores the modulus size and clears any cached result. engineGenerateParameters runs
 * the search lazily and caches the resulting AlgorithmParameters in params. The search draws a
 * seed, derives a probable prime q from two hashes, builds candidate p values from successive seed
 * offsets until one is prime and congruent to 1 mod 2q, then picks a generator.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
	private java.security.SecureRandom random = null;
	/**
	 * Modulus bit length L used by generateParams when no size was given to engineInit.
	 */
	private int keySize = 2048;
	/**
	 * Cached result; null means the next engineGenerateParameters call runs a full search.
	 */
	private AlgorithmParameters params = null;
	static final BigInteger primeP768, primeP, primeQ, generatorG,
		primeQ768, generatorG768, primeP1024, primeQ1024, generatorG1024, primeP2048,
		primeQ2048, generatorG2048;
	private static final String strings[];

	@Override
	protected AlgorithmParameters engineGenerateParameters()
	{
		if (params == null) {
			generateParams();
		}
		return (params);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params,
		java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		this.random = random;
		initParameters(params);
	}

	private final void initParameters(AlgorithmParameterSpec spec)
		throws InvalidAlgorithmParameterException
	{
		AlgorithmParameters newParams = null;
		try {
			newParams = AlgorithmParameters.getInstance(strings[3],
				strings[0]);
		} catch (NoSuchAlgorithmException e) {
			// An unavailable algorithm leaves params null instead of throwing, so a later request
			// falls back to generating new parameters.
			this.params = null;
			return;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		try {
			newParams.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException();
		}
		this.params = newParams;
	}

	@Override
	protected void engineInit(int modlen,
		java.security.SecureRandom random)
	{
		// Accepts 512 to 2048 in steps of 64: 1024 passes, while 1000 fails because 1000 % 64 is
		// 40.
		if (modlen < 512 || modlen > 2048 || (modlen % 64) != 0) {
			throw new InvalidParameterException(strings[4]);
		}
		this.keySize = modlen;
		this.random = random;
		// Drops any earlier result so the new size takes effect on the next request.
		this.params = null;
	}

	private BigInteger findGenerator(BigInteger p, BigInteger q)
	{
		// The division is exact because p is built congruent to 1 mod 2q.
		BigInteger pm1oq = p.subtract(BigInteger.ONE).divide(q);
		BigInteger h;
		do {
			BigInteger g;
			do {
				// Rejection sampling: draws with as many bits as p and retries until 1 < g < p.
				g = new BigInteger(p.bitLength(), random);
			} while (!(g.compareTo(p) < 0 && g
				.compareTo(BigInteger.ONE) > 0));
			h = g.modPow(pm1oq, p);
		} while (h.compareTo(BigInteger.ONE) == 0);
		return h;
	}

	private void calcParams(BigInteger p, BigInteger q, BigInteger g)
	{
		try {
			DSAParameterSpec spec = new DSAParameterSpec(p, q, g);
			initParameters(spec);
		} catch (InvalidAlgorithmParameterException e) {
			// should not happen
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The result takes the length of a, so b must be at least as long as a.
	 */
	private byte[] xor(byte[] a, byte[] b)
	{
		byte[] v = new byte[a.length];
		for (int i = 0; i < v.length; i++)
			v[i] = (byte)(a[i] ^ b[i]);
		return v;
	}

	private void generateParams()
	{
		BigInteger two = BigInteger.valueOf(2);
		// seed_size is both the seed length in bits and the bit whose setting fixes q's top bit.
		int seed_size = (keySize == 2048) ? 256 : 160;
		BigInteger N = two.pow(seed_size);
		int iterations = 80;
		String hashname = (keySize == 2048) ? strings[2] : strings[1];
		// For L=1024 with 160-bit blocks, n = 1023/160 = 6 and b = 63; for L=2048, n = 7 and b =
		// 255.
		int n = (keySize - 1) / seed_size;
		int b = (keySize - 1) - (n * seed_size);
		BigInteger twoLm1 = two.pow(keySize - 1);
		BigInteger twoLmbN = two.pow(b);

main:		while (true) {
do_inner:
			while (true) {
				// random seed
				byte[] seed_b = new byte[seed_size / 8];
				random.nextBytes(seed_b);
				BigInteger seed = new BigInteger(1, seed_b);

				MessageDigest hash;
				try {
					hash = MessageDigest.getInstance(hashname,
						strings[0]);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e
						.getMessage());
				} catch (NoSuchProviderException e) {
					throw new RuntimeException(e
						.getMessage());
				}
				hash.update(seed_b, 0, seed_b.length);
				byte[] U = hash.digest();

				// Wraps modulo 2^seed_size, so an all-ones seed yields x = 0.
				BigInteger x = seed.add(BigInteger.ONE).mod(N);

				// q candidate: H(seed) xor H(seed + 1), with lowest and highest bits set
				hash.reset();
				byte[] buf = x.toByteArray();
				hash.update(buf, 0, buf.length);
				U = xor(U, hash.digest());
				BigInteger q = new BigInteger(1, U);
				// Bit 0 makes q odd and the top bit gives it full length before the primality
				// test.
				q = q.setBit(0);
				q = q.setBit(seed_size - 1);

				if (q.isProbablePrime(iterations)) {
					int counter = 0;
					BigInteger offset = two;
					BigInteger p;
					while (true) {
						BigInteger[] W = new BigInteger[n + 1];
						x = seed.add(offset);
						for (int i = 0; i <= n; i++) {
							W[i] = x.add(BigInteger
								.valueOf(i))
								.mod(N);
						}
						BigInteger X = W[0];
						// Packs W[0..n-1] as seed_size-bit blocks, lowest first; W[n] is then cut
						// to b bits, making an (L-1)-bit value that 2^(L-1) lifts to exactly L
						// bits.
						for (int i = 1; i < n; i++) {
							X = X.add(W[i].shiftLeft(
								seed_size * i));
						}
						X = X.add(W[n].mod(twoLmbN)
							.shiftLeft(seed_size * n));
						X = X.add(twoLm1);

						// make p congruent to 1 modulo 2q
						BigInteger c = X.mod(two.multiply(q));

						// Example: X = 100, q = 7, c = 100 mod 14 = 2, p = 100 - 1 = 99, and 99
						// mod 14 = 1.
						p = X.subtract(c.subtract(
							BigInteger.ONE));

						// Subtracting up to 2q-1 can push p below 2^(L-1), so such a candidate is
						// skipped.
						if (p.compareTo(twoLm1) >= 0) {
							if (p.isProbablePrime(
								iterations)) {
								break;
							}
						}

						counter++;
						// After 4096 failed candidates, the current q is abandoned; otherwise the
						// offset advances by n+1 so the next W blocks do not reuse earlier values.
						if (counter != 4 * 1024) {
							offset = offset
								.add(BigInteger
								.valueOf(n))
								.add(BigInteger
								.ONE);

							continue;
						}
						// no p found for this q, start over with a new seed
						break do_inner;
					}
					calcParams(p, q, findGenerator(p, q));
					break main;
				}
			}
			
		}
	}

	static
	{
		String[] mangled = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
		};

		String[] strings0 = new String[mangled.length];
		// Each character is XORed with a mask chosen by its position mod 5, and the result is
		// interned.
		for (int i = 0; i < mangled.length; i++) {
			char[] c = mangled[i].toCharArray();
			for (int j = 0, len = c.length; j < len; ++j) {
				int mask; switch (j % 5) {
				case 0: mask = 0x21; break;
				case 1: mask = 0x18; break;
				case 2: mask = 0x70; break;
				case 3: mask = 0x5d; break;
				default: mask = 0x30; break;
				}
				c[j] = (char)(c[j] ^ mask);
			}
			strings0[i] = new String(c).intern();
		}
		strings = strings0;

		// Each constant is parsed as a hexadecimal number.
		primeP = new BigInteger(strings[16], 16);
		primeQ = new BigInteger(strings[6], 16);
		generatorG = new BigInteger(strings[14], 16);

		primeP768 = new BigInteger(strings[7], 16);
		primeQ768 = new BigInteger(strings[15], 16);
		generatorG768 = new BigInteger(strings[8], 16);
		primeP1024 = new BigInteger(strings[9], 16);
		primeQ1024 = new BigInteger(strings[5], 16);
		generatorG1024 = new BigInteger(strings[10], 16);
		primeP2048 = new BigInteger(strings[11], 16);
		primeQ2048 = new BigInteger(strings[13], 16);
		generatorG2048 = new BigInteger(strings[12], 16);
	}
}
