/*
 * Receives one incoming file for a job and, for ".p7" files, decrypts a PKCS#7
 * SignedAndEnvelopedData envelope and verifies its signature. The constructor first moves the file
 * from the input directory into the backup directory under a random temporary name. run() then
 * either backs the file up unchanged or calls doDecryptAndVerify. That method reads the envelope
 * field by field straight from the file stream using readTag, readLength and readObject, so the
 * fields must be consumed in encoding order. While it decrypts with 3DES-CBC it writes the
 * plaintext to a temporary file and hashes it with SHA-1, then checks the RSA signature,
 * certificate chain and sender CN. The session key and IV, the content lengths and the finished
 * flag are fields shared between these steps.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class TaskRecv implements Runnable
{
	Logger logger = null;
	JCICSecurityService mainProgram = null;
	
	/**
	 * Chunk size in bytes for reading and decrypting the encrypted content. The constructor
	 * replaces this default with the configured size times 1024.
	 */
	int fileBufferSize = 5120;		// P7 Envelope Reader's buffer size

	/**
	 * Filled with the 24-byte key unwrapped by the card service. It is written only when hardware
	 * decryption is on.
	 */
	byte [] sessionKey = new byte[24];	// 3DES SessionKey (use P7 Reader)
	/**
	 * Filled from the 8-byte parameter of the des-EDE3-CBC algorithm identifier before decryption
	 * starts.
	 */
	byte [] sessionIV = new byte[8];		// 3DES IV (use P7 Reader)


	/**
	 * Random suffix that makes the temporary job file name unique for this task instance.
	 */
	String tmpName = CryptoMethod.hexEncode(CryptoMethod.genSessionKey(8));

	SecuritySet jobSet = null;
	String inputFile = "";
	String taskFile = "";
	String jobFile = "";
	String execRecvCommand = "";
	String recvNode = "";
	String acceptCN = "";
	boolean useHardwareSign = true;
	boolean useHardwareDecrypt = true;

    DERObjectIdentifier pkcs7ContentType;
    DERInteger version;
    ASN1Set recipientInfos;
    ASN1Set digestAlgorithms;
    X509CertificateStructure signerCert;
    
	/**
	 * Throws if the task file is missing or cannot be moved into the backup directory. The task is
	 * then never created, and the file is left where it was.
	 */
	public TaskRecv(JCICSecurityService main, SecuritySet set, String inputFile) throws Exception	{
		mainProgram = main;
		logger = main.getLogger();
		fileBufferSize = main.getFileBufferSize() * 1024 ;
		jobSet = set;
		this.inputFile = inputFile;
		this.taskFile = takeFileName(jobSet.getInputDir(), inputFile);
		// The temporary name used in the backup directory, for example "data.p7" plus a dot plus
		// tmpName. run() later reads the input from this path.
		this.jobFile = inputFile + "." + tmpName;
		File file = new File(taskFile);
		if(!file.exists())	{
			throw new Exception("檔案不存在 : " + taskFile);
		}
		File tmpFile = new File(takeFileName(jobSet.getBakDir(), this.jobFile));
		// Moving the file out of the input directory claims it for this task. A failed rename is
		// reported as the file not being ready yet.
		if(!file.renameTo(tmpFile))	{
			throw new Exception("檔案尚未備妥" + taskFile);
		}
		
		// Removes any file in the input directory named after the input plus ".p7" before
		// processing begins.
		File outFile = new File(takeFileName(jobSet.getInputDir(), inputFile) + ".p7");
		if(outFile.exists())	{
			outFile.delete();
		}


		useHardwareSign = main.getHardwareSign();
		useHardwareDecrypt = main.getHardwareDecrypt();
		// The key bytes are cleared here. doDecryptAndVerify copies an unwrapped key into
		// sessionKey only when hardware decryption is enabled.
		if(!useHardwareDecrypt)	{
			for(int i=0; i<sessionKey.length; i++)	{
				sessionKey[i] = 0;
			}
		}
		
		
			// Preset values. doDecryptAndVerify replaces pkcs7ContentType, version and
			// digestAlgorithms with the values it parses from the file.
			pkcs7ContentType = PKCSObjectIdentifiers.signedAndEnvelopedData;
			version = new DERInteger(0);
			AlgorithmIdentifier algIdn = null;
			algIdn = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull() );
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(algIdn);
			digestAlgorithms = new DERSet(v);
	
			signerCert = main.getSignerCertX509();
		

			// Expected CN of the sender certificate. A valid signature is still rejected unless
			// the signing certificate's CN equals this exactly.
			acceptCN = set.getCertCN();
	}

	/**
	 * Joins the input directory with the temporary job name.
	 */
	public String getTaskFileName()	{
		return takeFileName(jobSet.getInputDir(), jobFile);
	}
	
	/**
	 * Joins path and name, adding File.separator only when path does not already end with one. For
	 * example, "in" and "a.p7" become "in" + separator + "a.p7".
	 */
	private String takeFileName(String path, String name)	{
		String ret = path;
		if(!ret.endsWith(File.separator))	{
			ret += File.separator;
		}
		ret += name;
		return ret;
	}
	
    /**
     * Bytes of encrypted content still to read; the decrypt loop counts it down to zero.
     */
    long totalEncedLen = 0;
    /**
     * Full encrypted content length, kept unchanged so run() can check the output size afterwards.
     */
    long encedContentLen = 0;

	/**
	 * Returns 1 when decryption succeeds and the signature checks pass, or when hardware signing
	 * is off and no signature check is made. It returns -1 on any format, crypto or verification
	 * failure, and 0 for null arguments or when a file cannot be opened. Each step reads exactly
	 * the next DER element from fis, so the steps cannot be reordered. Both streams are closed on
	 * every path.
	 */
	public int doDecryptAndVerify(File inFile, File outFile)
	{

		String func = this.getClass().getName() + " - doDecryptAndVerify() ";
		int ret = 0;

		FileInputStream fis = null;
		FileOutputStream fos = null;

		long inFileLen = 0;
		SHA1Digest digest = new SHA1Digest();
		byte [] hashed = new byte[digest.getDigestSize()];

		long derLength = 0;
		int pkcs7Tag = 0;


		DERObject derObject;
		RSAKeyParameters rsaKey;
		byte [] rsaDeced = null;
		ASN1Set certificates = null;
		ASN1Set signerInfos = null;
		X509CertificateStructure [] certs;
		// A labeled do-while(false) block. Each "break build7" skips the remaining steps and goes
		// straight to closing the streams with ret already set.
		build7: do {
			//
			// 檢查外部參數
			//
			if(inFile == null || outFile == null)  {
				ret = 0;
				break build7;
			}


			inFileLen = inFile.length();

			if(inFileLen == 0)	{
				ret = -1;
				break build7;
			}

			try	{
				fis = new FileInputStream(inFile);
				fos = new FileOutputStream(outFile);
			} catch(Exception ex)	{
				logger.error(func + "開啟檔案 Exception", ex);
				ret = 0;
				break build7;
			}

			//
			// 檢查檔案基本格式(起頭 0x30)
			//
			try	{
				// The outer ContentInfo must start with a SEQUENCE tag (0x30). Its length is read
				// and not used, because parsing continues inside it.
				pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0x30)	{
					ret = -1;
					logger.error(func + "檔案類型不是 PKCS7, 無法執行解密驗章!");
					break build7;
				}
				derLength = readLength(fis);
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}
			

			//
			// 檢查 ContentType 必須是 signedAndEnvelopedData
			//
			try	{
				// The content type must equal the signedAndEnvelopedData OID. 0xA0 is the
				// context-specific constructed [0] tag that wraps the content.
				pkcs7ContentType = DERObjectIdentifier.getInstance(readObject(fis));
				if(pkcs7ContentType.getId().compareTo(PKCSObjectIdentifiers.signedAndEnvelopedData.getId()) != 0)	{
	    				ret = -1;
	    				logger.error(func + "檔案類型不是 PKCS7-SignedAndEnvelopedData, 無法執行解密驗章!");
	    				break build7;
	    			}
				pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0xA0)	{
					ret = -1;
					logger.error(func + "檔案類型不是 PKCS7 DER 編碼錯誤, 無法執行解密驗章!");
					break build7;
				}
				derLength = readLength(fis);
				logger.debug(func + "PKCS7.content length = " + derLength);
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}
			
			//
			// 檢查 SignedAndEnvelopedData 起頭 (0x30)
			//
			try	{
				pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0x30)	{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					break build7;
				}
				derLength = readLength(fis);
				logger.debug(func + "SignedAndEnvelopedData length = " + derLength);
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}

			//
			// 解析並驗證 version
			//
			try	{
				// SignedAndEnvelopedData version must be exactly 0.
				version = DERInteger.getInstance(readObject(fis));
				if(version.getValue().compareTo(BigInteger.ZERO) != 0)	{
					ret = -1;
					logger.error(func + "SignedAndEnvelopedData-Version 錯誤, 無法執行解密驗章!");
					break build7;
				}
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}



			byte [] recipientSerial;
			
			//
			// 取出 recipientSerial
			//
			try	{
				// Only the first RecipientInfo is used, and it is cast to KeyTransRecipientInfo.
				// Any other recipient kind throws and ends with -1.
				recipientInfos = ASN1Set.getInstance(readObject(fis));
				RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(0));
				KeyTransRecipientInfo kinfo = (KeyTransRecipientInfo)recipientInfo.getInfo();
				IssuerAndSerialNumber iasn = IssuerAndSerialNumber.getInstance(kinfo.getRecipientIdentifier().getId().getDERObject());

				
				byte [] certSerial = iasn.getCertificateSerialNumber().getValue().toByteArray();
				if(certSerial == null)	{
					ret = -1;
					logger.error(func + "SignedAndEnvelopedData.recipientInfos.issuerAndSerialNumber 錯誤, 無法執行解密驗章!");
					break build7;
				}
				recipientSerial = new byte[certSerial.length];
				System.arraycopy(certSerial, 0, recipientSerial, 0, certSerial.length);
				logger.debug(func + "解密 RSA Key 憑證序號 : 0x" + CryptoMethod.hexEncode(recipientSerial).toUpperCase());

				byte [] recipientKey = kinfo.getEncryptedKey().getOctets();
				logger.debug(func + "解密前 3DES Key  : 0x" + CryptoMethod.hexEncode(recipientKey).toUpperCase());
				byte [] decedKey = null;
				// The card service unwraps the encrypted 3DES key for the certificate with this
				// serial. The result must be exactly 24 bytes, or the method fails before any
				// decryption.
				if(useHardwareDecrypt)	{
					decedKey = mainProgram.onCardService(false, null, recipientKey, certSerial);
					if(decedKey == null)	{
						ret = -1;
						logger.error(func + "RSA 解密失敗, 無法執行解密驗章!");
						break build7;
					}
					if(decedKey.length != sessionKey.length)	{
						ret = -1;
						logger.error(func + "RSA 解密失敗, 無法執行解密驗章!");
						break build7;
					}
				
					System.arraycopy(decedKey, 0, this.sessionKey, 0, decedKey.length);
				}
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}

			//
			// 解析並驗證 digestAlgorithms
			//
			try	{
				// Only the first digest algorithm is checked, and it must be SHA-1. The hash
				// computed later is always SHA-1.
				digestAlgorithms = ASN1Set.getInstance(readObject(fis));
				AlgorithmIdentifier digestAlgorithm = AlgorithmIdentifier.getInstance(digestAlgorithms.getObjectAt(0));
				
				if(digestAlgorithm.getObjectId().getId().compareTo(OIWObjectIdentifiers.idSHA1.getId()) != 0)	{
					ret = -1;
					logger.error(func + "不支援的摘要值演算法(" + digestAlgorithm.getObjectId().getId() + "), 無法執行解密驗章!");
					break build7;
				}

				
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}

			//
			// EncryptedContentInfo
			//
			try	{
				// Header of EncryptedContentInfo, read the same way as the outer SEQUENCE so that
				// the next read returns its first field.
				pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0x30)	{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					break build7;
				}
				derLength = readLength(fis);
				logger.debug(func + "encryptedContentInfo length = " + derLength);
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}


			try	{
				// The encrypted content type must be the PKCS#7 data OID.
				DERObjectIdentifier encryptedContentType = DERObjectIdentifier.getInstance(readObject(fis));
				if(!encryptedContentType.equals(PKCSObjectIdentifiers.data))	{
					ret = -1;
					logger.error(func + "encryptedContentInfo-contentType 錯誤, 無法執行解密驗章!");
					break build7;
				}
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}


			DEROctetString derIV;
			
			try	{
				// Only des-EDE3-CBC is accepted. Its parameter must be an 8-byte OCTET STRING
				// holding the CBC IV; a parameter of another type fails the cast and ends with -1.
				AlgorithmIdentifier encryptedContentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(readObject(fis));
				if(encryptedContentEncryptionAlgorithm.getObjectId().getId().compareTo(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) != 0)	{
					ret = -1;
					logger.error(func + "encryptedContentInfo-EncryptionAlgorithm(" + encryptedContentEncryptionAlgorithm.getObjectId().getId() + ") 無法支援, 無法執行解密驗章!");
					break build7;
				}
				derIV = (DEROctetString) encryptedContentEncryptionAlgorithm.getParameters();
				if(derIV.getOctets().length != sessionIV.length)	{
					ret = -1;
					logger.error(func + "encryptedContentInfo-EncryptionAlgorithm.Parameters 錯誤, 無法執行解密驗章!");
					break build7;
				}
				
				System.arraycopy(derIV.getOctets(), 0, sessionIV, 0, sessionIV.length);

				logger.debug(func + "recipientInfo.SerialNumber = 0x" + CryptoMethod.hexEncode(recipientSerial));
				logger.debug(func + "解密 desIV = 0x" + CryptoMethod.hexEncode(sessionIV));
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}


			//
			// 取出 encryptedContent
			//
			try	{
				// 0x80 is the context-specific primitive [0] tag for implicitly tagged
				// encryptedContent. The length that follows is the number of ciphertext bytes that
				// come next in the stream.
				pkcs7Tag = readTag(fis);
				if(pkcs7Tag != 0x80)	{
					ret = -1;
					logger.error(func + "檔案類型不是 SignedAndEnvelopedData DER 編碼錯誤, 無法執行解密驗章!");
					break build7;
				}
				totalEncedLen = readLength(fis);
				encedContentLen = totalEncedLen;
				logger.debug(func + "encryptedContent length = " + derLength);
			} catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
			}

			
			//
			// 3DES-CBC 解密內容, 同時計算 SHA1 摘要值
			//
			ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(sessionKey), sessionIV);
			BufferedBlockCipher des3 = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));

			byte [] decIn = new byte[fileBufferSize];
			byte [] decOut = new byte[fileBufferSize];
			
			des3.init(false, desIV);

			digest.reset();
	        int readLen = 0;
	        boolean done = false;
	        try	{
		        while(true)	{
		        	// The last chunk, when at most one buffer remains, is handled apart from the
		        	// rest because it carries the padding.
		        	if(totalEncedLen <= fileBufferSize)	{
		        		readLen = fis.read(decIn, 0, (int)totalEncedLen);
		        		int len = des3.processBytes(decIn, 0, readLen, decOut, 0);
		        		// The last plaintext byte gives the padding length. Values outside 0..8
		        		// (negative bytes included) are treated as a wrong key or algorithm. For
		        		// example, a final chunk of 16 decrypted bytes ending in 0x03 writes 13
		        		// bytes.
		        		byte last = decOut[len-1];
		        		if(last < 0 || last > 8)	{
		        			logger.error(func + "檔案解密失敗, 加密演算法錯誤!");
							ret = -1;
							break build7;
		        		}
		        		len -= last;
		        		fos.write(decOut, 0, len);
		        		digest.update(decOut, 0, len);
		        		// Only unpadded plaintext is hashed. doFinal stores the SHA-1 value in
		        		// hashed for the signature comparison below.
		        		digest.doFinal(hashed, 0);
		        		totalEncedLen -= readLen;

		        		break;
		        	}
		        		
		        	// A full-buffer chunk. Its output is written and hashed as is, because padding
		        	// appears only in the final chunk.
		        	readLen = fis.read(decIn);
	        		int len = des3.processBytes(decIn, 0, readLen, decOut, 0);
	        		fos.write(decOut, 0, len);
	        		digest.update(decOut, 0, len);
		        	totalEncedLen -= readLen;
		        }
	        } catch(Exception ex)	{
				logger.error(func + "讀取檔案 Exception", ex);
				ret = -1;
				break build7;
	        }
	        
	        byte [] bytesSign;
	        boolean fail = false;
	        
	        BigInteger signerSerial = null;
	        
			try {
		        //
		        // 取出其他欄位
		        //
		        derObject = readObject(fis);
		        while(derObject instanceof DERTaggedObject)	{
		        	DERTaggedObject dert = (DERTaggedObject)derObject;
		        	switch(dert.getTagNo())	{
		        	case 0:
		        		// Certificates are read as an implicitly tagged SET. The [1] CRLs are read
		        		// from the stream and ignored.
		        		certificates = ASN1Set.getInstance(dert, false);
		        		break;
		        	case 1:
		        		break;
		        	}
		        	derObject = readObject(fis);
		        }
		        
		        // The first untagged object after the optional fields is taken as the signerInfos
		        // SET; only its first SignerInfo is used.
		        signerInfos = (ASN1Set)derObject;

				int certCount = certificates.size();
				certs = new X509CertificateStructure[certCount];
				for(int i=0; i<certCount; i++)	{
					certs[i] = X509CertificateStructure.getInstance(certificates.getObjectAt(i));
				}

				SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
				IssuerAndSerialNumber signerIAS = signerInfo.getIssuerAndSerialNumber();

				signerSerial = signerIAS.getCertificateSerialNumber().getValue();
				byte [] bytesSignerSerial = signerSerial.toByteArray();
				logger.debug(func + "簽章憑證序號 : ox" + CryptoMethod.hexEncode(bytesSignerSerial).toUpperCase());
				
				ASN1OctetString signerEncryptedDigest = signerInfo.getEncryptedDigest();
				bytesSign = signerEncryptedDigest.getOctets();
				logger.debug(func + "簽章值 : ox" + CryptoMethod.hexEncode(bytesSign).toUpperCase());

		        // With hardware signing off, the method returns success after parsing without
		        // checking the signature, chain or CN.
		        if(!useHardwareSign)	{
		        	ret = 1;
					logger.debug(func + "HardWareSign=TRUE(效率測試)");
					break build7;
		        }
		        
		        // Stays -1 unless a certificate whose serial matches the signer's passes every
		        // check below.
		        ret = -1;
		        for(int i=0; i<certCount; i++)	{
		        	
		        	BigInteger bi = certs[i].getSerialNumber().getValue();
		        	// Only a certificate whose serial number equals the SignerInfo serial is
		        	// tried; issuer names are not compared.
		        	if(bi.compareTo(signerSerial) != 0)	{
		        		continue;
		        	}
		        	
		        	RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(certs[i]);
					rsaKey = new RSAKeyParameters(
							false,
							pubKey.getModulus(), 
							pubKey.getPublicExponent());
					
					// The encrypted digest is opened with the certificate's RSA public key. The
					// comparison below uses only the trailing 20 bytes of the result (the SHA-1
					// size), so any prefix before the hash is not examined.
					rsaDeced = CryptoMethod.rsaDecrypt(rsaKey, bytesSign);

					if(rsaDeced == null)	{
						logger.error(func + "簽章值驗證失敗!");
						fail = true;
						break;
					}
					logger.debug(func + "摘要值 : " + CryptoMethod.hexEncode(hashed));
					logger.debug(func + "解簽值 : " + CryptoMethod.hexEncode(rsaDeced));
					
					fail = false;
					for(int j=0; j<hashed.length; j++)	{
						byte decodedByte = rsaDeced[(rsaDeced.length-hashed.length)+j]; 
						if(hashed[j] != decodedByte)	{
							logger.error(func + "簽章值驗證失敗!");
							fail = true;
							break;
						}
					}	
					if(fail)	{
						break;
					}
					logger.debug(func + "簽章值驗證成功!");

					// 驗證憑證鏈及 CRL
					if(mainProgram.onVerifyCertChainAndCRL(certs[i]) != 0)	{
						fail = true;
						logger.error(func + "憑證鏈驗章及 CRL失敗, 這個憑證不受信任!");
						break;
					}
			
					String thisCN = CryptoMethod.getX509CN(certs[i]);
					logger.debug(func + "允許的發送方憑證 CN = " + acceptCN);
					logger.debug(func + "這個檔案的簽章憑證 CN = " + thisCN);
					// An exact, case-sensitive string match against the CN configured for this
					// job.
					if(thisCN.compareTo(acceptCN) != 0)	{
						logger.error(func + "這個檔案的發送方憑證不正確");
						fail = true;
						break;
					}
					
					// Marks that one certificate passed all checks; the break stops the search at
					// the first match.
					ret = 0;
					break;
		        }
		        // 沒有找到簽章憑證或驗證未通過時, 維持失敗
		        if(fail || ret != 0)	{
		        	break;
		        }
				ret = 1;
			} catch(Exception ex)	{
				ret = -1;
				logger.error(func + "讀取檔案 Exception", ex);
			}

		} while(false);		// build7: do {...
		

		//
        // 清除
        //
		try	{
			if(fis != null)	{
				fis.close();
			}
		} catch(Exception ex)	{
			logger.error(func + "fis.close!", ex);
		}
		try	{
			if(fos != null)	{
				fos.close();
			}
		} catch(Exception ex)	{
			logger.error(func + "fos.close!", ex);
		}


		return ret;
	}

    protected int readTag(InputStream is) throws IOException
    {
    	// Reads a single identifier byte, so only low tag numbers are supported. Returns -1 at end
    	// of stream.
    	return is.read();
    }

    /**
     * Decodes a DER length. A byte below 0x80 is the length itself; 0x80 returns -1 for indefinite
     * length. Otherwise the low 7 bits give how many length bytes follow, at most 4. For example,
     * 0x82 0x01 0x2C gives 2 bytes and (0x01 << 8) + 0x2C = 300.
     */
    protected long readLength(InputStream is) throws IOException
    {
        long length = is.read();
        if (length < 0)
        {
            throw new IOException("EOF found when length expected");
        }

        if (length == 0x80)
        {
            return -1;      // indefinite-length encoding
        }

        if (length > 127)
        {
            int size = (int)length & 0x7f;

            if (size > 4)
            {
                throw new IOException("DER length more than 4 bytes");
            }

            length = 0;
            for (int i = 0; i < size; i++)
            {
                int next = is.read();

                if (next < 0)
                {
                    throw new IOException("EOF found reading length");
                }

                length = (length << 8) + next;
            }

            if (length < 0)
            {
                throw new IOException("corrupted stream - negative length found");
            }
        }

        return length;
    }
    
    /**
     * Fills the whole array, calling read repeatedly because one read may return fewer bytes.
     * Throws EOFException if the stream ends first.
     */
    protected void readValue(InputStream is, byte[] bytes) throws IOException
    {
        int left = bytes.length;

        if (left == 0)
        {
        	return;
        }

        int l;
        while (left > 0)
        {
            l = is.read(bytes, bytes.length - left, left);
            if (l < 0)
            {
                throw new EOFException("unexpected end of stream");
            }
            left -= l;
        }
    }

    /**
     * Turns one tag and its content bytes into a library object. Universal types are built
     * directly, SEQUENCE and SET contents are parsed recursively until EOF, and context or private
     * tags become tagged objects. NULL content yields a Java null.
     */
    protected DERObject buildObject(
        int    tag,
        byte[] bytes)
        throws IOException
        {
            switch (tag)
            {
            case 1:     // BOOLEAN
                return new DERBoolean(bytes);
            case 2:     // INTEGER
                return new DERInteger(bytes);
            case 3:    {    // BIT STRING
                // The first BIT STRING content byte is the count of unused bits; the remaining
                // bytes are the data.
                int padBits = bytes[0];
                byte[] data = new byte[bytes.length - 1];

                System.arraycopy(bytes, 1, data, 0, bytes.length - 1);

                return new DERBitString(data, padBits);
            }
            case 4:     // OCTET STRING
                return new DEROctetString(bytes);
            case 5:     // NULL
                return null;
            case 6:     // OBJECT IDENTIFIER
                // OID, UTF8String, UTCTime and GeneralizedTime are rebuilt into full encodings and
                // handed to the library parser.
                return readDER(tag, bytes);
            case 10:    // ENUMERATED
                return new DEREnumerated(bytes);
            case 12:    // UTF8String
                return readDER(tag, bytes);
            case 19:    // PrintableString
                return new DERPrintableString(bytes);
            case 20:    // T61String
                return new DERT61String(bytes);
            case 22:    // IA5String
                return new DERIA5String(bytes);
            case 23:    // UTCTime
                return readDER(tag, bytes);
            case 24:    // GeneralizedTime
                return readDER(tag, bytes);
            case 26:    // VisibleString
                return new DERVisibleString(bytes);
            case 27:    // GeneralString
                return new DERGeneralString(bytes);
            case 28:    // UniversalString
                return new DERUniversalString(bytes);
            case 30:    // BMPString
                return new DERBMPString(bytes);
            case 48:    {    // SEQUENCE
                ByteArrayInputStream   bIn = new ByteArrayInputStream(bytes);
                DERInputStream         dIn = new DERInputStream(bIn);

                DERConstructedSequence seq = new DERConstructedSequence();
                
                try
                {
                    // Reads child objects until the content bytes run out. The EOFException marks
                    // the end of the contents and is not an error.
                    for (;;)
                    {
                        DERObject  obj = dIn.readObject();

                        seq.addObject(obj);
                    }
                }
                catch (EOFException ex)
                {
                    // end of contents
                }

                return seq;
            }
            case 49: {    // SET
                ByteArrayInputStream   bIn = new ByteArrayInputStream(bytes);
                DERInputStream         dIn = new DERInputStream(bIn);
                ASN1EncodableVector    v = new ASN1EncodableVector();

                try
                {
                    for (;;)
                    {
                        DERObject  obj = dIn.readObject();

                        v.add(obj);
                    }
                }
                catch (EOFException ex)
                {
                    // end of contents
                }

                return new DERConstructedSet(v);
            }
            default:
                // Bit 0x80 marks context-specific or private class. Bit 0x20 marks constructed
                // form, and the low 5 bits are the tag number, with 31 meaning a multi-byte tag.
                if ((tag & 0x80) != 0)
                {
                    if ((tag & 0x1f) == 31)
                    {
                        throw new IOException("unsupported high tag encountered");
                    }

                    // Empty content becomes an implicit tagged NULL when primitive, or an implicit
                    // tagged empty sequence when constructed.
                    if (bytes.length == 0)
                    {
                        if ((tag & 0x20) == 0)
                        {
                            return new DERTaggedObject(false, tag & 0x1f, new DERNull());
                        }
                        return new DERTaggedObject(false, tag & 0x1f, new DERConstructedSequence());
                    }

                    if ((tag & 0x20) == 0)
                    {
                        return new DERTaggedObject(false, tag & 0x1f, new DEROctetString(bytes));
                    }

                    ByteArrayInputStream   bIn = new ByteArrayInputStream(bytes);
                    DERInputStream         dIn = new DERInputStream(bIn);

                    DEREncodable dObj = dIn.readObject();
                    
                    // Exactly one inner object is treated as an explicit tag. Several objects are
                    // collected into an implicitly tagged sequence; this is how a
                    // multi-certificate [0] set arrives.
                    if(dIn.available() == 0) {
                    	return new DERTaggedObject(tag & 0x1f, dObj);
                    }
                    
                    // Multiple objects
                    DERConstructedSequence seq = new DERConstructedSequence();
                    seq.addObject(dObj);
                    
                    try {
                    	for (;;)
                        {
                            dObj  = dIn.readObject();
                            seq.addObject(dObj);
                        }
                    } catch (EOFException ex)
                    {
                        // end of contents
                    }
                	
                    return new DERTaggedObject(false, tag & 0x1f, seq);
                }

                // Any other universal tag is kept as raw bytes.
                return new DERUnknownTag(tag, bytes);
            }
        }

    // the library builds these types only through its parser
    private DERObject readDER(int tag, byte[] bytes) throws IOException
    {
        // Puts the tag and a DER length in front of the content so that ASN1InputStream can parse
        // a complete encoding. For example, 5 content bytes give tag, 0x05, then the 5 bytes.
        byte[] length = DEROutputStream.writeLength(bytes.length);
        byte[] der = new byte[1 + length.length + bytes.length];
        der[0] = (byte)tag;
        System.arraycopy(length, 0, der, 1, length.length);
        System.arraycopy(bytes, 0, der, 1 + length.length, bytes.length);
        return new ASN1InputStream(der).readObject();
    }

    /**
     * Reads one complete tag-length-value element from the stream and builds it. A stream at EOF
     * before the tag throws EOFException.
     */
    protected DERObject readObject(InputStream is) throws IOException
    {
        int tag = readTag(is);
        if (tag == -1)
        {
            throw new EOFException();
        }

        long length = readLength(is);
        byte[] bytes = new byte[(int)length];
        readValue(is, bytes);

        return buildObject(tag, bytes);
    }

    /**
     * Set at the end of run() on every path, so callers polling isFinished know the task has
     * ended.
     */
    boolean finished = false;
    public boolean isFinished()	{
    	return finished;
    }
    /**
     * Handles the claimed file once. A non-.p7 file is moved into the backup directory under its
     * original name. A .p7 file is decrypted into a temporary output file; on success that file
     * moves to the output directory without its ".p7" suffix. Otherwise the output is deleted and
     * the input is kept as an ".error" backup.
     */
    public void run()	{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String func = this.getClass().getName() + " - run() ";
		String tempFileIn = null;
		String tempFileOut = null;
		String recvFileBak = null;
		String recvFileOut = null;
        Calendar now = Calendar.getInstance();
        int state = -1;

		File outFile = null;



        //
        // 檢查硬體狀態
        //
        if(!mainProgram.onQueryIcCardReady())	{
        	logger.error(func + "IC 卡服務已經中斷, 請重新啟動服務");
        } else {
        	//
        	// 取得輸入檔案路徑及名稱
        	//
        	tempFileIn = takeFileName(jobSet.getBakDir(), jobFile);
        	File inFile = new File(tempFileIn);
			if(!inFile.exists())	{
				logger.error(func + "檔案 : " + tempFileIn + ", 檔案已經不存在");
			} else {
				// Files without a ".p7" suffix, in any letter case, are only renamed back to their
				// original name in the backup directory; no backup step follows.
				if(!inputFile.toLowerCase().endsWith(".p7"))	{
					tempFileOut = takeFileName(jobSet.getBakDir(), inputFile);
					outFile = new File(tempFileOut);
					inFile.renameTo(outFile);
					logger.info(func + "檔案 : " + taskFile + " 不是 p7 格式, 不執行解密驗章, 直接備份");
					
				} else {
					// Plaintext first goes to jobFile plus ".out" in the backup directory, so a
					// partial result never appears in the output directory.
					tempFileOut = takeFileName(jobSet.getBakDir(), jobFile + ".out");

					outFile = new File(tempFileOut);
						if(outFile.exists())	{
							outFile.delete();
						}
						
						try	{
    						state = doDecryptAndVerify(inFile, outFile);
    						if(state == 1)	{
    							long oFileLen = outFile.length();
    							logger.info(func + "輸出檔案長度 : " + oFileLen);
    							
    							// Padding removes at most 8 bytes, so shorter output means the
    							// envelope was cut short. For example, 1024 encrypted bytes must
    							// give at least 1016 plaintext bytes.
    							if(oFileLen < encedContentLen-8)	{
    			                	logger.info(func + "輸出檔案長度小於總解密長度(" + encedContentLen + ")-8, 解密失敗 (應該是 .P7 檔不完整)" );
    			                	state = -1;
    			                }
    			            }
    					} catch(Exception ex)	{
    						state = -1;
    			        	logger.error(func + "處理加密簽章Exception!", ex);
    					}
                	switch(state)	{
                	case 1:
 	       	        	// Drops the last three characters (".p7") to form the output name. An
 	       	        	// existing file with that name is deleted first.
 	       	        	recvFileOut = takeFileName(jobSet.getOutDir(), inputFile.substring(0, inputFile.length()-3));
    				    		
    				    		File fileOut = new File(recvFileOut);
    				    		if(fileOut.exists())	{
    				    			fileOut.delete();
    				    		}
    				    		// If the move into the output directory fails, the state turns
    				    		// into a failure, so the input is backed up with ".error" and no
    				    		// command runs.
    				    		if(!outFile.renameTo(fileOut))	{
    				    			state = -1;
    				    		} else
    				    			logger.info(func + "處理檔案 : " + taskFile + " - 解密驗章完成");
    				    		break;
    						default:
	       	        			if(outFile.exists())	{
	       	        				outFile.delete();
	       	        			}
	       	        			logger.error(func + "處理檔案 : " + taskFile + " - 解密驗失敗, 原檔案進行備份, 不再執行解密驗章");
    				    		break;
                	}
				
                	//
                	// 備份輸入檔案
                	//
                	if(state != 0)	{
			        	// The backup name is the original name plus a dot and a 14-digit
			        	// timestamp, with ".error" added when processing failed.
			        	recvFileBak = takeFileName(jobSet.getBakDir(), inputFile + "." + sdf.format(now.getTime()));
	       	        	if(state < 0)	{
	       	        		recvFileBak += ".error";
	       	        	}
			        	File bakFile = new File(recvFileBak);
			        	logger.debug(func + "檔案 : " + taskFile + " - 儲存備份至 " + recvFileBak);
			        	if(!inFile.renameTo(bakFile))	{
			        		logger.error(func + "處理檔案 : " + taskFile + " - 輸入檔案備份失敗");
			        	}
			        	execRecvCommand = mainProgram.getExecRecvCommand();
			        	recvNode = jobSet.getNode();
			        	
			        	// The external command runs only after full success and only when both the
			        	// command and the node are configured. It gets the node and the output
			        	// file name as arguments, and its result is not awaited.
			        	if(state == 1 && execRecvCommand.length() > 0 && recvNode.length() > 0)	{
    						Runtime rt = Runtime.getRuntime();
    						String cmd = execRecvCommand + " " + recvNode + " " + inputFile.substring(0, inputFile.length()-3);
    						logger.debug(func + "執行外部指令 : " + cmd);
    						try {
    		    				rt.exec(cmd);
    		    			} catch(Exception e) {
    		    				logger.error(func + "執行外部指令 Exception", e);
    		    			}
			        	}
  	     		
                	}
				
				}
				
			}
        }


		// Set after all paths, including card-not-ready and missing-file cases.
		finished = true;

		
	}
}
