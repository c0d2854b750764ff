/*
 * Writes and reads PKCS#7 SignedAndEnvelopedData files as a stream of DER elements, with 3DES-CBC
 * for the content, RSA for the content key and SHA-1 for the signature. setRecipient and
 * setSignerCertificate prepare the recipient entry, key, IV and signer before doSignAndEnvelop.
 * doSignAndEnvelop works out every enclosing length in advance, streams the padded ciphertext,
 * then appends the certificate and a SignerInfo whose signature comes from the main service's card
 * call. doDecryptAndVerify walks the same layout with a small hand-written tag/length/value
 * reader, decrypts while hashing, then checks the signature and the signer's certificate chain.
 * Key, IV and the ASN.1 parts live in instance fields shared by both directions, so an instance
 * keeps the state of its last operation.
 */
package com.welnotix;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERConstructedSequence;
import org.bouncycastle.asn1.DERConstructedSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.asn1.DERVisibleString;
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

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SignAndEnvelopParser {

	/**
	 * Static but assigned in every constructor, so all instances log through the logger of the
	 * most recently constructed one.
	 */
	static Logger logger = null;
	JCICSecurityService mainProgram = null;
	/**
	 * Chunk size in bytes for file reads and cipher buffers; the constructor always replaces it
	 * with a multiple of 1024, and so of the 8-byte 3DES block.
	 */
	int allocSize = 5120;
	
    /**
     * On the signing side these hold the values to be written. doDecryptAndVerify overwrites them
     * with what it parses from the input.
     */
    DERObjectIdentifier pkcs7ContentType;
    DERInteger version;
    ASN1Set recipientInfos; 
    ASN1Set digestAlgorithms;
	X509CertificateStructure signerCert;
	/**
	 * 24-byte 3DES key and 8-byte CBC IV. setRecipient keeps the caller's arrays here for
	 * encryption, and decryption replaces them with fresh copies taken from the file.
	 */
	byte[] desKey;
	byte[] desIV;
	
	
	/**
	 * fileIoSize is in kilobytes. For example, 16 gives a 16384-byte buffer, and anything below 5
	 * becomes 5120. The digest algorithm set is fixed to one SHA-1 entry with NULL parameters, and
	 * the outer version to 0.
	 */
	public SignAndEnvelopParser(JCICSecurityService main, int fileIoSize)
	{
		String func = getClass().getName() + " - " + "SignAndEnvelopParser() ";
		mainProgram = main;
		logger = main.getLogger();
		
		if(fileIoSize < 5)
		{
			fileIoSize = 5;
		}
		allocSize = fileIoSize * 1024;
		
		ASN1EncodableVector v = new ASN1EncodableVector();
	    //SignedAndEnvelopedData
		// (1.2.840.113549.1.7.4)
	    this.pkcs7ContentType = PKCSObjectIdentifiers.signedAndEnvelopedData;
	    this.version = new DERInteger(0);

	    AlgorithmIdentifier algIdn = null;
	    algIdn = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
	    v.add(algIdn);
	    this.digestAlgorithms = new DERSet(v);
	}


	/**
	 * Builds the only recipient entry. desKey is RSA-encrypted under the public key in x509, and
	 * the certificate is identified by issuer and serial number. Each call replaces recipientInfos
	 * and the stored key and IV. This must run before doSignAndEnvelop, which encodes
	 * recipientInfos and encrypts with desKey and desIV.
	 */
	public void setRecipient(X509CertificateStructure x509, byte[] desKey, byte[] desIV) throws Exception
	{
		String func = getClass().getName() + " - " + "setRecipient() ";
		this.desKey = desKey;
		this.desIV = desIV;

		ASN1EncodableVector v = new ASN1EncodableVector();
	    AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
	    // The RSA modulus and exponent from the certificate form a public (non-private) key
	    // parameter set for encrypting the content key.
	    RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(x509);
	    RSAKeyParameters rsaKey = new  RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
	    // The issuer/serial pair is what the decrypt side reads back; it hands the serial to the
	    // card service to pick the matching private key.
	    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(x509.getIssuer(), x509.getSerialNumber());
	    RecipientIdentifier recipientIdentifier = new RecipientIdentifier(issuerAndSerialNumber.getDERObject());
	    logger.debug(func + "加密 RSA Key 憑證序號 : 0x" + CryptoMethod.hexEncode(x509.getSerialNumber().getValue().toByteArray()).toUpperCase());

	    byte[] enced = CryptoMethod.rsaEncrypt(rsaKey, desKey);
	    logger.debug(func + "加密後  3DES Key : " + CryptoMethod.hexEncode(enced).toUpperCase());
	    KeyTransRecipientInfo keyRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier, keyEncryptionAlgorithm, new DEROctetString(enced));
	    RecipientInfo recipientInfo = new RecipientInfo(keyRecipientInfo);
	    v.add(recipientInfo);
	    // A DER set with a single KeyTransRecipientInfo; the unused parameter func and the earlier
	    // vector are local only.
	    this.recipientInfos = new DERSet(v);
	}
	
	/**
	 * The signer certificate is used three ways: it is the single entry of the certificates field,
	 * it supplies the SignerInfo issuer and serial, and its modulus size fixes the length reserved
	 * for the signature.
	 */
	public void setSignerCertificate(X509CertificateStructure x509) throws Exception
	{
	    this.signerCert =  x509;
	}

	/**
	 * Returns 1 when the content decrypted and the signature and certificate chain checked out. It
	 * returns 0 when the card is not ready, a file is null, the files cannot be opened, or the
	 * encryptedContentInfo header cannot be read. Any other format, key or signature failure gives
	 * -1. outFile receives the plaintext as it is decrypted, before the signature is checked.
	 */
	public int doDecryptAndVerify(File inFile, File outFile)
	{

    	String func = getClass().getName() + " - " + "doDecryptAndVerify() ";
		int ret = 0;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		long inFileLen = 0;

	    // SHA-1 yields 20 bytes. hashed is filled only when the final ciphertext block has been
	    // processed.
	    SHA1Digest digest = new SHA1Digest();
	    byte[] hashed = new byte[digest.getDigestSize()];

	    int derLength = 0;

		// The card must be ready because the content key can only be recovered through
		// mainProgram.onCardService.
		if(!mainProgram.onQueryIcCardReady())
		{
			logger.error(func +"IC 卡尚未備妥, 請重新啟動服務");
			return 0;
		}

		// *************** 讀取檔案 ***************//
		if(inFile == null || outFile == null)
		{
			return 0;
		}
		
		// An empty input is rejected before any file is opened, so no output file is created in
		// that case.
		inFileLen = inFile.length();
		if(inFileLen == 0)
		{
			return -1;
		}
		
		// 開啟檔案後, 不論成功或失敗皆於結束前關閉檔案
		try
		{
			try {
				fis = new FileInputStream(inFile);
			    fos = new FileOutputStream(outFile);
			} catch (Exception e) {
				logger.error(func + "開啟檔案 Exception" , e);
				return 0;
			}
			
			// Read : 0 
			try{
				// 取出 ContentInfo TAG
				int pkcs7Tag = readTag(fis);
				// The parser reads one header at a time straight from the stream without buffering
				// the file. Each tag check therefore depends on the previous reads having consumed
				// exactly the preceding bytes. 0x30 is a constructed SEQUENCE.
				if(pkcs7Tag != 0x30)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 PKCS7, 無法執行解密驗章!");
					return ret;
				}
				
				// 取出 ContentInfo Length
				derLength = readLength(fis);
			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}

			// Read : 1 
			try{
				// readObject consumes a whole tag/length/value. The OID is compared through its
				// dotted string form.
				this.pkcs7ContentType = DERObjectIdentifier.getInstance(readObject(fis));
				if(this.pkcs7ContentType.getId().compareTo(PKCSObjectIdentifiers.signedAndEnvelopedData.getId()) != 0)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 PKCS7-SignedAndEnvelopedData, 無法執行解密驗章!");
					return ret;
				}
				// 取出 content TAG
				int pkcs7Tag = readTag(fis);
				// 0xA0 is the context-specific constructed [0] that wraps the ContentInfo content.
				if(pkcs7Tag != 0xA0)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 PKCS7 DER 編碼錯誤, 無法執行解密驗章!");
					return ret;
				}
				
				// 取出 content Length
				derLength = readLength(fis);
				logger.debug(func + "PKCS7.content length = " + derLength);
			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}
			
			// Read : 3 
			ASN1Set certificates = null;
			ASN1Set signerInfos = null;

			try{
				// 取出 SignedAndEnvelopedData TAG
				int pkcs7Tag = readTag(fis);
				// Only the header of the inner SEQUENCE is consumed here; its fields are then read
				// one by one in their fixed order.
				if(pkcs7Tag != 0x30)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					return ret;
				}
				// 取出 SignedAndEnvelopedData Length
				derLength = readLength(fis);
				logger.debug(func + "SignedAndEnvelopedData length = " + derLength);
			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}
		    
			byte[] recipientSerial = null;
			try
			{
				// The SignedAndEnvelopedData version must be exactly 0, the same value the
				// constructor uses for writing.
				this.version = DERInteger.getInstance(readObject(fis));
				if(this.version.getValue().compareTo(BigInteger.ZERO) != 0)
				{ 
					ret = -1;
					logger.error(func+ "SignedAndEnvelopedData-Version 錯誤, 無法執行解密驗章!");
					return ret;
				}

				// Only the first RecipientInfo is used, and it must be a key-transport entry; any
				// other kind makes the cast throw, which is caught as -1.
				this.recipientInfos = ASN1Set.getInstance(readObject(fis));
				RecipientInfo recipientInfo = RecipientInfo.getInstance(this.recipientInfos.getObjectAt(0));
				KeyTransRecipientInfo keyRecipientInfo = (KeyTransRecipientInfo)recipientInfo.getInfo();
				IssuerAndSerialNumber issuerSerial = IssuerAndSerialNumber.getInstance(keyRecipientInfo.getRecipientIdentifier().getId().getDERObject());
				// BigInteger.toByteArray gives big-endian two's-complement bytes, so a serial with
				// its top bit set carries a leading zero byte. setRecipient logs the same form.
				byte[] certSerial = issuerSerial.getCertificateSerialNumber().getValue().toByteArray();
				if(certSerial == null)
				{ 
					ret = -1;
					logger.error(func+ "SignedAndEnvelopedData.recipientInfos.issuerAndSerialNumber 錯誤, 無法執行解密驗章!");
					return ret;
				}
				recipientSerial = new byte[certSerial.length];
				System.arraycopy(certSerial, 0, recipientSerial, 0, certSerial.length);
				logger.debug(func +"解密 RSA Key 憑證序號 : 0x" + CryptoMethod.hexEncode(recipientSerial).toUpperCase());
				byte[] recipientKey = keyRecipientInfo.getEncryptedKey().getOctets();
				logger.debug(func +"解密前 3DES Key  : 0x" + CryptoMethod.hexEncode(recipientKey).toUpperCase());

				// 解密
				byte[] decedKey = mainProgram.onCardService(false, null, recipientKey, certSerial);

				// The card service is called with the sign flag false, no hash, the RSA-encrypted
				// key and the recipient serial. Its result is taken as the plain key and must be
				// exactly 24 bytes, i.e. three 8-byte DES keys for DESede.
				if(decedKey == null)
				{				
					ret = -1;
					logger.error(func+ "RSA 解密失敗, 無法執行解密驗章!");
					return ret;
				}

				if(decedKey.length != 24)
				{				
					ret = -1;
					logger.error(func+ "RSA 解密失敗, 無法執行解密驗章!");
					return ret;
				}
				// The key is copied into a new field array so later use does not depend on the
				// array the card service returned.
				this.desKey = new byte[24];
				System.arraycopy(decedKey, 0, this.desKey, 0, decedKey.length);
			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}


			// ******* Digest Algorithms *****//
			try
			{
				// Only the first digest algorithm is checked, and it must be SHA-1, because the
				// verification below hashes with SHA1Digest.
				this.digestAlgorithms = ASN1Set.getInstance(readObject(fis));
				AlgorithmIdentifier digestAlgorithm = AlgorithmIdentifier.getInstance(this.digestAlgorithms.getObjectAt(0)); 
				if(digestAlgorithm.getObjectId().getId().compareTo(OIWObjectIdentifiers.idSHA1.getId()) != 0)
				{
					ret = -1;	
					logger.error(func+ "不支援的摘要值演算法(" + digestAlgorithm.getObjectId().getId() +"), 無法執行解密驗章!");
					return ret;	
				}

			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}


			// *** EncryptedContentInfo ***//
			try{
				// 取出 encryptedContentInfo 長度
				int pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0x30)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					return ret;
				}
				derLength = readLength(fis);
				logger.debug(func + "encryptedContentInfo length = " + derLength);
			}
			catch(Exception e) {
				// Unlike the neighbouring blocks, a failure while reading this header returns 0
				// rather than -1.
				logger.error(func + "讀取檔案 Exception" , e);
				return 0;
			}
			
			
			int totalEncedLen = 0;
			try
			{
				// The encrypted content type must be plain data, matching what doSignAndEnvelop
				// writes.
				DERObjectIdentifier encryptedContentType = DERObjectIdentifier.getInstance(this.readObject(fis));
				if(!encryptedContentType.equals(PKCSObjectIdentifiers.data))
				{
					ret = -1;
					logger.error(func+ "encryptedContentInfo-contentType 錯誤, 無法執行解密驗章!");
					return ret;
				}

				AlgorithmIdentifier encryptedContentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(this.readObject(fis));

				// Only DES-EDE3-CBC is accepted. Its parameters carry the IV.
				if(encryptedContentEncryptionAlgorithm.getObjectId().getId().compareTo(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) != 0)
				{
					ret = -1;
					logger.error(func+ "encryptedContentInfo-EncryptionAlgorithm(" + encryptedContentEncryptionAlgorithm.getObjectId().getId() + ") 無法支援, 無法執行解密驗章!");
					return ret;
				}

				// The parameters must be an OCTET STRING of exactly 8 bytes, the DES block size.
				// Any other ASN.1 type fails the cast and ends as -1 through the catch.
				DEROctetString derIV = (DEROctetString)encryptedContentEncryptionAlgorithm.getParameters();
				if(derIV.getOctets().length != 8)
				{
					ret = -1;
					logger.error(func+ "encryptedContentInfo-EncryptionAlgorithm.Parameters 錯誤, 無法執行解密驗章!");
					return ret;	
				}

				this.desIV = new byte[8];
				System.arraycopy(derIV.getOctets(), 0, this.desIV, 0, 8);

				logger.debug(func + "recipientInfo.SerialNumber = 0x" +  CryptoMethod.hexEncode(recipientSerial));
				logger.debug(func + "解密 desIV = 0x" +  CryptoMethod.hexEncode(desIV));
				
				// 取出 encryptedContent 長度
				int pkcs7Tag = readTag(fis);
				// 0x80 is a primitive implicit [0], so the raw ciphertext follows directly.
				// totalEncedLen is its byte count and drives the read loop below.
				if(pkcs7Tag != 0x80)
				{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					return ret;
				}
				totalEncedLen = readLength(fis);
				logger.debug(func + "encryptedContent length = " + totalEncedLen);
			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}
				
			boolean done = false;
			// This local desIV is the cipher parameter object and shadows the field; this.desIV is
			// the 8-byte IV read above.
			ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(desKey), this.desIV); 
		    BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine())); 
			byte[] decIn = new byte[allocSize];
			byte[] decOut = new byte[allocSize];
		    // false selects decryption mode. The digest is reset so it covers only the plaintext
		    // written in this call.
		    des.init(false, desIV); 
		    digest.reset();
		    
			int readLen = 0;
			try
			{
				boolean fail = false;
				while(true)
				{
					// While more than one buffer of ciphertext remains, a full buffer is read. The
					// remainder is read in the final pass. For example, with allocSize 5120 and
					// 12000 ciphertext bytes, the passes read 5120, 5120 and then the last 1760.
					if(totalEncedLen > allocSize) // 未到最後一個 block 
					{
						readLen = fis.read(decIn);
						int len = des.processBytes(decIn, 0, readLen, decOut, 0);
						fos.write(decOut, 0, len);
						digest.update(decOut, 0, len);
						totalEncedLen -= readLen;
					}
					else // 到最後一個 block
					{
						readLen = fis.read(decIn, 0, totalEncedLen);
		
						// 解密
						int len = des.processBytes(decIn, 0, readLen, decOut, 0);
			
						// 解密最後一個 Byte 長度
						byte last = decOut[len-1];
						// The last output byte is read as the pad count and that many bytes are
						// dropped before writing and hashing. A value of 4 removes the final four
						// bytes. The hash is finished here, so hashed covers exactly the bytes
						// written to outFile.
						if(last >= 0 && last <= 8)
						{
							len -= last;
							fos.write(decOut, 0, len);
							digest.update(decOut, 0, len);

							digest.doFinal(hashed, 0);
							totalEncedLen -= readLen;
						}
						else
						{
							logger.error(func + "檔案解密失敗, 加密演算法錯誤!");   				
							ret = -1;
							fail = true; 
						}
						
					    // On a pad value outside 0..8 the method returns without finishing the
					    // hash or reading the signer data.
					    if(fail) return ret;

						break;
					}
				}
			} catch (Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}
			
			try
			{
				// 取得下一個 OBJECT
				boolean fail = false;
				BigInteger signerSerial = null;
				DERObject derObject = null;
				// After the ciphertext, every tagged object is read. A [0] is taken as the
				// certificates, and other tag numbers are skipped. The first untagged object ends
				// the loop and must be the signerInfos set. buildObject gives the [0] either a
				// single inner object or a sequence of them.
				while(true)
				{
					derObject = readObject(fis);
					if(derObject instanceof DERTaggedObject)
					{
						DERTaggedObject tagged = (DERTaggedObject)derObject;
						if(tagged.getTagNo() == 0)
						{
							certificates = ASN1Set.getInstance(tagged, false);
						}
					}
					else
					{
						signerInfos = (ASN1Set)derObject;
						break;
					}
				}

				// Verification needs a certificates field. If none was read, certificates is null
				// and the resulting exception is caught as -1.
				int certCount = certificates.size();
				X509CertificateStructure[] certs = new X509CertificateStructure[certCount];
				for(int i=0; i<certCount; i++) 
				{
					certs[i] = X509CertificateStructure.getInstance(certificates.getObjectAt(i));
				}
		
				// Only the first SignerInfo is checked. The signer's certificate is looked up
				// purely by serial number among the embedded certificates.
				SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
				IssuerAndSerialNumber signerIAS = signerInfo.getIssuerAndSerialNumber();
				signerSerial = signerIAS.getCertificateSerialNumber().getValue();
				byte[] bytesSignerSerial = signerSerial.toByteArray();
				logger.debug(func + "簽章憑證序號 : ox" + CryptoMethod.hexEncode(bytesSignerSerial).toUpperCase());
		
				ASN1OctetString signerEncryptedDigest = signerInfo.getEncryptedDigest();
				byte[] bytesSign = signerEncryptedDigest.getOctets();
				logger.debug(func + "簽章值 : ox" + CryptoMethod.hexEncode(bytesSign).toUpperCase());
			
				byte[] rsaDeced = null;
				// 尋找相同憑證序號之 X509CertificateStructure
				int i=0;
				for(i=0; i<certCount; i++) 
				{
					// Certificates whose serial differs from the signer's are skipped; the first
					// match decides the result and the loop always breaks after it.
					BigInteger thisSerial = certs[i].getSerialNumber().getValue();
					if(thisSerial.compareTo(signerSerial) != 0)
					{
						continue;
					}

					// 解簽章
				    RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(certs[i]);
				    RSAKeyParameters rsaKey = new  RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
					// Applying the signer's public RSA key to the signature recovers the signed
					// block, which matchesDigest then compares with the computed hash.
					rsaDeced = CryptoMethod.rsaDecrypt(rsaKey, bytesSign);
					if(rsaDeced == null)
					{
						logger.error(func + "簽章值驗證失敗!");
						ret = -1;
						fail = true; 
						break;
					}

					// matchesDigest accepts the bare hash, a SHA-1 DigestInfo, or either wrapped
					// in a PKCS#1 type-1 block, so signatures made over the raw 20-byte hash also
					// verify.
					logger.debug(func + "摘要值 : " + CryptoMethod.hexEncode(hashed));
					logger.debug(func + "解簽值 : " + CryptoMethod.hexEncode(rsaDeced));
			
					// 確認驗簽數值
					// 比對解簽值 (PKCS#1 區塊與 DigestInfo) 與摘要值
					if(!matchesDigest(rsaDeced, hashed))
					{
						logger.error(func + "簽章值驗證失敗!");
						ret = -1;
						fail = true; 
					}
			
					if(fail) break;
			
					logger.debug(func + "簽章值驗證成功!");
							
					// A valid signature is not enough. The certificate must also pass the main
					// service's chain and CRL check, which signals success with 0.
					ret = mainProgram.onVerifyCertChainAndCRL(certs[i]);
					if(ret != 0)
					{				
						logger.error(func + "憑證鏈驗章及 CRL失敗, 這個憑證不受信任!");
						ret = -1;
						fail = true; 
						break;
					}
					break;
				}

				// i equals certCount only when the loop ran to the end without a break, meaning no
				// embedded certificate carried the signer's serial.
				if(!fail && i >= certCount)
				{
					logger.error(func + "簽章值驗證失敗!");
					ret = -1;
					fail = true;
				}
							
			    if(fail) return ret;
			    
				// 1 is reached only after the signature matched and the chain check returned 0.
				ret = 1;

			}
			catch(Exception e) {
				logger.error(func + "讀取檔案 Exception" , e);
				return -1;
			}
			
			return ret;
		}
		finally
		{
			// Each stream is closed in its own try, so a failing close of one does not skip the
			// other. The output file is left with whatever had been written, even when the method
			// returns -1.
			try{
				if(fis != null)
					fis.close();
			}
			catch(Exception e)
			{
				logger.error(func + "fis.close!",  e);
			}

			try{
				if(fos != null)
					fos.close();
			}
			catch(Exception e)
			{
				logger.error(func + "fos.close!",  e);
			}
		}
	}


	/**
	 * setRecipient and setSignerCertificate must have been called first, because recipientInfos,
	 * desKey, desIV and signerCert are used unchecked. The method returns 0 for a null file, -1
	 * for an empty input or a failed card signature, and 1 on success. I/O and encoding errors
	 * propagate as exceptions after the streams are closed.
	 */
	public int doSignAndEnvelop(File inFile, File outFile) throws Exception
	{
    	String func = getClass().getName() + " - " + "doSignAndEnvelop() ";
		int ret = 0;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		long inFileLen = 0;
	    SHA1Digest digest = new SHA1Digest();
	    byte[] hashed = new byte[digest.getDigestSize()];
	    long totalDerLen = 0;
	    long calcEncedLen = 0;
	    long calcDerLen = 0;

		// *************** 讀取檔案 ***************//
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		if(inFile == null || outFile == null)
		{
			return 0;
		}
		
		inFileLen = inFile.length();
		if(inFileLen == 0)
		{
			return -1;
		}
		
	    // This predicts the padded ciphertext size, because the length header is written before
	    // encryption. Padding always adds 1 to 8 bytes: 100 bytes become 104, and 96 bytes become
	    // 104 through a full pad block. The encryption loop must produce exactly this many bytes.
	    calcEncedLen = inFileLen + (8- (inFileLen % 8));
	    logger.debug(func + "預測內容加密後, 共計長度 : " + calcEncedLen);
	    
	    try
	    {
	    fis = new FileInputStream(inFile);
	    fos = new FileOutputStream(outFile);
	    
	    //// outer
	    // version
	    byte[] derVersion = this.version.getDEREncoded();
	    logger.debug(func + "version DER 長度 : " + derVersion.length);
	    
	    // recipientInfos
	    byte[] derRecipientInfos = this.recipientInfos.getDEREncoded();
	    logger.debug(func + "recipientInfos DER 長度 : " + derRecipientInfos.length);
	    
	    // digestAlgorithms
	    byte[] derDigestAlgorithms = this.digestAlgorithms.getDEREncoded();
	    logger.debug(func + "digestAlgorithms DER 長度 : " + derDigestAlgorithms.length);

	    /// inner
	    DERObjectIdentifier encryptedContentType = PKCSObjectIdentifiers.data;
		byte[] derEncryptedContentType = encryptedContentType.getDEREncoded();
	    logger.debug(func + "encryptedContentType DER 長度 : " + derEncryptedContentType.length);
		
		// The IV goes into the algorithm parameters as an OCTET STRING, which is the form
		// doDecryptAndVerify expects when it reads it back.
		AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC,new DEROctetString(this.desIV));
		byte[] 	derContentEncryptionAlgorithm = contentEncryptionAlgorithm.getDEREncoded();
	    logger.debug(func + "contentEncryptionAlgorithm DER 長度 : " + derContentEncryptionAlgorithm.length);
		
		// encryptedContent
		long encryptedContentLen = DEROutputStream.calcWriteLength(0x80, calcEncedLen);
		
		// DEROutputStream.calcWriteLength is used here as the full encoded size of an element with
		// the given tag and content length. This sum is therefore the content length of the
		// encryptedContentInfo SEQUENCE.
		long encryptedContentInfoLen = derEncryptedContentType.length + derContentEncryptionAlgorithm.length + encryptedContentLen; 
		logger.debug(func + "預測 encryptedContentInfo 共計長度 : " + encryptedContentInfoLen);
		
		//// inner2
		v = new ASN1EncodableVector();
		// The certificates field holds only the signer certificate and is tagged [0] implicitly
		// (explicit flag false).
		v.add(this.signerCert);
		ASN1Set certificates = new DERSet(v);
		
		DERTaggedObject certsTag = new DERTaggedObject(false, 0, certificates);
		byte[] derCertificates = certsTag.getDEREncoded();
	    logger.debug(func + "certificates DER 長度 : " + derCertificates.length);
	    
	    //// inner3
	    // SignerInfos
	    DERInteger version = new DERInteger(1);
	    // The local version (1) is the SignerInfo version and shadows the field, which stays at
	    // the outer version 0.
	    IssuerAndSerialNumber signerInfosIssuerAndSerialNumber = new IssuerAndSerialNumber(this.signerCert.getIssuer(), this.signerCert.getSerialNumber());
	    
	    AlgorithmIdentifier signerInfosDigAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
	    // With no authenticated attributes, the card signs the SHA-1 of the plaintext content
	    // directly.
	    ASN1Set signerInfosAuthenticatedAttributes = null;
	    AlgorithmIdentifier signerInfosDigEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
	    RSAPublicKeyStructure signerPubKey = CryptoMethod.getX509PublicKey(this.signerCert);
	    BigInteger bi = signerPubKey.getModulus();
	    // A zero-filled placeholder of the modulus size lets the SignerInfo be encoded now for its
	    // length. A 2048-bit modulus gives 256 bytes. The precomputed lengths hold only if the
	    // card later returns a signature of this same length.
	    byte[] signedBuffer = new byte[bi.bitLength()/8];
	    for(int i=0; i<signedBuffer.length; i++)
	    {
	    	signedBuffer[i] = 0;
	    }
	    ASN1OctetString encryptedDigest = new DEROctetString(signedBuffer);
	    SignerInfo signerInfo = new SignerInfo(version, signerInfosIssuerAndSerialNumber, signerInfosDigAlgorithm, signerInfosAuthenticatedAttributes, signerInfosDigEncryptionAlgorithm, encryptedDigest, null);
		v = new ASN1EncodableVector();
		v.add(signerInfo);
		ASN1Set signerInfos = new DERSet(v);
		byte[] derSignerInfos = signerInfos.getDEREncoded();
	    logger.debug(func + "signerInfos DER 長度 : " + derSignerInfos.length);


		// This sums the content of the SignedAndEnvelopedData SEQUENCE in the order written below:
		// version, recipientInfos, digestAlgorithms, the encryptedContentInfo element,
		// certificates and signerInfos.
		long calcSignedAndEnvelopedDataLen =  derVersion.length + derRecipientInfos.length + derDigestAlgorithms.length + DEROutputStream.calcWriteLength(0x30, encryptedContentInfoLen) + derCertificates.length + derSignerInfos.length; 
		long signedAndEnvelopedDataLen = calcSignedAndEnvelopedDataLen;
		logger.debug(func + "signedAndEnvelopedData DER 長度 : " + signedAndEnvelopedDataLen);
	    
	    // pkcs7.length
	    byte[] derPkcs7ContentType = this.pkcs7ContentType.getDEREncoded();
	    
	    // pkcs7ContentLen is the full size of the SignedAndEnvelopedData SEQUENCE, i.e. the
	    // content of the [0] wrapper. pkcs7Len adds the content-type OID and that wrapper to give
	    // the ContentInfo content length.
	    long pkcs7ContentLen = DEROutputStream.calcWriteLength(0xA0, signedAndEnvelopedDataLen);
		long pkcs7Len = derPkcs7ContentType.length + DEROutputStream.calcWriteLength(0xA0, pkcs7ContentLen); 
		logger.debug(func + "pkcs7 DER 內容長度 : " + pkcs7Len);
		
		// 先寫入 PKCS7
		fos.write(0x30); // TAG
		// totalDerLen is a running count of bytes written, kept alongside each write.
		++totalDerLen;
		byte[] derBytes = DEROutputStream.writeLength(pkcs7Len);
		fos.write(derBytes); // LEN
		totalDerLen += derBytes.length;
		
		// The whole file size is the content plus the length octets plus one tag byte. It is only
		// logged.
		long calcPkcs7Len = pkcs7Len + derBytes.length + 1;
		logger.debug(func + "pkcs7 總長度 : " + calcPkcs7Len);
		
		fos.write(derPkcs7ContentType);
		totalDerLen += derPkcs7ContentType.length;
		
		// 0xA0 is the explicit [0] around the ContentInfo content, with the length computed above.
		fos.write(0xA0);
		++totalDerLen;
		derBytes = DEROutputStream.writeLength(pkcs7ContentLen);
		fos.write(derBytes);
		totalDerLen += derBytes.length;


		fos.write(0x30);
		++totalDerLen;
		derBytes = DEROutputStream.writeLength(signedAndEnvelopedDataLen);
		fos.write(derBytes);
		totalDerLen += derBytes.length;

		fos.write(derVersion);
		totalDerLen += derVersion.length;
		
		fos.write(derRecipientInfos);
		totalDerLen += derRecipientInfos.length;
		
		fos.write(derDigestAlgorithms);
		totalDerLen += derDigestAlgorithms.length;

		// The encryptedContentInfo SEQUENCE header is written with the predicted length, so it
		// goes out before any ciphertext exists.
		fos.write(0x30);
		++totalDerLen;
		derBytes = DEROutputStream.writeLength(encryptedContentInfoLen);
		fos.write(derBytes);
		totalDerLen += derBytes.length;

		fos.write(derEncryptedContentType);
		totalDerLen += derEncryptedContentType.length;
		
		fos.write(derContentEncryptionAlgorithm);
		totalDerLen += derContentEncryptionAlgorithm.length;

		// The implicit primitive [0] for the ciphertext is written with calcEncedLen, so the raw
		// encrypted bytes can follow straight after it.
		fos.write(0x80);
		++totalDerLen;
		derBytes = DEROutputStream.writeLength(calcEncedLen);
		fos.write(derBytes);
		totalDerLen += derBytes.length;
	    
	    ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(this.desKey), this.desIV); 
	    BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine())); 
		byte[] encIn = new byte[allocSize];
		byte[] encOut = new byte[allocSize];
	    // true selects encryption mode. The digest is reset so it covers only the plaintext read
	    // in this call.
	    des.init(true, desIV); 
	    digest.reset();

		int readLen = 0;
		boolean done = false;
			
		int totalEncedLen = 0;
		logger.debug(func + "來源內容開始加密");
		while(true)
		{
			// At end of input, done is still false only when every read filled the buffer. In that
			// case the size is a multiple of 8, and a whole block of eight 0x08 bytes is encrypted
			// and the hash finished. For a 10240-byte input with 5120-byte buffers, this adds the
			// final 8 bytes predicted by calcEncedLen.
			if((readLen = fis.read(encIn)) < 0)
			{
				if(!done)
				{
					// 結束補位
					digest.doFinal(hashed, 0);
					
					for(int i=0; i<8; i++)
					{
						encIn[i] = (byte)8;
					}
					des.processBytes(encIn, 0, 8, encOut, 0);
					fos.write(encOut, 0, 8);
					totalEncedLen += 8;
					totalDerLen += 8;
				}
				logger.debug(func + "來源內容加密後, 共計寫入長度 : " + totalEncedLen);
				break;  // EOF
			}

			// A full read is hashed, encrypted and written as a whole buffer; allocSize is a
			// multiple of 8, so no padding is needed mid-stream.
			if(readLen == allocSize) // 整個 BLOCK
			{
				// 加密後寫入檔案
				digest.update(encIn, 0, readLen);
				des.processBytes(encIn, 0, encIn.length, encOut, 0);
				fos.write(encOut); 
				totalEncedLen +=encOut.length;
				totalDerLen +=encOut.length;
			}
			else if(readLen > 0) // 結束後的 BLOCK
			{
				// A short read is the last data, so padding is added. For example, 1763 bytes
				// leave 3 over a multiple of 8, so five bytes of 0x05 are added and 1768 bytes are
				// encrypted. Because allocSize is a multiple of 8 and readLen is below it, the
				// padded length never exceeds the buffer.
				int padBytes = 8- (readLen % 8); // 補滿 8 Byte 

				digest.update(encIn, 0, readLen);
				digest.doFinal(hashed, 0);
				
				
				for(int i=0; i<padBytes; i++)
				{
					encIn[readLen+i] = (byte)padBytes;
				}
			    des.processBytes(encIn, 0, readLen+padBytes, encOut, 0); 
			    fos.write(encOut, 0, readLen+padBytes); 
				totalEncedLen += readLen+padBytes;
				totalDerLen += readLen+padBytes;
				// done stops the EOF branch from adding a second pad block and finishing the hash
				// a second time.
				done = true;
			}
		}

		
		// 呼叫智慧卡簽章
		byte[] signedRet = mainProgram.onCardService(true, hashed, null, null);
		// The card service is called with the sign flag true and the 20-byte hash. On null the
		// method returns -1 without appending certificates or signerInfos, so the file is left
		// shorter than its header lengths.
		if(signedRet == null)
		{
			logger.error(func + "IC 卡簽章失敗");
			ret = -1;
		}
		else
		{
			///////////////////////
			// 加入 CERT
			fos.write(derCertificates);
			totalDerLen += derCertificates.length;

			// SignerInfo
			encryptedDigest = new DEROctetString(signedRet);
			// The SignerInfo is rebuilt with the same fields as the placeholder and only the real
			// signature changed, so its encoding keeps the size counted in the headers when the
			// signature length matches.
			signerInfo = new SignerInfo(version, signerInfosIssuerAndSerialNumber, signerInfosDigAlgorithm, signerInfosAuthenticatedAttributes, signerInfosDigEncryptionAlgorithm, encryptedDigest, null);
			v = new ASN1EncodableVector();
			v.add(signerInfo);
			signerInfos = new DERSet(v);
			derSignerInfos = signerInfos.getDEREncoded();
			fos.write(derSignerInfos);
			totalDerLen += derSignerInfos.length;

			ret = 1;
		}
		
	    }
	    finally
	    {
		// Both streams are closed whether the method returns normally or throws, each in its own
		// try so one failing close does not skip the other.
		try{
			if(fis != null)
				fis.close();
			}
			catch(Exception e)
			{
				logger.error(func + "fis.close!",  e);
			}

			try{
				if(fos != null)
					fos.close();
			}
			catch(Exception e)
			{
				logger.error(func + "fos.close!",  e);
			}
	    }
			return ret;
	}

    
///////////////////////////////////////////////////////////////////// Sub ///////////////////////////////////////////////////////////////    

    private boolean matchesDigest(byte[] block, byte[] hash)
    {
        // Returns false on null input. Otherwise it checks, in turn, the bare hash, the DER
        // DigestInfo (SHA-1 AlgorithmIdentifier plus the hash as an OCTET STRING), and then a
        // PKCS#1 type-1 block holding either of them.
        if (block == null || hash == null)
        {
            return false;
        }
        // For a 20-byte SHA-1 hash this DigestInfo is 35 bytes: a 30 21 header, an 11-byte
        // algorithm sequence and a 22-byte OCTET STRING.
        DERConstructedSequence seq = new DERConstructedSequence();
        seq.addObject(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull()));
        seq.addObject(new DEROctetString(hash));
        byte[] digestInfo = seq.getDEREncoded();

        if (Arrays.equals(block, hash) || (digestInfo != null && Arrays.equals(block, digestInfo)))
        {
            return true;
        }

        // The expected layout is 00 01, then at least eight FF bytes, then 00, then the payload.
        // The leading 00 is optional, so a block that lost its top zero byte is still parsed.
        int p = 0;
        if (p < block.length && block[p] == 0)
        {
            p++;
        }
        if (p >= block.length || block[p] != 1)
        {
            return false;
        }
        p++;
        int start = p;
        while (p < block.length && block[p] == (byte)0xFF)
        {
            p++;
        }
        // The padding must have at least eight 0xFF bytes, and a 00 separator must follow it. A
        // 128-byte block carrying a 35-byte DigestInfo has 90 FF bytes.
        if (p - start < 8 || p >= block.length || block[p] != 0)
        {
            return false;
        }
        p++;
        // Everything after the separator is the payload, which must equal the hash or the
        // DigestInfo exactly, with no trailing bytes.
        byte[] content = new byte[block.length - p];
        System.arraycopy(block, p, content, 0, content.length);
        return Arrays.equals(content, hash) || (digestInfo != null && Arrays.equals(content, digestInfo));
    }
    
    protected int readTag(
    	    InputStream in)
    	    throws IOException
    	{
    	    // Only single-byte tags are handled here, so a tag with high tag number form is
    	    // returned as its first byte only. At end of stream the result is -1.
    	    return in.read();
    	}
    
	    protected int readLength(
	                    InputStream in)
	        throws IOException
	    {
	        // This reads a DER length. A short form below 0x80 is the length itself. In long form,
	        // the low 7 bits give the number of length bytes, up to 4. For example, 82 01 2C reads
	        // two bytes and gives 0x012C = 300.
	        int length = in.read();
	
	        if (length < 0)    // EOF
	        {
	            throw new IOException("EOF found when length expected");
	        }
	
	        // 0x80 returns -1. Callers in this class use the result as a byte count for the
	        // following value.
	        if (length == 0x80)
	        {
	            return -1;      // indefinite-length encoding
	        }
	
	        if (length >127)
	        {
	            int size = length & 0x7f;
	
	            if (size > 4)
	            {
	                throw new IOException("DER length more than 4 bytes");
	            }
	
	            length = 0;
	            for (int i = 0; i < size; i++)
	            {
	                int next = in.read();
	
	                if (next < 0)
	                {
	                    throw new IOException("EOF found reading length");
	                }
	
	                // Four bytes can exceed the int range, which shows up as a negative value and
	                // is rejected just below.
	                length = (length << 8) + next;
	            }
	
	            if (length < 0)
	            {
	                throw new IOException("corrupted stream - negative length found");
	            }
	        }
	
	        return length;
	    }

	    protected void readValue(
	            InputStream    in,
	            byte[]        bytes)
	        throws IOException
	    {
	        // This fills the whole array, looping because a single read may return fewer bytes
	        // than requested. End of stream before the array is full throws EOFException.
	        int left = bytes.length;
	
	        if (left == 0)
	        {
	            // make sure zero length objects make it through
	            return;
	        }
	
	        while (left > 0)
	        {
	            int l = in.read(bytes, bytes.length - left, left);
	
	            if (l < 0)
	            {
	                throw new EOFException("unexpected end of stream");
	            }
	
	            left -= l;
	        }
	    }
	
	    protected DERObject buildObject(
	            int                     tag,
	            byte[]                bytes)
	        throws IOException
	    {
	        // This builds an object from the tag byte and the value bytes already read. Universal
	        // tags map to their DER types, and context-specific tags become tagged objects.
	        switch (tag)
	        {
	        case 0x05: // NULL
	            // A NULL yields a Java null, so callers receive null rather than a DERNull for
	            // this tag.
	            return null;
	        case 0x31: // SET
	        {
	            // Children are read until the library stream signals EOFException, which is the
	            // normal end of the set's content, not an error.
	            ByteArrayInputStream    bIn = new ByteArrayInputStream(bytes);
	            DERInputStream          dIn = new DERInputStream(bIn);
	            ASN1EncodableVector            v = new ASN1EncodableVector();
	            DERObject              obj;
	            try {
	                while (true)
	                {
	                    obj = dIn.readObject();
	                    v.add(obj);
	                }
	            }
	            catch (EOFException ex)
	            {
	                return new DERConstructedSet(v);
	            }
	        }
	        case 0x30: // SEQUENCE
	        {
	            // Works the same way as the SET case, collecting children until EOFException marks
	            // the end of the content.
	            ByteArrayInputStream    bIn = new ByteArrayInputStream(bytes);
	            DERInputStream          dIn = new DERInputStream(bIn);
	            DERConstructedSequence                seq = new DERConstructedSequence();
	            DERObject              obj;
	            try {
	                while (true)
	                {
	                    obj = dIn.readObject();
	                    seq.addObject(obj);
	                }
	            }
	            catch (EOFException ex)
	            {
	                return seq;
	            }
	        }
	        case 0x06: // OBJECT IDENTIFIER
	        {
	            return readDER(tag, bytes);
	        }
	        case 0x01: // BOOLEAN
	        {
	            return new DERBoolean(bytes);
	        }
	        case 0x02: // INTEGER
	        {
	            return new DERInteger(bytes);
	        }
	        case 0x0a: // ENUMERATED
	        {
	            return new DEREnumerated(bytes);
	        }
	        case 0x0c: // UTF8String
	        {
	            return readDER(tag, bytes);
	        }
	        case 0x13: // PrintableString
	        {
	            return new DERPrintableString(bytes);
	        }
	        case 0x14: // T61String
	        {
	            return new DERT61String(bytes);
	        }
	        case 0x16: // IA5String
	        {
	            return new DERIA5String(bytes);
	        }
	        case 0x17: // UTCTime
	        {
	            return readDER(tag, bytes);
	        }
	        case 0x18: // GeneralizedTime
	        {
	            return readDER(tag, bytes);
	        }
	        case 0x1a: // VisibleString
	        {
	            return new DERVisibleString(bytes);
	        }
	        case 0x1b: // GeneralString
	        {
	            return new DERGeneralString(bytes);
	        }
	        case 0x1c: // UniversalString
	        {
	            return new DERUniversalString(bytes);
	        }
	        case 0x1e: // BMPString
	        {
	            return new DERBMPString(bytes);
	        }
 	        case 0x04: // OCTET STRING
	            {
	                return new DEROctetString(bytes);
	            }
	        case 0x03: // BIT STRING
	        {
	            // The first content byte of a BIT STRING is the count of unused bits in the last
	            // byte; the rest is the bit data.
	            int first = (int)bytes[0];
	            byte[] data = new byte[bytes.length - 1];

	            System.arraycopy(bytes, 1, data, 0, bytes.length - 1);

	            return new DERBitString(data, first);
	        }
	        default:
	        {
	            // The 0x80 bit marks a context-specific tag. The low five bits give the tag
	            // number, and 0x20 marks constructed content. For example, 0xA0 is constructed [0]
	            // and 0x80 is primitive [0].
	            if ((tag & 0x80) != 0) // TAGGED
	            {
		            // Tag numbers of 31 and above need more tag bytes, which readTag does not
		            // read, so they are rejected.
		            if ((tag & 0x1f) == 0x1f)
		            {
		                throw new IOException("unsupported high tag encountered");
		            }
		            // Empty content becomes an implicit tag around DERNull when primitive, or
		            // around an empty sequence when constructed.
		            if (bytes.length == 0)                // empty tag
	                {
	    	            if ((tag & 0x20) == 0) // not CONSTRUCTED
	                    {
	                        return new DERTaggedObject(false, tag & 0x1f, new DERNull());
	                    }
	    	            return new DERTaggedObject(false, tag & 0x1f, new DERConstructedSequence());
	                }

		            // Primitive content cannot be parsed further, so its raw bytes are kept as an
		            // OCTET STRING under an implicit tag.
		            if ((tag & 0x20) == 0)
		            {
		            	return new DERTaggedObject(false, tag & 0x1f, new DEROctetString(bytes));
		            }
		            ByteArrayInputStream aIn = new ByteArrayInputStream(bytes);
		            DERInputStream         dIn = new DERInputStream(aIn);
		            DEREncodable               obj = dIn.readObject();
		            // 僅含單一物件
		            if (dIn.available() == 0)
		            {
		            	// When the content held exactly one object, it is returned as an explicit
		            	// tag around that object.
		            	return new DERTaggedObject(tag & 0x1f, obj);
		            }

		            // Several inner objects are gathered into a sequence under an implicit tag,
		            // read until EOFException ends the content.
		            DERConstructedSequence         v = new DERConstructedSequence();
		            v.addObject(obj);
		            try {
		                while (true)
		                {
		                	obj = dIn.readObject();
		                	v.addObject(obj);
		                }
		            } 
		            catch (EOFException ex)
		            {	
		    	          return new DERTaggedObject(false, tag & 0x1f, v);
		            }
	            }
	
	            // Any other universal tag is kept as an unknown tag with its raw bytes, so parsing
	            // can continue past it.
	            return new DERUnknownTag(tag, bytes);
	        }
	        }
	    }
	
	    // the library builds these types only through its parser
	    private DERObject readDER(
	            int                     tag,
	            byte[]                bytes)
	        throws IOException
	    {
	        // This rebuilds a complete encoding of tag, length octets and value so the library
	        // parser can produce the object. A 9-byte value under tag 0x06 becomes 11 bytes: 06 09
	        // followed by the value.
	        byte[] length = DEROutputStream.writeLength(bytes.length);
	        byte[] der = new byte[1 + length.length + bytes.length];
	        der[0] = (byte)tag;
	        System.arraycopy(length, 0, der, 1, length.length);
	        System.arraycopy(bytes, 0, der, 1 + length.length, bytes.length);
	        return new ASN1InputStream(der).readObject();
	    }
	    protected DERObject readObject(
	                    InputStream    in)
	        throws IOException
	    {
	        // Reads one complete element from the stream. End of stream at the tag position raises
	        // EOFException, which callers here treat as a read failure.
	        int tag = readTag(in);
	        if (tag == -1)
	        {
	            throw new EOFException();
	        }
	
	        //
	        // calculate length
	        //
	        int length = readLength(in);
	        // The value is read in full into memory. This is used only for the header fields and
	        // the trailing certificates and signer infos, never for the ciphertext.
	        byte[]            bytes = new byte[length];
	
	        readValue(in, bytes);
	
	        return buildObject(tag, bytes);
	    }

}
