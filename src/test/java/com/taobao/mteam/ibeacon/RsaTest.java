/*
 * Round-trips text and a raw 16-byte block through Rsa with a freshly generated 1024-bit key. It
 * covers both the hex string form and the reversed byte form.
 */
package com.taobao.mteam.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

public class RsaTest {
	@Test
	public void textAndBytesComeBackAfterARoundTrip() {
		SecureRandom random = new SecureRandom();
		BigInteger p = BigInteger.probablePrime(512, random);
		BigInteger q = BigInteger.probablePrime(512, random);
		BigInteger n = p.multiply(q);
		BigInteger e = BigInteger.valueOf(65537);
		// The private exponent is the inverse of 65537 modulo (p−1)(q−1), so modPow with e and
		// then d returns the input.
		BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));

		String cipher = Rsa.encrypt("iBeacon 2da00be6", e, n);
		assertEquals("iBeacon 2da00be6", Rsa.decrypt(cipher, d, n));
		// The string cipher is hexadecimal, since its value parsed in base 16 decrypts to the same
		// text.
		assertEquals("iBeacon 2da00be6", Rsa.decrypt(new BigInteger(cipher, 16), d, n));
		// Input that is not hex gives an empty string, not an exception.
		assertEquals("", Rsa.decrypt("not hex", d, n));
		assertEquals("Café 咖啡", Rsa.decrypt(Rsa.encrypt("Café 咖啡", e, n), d, n));

		// a 16-byte block, least significant byte first, as the byte form reads and returns it
		byte[] block = new byte[16];
		random.nextBytes(block);
		// A nonzero most significant byte keeps the decrypted number 16 bytes long, so it comes
		// back at the block's full length.
		block[15] = 1;
		BigInteger c = new BigInteger(Rsa.byteReverse(block)).modPow(e, n);
		byte[] big = c.toByteArray();
		byte[] little = new byte[big.length];
		for (int i = 0; i < big.length; i++) {
			little[i] = big[big.length - 1 - i];
		}
		assertArrayEquals(block, Rsa.decrypt(Rsa.byteReverse(little), d, n));
		// byteReverse reverses the bytes and puts a zero in front, so the result, read as a
		// BigInteger, is never negative.
		assertArrayEquals(new byte[] { 0, 2, 1 }, Rsa.byteReverse(new byte[] { 1, 2 }));
	}
}
