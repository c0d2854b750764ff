package com.welnotix.pkcs11.intf.jni;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * STAND-IN for the IC card reader's JNI library (the device is not rebuilt).
 * The card is the PKCS#12 file named by the system property card.p12, its
 * password is the C7 PIN; a file removed or changed since Login is a card
 * that stopped answering. Every call returns 0 on success, else a non-zero
 * code with GetErrorMsg() saying why.
 */
public class lib {

	private String errorMsg = "";
	private PrivateKey key = null;
	private X509Certificate cert = null;
	private X509Certificate selected = null;
	private byte[] pkcs1Data = null;
	private byte[] desKey = null;
	private long insertedAt = 0;

	private int fail(int code, String msg) {
		errorMsg = msg;
		return code;
	}

	private int ok() {
		errorMsg = "";
		return 0;
	}

	private File cardFile() {
		String name = System.getProperty("card.p12");
		return name == null ? null : new File(name);
	}

	private boolean sameCard() {
		File card = cardFile();
		return key != null && card != null && card.isFile() && card.lastModified() == insertedAt;
	}

	public String GetErrorMsg() {
		return errorMsg;
	}

	public int SetTokenType(int type) {
		return ok();
	}

	public int GetCardStatus() {
		File card = cardFile();
		if (card == null || !card.isFile()) {
			return fail(1, "讀卡機內沒有 IC 卡");
		}
		return ok();
	}

	public int GetCardType() {
		return GetCardStatus();
	}

	public int Login(String c7Pin, String c9Pin) {
		if (GetCardStatus() != 0) {
			return 1;
		}
		try (FileInputStream in = new FileInputStream(cardFile())) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, c7Pin.toCharArray());
			insertedAt = cardFile().lastModified();
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (store.isKeyEntry(alias)) {
					key = (PrivateKey) store.getKey(alias, c7Pin.toCharArray());
					cert = (X509Certificate) store.getCertificate(alias);
					return ok();
				}
			}
			return fail(3, "IC 卡內沒有金鑰");
		} catch (Exception e) {
			return fail(2, "PIN 碼錯誤 : " + e.getMessage());
		}
	}

	public int Logout() {
		key = null;
		cert = null;
		selected = null;
		return ok();
	}

	public int SelectCert(int type) {
		if (cert == null) {
			return fail(4, "IC 卡尚未登入");
		}
		selected = cert;
		return ok();
	}

	public String GetSelectedCertB64() {
		try {
			return Base64.getEncoder().encodeToString(selected.getEncoded());
		} catch (Exception e) {
			errorMsg = "沒有選定的憑證";
			return "";
		}
	}

	/** PKCS#1 v1.5 signature over the SHA-1 DigestInfo of hash. */
	public int SignHash(byte[] hash) {
		if (!sameCard()) {
			return fail(9, "IC 卡沒有回應");
		}
		if (hash == null || hash.length != 20) {
			return fail(5, "無法簽章");
		}
		try {
			byte[] prefix = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
			byte[] digestInfo = new byte[prefix.length + hash.length];
			System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
			System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);
			Signature signer = Signature.getInstance("NONEwithRSA");
			signer.initSign(key);
			signer.update(digestInfo);
			pkcs1Data = signer.sign();
			return ok();
		} catch (Exception e) {
			return fail(6, "簽章失敗 : " + e.getMessage());
		}
	}

	public byte[] GetPKCS1Data() {
		return pkcs1Data;
	}

	public int Decrypt3DESKey(byte[] encryptedKey, byte[] certSerial) {
		if (!sameCard() || selected == null) {
			return fail(9, "IC 卡沒有回應");
		}
		if (certSerial == null || !new BigInteger(certSerial).equals(selected.getSerialNumber())) {
			return fail(7, "憑證序號不符");
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			desKey = cipher.doFinal(encryptedKey);
			return ok();
		} catch (Exception e) {
			return fail(8, "解密失敗 : " + e.getMessage());
		}
	}

	public byte[] Get3DESKey() {
		return desKey;
	}
}
