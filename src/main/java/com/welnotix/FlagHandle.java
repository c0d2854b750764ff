/*
 * Holds integer option codes for PKCS#7 and PKCS#1 signing, hashing and ciphering. Within each
 * pair, the zero value is the default and the other value is a single bit.
 */
package com.welnotix;

public class FlagHandle {
	/**
	 * Three PKCS#7 defaults share the value 0, so they cannot be told apart in a combined value.
	 */
	public static final int PKCS7_SIGN_FLAG_ATTACH_SIGNER_CERT = 0;
	public static final int PKCS7_SIGN_FLAG_ATTACH_MESSAGE = 0;
	/**
	 * The non-zero PKCS#7 bits 1024, 2048, 4096 and 8192 do not overlap, so DETACH_MESSAGE plus
	 * ADD_TIME_STAMP gives 9216.
	 */
	public static final int PKCS7_SIGN_FLAG_DETACH_MESSAGE = 1024;
	
	public static final int PKCS7_SIGN_FLAG_PLAIN_TEXT_UNICODE = 0;
	public static final int PKCS7_SIGN_FLAG_PLAIN_TEXT_ANSI = 2048;
	
	public static final int PKCS7_SIGN_FLAG_SHA1_RSA = 0;
	public static final int PKCS7_SIGN_FLAG_MD5_RSA = 4096;
	
	public static final int PKCS7_SIGN_FLAG_NO_TIME_STAMP = 0;
	public static final int PKCS7_SIGN_FLAG_ADD_TIME_STAMP = 8192;
	
	public static final int PKCS1_SIGN_HEX_OUT = 0;
	public static final int PKCS1_SIGN_B64_OUT = 0x100;
	
	public static final int PKCS1_SIGN_FLAG_PLAIN_TEXT_UNICODE = 0;
	public static final int PKCS1_SIGN_FLAG_PLAIN_TEXT_ANSI = 2048;
	
	public static final int PKCS1_SIGN_FLAG_SHA1_RSA = 0;
	public static final int PKCS1_SIGN_FLAG_MD5_RSA = 4096;
	public static final int PKCS1_SIGN_FLAG_EKEY_HASH = 8192;
	
	public static final int PKCS1_SIGN_DEFAULT_OUT = 0;
	public static final int PKCS1_SIGN_REVERSE_OUT = 16384;
	
	/**
	 * The hash algorithms are counted 0-4 rather than being bits. They stay below 16, so SHA256
	 * with ANSI text and Base64 output sums to 3 + 16 + 256 = 275.
	 */
	public static final int HASH_ALGOR = 0;
	public static final int HASH_ALGOR_MD5 = 1;
	public static final int HASH_ALGOR_SHA1 = 2;
	public static final int HASH_ALGOR_SHA256 = 3;
	public static final int HASH_ALGOR_SHA512 = 4;
	
	public static final int HASH_PLAIN_TEXT_UTF8 = 0;
	public static final int HASH_PLAIN_TEXT_ANSI = 16;
	
	public static final int CIPHER_PLAIN_TEXT_UTF8 = 0;
	public static final int CIPHER_PLAIN_TEXT_ANSI = 16;
	
	public static final int HASH_HEX_OUT = 0;
	public static final int HASH_B64_OUT = 0x100;
	
	/**
	 * The cipher algorithms are plain selectors as well.
	 */
	public static final int CIPHER_ALGOR_DES3_CBC = 0;
	public static final int CIPHER_ALGOR_DES_CBC = 1;
}
