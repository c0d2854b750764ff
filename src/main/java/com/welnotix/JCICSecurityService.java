/*
 * Runs a polling service that signs and encrypts outgoing files and decrypts and verifies incoming
 * ones with a smart card reached through a native library. Before that, it loads its settings, CA
 * chains, partner certificates and revocation lists from an ini file. The constructor calls
 * onReloadProperty, which fills the configuration fields and builds root and intermediate tables
 * keyed by key identifier. It also filters and validates partner certificates, loads CRLs into
 * crlList, starts a CRL download thread, and finally starts a SocketService on socketPort. run()
 * loops while the static onService flag is set: when cardState is 1 it hands each file in the
 * configured send and receive folders to TaskSend or TaskRecv on two fixed thread pools, then
 * sleeps sleepTime seconds. Files are processed only after onLoadIcCard has set cardState to 1,
 * and exit() stops the pools, the helper services and the loop before ending the JVM.
 */
package com.welnotix;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import bc138.crypto.CryptoMethod;
import bc138.jce.X509CertificateObject;

import com.welnotix.pkcs11.intf.jni.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Extends Thread so main can start run() as the service loop. Most state lives in instance fields,
 * but the thread pools, the control flags and the helper services are static so the static exit,
 * pause and cont methods can reach them.
 */
public class JCICSecurityService extends Thread {

	/**
	 * Logged once each time run() starts.
	 */
	final String versionInfo = "1.0.1.5";

	/**
	 * Shared formatter for certificate and CRL dates in the log and for the timestamp suffix of
	 * CRL backup file names.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	static Logger logger = Logger.getLogger(JCICSecurityService.class);

	/**
	 * One layout used by the console appender and by every file appender this class creates.
	 */
	PatternLayout patternLayout = new PatternLayout(
			"%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] - %m%n");

	ConsoleAppender consoleAppender = new ConsoleAppender(patternLayout);

	/**
	 * Replaced by each onReloadProperty and storeAndReloadCRL call; the old appender is removed
	 * from the logger and closed first, so at most one file appender is attached at a time.
	 */
	DailyRollingFileAppender fileAppender = null;

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Directory holding JCICSecurity.ini and the default LOG folder. It is the process working
	 * directory unless the -Dservice.iniPath argument overrides it.
	 */
	String workingPath = null;

	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * Builds the service, loads its settings and starts the socket listener; the service loop
	 * itself starts only when start() is called.
	 */
	public JCICSecurityService(String args[]) {
		String func = this.getClass().getName() + " - JCICSecurityService() ";

		logger.addAppender(consoleAppender);

		workingPath = System.getProperty("user.dir");

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Arguments without '=' are skipped. The name is trimmed and matched
				// case-insensitively, so '-Dservice.iniPath = /opt/svc' sets workingPath to
				// '/opt/svc'.
				int index = args[i].indexOf("=");
				if (index < 0) {
					continue;
				}
				String name = args[i].substring(0, index++).trim();
				if (name.compareToIgnoreCase("-Dservice.iniPath") == 0) {
					workingPath = args[i].substring(index).trim();
				}
			}
		}
		
		// Settings must load before SocketService is built because ';ServicePort' can change
		// socketPort. A failed load still lets construction finish, and run() then idles because
		// propertyLoaded is false.
		propertyLoaded = onReloadProperty();

		socketService = new SocketService(this, socketPort);
		socketService.start();
	}

	/**
	 * Joins a directory and a name with one separator when the directory lacks a trailing one:
	 * ("/data/in", "a.txt") and ("/data/in/", "a.txt") both give "/data/in/a.txt".
	 */
	private String takeFileName(String path, String name) {
		String ret = "";
		ret = path;
		if (!ret.endsWith(File.separator)) {
			ret += File.separator;
		}
		ret += name;
		return ret;
	}

	/**
	 * Compares canonical paths, so '..' segments and links are resolved before the prefix test.
	 * The separator appended to the base stops '/crl' from matching '/crl2/x.CRL'. Any IOException
	 * gives false, which makes storeAndReloadCRL refuse to write.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True while a card session is logged in; onLoadIcCard logs out first when it is set, so a
	 * repeated load starts from a fresh session.
	 */
	private boolean icCardReady = false;
	/**
	 * Card state read by run(): 0 means not logged in, 1 means ready for signing and decryption, 2
	 * means a lost session could not be restored with the same certificate.
	 */
	int cardState = 0;

	int cardTokenType = 2; // TOKEN_IFDHICC : 2
	int cardType = 1; // CERT_MAC : 1
	String cardCertB64 = "";

	/**
	 * Native card library handle; the code treats a return of 0 from each of its calls as success
	 * and reads GetErrorMsg for details.
	 */
	lib cardlib = new lib();

	/**
	 * PINs from the last successful onLoadIcCard, kept so onCardService can log in again after a
	 * card call fails.
	 */
	String currentC7Pin = null;
	String currentC9Pin = null;

	/**
	 * Certificate read from the card at login; showIcCardStatus also uses it for expiry warnings.
	 */
	X509CertificateStructure cardCertStru = null;

	public X509CertificateStructure getSignerCertX509() {
		return cardCertStru;
	}

	/**
	 * Logs in to the card and requires the selected certificate's CN to equal the configured
	 * cardCertCN. Returns 1 when ready, -2 when the CN check fails or the card certificate cannot
	 * be parsed, and -1 when an earlier card call returns non-zero. Only the 1 case sets cardState
	 * to 1 and stores the PINs.
	 */
	public int onLoadIcCard(String c7Pin, String c9Pin) {
		String func = this.getClass().getName() + " - onLoadIcCard() ";
		int ret = -1;
		if (icCardReady) {
			cardlib.Logout();
			icCardReady = false;
			cardState = 0;
		}
		int cardRet = cardlib.SetTokenType(cardTokenType);
		logger.debug(func + "SetTokenType = " + cardRet);
		if (cardRet == 0) {
			cardRet = cardlib.GetCardStatus();
			logger.debug(func + "GetCardStatus = " + cardRet);
			if (cardRet == 0) {
				// The card type result is only logged; Login overwrites cardRet before anything
				// tests it.
				cardRet = cardlib.GetCardType();
				logger.debug(func + "GetCardType = " + cardRet);
				cardRet = cardlib.Login(c7Pin, c9Pin);
				logger.debug(func + "Card Login =" + cardRet);
				logger.debug(func + "GetErrorMsg = " + cardlib.GetErrorMsg());
				if (cardRet == 0) {
					cardRet = cardlib.SelectCert(cardType);
					logger.debug(func + "SelectCert = " + cardRet);
					if (cardRet == 0) {
						cardCertB64 = cardlib.GetSelectedCertB64();
						logger.debug(func + "IC 卡憑證 : " + cardCertB64);
						try {
							cardCertStru = CryptoMethod.getX509Cert(cardCertB64
									.getBytes());
						} catch (Exception e) {
							// On a parse failure the configured cardCertCN is cleared, so the
							// length test below takes the -2 branch; the cleared value stays until
							// the next onReloadProperty.
							cardCertCN = "";
						}
						if (cardCertCN.length() > 0) {
							logger.debug(func + "IC 卡憑證 CN : " + cardCertCN);
							String loginCN = CryptoMethod.getX509CN(cardCertStru);
							// Exact, case-sensitive comparison. On mismatch the card is logged out
							// and cardState is left as it was.
							if (loginCN.compareTo(cardCertCN) != 0) {
								cardlib.Logout();
								logger.error(func + "IC 卡憑證 CN(" + loginCN
										+ ") 與 服務指定 簽章憑證的CN(" + cardCertCN
										+ ") 不符, 服務無法啟動");
								ret = -2;
							} else {
								icCardReady = true;
								ret = 1;
								cardState = 1;
								currentC7Pin = c7Pin;
								currentC9Pin = c9Pin;
							}
						} else {
							ret = -2;
							cardState = 0;
						}
					}
				}
			}
		}

		return ret;
	}

	public String getIcCardErrorMsg() {
		String ret = "";
		ret = cardlib.GetErrorMsg();
		return ret;
	}

	public boolean onQueryIcCardReady() {
		if (cardState == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On the card, either signs a prepared hash (doSign true: SignHash then GetPKCS1Data) or
	 * decrypts bytes for serial certSN (Decrypt3DESKey then Get3DESKey). Returns the resulting
	 * bytes, or null on failure or when cardState is not 1. It is synchronized so only one card
	 * operation runs at a time, because the session and its result buffers are shared.
	 */
	public synchronized byte[] onCardService(boolean doSign, byte[] hashed,
			byte[] bytes, byte[] certSN) {
		String func = this.getClass().getName() + " - onCardService() ";

		byte ret[] = null;

		int cardRet = 0;

		if (cardState == 1) {
			// 開始執行 IC 卡作簽章或解密
			Calendar tStart = Calendar.getInstance(); // 作簽章或解密開始時間
			// Local formatter with milliseconds for the timing lines; it shadows the shared sdf
			// field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss:SSS");
			try {
				if (doSign) {
					cardRet = cardlib.SignHash(hashed);
					logger.info(func + "SignHash() : " + cardRet + "("
							+ cardlib.GetErrorMsg() + ")");
				} else {
					cardRet = cardlib.Decrypt3DESKey(bytes, certSN);
					logger.info(func + "Decrypt3DESKey() : " + cardRet + "("
							+ cardlib.GetErrorMsg() + ")");
				}
				if (cardRet == 0) {
					if (doSign) {
						ret = cardlib.GetPKCS1Data();
					} else {
						ret = cardlib.Get3DESKey();
					}
				} else {
					// 有可能是 IC 卡已中斷, 又重新接上, 
					boolean done = false;
					//先從登入及後續動作重新執行
					cardlib.Logout();
					// Repeats the onLoadIcCard sequence with the stored PINs; any non-zero result
					// along the way leaves done false.
					cardRet = cardlib.SetTokenType(cardTokenType);
					logger.debug(func + "SetTokenType() = " + cardRet + "("
							+ cardlib.GetErrorMsg() + ")");
					if (cardRet == 0) {
						cardRet = cardlib.GetCardStatus();
						logger.debug(func + "GetCardStatus() = " + cardRet
								+ "(" + cardlib.GetErrorMsg() + ")");
						if (cardRet == 0) {
							cardRet = cardlib.GetCardType();
							logger.debug(func + "GetCardType() = " + cardRet
									+ "(" + cardlib.GetErrorMsg() + ")");
							cardRet = cardlib.Login(currentC7Pin, currentC9Pin);
							logger.debug(func + "Login() =" + cardRet + "("
									+ cardlib.GetErrorMsg() + ")");
							if (cardRet == 0) {
								cardRet = cardlib.SelectCert(cardType);
								logger.debug(func + "SelectCert() = " + cardRet
										+ "(" + cardlib.GetErrorMsg() + ")");
								if (cardRet == 0) {
									String certB64 = cardlib
											.GetSelectedCertB64();
									// The newly selected certificate must be the same Base64 text
									// as at the original login, so a different card inserted in
									// between is not used.
									if (cardCertB64.compareTo(certB64) == 0) {
										// 證書內容一致
										done = true;
									}
								}
							}
						}
					}
					// Only one retry is made. If the retry also fails, ret stays null but
					// cardState remains 1, so the next call attempts recovery again.
					if (done) {
						//又可重新再作簽章或解密了
						icCardReady = true;
						cardState = 1;

						//再重新執行簽章或解密
						if (doSign) {
							cardRet = cardlib.SignHash(hashed);
							logger
									.info(func + "SignHash() : " + cardRet
											+ "(" + cardlib.GetErrorMsg() + ")");
						} else {
							cardRet = cardlib.Decrypt3DESKey(bytes, certSN);
							logger.info(func + "Decrypt3DESKey() : " + cardRet
									+ "(" + cardlib.GetErrorMsg() + ")");
						}
						if (cardRet == 0) {
							if (doSign) {
								ret = cardlib.GetPKCS1Data();
							} else {
								ret = cardlib.Get3DESKey();
							}
						}
					} else {
						// 無法重新作簽章或解密了
						icCardReady = false;
						// State 2 makes run() stop scanning folders until a later onLoadIcCard
						// succeeds.
						cardState = 2;
						return ret;
					}

				}

				// 作簽章或解密處理結束時間
				Calendar tStop = Calendar.getInstance();

				if (doSign) {
					logger.debug(func + "簽章開始時間 : " + sdf.format(tStart.getTime()));
					logger.debug(func + "簽章結束時間 : " + sdf.format(tStop.getTime()));
				} else {
					logger.debug(func + "解密開始時間 : " + sdf.format(tStart.getTime()));
					logger.debug(func + "解密結束時間 : " + sdf.format(tStop.getTime()));
				}
			} catch (Exception e) {
				// Exceptions from the native calls are only logged; the method then returns
				// whatever ret holds, normally null.
				logger.error(func + "IC 卡簽章出現 Exception", e);
			}
		}
		return ret;
	}

	/**
	 * Root certificates keyed by their subject key identifier string, filled by loadCaCerts.
	 */
	Hashtable rootCertsList = new Hashtable();
	/**
	 * Intermediate CA certificates keyed the same way; validCaCerts removes entries that fail its
	 * checks.
	 */
	Hashtable caCertsList = new Hashtable();

	/**
	 * Checks that eeCert is signed by the certificate whose SKI equals eeCert's AKI, searching
	 * intermediates first and then roots. It also checks that eeCert's serial is absent from the
	 * CRL stored under that AKI. Returns 0 on success or when ';VerifyCertChainAndCRL' is FALSE, 1
	 * when the signature check fails, and -1 when no issuer or CRL is found or the serial is
	 * revoked. Only the direct issuer is checked here.
	 */
	public int onVerifyCertChainAndCRL(X509CertificateStructure eeCert) {
		String func = this.getClass().getName()
				+ " - onVerifyCertChainAndCRL() ";
		int ret = -1;

		if (!needVerifyCertChainAndCRL) {
			ret = 0;
		} else {

			String certAKI = CryptoMethod
					.getX509AuthorityKeyIdentifier(eeCert);

			logger.debug(func + "待驗憑證 CN = " + CryptoMethod.getX509CN(eeCert));
			logger.debug(func + "待驗憑證 序號 = "
					+ CryptoMethod.getX509Serial(eeCert));
			logger.debug(func + "待驗憑證 AKI = " + certAKI);

			// Both lookups use the same AKI string, so an AKI present in both tables resolves to
			// the intermediate.
			if (caCertsList.containsKey(certAKI)) {
				X509CertificateStructure caCert = (X509CertificateStructure) caCertsList
						.get(certAKI);
				if (CryptoMethod.verifyCert(eeCert, caCert)) {
					// 交易夥伴憑證驗證通過
					logger.debug(func + "憑證鏈驗證成功!");
					ret = 0;
				} else {
					// 交易夥伴憑證驗證失敗
					logger.error(func + "憑證鏈驗證失敗!");
					ret = 1;
				}
			} else if (rootCertsList.containsKey(certAKI)) {
				X509CertificateStructure caCert = (X509CertificateStructure) rootCertsList
						.get(certAKI);
				if (CryptoMethod.verifyCert(eeCert, caCert)) {
					// 交易夥伴憑證驗證通過
					logger.debug(func + "憑證鏈驗證成功!");
					ret = 0;
				} else {
					// 交易夥伴憑證驗證失敗
					logger.error(func + "憑證鏈驗證失敗!");
					ret = 1;
				}
			} else {
				// 找不到交易夥伴憑證之憑證鏈
				logger.error(func + "憑證鏈驗證失敗, 無此憑證之憑證鏈!");
				ret = -1;
			}

			// A result of 1 skips the CRL step and is returned unchanged. crlList is keyed by a
			// CRL's AKI when it has one, which matches the issuer's SKI named by eeCert's AKI; a
			// CRL without an AKI is stored under its issuer CN and is not found by this lookup.
			if (ret == 0) {
				// 憑證鏈驗證成功
				if (crlList.containsKey(certAKI)) {
					// 待檢查的憑證序號
					BigInteger thisSerial = eeCert.getSerialNumber().getValue();
					// AKI 憑證的憑證廢止清冊
					Vector crlSerialList = (Vector) crlList.get(certAKI);
					if (crlSerialList == null) {
						logger.error(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
						ret = -1;
					} else {
						// Vector.contains uses BigInteger.equals, so serials match by numeric
						// value.
						if (crlSerialList.contains(thisSerial)) {
							// 憑證已被廢止
							logger.error(func + "CRL 驗證失敗, 憑證已廢止!");
							ret = -1;
						} else {
							logger.debug(func + "CRL 驗證成功, 憑證沒有廢止!");
							ret = 0;
						}
					}
				} else {
					logger.error(func + "CRL 驗證失敗, 無此憑證之 CRL 清單!");
					ret = -1;
				}
			}

		}

		return ret;
	}

	/**
	 * Reads each folder entry as a PKCS#7 bundle and sorts its certificates. Subject equal to
	 * issuer goes to rootCertsList, a keyCertSign key usage goes to caCertsList, and anything else
	 * is only logged. Both tables keep the first certificate seen for a given SKI, so a later file
	 * cannot replace it.
	 */
	protected void loadCaCerts(String path) {
		String func = this.getClass().getName() + " - loadCaCerts() ";
		File folder = null;
		X509CertificateStructure certs[] = null;

		folder = new File(path);
		if (!folder.exists()) {
			logger.error(func + "CA 憑證鏈存放目錄不存在");
		} else {
			if (folder.isDirectory()) {
				String[] files = folder.list();
				for (int i = 0; i < files.length; i++) {
					String fileName = takeFileName(path, files[i]);
					byte[] fileBytes = CryptoMethod.localFileRead(fileName);
					try {
						// A file that does not parse is logged and skipped; the rest of the folder
						// still loads.
						certs = CryptoMethod.getP7bCerts(fileBytes);
					} catch (Exception e) {
						logger.error(func + "CA 憑證鏈(P7B)檔 : " + fileName
								+ ", 出現 Exception, 無法載入", e);
						e.printStackTrace();
						continue;
					}
					logger.info(func + "CA 憑證鏈(P7B)檔案[" + i + "] : " + fileName
							+ ", 共有 " + certs.length + " 張憑證");

					for (int j = 0; j < certs.length; j++) {
						X509CertificateStructure thisCert = certs[j];

						String certSubject = CryptoMethod
								.getX509Subject(thisCert);
						String certIssuer = CryptoMethod
								.getX509Issuer(thisCert);

						logger.info(func + "憑證主旨[" + j + "] : " + certSubject);
						logger.info(func + "憑證發行者[" + j + "] : " + certIssuer);

						String certSKI = CryptoMethod
								.getExtensionsSubjectKeyIdentifier(thisCert
										.getTBSCertificate().getExtensions());

						String certAKI = CryptoMethod
								.getExtensionsAuthorityKeyIdentifier(thisCert
										.getTBSCertificate().getExtensions());

						logger.info(func + "憑證 SKI[" + j + "] : " + certSKI);
						logger.info(func + "憑證 AKI[" + j + "] : " + certAKI);

						// Self-issued test by exact string comparison of the subject and issuer
						// names.
						if (certSubject.compareTo(certIssuer) == 0) {
							// 主旨與發行者相同, 為ROOT憑證
							logger.info(func + "憑證[" + j + "] : 這是 ROOT 憑證");
							if (!rootCertsList.containsKey(certSKI)) {
								rootCertsList.put(certSKI, thisCert);
							}
						} else {
							DERBitString ku = CryptoMethod
									.getX509KeyUsage(thisCert);

							// Tests the keyCertSign flag in the first byte of the KeyUsage bit
							// string, which is the byte that holds that flag.
							if ((ku.getBytes()[0] & KeyUsage.keyCertSign) == KeyUsage.keyCertSign) {
								logger.info(func + "憑證[" + j
										+ "] : 這是 CA 中繼憑證");
								if (!caCertsList.containsKey(certSKI)) {
									caCertsList.put(certSKI, thisCert);
								}
							} else {
								// 認定為 EE 憑證
								logger.info(func + "憑證[" + j + "] : 這是 EE 憑證");
							}
						}
					}
				}
			} else {
				logger.error(func + "CA 憑證鏈存放路徑不是目錄型態");
			}
		}

	}

	/**
	 * Keeps in caCertsList only intermediates whose issuer, found by AKI among intermediates and
	 * then roots, verifies their signature, and whose validity period includes the current time.
	 * Failures are removed by their own SKI. Each certificate is checked against its direct issuer
	 * only.
	 */
	protected void validCaCerts() {
		String func = this.getClass().getName() + " - validCaCerts() ";
		Enumeration elms = caCertsList.elements();
		int index = 0;
		boolean done = true;
		while (elms.hasMoreElements()) {
			index++;
			X509CertificateStructure caCert = null;
			X509CertificateStructure thisCert = (X509CertificateStructure) elms
					.nextElement();
			String certSKI = CryptoMethod
					.getExtensionsSubjectKeyIdentifier(thisCert
							.getTBSCertificate().getExtensions());
			String certAKI = CryptoMethod
					.getExtensionsAuthorityKeyIdentifier(thisCert
							.getTBSCertificate().getExtensions());
			logger.info(func + "中繼憑證[" + index + "] SKI : " + certSKI);
			logger.info(func + "中繼憑證[" + index + "] AKI : " + certAKI);
			if (caCertsList.containsKey(certAKI)) {
				logger.info(func + "中繼憑證[" + index + "] 有相對應的中繼憑證 !!!");
				caCert = (X509CertificateStructure) caCertsList.get(certAKI);
			} else if (rootCertsList.containsKey(certAKI)) {
				logger.info(func + "中繼憑證[" + index + "] 有相對應的 ROOT 憑證 !!!");
				caCert = (X509CertificateStructure) rootCertsList.get(certAKI);
			} else {
				// The AKI matched neither table, so the certificate has no known issuer and is
				// dropped without a signature check.
				if (!rootCertsList.containsKey(certAKI)) {
					logger.info(func + "中繼憑證[" + index + "] 沒有相對應的 ROOT 憑證, 已經從清單移除");
					caCertsList.remove(certSKI);
					continue;
				}
			}
			done = CryptoMethod.verifyCert(thisCert, caCert);
			if (!done) {
				// 中繼憑證驗證失敗
				logger.error(func + "中繼憑證[" + index + "] : 驗章失敗, 已經從清單移除");
				caCertsList.remove(certSKI);
			} else {
				logger.info(func + "中繼憑證[" + index + "] 驗章成功 !!!");
				// 中繼憑證驗章成功, 再檢查憑證有效期間
				X509CertificateObject x509 = null;
				try {
					// Re-encoded as a JCE certificate only to use checkValidity, which compares
					// the validity period with the current time.
					x509 = X509CertificateObject
							.getInstance(thisCert.getEncoded());

					logger.info(func + "中繼憑證[" + index + "] : NotBefore = "
							+ sdf.format(x509.getNotBefore()));
					logger.info(func + "中繼憑證[" + index + "] : NotAfter = "
							+ sdf.format(x509.getNotAfter()));

					x509.checkValidity();
					logger.info(func + "中繼憑證[" + index + "] 效期正確 !!!");
				} catch (CertificateExpiredException eExp) {
					logger.error(func + "中繼憑證[" + index
							+ "] : 憑證過期, 已經從清單移除");
					caCertsList.remove(certSKI);
				} catch (CertificateNotYetValidException eExp) {
					logger.error(func + "中繼憑證[" + index
							+ "] : 憑證未生效, 已經從清單移除");
					caCertsList.remove(certSKI);
				} catch (Exception eExp) {
					logger.error(func + "中繼憑證[" + index
							+ "] : 驗證效期, 出現 Exception, 已經從清單移除", eExp);
					caCertsList.remove(certSKI);
				}
			}
		}
	}

	// 交易夥伴憑證列表 (非中繼或ROOT憑證)
	Vector partnerCerts = new Vector();

	/**
	 * Returns the field itself, so callers see later additions and removals.
	 */
	public Vector getPartnerCerts() {
		return partnerCerts;
	}

	/**
	 * Returns true when any rule in raRuleList fully matches the certificate. A rule is a comma
	 * list of ID=value terms and matches only when every term matches. S_ and I_ prefixes test the
	 * subject and issuer; C and CN compare the first value only, while O and OU accept any value.
	 * A null certificate or an empty rule list gives false.
	 */
	protected boolean checkRARule(X509CertificateStructure x509) {
		String func = this.getClass().getName() + " - checkRARule() ";
		boolean ret = false;
		X509Name nameSubject = null;
		X509Name nameIssuer = null;

		if (x509 == null || raRuleList.size() == 0) {
			return ret;
		} else {
			nameSubject = x509.getSubject();
			nameIssuer = x509.getIssuer();
		}

		Enumeration e = raRuleList.elements();

		int index = 0;
		while (e.hasMoreElements()) {
			String strFilter = (String) e.nextElement();

			// Example: 'S_O=Bank, S_OU=IT' yields two terms. If the subject has O 'Bank' and any
			// OU 'IT', idCount and idIndex both end at 2 and the rule matches.
			StringTokenizer st = new StringTokenizer(strFilter, ",");

			logger.debug(func + "過濾條件[" + index + "] : " + strFilter);

			String str = null;
			String id = null;
			String value = null;

			int idCount = 0;
			int idIndex = 0;

			while (st.hasMoreTokens()) {
				str = st.nextToken().trim();

				StringTokenizer stIdVal = new StringTokenizer(str, "=");

				// 每個條件格式為 id=value, 例如 S_OU=...
				id = stIdVal.nextToken().toUpperCase();

				// The id is upper-cased but values are compared exactly. An id matching none of
				// the eight branches still adds to idCount, so a rule containing it never matches.
				// A known id with no value makes nextToken throw NoSuchElementException, which is
				// not caught here.
				if (id.compareTo("S_C") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameSubject.getValues(X509Name.C);
					if (v.size() > 0) {
						if (value.compareTo((String) v.elementAt(0)) == 0) {
							idIndex++;
							logger.debug(func + "憑證主旨 C 相符");
						} else {
							logger.debug(func + "過濾條件主旨 C : " + value);
							logger.debug(func + "憑證主旨 C : "
									+ v.elementAt(0));
							logger.debug(func + "憑證主旨 C 不符");
						}
					}
				}
				if (id.compareTo("S_O") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameSubject.getValues(X509Name.O);
					boolean found = false;
					int i = 0;
					for (i = 0; i < v.size(); i++) {
						if (value.compareTo((String) v.elementAt(i)) == 0) {
							idIndex++;
							found = true;
							logger.debug(func + "憑證主旨 O 相符");
							break;
						}
					}
					if (!found) {
						logger.debug(func + "過濾條件主旨 O : " + value);
						for (i = 0; i < v.size(); i++) {
							logger.debug(func + "憑證主旨 O : "
									+ v.elementAt(i));
						}
						logger.debug(func + "憑證主旨 O 不符");
					}
				}
				if (id.compareTo("S_OU") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameSubject.getValues(X509Name.OU);
					boolean found = false;
					int i = 0;
					for (i = 0; i < v.size(); i++) {
						if (value.compareTo((String) v.elementAt(i)) == 0) {
							idIndex++;
							found = true;
							logger.debug(func + "憑證主旨 OU 相符");
							break;
						}
					}
					if (!found) {
						logger.debug(func + "過濾條件主旨 OU : " + value);
						for (i = 0; i < v.size(); i++) {
							logger.debug(func + "憑證主旨 OU : "
									+ v.elementAt(i));
						}
						logger.debug(func + "憑證主旨 OU 不符");
					}
				}
				if (id.compareTo("S_CN") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameSubject.getValues(X509Name.CN);
					if (v.size() > 0) {
						String certCN = (String) v.elementAt(0);
						if (value.compareTo((String) v.elementAt(0)) == 0) {
							idIndex++;
							logger.debug(func + "憑證主旨 CN 相符");
						} else {
							logger.debug(func + "過濾條件主旨 CN : " + value);
							logger.debug(func + "憑證主旨 CN : "
									+ v.elementAt(0));
							logger.debug(func + "憑證主旨 CN 不符");
						}
					}
				}

				if (id.compareTo("I_C") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameIssuer.getValues(X509Name.C);
					if (v.size() > 0) {
						if (value.compareTo((String) v.elementAt(0)) == 0) {
							idIndex++;
							logger.debug(func + "憑證發行者 C 相符");
						} else {
							logger.debug(func + "過濾條件發行者 C : " + value);
							logger.debug(func + "憑證發行者 C : "
									+ v.elementAt(0));
							logger.debug(func + "憑證發行者 C 不符");
						}
					}
				}
				if (id.compareTo("I_O") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameIssuer.getValues(X509Name.O);
					boolean found = false;
					int i = 0;
					for (i = 0; i < v.size(); i++) {
						if (value.compareTo((String) v.elementAt(i)) == 0) {
							idIndex++;
							found = true;
							logger.debug(func + "憑證發行者 O 相符");
							break;
						}
					}
					if (!found) {
						logger.debug(func + "過濾條件發行者 O : " + value);
						for (i = 0; i < v.size(); i++) {
							logger.debug(func + "憑證發行者 O : "
									+ v.elementAt(i));
						}
						logger.debug(func + "憑證發行者 O 不符");
					}
				}
				if (id.compareTo("I_OU") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameIssuer.getValues(X509Name.OU);
					boolean found = false;
					int i = 0;
					for (i = 0; i < v.size(); i++) {
						if (value.compareTo((String) v.elementAt(i)) == 0) {
							idIndex++;
							found = true;
							logger.debug(func + "憑證發行者 OU 相符");
							break;
						}
					}
					if (!found) {
						logger.debug(func + "過濾條件發行者 OU : " + value);
						for (i = 0; i < v.size(); i++) {
							logger.debug(func + "憑證發行者 OU : "
									+ v.elementAt(i));
						}
						logger.debug(func + "憑證發行者 OU 不符");
					}
				}
				if (id.compareTo("I_CN") == 0) {
					value = stIdVal.nextToken();
					Vector v = nameIssuer.getValues(X509Name.CN);
					if (v.size() > 0) {
						if (value.compareTo((String) v.elementAt(0)) == 0) {
							idIndex++;
							logger.debug(func + "憑證發行者 CN 相符");
						} else {
							logger.debug(func + "過濾條件發行者 CN : " + value);
							logger.debug(func + "憑證發行者 CN : "
									+ v.elementAt(0));
							logger.debug(func + "憑證發行者 CN 不符");
						}
					}
				}

				idCount++;
			}

			// Every term of this rule matched; later rules are not examined.
			if (idCount == idIndex) {
				// 過濾條件符合
				logger.debug(func + "過濾條件[" + index + "] 符合");
				ret = true;
				break;
			}
			index++;
		}

		return ret;
	}

	/**
	 * Adds the path of every entry in the folder, directories included, to partnerFileNames;
	 * parsing waits for loadPartnerCerts. partnerFileNames must already exist, which
	 * onReloadProperty ensures before it parses settings.
	 */
	protected void scanPartnerFolder(String path) {
		String func = this.getClass().getName() + " - scanPartnerFolder() ";
		File folder = null;
		folder = new File(path);
		if (!folder.exists()) {
			logger.error(func + "交易伙伴路徑不存在");
		} else {
			if (folder.isDirectory()) {
				String[] files = folder.list();
				for (int i = 0; i < files.length; i++) {
					String fileName = takeFileName(path, files[i]);
					partnerFileNames.add(fileName);
				}
			} else {
				logger.error(func + "交易伙伴路徑不是目錄型態");
			}
		}
	}

	/**
	 * Parses each collected file as one X.509 certificate and keeps those that pass checkRARule
	 * and allow keyEncipherment or dataEncipherment. For the same CN with identical subject and
	 * issuer, only the certificate with the larger NotBefore string is kept. Certificates sharing
	 * a CN but differing in subject or issuer are all kept.
	 */
	protected void loadPartnerCerts() {
		String func = this.getClass().getName() + " - loadPartnerCerts() ";
		X509CertificateStructure x509 = null;

		for (int i = 0; i < partnerFileNames.size(); i++) {
			String fileName = (String) partnerFileNames.get(i);
			byte[] fileBytes = CryptoMethod.localFileRead(fileName);
			try {
				x509 = CryptoMethod.getX509Cert(fileBytes);
			} catch (Exception e) {
				logger.error(func + "檔名 : " + fileName + " - 不是 X509 憑證類型!");
				continue;
			}

			if (!checkRARule(x509)) {
				logger.error(func + "檔名 : " + fileName + " - 憑證過濾條件不符合");
			} else {
				DERBitString ku = CryptoMethod.getX509KeyUsage(x509);
				boolean keyMatch = false;
				// Either bit is enough; a certificate with neither is rejected and its first key
				// usage byte is logged in hex.
				if ((ku.getBytes()[0] & KeyUsage.keyEncipherment) == KeyUsage.keyEncipherment) {
					keyMatch = true;
				} else if ((ku.getBytes()[0] & KeyUsage.dataEncipherment) == KeyUsage.dataEncipherment) {
					keyMatch = true;
				}

				if (keyMatch) {
					// ku 符合解密需求
					boolean needAdd = true;
					String x509CN = CryptoMethod.getX509CN(x509);
					String x509Subject = CryptoMethod.getX509Subject(x509);
					String x509Issuer = CryptoMethod.getX509Issuer(x509);
					String x509NotBefore = CryptoMethod.getX509NotBefore(x509);
					for (int index = 0; index < partnerCerts.size(); index++) {
						X509CertificateStructure thisCert = (X509CertificateStructure) partnerCerts
								.get(index);
						String thisCN = CryptoMethod.getX509CN(thisCert);
						if (thisCN.compareTo(x509CN) == 0) {
							logger.debug(func + "憑證CN : " + x509CN + " 重覆");
							String thisSubject = CryptoMethod
									.getX509Subject(thisCert);
							String thisIssuer = CryptoMethod
									.getX509Issuer(thisCert);
							String thisNotBefore = CryptoMethod
									.getX509NotBefore(thisCert);

							logger.debug(func + "檔案的 Subject = " + x509Subject);
							logger.debug(func + "檔案的 Issuer = " + x509Issuer);
							logger.debug(func + "檔案的 Notbefore = "
									+ x509NotBefore);
							logger.debug(func + "檔案的 Serial = "
									+ CryptoMethod.getX509Serial(x509));

							logger.debug(func + "記憶體的 Subject = "
									+ thisSubject);
							logger.debug(func + "記憶體的 Issuer = "
									+ thisIssuer);
							logger.debug(func + "記憶體的 Notbefore = "
									+ thisNotBefore);
							logger.debug(func + "記憶體的 Serial = "
									+ CryptoMethod.getX509Serial(thisCert));

							if (thisSubject.compareTo(x509Subject) == 0
									&& thisIssuer.compareTo(x509Issuer) == 0) {
								// 主旨 及 發行者 均相同
								if (thisNotBefore.compareTo(x509NotBefore) < 0) {
									// 同一個 UCA 發的憑證, 可能是兩代憑證, 只保留新的憑證
									logger
											.debug(func
													+ "憑證CN重覆, 同一個 UCA 發的憑證, 可能是兩代憑證, 只保留 "
													+ CryptoMethod
															.getX509Serial(x509)
													+ " 憑證");
									// The stored certificate has the smaller NotBefore, so it is
									// removed and the loop left at once, since the Vector being
									// indexed just shrank. needAdd is still true, so the new
									// certificate is added below.
									partnerCerts.remove(thisCert);
									break;
								} else {
									logger
											.debug(func
													+ "憑證CN重覆, 同一個 UCA 發的憑證, 可能是兩代憑證, 只保留 "
													+ CryptoMethod
															.getX509Serial(thisCert)
													+ " 憑證");
									// The stored certificate is as new or newer, so the file's
									// certificate is dropped; the loop keeps scanning the
									// remaining entries.
									needAdd = false;
								}
							}
						}
					}

					if (needAdd) {
						partnerCerts.add(x509);
					}
					logger.debug(func + "檔名 : " + fileName
							+ " - 符合憑證過濾條件及金鑰, 已經載入");
				} else {
					// ku 不符合解密需求
					logger.error(func + "檔名 : " + fileName + " - 金鑰用途不正確(KU=0x"
							+ Integer.toHexString(ku.getBytes()[0] & 0xff)
							+ "), 必需為解密憑證(dataEncipherment 或 keyEncipherment),"
							+ " 不可為簽章憑證");
				}
			}
		}
	}

	/**
	 * Removes partner certificates whose AKI names no entry in caCertsList, whose signature that
	 * intermediate does not verify, or whose validity period excludes the current time. Roots are
	 * not consulted here, so a partner issued directly by a root is removed. validCaCerts must run
	 * first so only checked intermediates are used.
	 */
	protected void validPartnerCerts() {
		String func = this.getClass().getName() + " - validPartnerCerts() ";
		// 以複本列舉, 移除時不會跳過下一張憑證
		Enumeration elms = ((Vector) partnerCerts.clone()).elements();
		int index = 0;
		boolean done = true;
		while (elms.hasMoreElements()) {
			index++;
			X509CertificateStructure caCert = null;
			X509CertificateStructure thisCert = (X509CertificateStructure) elms
					.nextElement();
			String certSKI = CryptoMethod
					.getExtensionsSubjectKeyIdentifier(thisCert
							.getTBSCertificate().getExtensions());
			String certAKI = CryptoMethod
					.getExtensionsAuthorityKeyIdentifier(thisCert
							.getTBSCertificate().getExtensions());
			logger.info(func + "憑證[" + index + "] SKI : " + certSKI);
			logger.info(func + "憑證[" + index + "] AKI : " + certAKI);
			if (caCertsList.containsKey(certAKI)) {
				logger.info(func + "憑證[" + index + "] 有相對應的中繼憑證 !!!");
				caCert = (X509CertificateStructure) caCertsList.get(certAKI);
				done = CryptoMethod.verifyCert(thisCert, caCert);
				if (!done) {
					// 交易夥伴憑證驗證失敗
					logger.error(func + "憑證[" + index + "] : 驗章失敗, 已經從清單移除");
					partnerCerts.remove(thisCert);
				} else {
					logger.info(func + "憑證[" + index + "] 驗章成功 !!!");
					// 交易夥伴憑證驗章成功, 再檢查憑證有效期間
					X509CertificateObject x509 = null;
					try {
						x509 = X509CertificateObject
								.getInstance(thisCert.getEncoded());

						logger.info(func + "憑證[" + index + "] : NotBefore = "
								+ sdf.format(x509.getNotBefore()));
						logger.info(func + "憑證[" + index + "] : NotAfter = "
								+ sdf.format(x509.getNotAfter()));

						x509.checkValidity();
						logger.info(func + "憑證[" + index + "] 效期正確 !!!");
					} catch (CertificateExpiredException eExp) {
						logger.error(func + "憑證[" + index + "] : 憑證過期, 已經從清單移除");
						partnerCerts.remove(thisCert);
					} catch (CertificateNotYetValidException eExp) {
						logger.error(func + "憑證[" + index + "] : 憑證未生效, 已經從清單移除");
						partnerCerts.remove(thisCert);
					} catch (Exception eExp) {
						logger.error(func + "憑證[" + index
								+ "] : 驗證效期, 出現 Exception, 已經從清單移除", eExp);
						partnerCerts.remove(thisCert);
					}
				}
			} else {
				logger.info(func + "憑證[" + index + "] 沒有相對應的 中繼憑證, 已經從清單移除");
				partnerCerts.remove(thisCert);
			}
		}
	}

	/**
	 * Maps a CRL key (the CRL's AKI, or its issuer CN when it has none) to a Vector of revoked
	 * serial numbers as BigInteger.
	 */
	Hashtable crlList = new Hashtable();

	/**
	 * Feeds each regular file in the folder to storeAndReloadCRL with backupFile false, so files
	 * are loaded into memory without being rewritten or backed up.
	 */
	protected void loadCRLList(String path) {
		String func = this.getClass().getName() + " - loadCRLList() ";

		File folder = null;

		folder = new File(path);
		if (!folder.exists()) {
			logger.error(func + "憑證廢止清單(CRL)路徑不存在");
		} else {
			if (folder.isDirectory()) {
				String[] files = folder.list();
				for (int i = 0; i < files.length; i++) {
					String fileName = takeFileName(path, files[i]);
					File thisFile = new File(fileName);
					if (thisFile.isDirectory()) {
						continue;
					}

					byte[] fileBytes = CryptoMethod.localFileRead(fileName);
					storeAndReloadCRL(fileBytes, false);
				}
			} else {
				logger.error(func + "憑證廢止清單(CRL)路徑不是目錄型態");
			}
		}
	}

	/**
	 * Returns the stored serial Vector for the key, or null when none is loaded. The key must be
	 * in the form crlList uses: an AKI string or an issuer CN.
	 */
	public Vector getRevokeSerialList(String issuer) {
		Vector ret = null;
		if (crlList.containsKey(issuer)) {
			ret = (Vector) crlList.get(issuer);
		}
		return ret;
	}

	/**
	 * Parses DER CRL bytes, collects the revoked serials and stores them in crlList under the
	 * CRL's AKI or issuer CN, replacing any earlier list for that key. When the time checks pass
	 * and backupFile is true, it also writes the DER bytes into crlFolder, first renaming any
	 * existing file into the BAK subfolder. Logging goes to the Info log while this runs and then
	 * returns to the service log.
	 */
	public void storeAndReloadCRL(byte[] crlData, boolean backupFile) {
		String func = this.getClass().getName() + " - storeAndReloadCRL() ";

		Calendar now = Calendar.getInstance();

		// Log output for this method goes to LOG under workingPath; the appender swap at the end
		// restores the log under logFilePath.
		String logFile = takeFileName(workingPath, File.separator + "LOG" + File.separator + "JCICSecurity.Info.LOG");

		CertificateList crl = null;

		String crlFileName;
		String crlBakFileName;

		try {
			if (fileAppender != null) {
				logger.removeAppender(fileAppender);
				fileAppender.close();
			}
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile,
					"'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			logger.error(func
					+ "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}
		// The loop body runs at most once: every path ends in break, so it serves as a block that
		// can be left early. A null crlData skips it entirely.
		while (crlData != null) {
			logger.debug(func + "***** 讀取設定檔 BEGIN *****");
			logger.info(func + "由 CA 下載之內容 length : " + crlData.length);

			ASN1InputStream ais = new ASN1InputStream(crlData);

			boolean crlFailure = false;
			String issuerCN = "";
			Vector crlSerialList = new Vector();

			try {
				crl = new CertificateList((ASN1Sequence) ais.readObject());
				X509Name issuerName = crl.getIssuer();
				Vector v = issuerName.getValues(X509Name.CN);
				// An issuer name without a CN throws here; the catch skips this CRL and leaves
				// crlList unchanged.
				issuerCN = (String) v.elementAt(0);

				logger
						.info(func + "憑證廢止清單(CRL)發行者 CN : "
								+ issuerCN);
				
				logger.info(func + "憑證廢止清單(CRL)發行數量 : "
						+ crl.getRevokedCertificates().length);
				
				// 取得CRL的發行者憑證AuthorityKeyIdentifier
				X509Extensions crlExt = crl.getTBSCertList().getExtensions();
				String keyIdentifier = CryptoMethod.getExtensionsAuthorityKeyIdentifier(crlExt);
				
				if (keyIdentifier.length() > 0) {

					logger
							.info(func + "憑證廢止清單(CRL)AuthorityKeyIdentifier : "
									+ keyIdentifier);
					
					// Using the AKI as the key makes it equal to the issuer certificate's SKI,
					// which onVerifyCertChainAndCRL looks up through the end-entity certificate's
					// AKI.
					issuerCN = keyIdentifier;
					
				}

				logger.info(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + issuerCN
						+ ", 已經載入");

				Calendar thisUpdate = Calendar.getInstance();
				thisUpdate.setTime(crl.getThisUpdate().getDate());
				logger.info(func + "憑證廢止清單(CRL)有效日期 : "
						+ sdf.format(thisUpdate.getTime()));

				Calendar nextUpdate = Calendar.getInstance();
				nextUpdate.setTime(crl.getNextUpdate().getDate());
				logger.info(func + "憑證廢止清單(CRL)下次更新 : "
						+ sdf.format(nextUpdate.getTime()));
				
				long thisHours = 0; 
				long nextHours = 0;
				
				thisHours = CryptoMethod.calculateHours(thisUpdate, now);
				nextHours = CryptoMethod.calculateHours(nextUpdate, now);
				
				logger.info(func + "憑證廢止清單(CRL)有效日期距離現在 : "
						+ thisHours + " 小時");
				logger.info(func + "憑證廢止清單(CRL)下次更新距離現在 : "
						+ nextHours + " 小時");
				
				// The signs follow CryptoMethod.calculateHours: a negative thisHours is treated as
				// not yet effective and a positive nextHours as past the next update. Either one
				// sets crlFailure, but the serials are still collected.
				if (thisHours < 0) {
					logger.error(func + "憑證廢止清單(CRL)尚未生效!!");
					crlFailure = true;
				} 
				
				if (nextHours > 0) {
					logger.error(func + "憑證廢止清單(CRL)已經過期!!");
					crlFailure = true;
				}

				TBSCertList.CRLEntry[] crlCertsEntry = crl.getTBSCertList()
						.getRevokedCertificates();
				int crlCerts = crlCertsEntry.length;
				logger.info(func + "由 CA 下載之憑證廢止清單(CRL), 共計發行筆數 : "
						+ crlCerts);
				for (int i = 0; i < crlCerts; i++) {
					crlSerialList.add(crlCertsEntry[i].getUserCertificate()
							.getValue());
				}
			} catch (Exception e) {
				logger.error(func + "由 CA 下載之憑證廢止清單(CRL) : "
						+ "出現 Exception, 無法載入", e);
				e.printStackTrace();
				break;
			}

			if (crlFailure) {
				// CRL 尚未生效或已過期, 只更新記憶體中的清單, 不存檔
				if (crlList.containsKey(issuerCN)) {
					crlList.remove(issuerCN);
				}
				crlList.put(issuerCN, crlSerialList);
				break;
			} else {
				
				// Re-encoded from the parsed structure, so the bytes written to disk are DER
				// whatever form the input had.
				byte[] crlBytes = crl.getDEREncoded();
	
				logger.info(func + "由 CA 下載之憑證廢止清單(CRL) length : "
						+ crlBytes.length);
	
				// For folder '/crl' and key 'K1', the file is '/crl/K1.CRL' and the backup is
				// '/crl/BAK/K1.CRL.' followed by the sdf timestamp of this call.
				crlFileName = crlFolder;
				if (!crlFileName.endsWith(File.separator)) {
					crlFileName += File.separator;
				}
	
				crlBakFileName = crlFileName;
	
				crlBakFileName += "BAK";
	
				File bakCrlFile = new File(crlBakFileName);
				if (!bakCrlFile.exists()) {
					// The BAK folder is created whenever a CRL passes the time checks, even when
					// backupFile is false.
					bakCrlFile.mkdir();
				}
	
				crlBakFileName += File.separator;
	
				crlBakFileName += issuerCN;
				crlBakFileName += ".CRL.";
	
				crlBakFileName += sdf.format(now.getTime());
	
				crlFileName += issuerCN;
				crlFileName += ".CRL";
	
				if (crlList.containsKey(issuerCN)) {
					crlList.remove(issuerCN);
					logger
							.info(func + "刪除原有 憑證廢止清單(CRL) 註記為 : "
									+ issuerCN
									+ " 的內容");
				}
				crlList.put(issuerCN, crlSerialList);
	
				logger.info(func + "由 CA 下載之憑證廢止清單(CRL), 註記為 : " + issuerCN
						+ ", 已經載入");
	
				if (backupFile) {
					File crlFile = new File(crlFileName);
					File crlBaseFolder = new File(crlFolder);
					// Both target paths must resolve inside crlFolder, since a key containing
					// separators or '..' could point elsewhere. Such a CRL stays loaded in memory
					// but is not written.
					if (!isInsideFolder(crlBaseFolder, crlFile)
							|| !isInsideFolder(crlBaseFolder, new File(crlBakFileName))) {
						logger.error(func + "憑證廢止清單(CRL)檔名 : " + crlFileName
								+ " 不在 CRLFolder 目錄內, 無法存檔");
						break;
					}
					if (crlFile.exists()) {
						bakCrlFile = new File(crlBakFileName);
	
						// A failed rename is only logged; FileOutputStream then overwrites the
						// existing file.
						if (crlFile.renameTo(bakCrlFile)) {
							logger.debug(func + "原憑證廢止清單(CRL) : " + crlFile
									+ ", 已經備份成為 : " + crlBakFileName);
						} else {
							logger.error(func + "原憑證廢止清單(CRL) : " + crlFile
									+ ", 備份成 : " + crlBakFileName + " 失敗!");
						}
					}
	
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(crlFile);
						fos.write(crlBytes);
						fos.close();
						logger.debug(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFile
								+ ", 已經存檔");
					} catch (Exception e) {
						logger.error(func + "儲存由 CA 下載之憑證廢止清單(CRL) : " + crlFile
								+ ", 出現 Exception, 無法載入", e);
						e.printStackTrace();
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (Exception ce) {
						}
					}
	
				}
	
				break;
			}
		}

		// Restores the service log whether or not the CRL loaded.
		logFile = takeFileName(logFilePath, "JCICSecurity.Service.LOG");

		try {
			logger.removeAppender(fileAppender);
			if (fileAppender != null) {
				fileAppender.close();
			}
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile,
					"'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			logger.error(func
					+ "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}
	}

	public String getCdpURL() {
		return cdpUrl;
	}

	/**
	 * Schedule entries from CRLDownloadSchedual, sorted as strings by onReloadProperty.
	 */
	public Vector getCrlDownloadList() {
		return crlDownloadList;
	}

	/**
	 * Tasks submitted by scanForSendTask; finished ones are dropped at the start of the next scan.
	 */
	Vector sendTasks = new Vector();

	/**
	 * For each AddSend set, creates a TaskSend for every regular file in its input folder and
	 * submits it to sendPool. A constructor or submission exception is logged and the file stays
	 * where it is, so the next scan tries it again. A missing or unreadable folder lists as null
	 * and is skipped.
	 */
	private void scanForSendTask() {
		String func = this.getClass().getName() + " - scanForSendTask() ";
		int sendCount = sendList.size();
		if (sendCount == 0) {
			logger.debug(func + "沒有設定 檔案傳送收件方會員 - AddSend");
			return;
		}

		// 刪除已無作用之傳送文件作業
		if (sendTasks.size() > 0) {
			// Walks backward so removing by index does not shift entries still to be checked.
			for (int i = (sendTasks.size() - 1); i >= 0; i--) {
				TaskSend thisJob = (TaskSend) sendTasks.get(i);
				if (thisJob.isFinished()) {
					sendTasks.remove(i);
				}
			}
		}

		int sendCounts = 0;

		int sendIndex = 0;
		while (sendIndex < sendCount) {
			SecuritySet thisSet = (SecuritySet) sendList.get(sendIndex);
			String sendDirIn = thisSet.getInputDir();
			File sendFolder = new File(sendDirIn);
			String[] sendFiles = sendFolder.list();
			if (!(sendFiles == null || sendFiles.length == 0)) {
				for (int i = 0; i < sendFiles.length; i++) {
					String sendFileIn = takeFileName(sendDirIn, sendFiles[i]);
					File file = new File(sendFileIn);
					if (file.isDirectory()) {
						continue;
					}
					try {
						TaskSend send = new TaskSend(this, thisSet,
								sendFiles[i]);
						sendPool.execute(send);
						sendTasks.add(send);
						logger.info(func + "檔案 : " + sendFileIn
								+ " 已加入傳送任務");
						if (sendCounts == 0) {
							logger.debug(func + "-----掃描檔案傳送目錄 - 簽章加密");
						}
						sendCounts++;
					} catch (Exception e) {
						logger.fatal(func + "檔案 : " + sendFileIn
								+ " 尚未備妥, 無法加入傳送任務");
					}
				}
			}
			sendIndex++;
		}

		if (sendCounts > 0) {
			logger.debug(func + "-----掃描檔案傳送目錄 - 結束");
		} else {
			logger.info(func + "沒有檔案需要加密簽章!");
		}

	}

	/**
	 * Created by run() on its first pass and shut down by exit(); static so exit() can reach them.
	 */
	static ExecutorService sendPool = null;
	static ExecutorService recvPool = null;

	// 接收任務列表
	Vector recvTasks = new Vector();

	static SocketService socketService = null;

	/**
	 * Cleared by exit() to end run()'s loop; volatile so the loop thread sees the change.
	 */
	static volatile boolean onService = true;
	/**
	 * Set by pause() and cleared by cont(); read at the top of each cycle.
	 */
	static volatile boolean servicePause = false;
	/**
	 * True while run() loops and cleared after it leaves; exit() waits for it to become false.
	 */
	static volatile boolean serviceRunning = false;

	/**
	 * Same scheme as scanForSendTask, applied to the AddRecv sets with TaskRecv and recvPool.
	 */
	private void scanForRecvTask() {
		String func = this.getClass().getName() + " - scanForRecvTask() ";
		int recvCount = recvList.size();
		if (recvCount == 0) {
			logger.debug(func + "沒有設定 檔案接收送件方交易伙伴憑證 CN - AddRecv");
		} else {
			// 刪除已完成之接收作業
			if (recvTasks.size() > 0) {
				for (int i = (recvTasks.size() - 1); i >= 0; i--) {
					TaskRecv thisJob = (TaskRecv) recvTasks.get(i);
					if (thisJob.isFinished()) {
						recvTasks.remove(i);
					}
				}
			}

			int recvCounts = 0;

			int recvIndex = 0;
			while (recvIndex < recvCount) {
				String recvDirIn = "";
				String recvFileIn = "";

				SecuritySet thisSet = (SecuritySet) recvList.get(recvIndex);
				recvDirIn = thisSet.getInputDir();
				File recvFolder = new File(recvDirIn);
				String[] recvFiles = recvFolder.list();
				if (!(recvFiles == null || recvFiles.length == 0)) {
					for (int i = 0; i < recvFiles.length; i++) {
						recvFileIn = takeFileName(recvDirIn, recvFiles[i]);
						File file = new File(recvFileIn);
						if (file.isDirectory()) {
							continue;
						}
						try {
							if (recvCounts == 0) {
								logger.debug(func + "-----掃描檔案接收目錄 - 解密驗章");
							}

							TaskRecv recv = new TaskRecv(this, thisSet,
									recvFiles[i]);
							recvPool.execute(recv);
							recvTasks.add(recv);
							logger.info(func + "檔案 : " + recvFileIn
									+ " 已加入接收任務");
							recvCounts++;
						} catch (Exception e) {
							logger.fatal(func + "檔案 : " + recvFileIn
									+ " 尚未備妥, 無法加入傳送任務");
						}
					}
				}
				recvIndex++;
			}

			if (recvCounts > 0) {
				logger.debug(func + "-----掃描檔案接收目錄 - 結束");
			} else {
				logger.info(func + "沒有檔案需要解密驗章!");
			}
		}
	}

	/**
	 * Service loop: creates the two pools once, then on each cycle checks the pause and load
	 * flags, acts on cardState, and sleeps sleepTime seconds. An interrupt only cuts the current
	 * sleep short.
	 */
	@SuppressWarnings("static-access")
	public void run() {
		String func = this.getClass().getName() + " - run() ";

		onService = true;

		// Each pool gets threadsPerProcessor/2 rounded up: 1 gives 1, 3 gives 2, 4 gives 2. A
		// value of 0 or less gives a size that Executors.newFixedThreadPool rejects with
		// IllegalArgumentException.
		int numOfThreads = (int) (threadsPerProcessor / 2);

		if ((threadsPerProcessor % 2) > 0) {
			numOfThreads++;
		}

		// The pools are static and are reused if run() is entered again.
		if (sendPool == null) {
			sendPool = Executors.newFixedThreadPool(numOfThreads);
			logger.debug(func + "建立傳檔 ThreadPool, 數量 = " + numOfThreads);
		}

		if (recvPool == null) {
			recvPool = Executors.newFixedThreadPool(numOfThreads);
			logger.debug(func + "建立收檔 ThreadPool, 數量 = " + numOfThreads);
		}

		logger.debug(func + "JCICSecurity Service ----- 版本 : " + versionInfo);
		logger.debug(func + "JCICSecurity Service ----- 開始服務");
		
		// Remembers the previous state so the warnings for states 0 and 2 are logged once per
		// change rather than every cycle.
		int lastState = -1;

		while (onService) {

			serviceRunning = true;

			// After a failed ini load the loop only sleeps until a later onReloadProperty
			// succeeds.
			if (servicePause || !propertyLoaded) {
				// 暫停中或設定未載入, 不做任何作業
			} else {
				// 依 IC 卡狀態處理
				switch (cardState) {
				case 0:
					if (lastState != 0) {
						logger.warn(func + "JCICSecurity 服務 - IC 卡尚未登入, 暫時無法作業");
					}
					lastState = 0;
					break;
				case 1:
					lastState = 1;
					scanForSendTask();
					scanForRecvTask();
					// Expiry status is logged on every ready cycle.
					showIcCardStatus();
					break;
				case 2:
					if (lastState != 2) {
						logger.warn(func + "JCICSecurity 服務 - IC 卡已經中斷, 暫時無法作業, 請由控制台重新啟動服務");
					}
					lastState = 2;
					break;
				default:
				}
			}

			try {
				// SleepTime 0 makes the loop repeat with no pause.
				if (sleepTime > 0) {
					this.sleep(sleepTime * 1000);
				}
			} catch (Exception e) {
				// 被中斷時繼續下一輪
			}

		}

		logger.debug(func + "JCICSecurity Service ----- 停止服務\n");

		serviceRunning = false;
	}

	/**
	 * Result of the most recent onReloadProperty; run() does no work while it is false.
	 */
	boolean propertyLoaded = false;
	
	public boolean onQueryPropertyLoaded() {
		return propertyLoaded;
	}
	
	/**
	 * Logs the card certificate and warns as its NotAfter approaches. Days are used when positive,
	 * with a warning under 30, and the check steps down to hours, minutes and seconds only when
	 * the coarser count is exactly 0. Any negative count logs expiry. For example, 0 days and 5
	 * hours logs a 5-hour warning, while 0 days and -1 hours logs expiry.
	 */
	private void showIcCardStatus() {
		String func = this.getClass().getName() + " - showIcCardStatus() ";

		Calendar now = Calendar.getInstance();
		
		logger.debug(func + "IC 卡憑證 CN : "
				+ CryptoMethod.getX509CN(cardCertStru) + ", 序號 : 0x"
				+ CryptoMethod.getX509Serial(cardCertStru));
		String notAfter = CryptoMethod.getX509NotAfter(cardCertStru);
		logger.debug(func + "IC 卡憑證效期 自 "
				+ CryptoMethod.getX509NotBefore(cardCertStru) + " 至 "
				+ notAfter);
		
		Calendar certAfter = CryptoMethod.getCertCalendar(notAfter);
		
		long days = CryptoMethod.calculateDays(now, certAfter);
		
		if (days > 0) {
			if (days < 30) {
				logger.warn(func + "IC 卡憑證 " 
						+ days
						+ " 天後到期");
			}
		} else if (days == 0) {
			long hours = CryptoMethod.calculateHours(now, certAfter);
			if (hours > 0) {
				logger.warn(func + "IC 卡憑證 " 
						+ hours
						+ " 小時後到期");
			} else if (hours == 0) {
				long minutes = CryptoMethod.calculateMinutes(now, certAfter);
				if (minutes > 0) {
					logger.warn(func + "IC 卡憑證 " 
							+ minutes
							+ " 分鐘後到期");
				} else if (minutes == 0) {
					long seconds = CryptoMethod.calculateSeconds(now, certAfter);
					if (seconds >= 0) {
						logger.warn(func + "IC 卡憑證(1分鐘內)即將到期");
					} else {
						logger.error(func + "IC 卡憑證已經到期");
					}
					
				} else {
					logger.error(func + "IC 卡憑證已經到期");
				}
				
			} else {
				logger.error(func + "IC 卡憑證已經到期");
			}
			
		} else {
			logger.error(func + "IC 卡憑證已經到期");
		}
	}

	/**
	 * Default listen port; SocketService receives the value in place when the constructor runs.
	 */
	int socketPort = 12345;

	String logFilePath = null;

	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * Seconds between cycles; run() multiplies it by 1000 for Thread.sleep.
	 */
	int sleepTime = 5; // 5 秒

	/**
	 * Settings filled by getPropertyNameValue. onReloadProperty resets them before each parse, and
	 * the load fails when a required one is left empty.
	 */
	Vector sendList = null;
	Vector recvList = null;
	String crlFolder = "";
	String cdpUrl = "";
	Vector partnerFileNames = null;
	String ucaFolder = "";
	Vector raRuleList = null;
	Vector crlDownloadList = null;

	static DownloadCrlService crlService = null;

	/**
	 * CN the card certificate must carry, from the CardCertCN key.
	 */
	String cardCertCN = "";

	String execSendCommand = "";
	String execRecvCommand = "";

	/**
	 * From ';ThreadsPerProcessor'; sizes both pools in run().
	 */
	int threadsPerProcessor = 1;
	boolean useHardwareSign = true;
	boolean useHardwareDecrypt = true; 
	boolean needVerifyCertChainAndCRL = true;
	
	/**
	 * Reads JCICSecurity.ini from workingPath, skipping blank lines and lines starting with '#',
	 * and applies each line through getPropertyNameValue. It then loads CA chains, partner
	 * certificates and CRLs and starts the CRL download thread. Returns true and sets
	 * propertyLoaded only when every step succeeds. The labelled block is left at the first
	 * failure, and logging moves to the service log in every case.
	 */
	public boolean onReloadProperty() {
		String func = this.getClass().getName() + " - onReloadProperty() ";

		String logFile = takeFileName(workingPath, File.separator + "LOG" + File.separator + "JCICSecurity.Info.LOG");
		boolean ret = false;

		BufferedReader propertyBuffer = null;
		Vector propertyList = new Vector();
		
		try {
			if (fileAppender != null) {
				logger.removeAppender(fileAppender);
				fileAppender.close();
			}
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile,
					"'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			logger.error(func
					+ "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}
		
		logger.debug(func + "***** 讀取設定檔 BEGIN *****");
		String propertyFileName = takeFileName(workingPath, "JCICSecurity.ini");
		logger.debug(func + "讀取設定檔 : " + propertyFileName);
		File propertyFile = new File(propertyFileName);
		// Leaving 'load' by break skips all remaining steps with ret still false.
		load: {
			if (propertyFile.exists()) {
				try {
					propertyBuffer = new BufferedReader(new FileReader(propertyFile));
					while (true) {
						String buffer = propertyBuffer.readLine();
						if (buffer == null) {
							break;
						}
						buffer = buffer.trim();
						if (buffer.length() > 0) {
							if (buffer.startsWith("#")) {
								continue;
							} else {
								propertyList.add(buffer);
							}
						}
					}
				} catch (Exception e) {
					logger.error(func + "設定檔讀取失敗, 服務無法啟動");
					e.printStackTrace();
					break load;
				} finally {
					try {
						if (propertyBuffer != null) {
							propertyBuffer.close();
						}
					} catch (Exception e) {
					}
				}
			} else {
				logger.error(func + "設定檔不存在, 服務無法啟動, 請檢查 : "
						+ propertyFileName);
				break load;
			}

			// 初始化重新 Array List
			logFilePath = "";
			// Fresh collections for every load, since getPropertyNameValue adds to them and
			// scanPartnerFolder appends to partnerFileNames.
			sendList = new Vector();
			recvList = new Vector();
			crlFolder = "";
			cdpUrl = "";
			crlDownloadList = new Vector();
			partnerFileNames = new Vector();
			ucaFolder = "";
			raRuleList = new Vector();
			cardCertCN = "";
			
			int i = 0;
			// Always takes index 0 and removes it, so lines apply in file order. For single-value
			// keys the last line wins, while AddSend, AddRecv, RARule, PartnerFolder and
			// CRLDownloadSchedual accumulate.
			while (i < propertyList.size()) {
				String property = (String) propertyList.get(i);
				// A parse exception here, such as an AddSend value with too few commas, is not
				// caught and propagates to the caller.
				getPropertyNameValue(property);
				propertyList.remove(i);
			}

			if (logFilePath.length() == 0) {
				logger.error(func + "設定檔缺少 LogFilePath, 服務無法啟動");
				break load;
			}

			if (sendList.size() == 0) {
				logger.error(func + "設定檔缺少 AddSend, 服務無法啟動");
				break load;
			}

			if (recvList.size() == 0) {
				logger.error(func + "設定檔缺少 AddRecv, 服務無法啟動");
				break load;
			}

			if (crlFolder.length() == 0) {
				logger.error(func + "設定檔缺少 CRLFolder, 服務無法啟動");
				break load;
			}

			if (cdpUrl.length() == 0) {
				logger.error(func + "設定檔缺少 CdpUrl, 服務無法啟動");
				break load;
			}
			
			if (partnerFileNames.size() == 0) {
				logger.error(func
						+ "設定檔缺少 PartnerFolder 或  沒有交易伙伴憑證檔, 服務無法啟動");
				break load;
			}

			if (ucaFolder.length() == 0) {
				logger.error(func + "設定檔缺少 UCAFolder, 服務無法啟動");
				break load;
			}

			if (raRuleList.size() == 0) {
				logger.error(func + "設定檔缺少 RARule, 服務無法啟動");
				break load;
			}
			
			if (cardCertCN.length() == 0) {
				logger.error(func + "設定檔缺少 CardCertCN, 服務無法啟動");
				break load;
			}
			
			// 將 UCA 憑證鏈載入
			loadCaCerts(ucaFolder);
			// 驗證 UCA 及中繼憑證載入的正確性
			validCaCerts();
			
			// Only intermediates count here, because partner certificates are validated against
			// caCertsList alone.
			if (caCertsList.size() == 0) {
				logger.error(func + "沒有載入 CA 憑證鏈檔, 服務無法啟動");
				break load;
			}
			
			//載入交易夥伴憑證
			loadPartnerCerts();
			
			//驗證交易夥伴憑證
			validPartnerCerts();
			
			//載入交易夥伴憑證廢止清單
			loadCRLList(crlFolder);
			
			if (crlList.size() == 0) {
				logger.error(func + "沒有憑證廢止清單(CRL)檔, 服務無法啟動");
				break load;
			}
			
			try {
				if (crlDownloadList.size() == 0) {
					throw new Exception("沒有設定 CRL 下載服務時間");
				} else {
					// Sorted as strings, so entries sort correctly only when they share one
					// format: '0930' sorts before '1800', but '930' would sort after it.
					Collections.sort(crlDownloadList);
					crlService = new DownloadCrlService(this);
					crlService.start();
				}
				ret = true;
			} catch (Exception e) {
				// With verification off, a missing schedule or a failed download thread still
				// counts as a successful load, though the error is still logged.
				crlService = null;
				if (!needVerifyCertChainAndCRL) {
					logger.debug(func + "由於不驗證 CRL, CRL 下載服務錯誤, 將不予理會");
					ret = true;
				} 
				logger.error(func + "CRL 下載服務, 出現 Exception, 服務無法啟動", e);
			}
		}

		logger.debug(func + "***** 讀取設定檔 END *****\n");

		// A failed load can leave logFilePath null or empty; the service log then goes to LOG
		// under workingPath.
		if (logFilePath == null || logFilePath.length() == 0) {
			logFilePath = workingPath + File.separator + "LOG";
		}

		logFile = takeFileName(logFilePath, "JCICSecurity.Service.LOG");

		try {
			logger.removeAppender(fileAppender);
			if (fileAppender != null) {
				fileAppender.close();
			}
			fileAppender = new DailyRollingFileAppender(patternLayout, logFile,
					"'.'yyyy-MM-dd");
			logger.addAppender(fileAppender);
		} catch (Exception e) {
			logger.error(func
					+ "設定 DailyRollingFileAppender - Ecception, 暫停 LOG 檔產生.");
		}
		
		propertyLoaded = ret;
		return ret;
	}

	public String getExecSendCommand() {
		return execSendCommand;
	}

	public String getExecRecvCommand() {
		return execRecvCommand;
	}

	public boolean getHardwareSign() {
		return useHardwareSign;
	}

	public boolean getHardwareDecrypt() {
		return useHardwareDecrypt;
	}
	
	int fileBufferSize = 5;

	public int getFileBufferSize() {
		return fileBufferSize;
	}

	/**
	 * Splits a line at its first '=' into a name and a trimmed value, then stores the value in the
	 * matching field. The name is matched case-insensitively but is not trimmed, so 'AddSend ='
	 * matches nothing. Lines without '=' and unknown names are ignored.
	 */
	protected void getPropertyNameValue(String buffer) {
		String func = this.getClass().getName() + " - getPropertyNameValue() ";
		SecuritySet set;
		String temp;
		String propertyName = "";
		String propertyValue = "";

		if (buffer == null || buffer.length() == 0) {
			return;
		}

		int index = buffer.indexOf("=");
		String inDir;
		String outDir;
		String bakDir;
		String certCN;
		String node;

		if (index >= 0) {
			propertyName = buffer.substring(0, index++);
			propertyValue = buffer.substring(index).trim();

			if (propertyName.compareToIgnoreCase("AddSend") == 0) {
				// 設定要簽章加密的資料來源檔案目錄及已傳送完畢備份目錄
				temp = propertyValue;
				// AddSend needs five comma-separated fields: input, output and backup folders,
				// certificate CN, and a node that takes the rest of the line. With fewer than four
				// commas, indexOf gives -1 and substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				index = temp.indexOf(",");
				inDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				outDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				bakDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				certCN = temp.substring(0, index++).trim();
				node = temp.substring(index).trim();
				set = new SecuritySet(inDir, outDir, bakDir, certCN, node);
				sendList.add(set);
				logger.debug(func + "sendList : InDIR =  " + inDir);
				logger.debug(func + "sendList : OutDir = " + outDir);
				logger.debug(func + "sendList : BakDir = " + bakDir);
				logger.debug(func + "sendList : CertCN = " + certCN);
				logger.debug(func + "sendList : Node = " + node);
			} else if (propertyName.compareToIgnoreCase("AddRecv") == 0) {
				// 設定要接收簽章加密資料檔目錄, 解密驗章後的檔案存放目錄及已作完接收備份目錄
				temp = propertyValue;
				// AddRecv needs at least three commas and the node is optional: 'in, out, bak, CN'
				// gives node '', and 'in, out, bak, CN, N1' gives node 'N1'.
				index = temp.indexOf(",");
				inDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				outDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				bakDir = temp.substring(0, index++).trim();
				temp = temp.substring(index);
				index = temp.indexOf(",");
				// node 欄位可省略
				certCN = "";
				node = "";
				if (index < 0) {
					certCN = temp.trim();
				} else {
					certCN = temp.substring(0, index++).trim();
					node = temp.substring(index).trim();
				}
				set = new SecuritySet(inDir, outDir, bakDir, certCN, node);
				recvList.add(set);
				logger.debug(func + "recvList : InDIR =  " + inDir);
				logger.debug(func + "recvList : OutDir = " + outDir);
				logger.debug(func + "recvList : BakDir = " + bakDir);
				logger.debug(func + "recvList : CertCN = " + certCN);
				if (node.length() > 0) {
					logger.debug(func + "recvList : Node = " + node);
				}
			} else if (propertyName.compareToIgnoreCase("CRLFolder") == 0) {
				// 設定憑證廢止清單存放路徑
				crlFolder = propertyValue;
				logger.debug(func + "CRLFolder =  " + crlFolder);
			} else if (propertyName.compareToIgnoreCase("CdpUrl") == 0) {
				// 設定憑證廢止清單下載路徑
				cdpUrl = propertyValue;
				logger.debug(func + "CdpUrl =  " + cdpUrl);
			} else if (propertyName.compareToIgnoreCase("CRLDownloadSchedual") == 0) {
				// 設定憑證廢止清單下載時間
				String crlSchedule = propertyValue;
				// Blank entries between commas are dropped; entries are kept as text and sorted by
				// onReloadProperty.
				String crls[] = crlSchedule.split(",");
				for (int i = 0; i < crls.length; i++) {
					String thisCRLs = crls[i].trim();
					if (thisCRLs.length() > 0) {
						logger.debug(func + "thisCRLs[" + i + "] = " + thisCRLs);
						crlDownloadList.add(thisCRLs);
					}
				}
				logger.debug(func + "CRLDownloadSchedual =  " + crlSchedule);
				return;
			} else if (propertyName.compareToIgnoreCase("PartnerFolder") == 0) {
				// 設定交易伙伴憑證檔案存放路徑
				String partnerFolder = propertyValue;
				// The folder is scanned immediately, so several PartnerFolder lines collect files
				// from each folder.
				scanPartnerFolder(partnerFolder);
				logger.debug(func + "PartnerFolder =  " + partnerFolder);
			} else if (propertyName.compareToIgnoreCase("UCAFolder") == 0) {
				// 設定金融 CA 憑證鏈存放路徑
				ucaFolder = propertyValue;
				logger.debug(func + "UCAFolder =  " + ucaFolder);
			} else if (propertyName.compareToIgnoreCase("RARule") == 0) {
				String raRule = propertyValue;
				// A value wrapped in '//' holds several rules. '//S_O=A//S_CN=B//' splits into '',
				// 'S_O=A' and 'S_CN=B', and the empty part is dropped, giving two rules. A value
				// that starts but does not end with '//' adds nothing; any other value is one
				// rule.
				if (raRule.startsWith("//")) {
					if (raRule.endsWith("//")) {
						String rules[] = raRule.split("//");
						for (int i = 0; i < rules.length; i++) {
							String thisRule = rules[i].trim();
							if (thisRule.length() > 0) {
								logger.debug(func + "RARule[" + i + "] = "
										+ thisRule);
								raRuleList.add(thisRule);
							}
						}
					} else {
						logger.error(func + "RARule 內容不對稱");
					}
				} else {
					raRuleList.add(raRule);
				}
				logger.debug(func + "RARule =  " + raRule);
			} else if (propertyName.compareToIgnoreCase("SleepTime") == 0) {
				// 設定服務休眠之秒數
				try {
					// Negative values become 0; a non-number gives 300 seconds.
					sleepTime = Integer.parseInt(propertyValue);
					if (sleepTime < 0) {
						sleepTime = 0;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					sleepTime = 300;
				}
				logger.debug(func + "SleepTime =  " + sleepTime);
			} else if (propertyName.compareToIgnoreCase("LogFilePath") == 0) {
				// 設定執行記錄檔存放目錄
				logFilePath = propertyValue;
				logger.debug(func + "LogFilePath =  " + logFilePath);
			} else if (propertyName.compareToIgnoreCase("ExecSendCommand") == 0) {
				// 設定傳送端執行程式
				execSendCommand = propertyValue;
				logger
						.debug(func + "ExecSendCommand =  "
								+ execSendCommand);
			} else if (propertyName.compareToIgnoreCase("ExecRecvCommand") == 0) {
				// 設定接收端執行程式
				execRecvCommand = propertyValue;
				logger
						.debug(func + "ExecRecvCommand =  "
								+ execRecvCommand);
			} else if (propertyName.compareToIgnoreCase("CardCertCN") == 0) {
				// 設定使用中之 IC 卡 Common Name
				cardCertCN = propertyValue;
				logger.debug(func + "CardCertCN =  " + cardCertCN);
			} else if (propertyName.compareToIgnoreCase(";FileBufferSize") == 0) {
				try {
					fileBufferSize = Integer.parseInt(propertyValue);
					if (fileBufferSize < 5) {
						fileBufferSize = 5;
					}
					if (fileBufferSize > (1024 * 512)) {
						fileBufferSize = (1024 * 512);
					}
				} catch (Exception e) {
					fileBufferSize = 5;
				}
				logger.debug(func + "FileBufferSize =  " + fileBufferSize);
			} else if (propertyName.compareToIgnoreCase(";ServicePort") == 0) {
				// A non-numeric port throws NumberFormatException out of this method.
				socketPort = Integer.parseInt(propertyValue);
				logger.debug(func + "ServicePort =  " + socketPort);
			} else if (propertyName.compareToIgnoreCase(";ThreadsPerProcessor") == 0) {
				try {
					threadsPerProcessor = Integer.parseInt(propertyValue);
				} catch (Exception e) {
					threadsPerProcessor = 1;
				}
				logger.debug(func + "ThreadsPerProcessor =  " + threadsPerProcessor);
			} else if (propertyName.compareToIgnoreCase(";HardWareSign") == 0) {
				// Any value other than FALSE, in any case, turns the flag on.
				useHardwareSign = true;
				if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
					useHardwareSign = false;
				}
				logger.debug(func + "HardWareSign =  " + useHardwareSign);
			} else if (propertyName.compareToIgnoreCase(";HardWareDecrypt") == 0) {
				useHardwareDecrypt = true;
				if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
					useHardwareDecrypt = false;
				}
				logger.debug(func + "HardWareDecrypt =  " + useHardwareDecrypt);
			} else if (propertyName.compareToIgnoreCase(";VerifyCertChainAndCRL") == 0) {
				needVerifyCertChainAndCRL = true;
				if (propertyValue.compareToIgnoreCase("FALSE") == 0) {
					needVerifyCertChainAndCRL = false;
				}
				logger.debug(func + "VerifyCertChainAndCRL =  " + needVerifyCertChainAndCRL);
			}
		}
	}

	/**
	 * Clears the loop flag, shuts down both pools and waits for them, then stops the socket and
	 * CRL services. It waits for run() to leave its loop and ends the JVM with status 0.
	 */
	public static void exit() {
		String func = JCICSecurityService.class.getName() + " - exit() ";

		boolean done = false;
		int tryCount = 0;

		onService = false;

		sendPool.shutdown();
		recvPool.shutdown();

		// tryCount is shared by both waits. Each awaitTermination waits up to 5 minutes, and the
		// loop ends once done or tryCount exceeds 3. If sendPool never finishes, it waits at
		// tryCount 0 through 4, five times in all, and recvPool then gets a single wait at
		// tryCount 4. An exception skips the test and only increments the count.
		while (true) {
			try {
				done = sendPool.awaitTermination(5, TimeUnit.MINUTES);
				if (done || tryCount > 3) {
					break;
				}
			} catch (Exception e) {
			}
			tryCount++;
		}

		while (true) {
			try {
				done = recvPool.awaitTermination(5, TimeUnit.MINUTES);
				if (done || tryCount > 3) {
					break;
				}
			} catch (Exception e) {
			}
			tryCount++;
		}

		if (socketService != null) {
			socketService.stopAndWaitForService();
		}

		if (crlService != null) {
			crlService.stopAndWaitForService();
		}

		// 等待 run() 結束
		while (serviceRunning) {
			try {
				// Polls once a second; run() clears serviceRunning only after its current sleep
				// ends, which can take up to sleepTime seconds.
				sleep(1000);
			} catch (Exception e) {

			}
		}

		System.exit(0);
	}

	/**
	 * Sets the flag run() reads each cycle; the loop keeps sleeping but does no scans until cont()
	 * clears it. Tasks already submitted to the pools keep running.
	 */
	public static void pause() {
		String func = JCICSecurityService.class.getName() + " - pause() ";
		logger.debug(func + "JCICSecurity Service 暫停服務中");
		servicePause = true;
	}

	/**
	 * Clears the pause flag; scanning resumes on the next cycle.
	 */
	public static void cont() {
		String func = JCICSecurityService.class.getName() + " - cont() ";
		logger.debug(func + "JCICSecurity Service 繼續服務");
		servicePause = false;
	}

	/**
	 * The constructor loads settings and starts the socket service; start() then runs run() on
	 * this object's thread.
	 */
	public static void main(String[] args) {

		JCICSecurityService service = new JCICSecurityService(args);

		service.start();

	}
}
