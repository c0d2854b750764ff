/*
 * Turns one input file into a PKCS#7 signedAndEnvelopedData file: the content is encrypted with
 * 3DES-CBC under a random session key, that key is RSA-encrypted for a partner certificate, and a
 * SHA-1 digest of the plain content is signed by the IC card or replaced by a zero-filled
 * placeholder. The constructor moves the input into the backup directory under a temporary name
 * and prepares the fixed header parts. run then picks the recipient certificate, calls
 * setRecipient and then doSignAndEnvelop, moves the result to the output directory, backs up the
 * input under a timestamped name and may launch an external send command. doSignAndEnvelop streams
 * DER with definite lengths computed up front, so it reads the recipientInfos that setRecipient
 * must have stored first.
 */
package com.welnotix;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.BufferedBlockCipher;
import bc138.crypto.CryptoMethod;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Each instance handles one input file; the constructor moves that file, and run works only from
 * the moved copy in the backup directory.
 */
public class TaskSend implements Runnable {

	Logger logger = null;
	JCICSecurityService mainProgram = null;
	
	/**
	 * Replaced in the constructor by the configured size, which is given in KiB.
	 */
	int fileBufferSize = 5 * 1024;
	
	/**
	 * Generated anew for each instance, so every output file gets its own key and IV; 24 bytes
	 * supply the three DES keys DESede needs.
	 */
	byte[] sessionKey = CryptoMethod.genSessionKey(24); //加密使用的 3DES Key
	byte[] sessionIV  = CryptoMethod.genSessionKey(8); //加密使用的 3DES IV 
	
	/**
	 * Appended to the input name to form jobFile, keeping this job's copy in the backup directory
	 * apart from other files of the same name.
	 */
	String tmpName = CryptoMethod.hexEncode(CryptoMethod.genSessionKey(8)); //處理時使用的暫存檔案名稱
	
	SecuritySet jobSet = null; 
	
	String inputFile = ""; //要處理的輸入檔(含副檔名)
	String taskFile  = ""; //要處理的輸入檔(含路徑, 不含 .p7 副檔名)
	String jobFile  = ""; //處理中的暫存檔名(輸入檔名加暫存名稱, 不含路徑)
	
	String execSendCommand = "";
	String sendNode = "";
		
	boolean useHardwareSign = true; //是否使用 IC 卡做 RSA 簽章
	boolean useHardwareDecrypt = true; //是否使用 IC 卡做 RSA 解密

	public TaskSend(JCICSecurityService main, SecuritySet set, String inputFile) throws Exception {
		mainProgram = main;
		logger = main.getLogger();
		// For example, a configured 5 gives 5120 bytes read and encrypted per loop pass in
		// doSignAndEnvelop.
		fileBufferSize = main.getFileBufferSize() * 1024;
		jobSet = set;
		this.inputFile = inputFile;
		taskFile = takeFileName(jobSet.getInputDir(), inputFile);
		jobFile = inputFile + "." + tmpName;

		File file = new File(taskFile);
		if (!file.exists())
			// 輸入檔不存在
			throw new Exception("檔案不存在 : " + taskFile);
		// The input leaves the input directory before any work starts; if the rename fails the
		// constructor throws, so a TaskSend only exists once its file sits in the backup directory
		// under jobFile.
		File tmpFile = new File(takeFileName(jobSet.getBakDir(), jobFile));
		if (!file.renameTo(tmpFile))
			// 無法把原始檔案更名放至備份目錄
			throw new Exception("檔案尚未備妥" + taskFile);

		// Removes a stale .p7 of the same name left in the input directory.
		File outFile = new File(takeFileName(jobSet.getInputDir(), inputFile) + ".p7");
		if (outFile.exists())
			// 輸出檔已經存在, 先刪除
			outFile.delete();
		
		useHardwareSign = main.getHardwareSign();
		useHardwareDecrypt = main.getHardwareDecrypt();
		if (!useHardwareDecrypt)
			for (int i = 0; i < sessionKey.length; i++) 
				sessionKey[i] = 0; //若不使用硬體加解密 IC 卡, 則先把現產生之 3DES Key 清成 0
		
		/*
		 * signedAndEnvelopedData
		 */
		pkcs7ContentType = PKCSObjectIdentifiers.signedAndEnvelopedData;
		// Version 0 and a one-element SHA-1 digest algorithm set are built once here and written
		// unchanged into the output.
		version = new DERInteger(0);
		AlgorithmIdentifier algIdn = null;
		algIdn = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(algIdn);
		digestAlgorithms = new DERSet(vector);
		// Used later for the certificates field, the signerInfo issuer and serial, and to size the
		// signature.
		signerCert = main.getSignerCertX509();
		
	}
	
	
	/**
	 * Adds a separator only when the path lacks one: "/bak" or "/bak/" with "a.txt" both give
	 * "/bak/a.txt".
	 */
	private String takeFileName(String path, String name) {
		String ret = path;
		if (!ret.endsWith(File.separator))
			ret += File.separator;
		ret += name;
		
		return ret;
	}

	DERObjectIdentifier pkcs7ContentType; //pkcs7
	DERInteger version;
	ASN1Set recipientInfos;
	ASN1Set digestAlgorithms;
	X509CertificateStructure signerCert;
	
	/**
	 * Builds a single KeyTransRecipientInfo holding the RSA-encrypted session key, identified by
	 * the certificate's issuer and serial number, and stores it in recipientInfos; returns false
	 * for a null certificate or a failed RSA encryption, leaving recipientInfos as it was.
	 */
	private boolean setRecipient(X509CertificateStructure x509) {
		String func = this.getClass().getName() + " - setRecipient() ";
		ASN1EncodableVector vector = new ASN1EncodableVector();
		boolean ret = false;
		byte[] enced = null;
		
		if (x509 != null) {
			AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
					new DERNull());
			RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(x509);
			// The false flag marks these as public-key parameters taken from the certificate.
			RSAKeyParameters rsaKey = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(x509.getIssuer(),
					x509.getSerialNumber());
			RecipientIdentifier recipientIdentifier = new RecipientIdentifier(issuerAndSerialNumber.getDERObject());

			logger.debug(func + "加密 RSA Key 憑證序號 : 0x" + CryptoMethod.hexEncode(x509.getSerialNumber().getValue().toByteArray()).toUpperCase());

			logger.debug(func + "加密前 3DES Key 長度 : " + sessionKey.length);

			try {
				enced = CryptoMethod.rsaEncrypt(rsaKey, sessionKey);
			} catch (Exception e) {
				logger.error(func + "RSA 加密錯誤", e);
				return ret;
			}

			logger.debug(func + "加密後  3DES Key : " + CryptoMethod.hexEncode(enced).toUpperCase());

			KeyTransRecipientInfo keyRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier,
					keyEncryptionAlgorithm, new DEROctetString(enced));

			RecipientInfo recipientInfo = new RecipientInfo(keyRecipientInfo);

			vector.add(recipientInfo);
			// Replaces any earlier set; doSignAndEnvelop encodes this field as is, so this call
			// has to succeed before it.
			recipientInfos = new DERSet(vector);
			
			ret = true;
		}

		return ret;
	}

	/**
	 * Writes the whole DER structure to outFile in one pass and returns 1 on success, -1 on an
	 * empty input or any write, encryption or card-signing failure, and 0 when a file is null or
	 * the streams cannot be opened.
	 */
	private int doSignAndEnvelop(File inFile, File outFile) {
		String func = this.getClass().getName() + " - doSignAndEnvelop() ";
		int ret = 0; //1 - 正常, -1 - 錯誤, 0 - 不處理
		FileInputStream fis = null;
		FileOutputStream fos = null;

		long inFileLen = 0, calcEncedLen = 0;
		byte[] signedBuffer;
		SHA1Digest digest = new SHA1Digest();
		byte[] hashed = new byte[digest.getDigestSize()];
		long totalDerLen = 0; 
		
		/*
		 * signedAndEnvelopedData
		 */
		ASN1OctetString encryptedDigest;
		ASN1EncodableVector vector = new ASN1EncodableVector();
		
		// 發生錯誤時跳出此區塊, 仍會關閉已開啟的檔案
		process: if ((inFile != null) && (outFile != null)) {
			inFileLen = inFile.length();
			// An empty input gives -1 without opening either file.
			if (inFileLen != 0) {
				// Padding always adds 1 to 8 bytes: 13 bytes give 13 + (8 - 5) = 16, and 16 bytes
				// give 16 + 8 = 24, matching what the encryption loop writes.
				calcEncedLen = inFileLen + (8 - inFileLen % 8); //內容加密為 DES3 CBC Mode, 加密後長度必為 8 byte 的倍數
				logger.debug(func + "預測內容加密後, 共計長度 : " + calcEncedLen);
				try {
					fis = new FileInputStream(inFile);
					fos = new FileOutputStream(outFile);
				} catch (Exception e) {
					logger.error(func + "開啟檔案 Exception", e);
					ret = 0;
					break process;
				}
							
				
				/*
				 * signedAndEnvelopedData
				 */
										
				byte[] derVersion = version.getDEREncoded();
				logger.debug(func + "version DER 長度 : " + derVersion.length);
				
				byte[] derRecipientInfos = recipientInfos.getDEREncoded();
				logger.debug(func + "recipientInfos DER 長度 : " + derRecipientInfos.length);
				
				byte[] derDigestAlgorithms = digestAlgorithms.getDEREncoded();
				logger.debug(func + "digestAlgorithms DER 長度 : " + derDigestAlgorithms.length);
				
				//encryptedContentInfo
				DERObjectIdentifier encryptedContentType = PKCSObjectIdentifiers.data;
				byte[] derEncryptedContentType = encryptedContentType.getDEREncoded();
				logger.debug(func + "encryptedContentType DER 長度 : " + derEncryptedContentType.length);
				AlgorithmIdentifier contentEncryptionAlgorithm = 
					new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC,new DEROctetString(sessionIV)) ;
				byte[] derContentEncryptionAlgorithm = contentEncryptionAlgorithm.getDEREncoded();
				logger.debug(func + "contentEncryptionAlgorithm DER 長度 : " + derContentEncryptionAlgorithm.length);
				// The ciphertext goes under the implicit [0] tag 0x80; this value counts that
				// element's full size, tag and length bytes included, before any ciphertext
				// exists.
				long encryptedContentLen = DEROutputStream.calcWriteLength(0x80, calcEncedLen); //內容加密後所占結構位元
				long encryptedContentInfoLen = 
					derEncryptedContentType.length + derContentEncryptionAlgorithm.length + encryptedContentLen;
				logger.debug(func + "預測 encryptedContentInfo 共計長度 : " + encryptedContentInfoLen);
				
				//certificates
				vector = new ASN1EncodableVector();
				vector.add(signerCert);
				ASN1Set certificates = new DERSet(vector);
				DERTaggedObject certsTag = new DERTaggedObject(false, 0, certificates);				
				byte[] derCertificates = certsTag.getDEREncoded();
				logger.debug(func + "certificates DER 長度 : " + derCertificates.length);				
							
				//signerInfos
				DERInteger signerInfosVersion = new DERInteger(1);
				IssuerAndSerialNumber signerInfosIssuerAndSerialNumber =
					new IssuerAndSerialNumber(signerCert.getIssuer(), signerCert.getSerialNumber());
				AlgorithmIdentifier signerInfosDigAlgorithm =
					new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
				ASN1Set signerInfosAuthenticatedAttributes = null;
				AlgorithmIdentifier signerInfosDigEncryptionAlgorithm =
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
						
				RSAPublicKeyStructure signerPubKey = CryptoMethod.getX509PublicKey(signerCert);	
				BigInteger modulus = signerPubKey.getModulus();
				// Placeholder signature as long as the signer modulus in bytes, e.g. 256 for a
				// 2048-bit key, so signerInfos can be sized now; the declared outer lengths match
				// the bytes written only if the real signature has this same length.
				signedBuffer = new byte[modulus.bitLength() / 8];
				for (int i=0; i<signedBuffer.length; i++)
					signedBuffer[i] = 0;				
				encryptedDigest = new DEROctetString(signedBuffer);
				SignerInfo signerInfo;
				signerInfo = new SignerInfo(
						signerInfosVersion, //INTEGER
						signerInfosIssuerAndSerialNumber, //IssuerAndSerialNumber
						signerInfosDigAlgorithm, //AlgorithmIdentifier
						signerInfosAuthenticatedAttributes, //AuthenticatedAttributes
						signerInfosDigEncryptionAlgorithm, //AlgorithmIdentifier
						encryptedDigest, //Digest
						null); //UnauthenticatedAttributes

				vector = new ASN1EncodableVector();
				vector.add(signerInfo);
				ASN1Set signerInfos = new DERSet(vector);	
				byte[] derSignerInfos = signerInfos.getDEREncoded();
				logger.debug(func + "signerInfos DER 長度 : " + derSignerInfos.length);	
				
				// The signedAndEnvelopedData body length: the encoded parts plus the wrapped
				// encryptedContentInfo, whose full size depends on the predicted ciphertext
				// length.
				long signedAndEnvelopedDataLen = 
					derVersion.length + derRecipientInfos.length + derDigestAlgorithms.length 
							+ DEROutputStream.calcWriteLength(0x30, encryptedContentInfoLen) + derCertificates.length + derSignerInfos.length;
				logger.debug(func + "signedAndEnvelopedData DER 長度 : " + signedAndEnvelopedDataLen);	
					
				//PKCS7
				byte[] derPkcs7ContentType = pkcs7ContentType.getDEREncoded();
				long pkcs7ContentLen = DEROutputStream.calcWriteLength(0xA0, signedAndEnvelopedDataLen);
				// Outer body size: the content type OID plus the explicit [0] wrapper around the
				// signedAndEnvelopedData SEQUENCE.
				long pkcs7Len = derPkcs7ContentType.length + DEROutputStream.calcWriteLength(0xA0, pkcs7ContentLen);
				logger.debug(func + "pkcs7 DER 內容長度 : " + pkcs7Len);
								
				/*
				Start write to output file
				*/	
				byte[] derBytes;
				try {
					// Headers are written outside-in: outer SEQUENCE, content type, [0], inner
					// SEQUENCE, version, recipientInfos, digestAlgorithms, then the
					// encryptedContentInfo header, so the ciphertext can follow directly.
					fos.write(0x30);
					totalDerLen += 1;

					derBytes = DEROutputStream.writeLength(pkcs7Len);
					fos.write(derBytes);
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}
				totalDerLen += derBytes.length;
				
				// Total file size expected: body plus the tag byte and the length bytes just
				// written; it is only logged.
				long calcPkcs7Len = pkcs7Len + derBytes.length + 1;
				logger.debug(func + "pkcs7 總長度 : " + calcPkcs7Len);
				
				try {
					fos.write(derPkcs7ContentType);
					totalDerLen += derPkcs7ContentType.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}				
				
				try {
					fos.write(0xA0);
					totalDerLen += 1;
					
					derBytes = DEROutputStream.writeLength(pkcs7ContentLen);
					fos.write(derBytes);
					totalDerLen += derBytes.length;	
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}						 
				
				try {
					fos.write(0x30);
					totalDerLen += 1;
					
					derBytes = DEROutputStream.writeLength(signedAndEnvelopedDataLen);
					fos.write(derBytes);
					totalDerLen += derBytes.length;		
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}					
						
				try {
					fos.write(derVersion);
					totalDerLen += derVersion.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}										
								
				try {
					fos.write(derRecipientInfos);
					totalDerLen += derRecipientInfos.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}				
				
				try {
					fos.write(derDigestAlgorithms);
					totalDerLen += derDigestAlgorithms.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}					
				
				try {
					fos.write(0x30);
					totalDerLen += 1;
					
					derBytes = DEROutputStream.writeLength(encryptedContentInfoLen);
					fos.write(derBytes);
					totalDerLen += derBytes.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}		
				
				try {
					fos.write(derEncryptedContentType);
					totalDerLen += derEncryptedContentType.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}															
				
				try {
					fos.write(derContentEncryptionAlgorithm);
					totalDerLen += derContentEncryptionAlgorithm.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}
					
				try {			
					fos.write(0x80);
					totalDerLen += 1;
					
					derBytes = DEROutputStream.writeLength(calcEncedLen);
					fos.write(derBytes);
					totalDerLen += derBytes.length;
						
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}
				
				//進行內容加密 DES3 CBC
				ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(sessionKey), sessionIV);				
				BufferedBlockCipher des3 = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));

				byte [] encIn, encOut;
				encIn = new byte[fileBufferSize];
				encOut = new byte[fileBufferSize];
				// Set for encryption with the instance's session key and IV.
				des3.init(true, desIV);
				
				digest.reset();
				
				int readLen = 0;
				boolean done = false;
				int totalEncedLen = 0, paddingSize;
				logger.debug(func + "來源內容開始加密");
				
				try {
					// Reads until EOF; a read shorter than the buffer is handled as the last chunk
					// and sets done, so EOF then only ends the loop.
					while (true) {
						readLen = fis.read(encIn);
						// Reaching EOF with done still false means the input ended exactly on a
						// buffer boundary, so a whole block of 0x08 bytes is added, as the length
						// prediction assumed.
						if (readLen < 0) {
							if (!done) {
								// The digest covers only the plain content, never the padding
								// bytes.
								digest.doFinal(hashed, 0); //取得未填補前之檔案內容摘要值
								// 最後一個加密區塊要填滿 8 byte, 即使能剛好整除也要填入 8 byte
								for (int i=0; i<8; i++)
									encIn[i] = 0x08; //填入實體長度
								des3.processBytes(encIn, 0, 8, encOut, 0);
								fos.write(encOut, 0, 8);
								totalEncedLen += 8;					
								totalDerLen += 8;
							}
							logger.debug(func + "來源內容加密後, 共計寫入長度 : " + totalEncedLen);
							break;
						}
						// A full buffer is hashed, encrypted and written whole.
						if (readLen == fileBufferSize) {
							//整個 buffer 都是要處理的來源資料
							digest.update(encIn, 0, readLen); //未進行填補前累算資料摘要值
							des3.processBytes(encIn, 0, encIn.length, encOut, 0); //加密內容
							fos.write(encOut); //輸出加密內容
							totalEncedLen += encOut.length; //累算已加密內容之長度
							totalDerLen += encOut.length;
						} else {
							/*不足 buffer 的輸入已經是最後一組內容, 需要做填補動作後再執行加密*/
							if (readLen > 0) {
								// 最後一個加密區塊要填滿 8 byte, 即使能剛好整除也要填入 8 byte
								paddingSize = 8 - (readLen % 8);
								digest.update(encIn, 0, readLen); //利用未進行填補前的資料摘要值
								digest.doFinal(hashed, 0); //取得未填補前之檔案內容摘要值
								
								// Padding bytes carry the padding count: readLen 13 gets three
								// bytes of 3 for 16 bytes in total, and readLen 16 gets eight
								// bytes of 8.
								for (int i=0; i<paddingSize; i++)
									encIn[readLen + i] = (byte)paddingSize;
								// Encrypts the chunk and its padding together, which the length
								// prediction also counted.
								des3.processBytes(encIn, 0, readLen + paddingSize, encOut, 0);
								fos.write(encOut, 0, readLen + paddingSize);
								totalEncedLen += (readLen + paddingSize); //累算已加密內容之長度
								totalDerLen += (readLen + paddingSize);
								done = true;
							}
						}
					}
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}
				
				// Certificates follow the encrypted content, as in the precomputed body length.
				try {
					fos.write(derCertificates);
					totalDerLen += derCertificates.length;
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}					
				
				byte[] signedRet = null;
				// The card signs the SHA-1 value; a null result gives -1 and leaves a partial
				// output that run deletes.
				if (useHardwareSign) {
					signedRet = mainProgram.onCardService(true, hashed, null, null); //送交 IC 卡 RSA 簽章
					if (signedRet == null) {
						logger.error(func + "IC 卡簽章失敗");
						ret = -1;
						break process;
					}
					encryptedDigest = new DEROctetString(signedRet);
				} else
					encryptedDigest = new DEROctetString(signedBuffer);

				// Rebuilt with the actual signature in place of the placeholder used for sizing.
				signerInfo = new SignerInfo(
						signerInfosVersion, //INTEGER
						signerInfosIssuerAndSerialNumber, //IssuerAndSerialNumber
						signerInfosDigAlgorithm, //AlgorithmIdentifier
						signerInfosAuthenticatedAttributes, //AuthenticatedAttributes
						signerInfosDigEncryptionAlgorithm, //AlgorithmIdentifier
						encryptedDigest, //Digest
						null); //UnauthenticatedAttributes

				vector = new ASN1EncodableVector();
				vector.add(signerInfo);
				signerInfos = new DERSet(vector);	
				derSignerInfos = signerInfos.getDEREncoded();
				try {
					fos.write(derSignerInfos);
				} catch (Exception e) {
					logger.error(func + "File I/O Exception", e);
					ret = -1;
					break process;
				}
				totalDerLen += derSignerInfos.length;
				ret = 1;
				
			} else
				ret = -1;
		}
		// Runs after every exit from the labelled block, whether it completed or broke out.
		try {
			if (fis != null)
				fis.close();
		} catch (Exception fe) {
			logger.error(func + "fis.close!", fe);
		}
		try {
			if (fos != null)
				fos.close();
		} catch (Exception oe) {
			logger.error(func + "fos.close!", oe);
		}
		
		return ret;
	}

	
	boolean finished = false;
	
	/**
	 * Lets a caller poll whether run has reached its last step.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Works from the backup copy made by the constructor, writes the .p7 in the backup directory
	 * and moves it to the output directory only on success.
	 */
	public void run() {
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMMddHHmmss");
		String func = this.getClass().getName() + " - run() ";
		String tempFileIn = null; //未進行簽章加密檔案
		String tempFileOut = null; //簽章加密後檔, 為原始檔案名稱後加 .p7, 移交 IC 卡簽章後再做下一步處理前仍存放於此
		String sendFileBak = null; //簽章加密動作後之檔名
		Calendar now = Calendar.getInstance();
						
		int state = -1; // 1 : 成功, -1 : 失敗, 0 : 未做任何動作
		
		// With the card not ready nothing is touched: the input stays under its temporary name and
		// no output is made.
		if (!mainProgram.onQueryIcCardReady()) {
			logger.error(func + "IC 卡服務已經中斷, 請重新啟動服務");
		} else {
			
			tempFileIn = takeFileName(jobSet.getBakDir(), jobFile); //未進行簽章加密檔案
			tempFileOut = takeFileName(jobSet.getBakDir(), inputFile + ".p7"); //加密簽章後之檔案
			File outFile = new File(tempFileOut);
			if (outFile.exists())
				outFile.delete();
			
			File inFile = new File(tempFileIn);
			if (inFile.exists()) {
				// 檔案如果存在
				Vector partnerCerts = mainProgram.getPartnerCerts();
				X509CertificateStructure recipientX509 = null;
				// Takes the first partner certificate whose CN equals the configured CN exactly;
				// with no match recipientX509 stays null and setRecipient fails.
				for(int i=0; i<partnerCerts.size(); i++) {
					X509CertificateStructure thisCert = (X509CertificateStructure)partnerCerts.get(i);
					String thisCN = CryptoMethod.getX509CN(thisCert);
					if (thisCN.compareTo(jobSet.getCertCN()) == 0) {
						recipientX509 = thisCert;
						break;
					}
				}				
				if (!setRecipient(recipientX509)) { 
					// 指定的收方憑證不存在
					logger.error(func + "收方憑證不存在!");
				} else {
					try {
						state = doSignAndEnvelop(inFile, outFile);
						if (state == 1) {
							long oFileLen = outFile.length();
							logger.info(func + "輸出檔案長度 : " + oFileLen);
							// An output shorter than its input is treated as a failed encryption.
							if (oFileLen < inFile.length()) {
								logger.info(func + "輸出檔案長度小於輸入檔案長度(" + inFile.length() + "), 加密失敗");
								state = -1;
							}
						}
					} catch (Exception e) {
						state = -1;
						logger.error(func + "處理加密簽章Exception!", e);
					}
					String sendFileOut = null; //簽章加密後檔名
					
					switch (state) {
					case 1:
						// 處理完成
						sendFileOut = takeFileName(jobSet.getOutDir(), inputFile + ".p7");
						File fileOut = new File(sendFileOut);
						if (fileOut.exists())
							fileOut.delete();
						// A failed move into the output directory turns the result into -1, which
						// adds the .error suffix to the backup and skips sending.
						if (!outFile.renameTo(fileOut))
							state = -1;				
						else
							logger.info(func + "處理檔案 : " + taskFile + " - 加密簽章完成");
						break;
					default:
						// 處理不成功
						if (outFile.exists())
							outFile.delete();
						logger.error(func + "處理檔案 : " + taskFile + " - 加密簽章失敗, 原檔案進行備份, 不再執行加密簽章");
						break;
					}

					// State 0, streams that could not be opened, leaves the input in the backup
					// directory under its temporary name.
					if (state != 0) {
						// 存檔或複製並非未處理狀態 - state != 0
						sendFileBak = takeFileName(jobSet.getBakDir(), inputFile + "."
								+ sdf.format(now.getTime()));
						if (state < 0)
							sendFileBak += ".error";
						File bakFile = new File(sendFileBak);
						logger.debug(func + "檔案 : " + taskFile + " - 儲存備份至 " + sendFileBak);
						if (!inFile.renameTo(bakFile))
							logger.error(func + "處理檔案 : " + taskFile + " - 輸入檔案備份失敗");
						execSendCommand = mainProgram.getExecSendCommand();
						sendNode = jobSet.getNode();
						// The send command runs only after success and only when both the command
						// and the node are non-empty.
						if ((state == 1) && (execSendCommand.length() > 0) && (sendNode.length() > 0)) {
							Runtime rt = Runtime.getRuntime();
							String cmd = execSendCommand + " " + sendNode + " " + inputFile + ".p7";
							// 檔名作為單一參數傳遞, 避免檔名中的空白被拆成多個參數
							String[] cmdParts = (execSendCommand + " " + sendNode).trim().split("\\s+");
							String[] cmdArray = new String[cmdParts.length + 1];
							System.arraycopy(cmdParts, 0, cmdArray, 0, cmdParts.length);
							cmdArray[cmdParts.length] = inputFile + ".p7";
							logger.debug(func + "執行外部指令 : " + cmd);
							try {
								// Starts the process and does not wait for it or check its exit
								// status.
								rt.exec(cmdArray);
							} catch (Exception e) {
								logger.error(func + "執行外部指令 Exception", e);
							}
						} 
					}
				}
			} else {
				logger.error(func + "檔案 : " + tempFileIn + ", 檔案已經不存在");
			}
		}
		// Set as the last step of run, including the paths that only logged an error.
		finished = true;
	}	
}
