/*
 * Textbook RSA on strings and byte arrays with caller-supplied keys. encrypt reads the string's
 * bytes as a base-256 number, least significant byte first, raises it to e mod n and returns hex.
 * The decrypt methods raise to d mod n and peel base-256 digits off the low end, so the byte order
 * matches encrypt. Any exception gives "" or null instead of propagating.
 */
package com.taobao.mteam.ibeacon;

import java.math.BigInteger;

public class Rsa {
	/**
	 * Division by 256 repeats until the value is zero (bitCount is 0 only for zero). Each
	 * remainder becomes one char, e.g. 0x4241 gives 'A' then 'B', so trailing zero bytes of the
	 * message are not recovered.
	 */
	public static String decrypt(BigInteger dtInteger,BigInteger d, BigInteger n) {
		try {
			BigInteger[] temp;

			BigInteger mtInteger = dtInteger.modPow(d, n);
			StringBuilder sb = new StringBuilder();
			BigInteger perbyte = new BigInteger("256");
			int remainder;
	        while (mtInteger.bitCount() > 0) {
	            temp = mtInteger.divideAndRemainder(perbyte);
	            mtInteger = temp[0];
	            remainder = temp[1].intValue();
	            sb.append((char) remainder);
	        }
			// The bytes are decoded with the charset that encrypt's getBytes used.
			return new String(sb.toString().getBytes("ISO-8859-1"));
		} catch (Exception e) {
			// Any failure, such as a non-positive modulus making modPow throw, yields an empty
			// string.
			return "";
		}
	}
	public static String decrypt(String dt,BigInteger d, BigInteger n) {
		try {
			// The input must be hex, as produced by encrypt's toString(16); other text throws and
			// returns "".
			BigInteger dtInteger = new BigInteger(dt, 16);
			return decrypt(dtInteger,d,n);
		} catch (Exception e) {
			return "";
		}
	}

	public static String encrypt(String mt, BigInteger e, BigInteger n) {
		try {
			// Each byte is a digit from 0 to 255.
			byte[] bytes = mt.getBytes();
			BigInteger mtInteger = new BigInteger("0");
			BigInteger perbyte = new BigInteger("256");
			BigInteger placeholder = new BigInteger("1");
			// Example: "AB" is bytes 0x41, 0x42, giving 0x41 + 0x42*256 = 0x4241. The round trip
			// only holds while this integer stays below n.
			for (int i = 0; i < bytes.length; i++) {
				mtInteger = mtInteger.add(BigInteger.valueOf(bytes[i] & 0xff).multiply(placeholder));
				placeholder = placeholder.multiply(perbyte);
			}

			BigInteger result = mtInteger.modPow(e, n);
			return result.toString(16);
		} catch (Exception exception) {
			return "";
		}
	}
	/**
	 * dt is read as a signed big-endian two's-complement number, which is why byteReverse adds a
	 * leading zero. The result is always 16 bytes, low byte first; unused slots stay zero, and any
	 * digits beyond 16 bytes are dropped.
	 */
	public static byte[] decrypt(byte[] dt, BigInteger d, BigInteger n) {
		try {
			BigInteger dtInteger = new BigInteger(dt);
			BigInteger mtInteger = dtInteger.modPow(d, n);
	        byte[] ret = new byte[16];
			BigInteger perbyte = new BigInteger("256");
			BigInteger[] temp;
			int remainder;
	        for (int i = 0; mtInteger.bitCount() > 0 && i < 16; i++) {
	            temp = mtInteger.divideAndRemainder(perbyte);
	            mtInteger = temp[0];
	            remainder = temp[1].intValue();
	            ret[i] = (byte) remainder;
	        }
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Reverses byte order and prepends a zero, e.g. {1,2,3} becomes {0,3,2,1}. The zero byte keeps
	 * new BigInteger(byte[]) from reading the value as negative.
	 */
	public static byte[] byteReverse(byte[] origByte) {
		byte[] ret = new byte[origByte.length + 1];
		ret[0] = 0;
		for (int i = 1; i <= origByte.length; i++) {
			ret[i] = origByte[origByte.length - i];
		}
		return ret;
	}
}
