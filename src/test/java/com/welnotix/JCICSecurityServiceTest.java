/*
 * Runs a whole JCICSecurityService against temporary site folders. Class setup copies the sample
 * card and points the card.p12 property at the copy. It then starts a local HTTP server that
 * serves a CRL, gzipped when asked, builds a site with its own ini and control port, starts the
 * service and logs the card in. Tests drop files into scanned folders and poll for outputs and
 * timestamped backups. Some talk to the control port through ControlConsole, others through
 * rawOnce with hand-made lines. The static service, site, port, card and served fields are shared
 * by every test, so a test that changes the card, the served CRL or the pause state restores it in
 * a finally block.
 */
package com.welnotix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bc138.crypto.CryptoMethod;

import com.sun.net.httpserver.HttpServer;
import com.welnotix.console.ControlConsole;

/**
 * The service's jobs, each through the service as main starts it, the card
 * stand-in and the console stand-in on the control port.
 */
public class JCICSecurityServiceTest {

	/**
	 * Relative to the working folder, so the tests must run from the project root.
	 */
	static final File SAMPLE = new File("stubs/sample");
	/**
	 * The answer the service gives once its settings are loaded.
	 */
	static final String LOADED = "[0][服務參數已載入，目前正在服務中]";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer http;
	/**
	 * The body the /crl handler sends; it is read on each request, so swapping it changes the next
	 * download.
	 */
	static byte[] served;
	static File site;
	static int port;
	static File card;
	static JCICSecurityService service;

	@BeforeClass
	public static void startService() throws Exception {
		// A copy, because the card test renames the file and changes its modified time.
		card = new File(tmp.newFolder("card"), "card.p12");
		Files.copy(new File(SAMPLE, "card/card.p12").toPath(), card.toPath());
		System.setProperty("card.p12", card.getPath());
		served = read(new File(SAMPLE, "CRL/inter.crl"));
		// Port 0 lets the system choose a free port; writeIni reads it back from
		// http.getAddress().
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/crl", exchange -> {
			byte[] body = served;
			// a server that honours the compression asked for
			if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(body);
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// The length is taken after compression, so Content-Length matches the bytes written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();

		site = newSite("main", true);
		port = portOf(site);
		// as main() joins it
		service = new JCICSecurityService(new String[] { "-Dservice.iniPath=" + site });
		service.start();
		// The card must be logged in before any test sends a file.
		assertEquals(Arrays.asList("[0][成功]"), console("LoadIcCard", "C7Pin=123456", "C9Pin=0000"));
	}

	@AfterClass
	public static void stopHttp() {
		// Resumes scanning in case a test ended while paused; only the HTTP server is stopped
		// here.
		JCICSecurityService.cont();
		http.stop(0);
	}

	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	static int freePort() throws Exception {
		// The socket is closed on return, which frees the port for a service to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** a copy of the sample data with its own JCICSecurity.ini and control port */
	static File newSite(String name, boolean withCardCN) throws Exception {
		File dir = tmp.newFolder(name);
		// Only the UCA, Partner and CRL folders take sample data; the Send, Recv and Other folders
		// below start empty.
		for (String sub : new String[] { "UCA", "Partner", "CRL" }) {
			new File(dir, sub).mkdirs();
			for (File f : new File(SAMPLE, sub).listFiles()) {
				Files.copy(f.toPath(), new File(dir, sub + "/" + f.getName()).toPath());
			}
		}
		for (String sub : new String[] { "Send/In", "Send/Out", "Send/Bak", "Recv/Out", "Recv/Bak", "Other/In", "Other/Out", "Other/Bak" }) {
			new File(dir, sub).mkdirs();
		}
		// The script appends its arguments to exec.log beside it and is used as both exec
		// commands, so a test can see what the service passed after each file.
		Files.write(new File(dir, "record.sh").toPath(), "echo \"$@\" >> \"$(dirname \"$0\")/exec.log\"\n".getBytes());
		int sitePort = freePort();
		// Saved so portOf can recover the control port of any site made later.
		Files.write(new File(dir, "port").toPath(), Integer.toString(sitePort).getBytes());
		writeIni(dir, sitePort, withCardCN);
		return dir;
	}

	static void writeIni(File dir, int sitePort, boolean withCardCN) throws Exception {
		// The trailing slash lets each folder name be appended directly.
		String d = dir.getAbsolutePath() + "/";
		// The first AddRecv reads Send/Out, where sent files land, so every sent file is received
		// again into Recv/Out. Other/In is for a sender named SOMEONE. Without CardCertCN the
		// settings fail to load, which the broken site relies on.
		String ini = "LogFilePath=" + d + "LOG\n"
				+ "AddSend=" + d + "Send/In, " + d + "Send/Out, " + d + "Send/Bak, TESTBANK01, NODE01\n"
				+ "AddRecv=" + d + "Send/Out, " + d + "Recv/Out, " + d + "Recv/Bak, TESTBANK01, NODE01\n"
				+ "AddRecv=" + d + "Other/In, " + d + "Other/Out, " + d + "Other/Bak, SOMEONE\n"
				+ "CRLFolder=" + d + "CRL\n"
				+ "CdpUrl=http://127.0.0.1:" + http.getAddress().getPort() + "/crl\n"
				+ "CRLDownloadSchedual=02:00\n"
				+ "PartnerFolder=" + d + "Partner\n"
				+ "UCAFolder=" + d + "UCA\n"
				+ "RARule=S_O=Welnotix Test,I_CN=Welnotix Test Intermediate CA\n"
				+ "SleepTime=1\n"
				+ "ExecSendCommand=sh " + d + "record.sh\n"
				+ "ExecRecvCommand=sh " + d + "record.sh\n"
				+ (withCardCN ? "CardCertCN=TESTBANK01\n" : "")
				+ ";ServicePort=" + sitePort + "\n";
		Files.write(new File(dir, "JCICSecurity.ini").toPath(), ini.getBytes("UTF-8"));
	}

	static int portOf(File dir) throws Exception {
		return Integer.parseInt(new String(read(new File(dir, "port"))));
	}

	static List<String> console(String command, String... params) throws Exception {
		return send(port, command, params);
	}

	static List<String> send(int sitePort, String command, String... params) throws Exception {
		return retry(() -> ControlConsole.send("localhost", sitePort, command, params));
	}

	/** the control port takes one connection at a time and reopens between them */
	static <T> T retry(Callable<T> call) throws Exception {
		// At most 51 attempts 100 ms apart, about five seconds; the last SocketException is
		// rethrown and any other exception passes straight through.
		for (int i = 0;; i++) {
			try {
				return call.call();
			} catch (java.net.SocketException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** a file appears whole in a folder the service scans */
	static void drop(File target, byte[] data) throws Exception {
		File made = tmp.newFile();
		Files.write(made.toPath(), data);
		// The file is written in the temporary folder and moved in whole, so the scanner never
		// sees it half written; both paths lie under the same temporary root.
		Files.move(made.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, then gives false; an exception from
		// the condition ends the wait at once.
		for (int i = 0; i < 300; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static File backup(File dir, String prefix, boolean error) {
		// Matches the prefix, then a 14-digit suffix, with .error after it for a failed file; the
		// first match in listing order is returned and null when none matches.
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".error") == error
					&& f.getName().matches(".*\\.\\d{14}(\\.error)?")) {
				return f;
			}
		}
		return null;
	}

	/** a .p7 is one signedAndEnvelopedData ContentInfo, nothing left over or missing */
	static void readWhole(File p7) throws Exception {
		byte[] bytes = read(p7);
		// A .p7 must be one ContentInfo and nothing else.
		ASN1InputStream in = new ASN1InputStream(bytes);
		ContentInfo info = ContentInfo.getInstance(in.readObject());
		assertEquals(PKCSObjectIdentifiers.signedAndEnvelopedData, info.getContentType());
		// A second readObject giving null shows there are no bytes after the first object.
		assertNull(in.readObject());
	}

	/** the files in a site's LOG folder that this process holds open */
	static long openLogs(File dir) throws Exception {
		// toRealPath resolves the folder, so it compares with the resolved link targets in
		// /proc/self/fd, which only Linux provides.
		Path logs = new File(dir, "LOG").toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// A descriptor that closes while being listed throws and is not counted.
					return Files.readSymbolicLink(fd).startsWith(logs);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		// The length is the seed, so the same length always gives the same bytes.
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	@Test
	public void startLoadsSettingsAndReloadMendsABrokenOne() throws Exception {
		assertEquals(Arrays.asList(LOADED), console("QueryPropertyLoaded"));

		File broken = newSite("broken", false);
		// an argument that is no setting is passed over
		JCICSecurityService.main(new String[] { "console", "-Dservice.iniPath=" + broken });
		// The broken site was made without CardCertCN, so its settings fail to load.
		List<String> answer = send(portOf(broken), "QueryPropertyLoaded");
		assertTrue(answer.toString(), answer.get(0).startsWith("[-1][服務參數載入失敗"));

		// The ini is rewritten with the same port, so the running service is still reachable
		// there.
		writeIni(broken, portOf(broken), true);
		assertEquals(Arrays.asList(LOADED), send(portOf(broken), "ReloadProperty"));
		assertEquals(Arrays.asList(LOADED), send(portOf(broken), "QueryPropertyLoaded"));

		// with no CRL download time the chain and CRL checks stay on, and the service stays idle
		File ini = new File(broken, "JCICSecurity.ini");
		Files.write(ini.toPath(), new String(read(ini), "UTF-8").replace("CRLDownloadSchedual=02:00\n", "").getBytes("UTF-8"));
		answer = send(portOf(broken), "ReloadProperty");
		assertTrue(answer.toString(), answer.get(0).startsWith("[-1][服務參數載入失敗"));
	}

	/** the console's side of the protocol, with a MAC of our choosing */
	static List<String> raw(String mac, String... lines) throws Exception {
		return retry(() -> rawOnce(mac, lines));
	}

	static List<String> rawOnce(String mac, String... lines) throws Exception {
		List<String> answers = new ArrayList<String>();
		try (Socket socket = new Socket("localhost", port)) {
			// The stream header is flushed before the input stream is opened, so neither side
			// blocks waiting for the other's header.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The service speaks first: 48 hex digits give the 24-byte triple-DES key and the rest
			// gives the IV.
			String keys = (String) in.readObject();
			byte[] key = CryptoMethod.hexDecode(keys.substring(0, 48));
			byte[] iv = CryptoMethod.hexDecode(keys.substring(48));
			String all = "";
			for (String line : lines) {
				// A null is sent as a null object and is not part of the MAC.
				if (line == null) {
					out.writeObject(null);
					continue;
				}
				// With no '=', index is -1, so the value is the whole line; "!no equals sign"
				// starts with '!' and is sent unchanged.
				int index = line.indexOf('=');
				String value = line.substring(index + 1);
				// A value starting with '!' is sent raw, '!' included, so "ExecCommand=!00112233"
				// reaches the service undecryptable.
				if (!value.startsWith("!")) {
					value = CryptoMethod.hexEncode(CryptoMethod.desEdeCbcEncrypt(value.getBytes(), key, iv));
				}
				line = line.substring(0, index + 1) + value;
				out.writeObject(line);
				// The MAC covers the lines as sent, encrypted values included, joined with no
				// separator.
				all += line;
			}
			if (mac == null) {
				// The MAC is the last 4 bytes of the triple-DES CBC encryption of all lines, 8 hex
				// digits, the same as ControlConsole computes.
				byte[] enc = CryptoMethod.desEdeCbcEncrypt(all.getBytes(), key, iv);
				mac = CryptoMethod.hexEncode(Arrays.copyOfRange(enc, enc.length - 4, enc.length));
			}
			out.writeObject("MacValue=" + mac);
			// The service ends each exchange with "bye".
			for (String answer; !(answer = (String) in.readObject()).equals("bye");) {
				answers.add(answer);
			}
		}
		return answers;
	}

	@Test
	public void controlPortCommandsAndErrors() throws Exception {
		// The right PINs are entered again in finally, so later tests find the card logged in even
		// if these assertions fail.
		try {
			List<String> wrongPin = console("LoadIcCard", "C7Pin=000000", "C9Pin=0000");
			assertTrue(wrongPin.toString(), wrongPin.get(0).startsWith("[-1][執行失敗, IC 卡返回錯誤訊息 : PIN"));
			assertEquals(Arrays.asList("[-1][IC卡尚未登入，或登入失敗]"), console("QueryIcCardReady"));
		} finally {
			assertEquals(Arrays.asList("[0][成功]"), console("LoadIcCard", "C7Pin=123456", "C9Pin=0000"));
		}
		assertEquals(Arrays.asList("[0][IC卡已登入成功，目前正在服務中]"), console("QueryIcCardReady"));
		assertEquals(Arrays.asList(LOADED), console("QueryPropertyLoaded"));
		// LoadIcCard without C9Pin is a parameter error.
		assertEquals(Arrays.asList("[-1][參數錯誤]"), console("LoadIcCard", "C7Pin=123456"));

		// A wrong MAC answer carries an ExecResult= prefix that the other answers lack.
		assertEquals(Arrays.asList("ExecResult=[-1][MacValue 驗證錯誤]"), raw("00000000", "ExecCommand=QueryIcCardReady"));
		assertEquals(Arrays.asList("[-1][參數錯誤, 沒有 ExecCommand]"), raw(null, "C7Pin=123456"));
		assertEquals(Arrays.asList("[-1][參數錯誤, 解密錯誤]"), raw(null, "ExecCommand=!00112233"));
		// a line without '=' is a parameter error, a null line is passed over
		assertEquals(Arrays.asList("[-1][參數錯誤]"), raw(null, "ExecCommand=QueryIcCardReady", "!no equals sign"));
		assertEquals(Arrays.asList("[0][IC卡已登入成功，目前正在服務中]"), raw(null, null, "ExecCommand=QueryIcCardReady"));
	}

	@Test
	public void sendsAndReceivesAFile() throws Exception {
		byte[] data = randomBytes(12000);
		// The service signs and envelops this into Send/Out, then the first AddRecv decrypts it
		// into Recv/Out.
		drop(new File(site, "Send/In/data.bin"), data);

		File received = new File(site, "Recv/Out/data.bin");
		// Polls on the length, then compares the content once it is complete.
		assertTrue(waitFor(() -> received.length() == data.length));
		assertArrayEquals(data, read(received));
		// The plain original is kept in Send/Bak under a timestamped name.
		assertArrayEquals(data, read(backup(new File(site, "Send/Bak"), "data.bin.", false)));

		// what was sent is a whole PKCS#7 signedAndEnvelopedData
		readWhole(backup(new File(site, "Recv/Bak"), "data.bin.p7.", false));

		// a short file's lengths are as right as a long one's
		byte[] note = "a short note\n".getBytes();
		drop(new File(site, "Send/In/short.txt"), note);
		File noteReceived = new File(site, "Recv/Out/short.txt");
		assertTrue(waitFor(() -> noteReceived.length() == note.length));
		assertArrayEquals(note, read(noteReceived));
		readWhole(backup(new File(site, "Recv/Bak"), "short.txt.p7.", false));

		File log = new File(site, "exec.log");
		// record.sh logged the node and file name for the send and for the receive of the .p7.
		assertTrue(waitFor(() -> log.exists() && new String(read(log)).contains("NODE01 data.bin\n")));
		assertTrue(new String(read(log)).contains("NODE01 data.bin.p7\n"));
	}

	@Test
	public void failedFilesEndAsErrorBackups() throws Exception {
		// an empty file can't be sent
		drop(new File(site, "Send/In/empty.txt"), new byte[0]);
		assertTrue(waitFor(() -> backup(new File(site, "Send/Bak"), "empty.txt.", true) != null));

		// a file that isn't .p7 is only backed up
		drop(new File(site, "Send/Out/note.txt"), "note".getBytes());
		// A plain file in the receive folder is moved to Recv/Bak under its own name, with no
		// timestamp.
		assertTrue(waitFor(() -> new File(site, "Recv/Bak/note.txt").exists()));
		assertFalse(new File(site, "Recv/Out/note.txt").exists());

		// a .p7 from a sender the AddRecv line doesn't name
		File p7 = new File(site, "Other/In/other.txt.p7");
		File plain = tmp.newFile("other.txt");
		Files.write(plain.toPath(), "from TESTBANK01".getBytes());
		SignAndEnvelopParser parser = new SignAndEnvelopParser(service, 5);
		// Enveloped to the service's own certificate with a fresh 24-byte key and 8-byte IV.
		parser.setRecipient(service.getSignerCertX509(), CryptoMethod.genSessionKey(24), CryptoMethod.genSessionKey(8));
		parser.setSignerCertificate(service.getSignerCertX509());
		File made = tmp.newFile("other.txt.p7");
		// doSignAndEnvelop reports success as 1.
		assertEquals(1, parser.doSignAndEnvelop(plain, made));
		drop(p7, read(made));
		assertTrue(waitFor(() -> backup(new File(site, "Other/Bak"), "other.txt.p7.", true) != null));
		// Nothing is written to Other/Out for the refused file.
		assertEquals(0, new File(site, "Other/Out").list().length);
	}

	@Test
	public void downloadedCrlIsStoredAndRefusesARevokedSender() throws Exception {
		File crlSite = newSite("crl", true);
		byte[] old = read(new File(crlSite, "CRL/inter.crl"));
		CertificateList crl = CertificateList.getInstance(new ASN1InputStream(old).readObject());
		String aki = CryptoMethod.getExtensionsAuthorityKeyIdentifier(crl.getTBSCertList().getExtensions());
		// The CRL is stored under its issuer key identifier with .CRL, the name the downloaded one
		// replaces.
		File stored = new File(crlSite, "CRL/" + aki + ".CRL");
		new File(crlSite, "CRL/inter.crl").renameTo(stored);

		byte[] revoked = read(new File("src/test/resources/revoked-card.crl"));
		// Swapped back in finally, so later sites download the sample CRL again.
		served = revoked;
		try {
			new JCICSecurityService(new String[] { "-Dservice.iniPath=" + crlSite }).start();
			// The new service downloads at start; the test waits until the stored file holds the
			// revoked CRL.
			assertTrue(waitFor(() -> Arrays.equals(revoked, read(stored))));
		} finally {
			served = old;
		}
		// each switch of log files closes the one before
		assertTrue(waitFor(() -> openLogs(crlSite) == 1));
		// The replaced CRL is moved to CRL/BAK with a suffix after AKI.CRL. and its content
		// unchanged.
		File[] bak = new File(crlSite, "CRL/BAK").listFiles();
		assertEquals(1, bak.length);
		assertTrue(bak[0].getName().startsWith(aki + ".CRL."));
		assertArrayEquals(old, read(bak[0]));

		// This site is a separate service, so its card must be logged in on its own port.
		assertEquals(Arrays.asList("[0][成功]"), send(portOf(crlSite), "LoadIcCard", "C7Pin=123456", "C9Pin=0000"));
		drop(new File(crlSite, "Send/In/revoked.txt"), "data".getBytes());
		// The send still makes a .p7, but receiving it under the revoked CRL ends as an error
		// backup and nothing reaches Recv/Out.
		assertTrue(waitFor(() -> backup(new File(crlSite, "Recv/Bak"), "revoked.txt.p7.", true) != null));
		assertEquals(0, new File(crlSite, "Recv/Out").list().length);
	}

	@Test
	public void pauseStopsScanningAndContResumes() throws Exception {
		JCICSecurityService.pause();
		try {
			// The wait before the drop lets a scan already running finish, so the file can only be
			// missed while paused.
			Thread.sleep(2500);
			drop(new File(site, "Send/In/paused.txt"), "paused".getBytes());
			Thread.sleep(3000);
			assertTrue(new File(site, "Send/In/paused.txt").exists());
		} finally {
			// Resumed in finally, so the shared site is never left paused for the other tests.
			JCICSecurityService.cont();
		}
		assertTrue(waitFor(() -> new File(site, "Recv/Out/paused.txt").exists()));
	}

	@Test
	public void cardThatStopsAnsweringIsLoggedInAgain() throws Exception {
		// taken out and put back: logged in again with the same PINs, the file goes through
		card.setLastModified(card.lastModified() + 5000);
		drop(new File(site, "Send/In/again.txt"), "again".getBytes());
		assertTrue(waitFor(() -> new File(site, "Recv/Out/again.txt").exists()));

		// taken out: the file fails and the card is no longer ready
		File away = new File(card.getPath() + ".away");
		// With the file renamed, the card path no longer exists.
		card.renameTo(away);
		try {
			drop(new File(site, "Send/In/nocard.txt"), "no card".getBytes());
			assertTrue(waitFor(() -> backup(new File(site, "Send/Bak"), "nocard.txt.", true) != null));
			assertEquals(Arrays.asList("[-1][IC卡尚未登入，或登入失敗]"), console("QueryIcCardReady"));
		} finally {
			away.renameTo(card);
			// Logging in again leaves the card ready for the other tests.
			assertEquals(Arrays.asList("[0][成功]"), console("LoadIcCard", "C7Pin=123456", "C9Pin=0000"));
		}
	}

	@Test
	public void signAndEnvelopParserRoundTrip() throws Exception {
		File in = tmp.newFile("parser.bin");
		File p7 = tmp.newFile("parser.bin.p7");
		File out = tmp.newFile("parser.out");
		// 10240 bytes of seeded random data.
		byte[] data = randomBytes(5120 * 2);
		Files.write(in.toPath(), data);

		SignAndEnvelopParser parser = new SignAndEnvelopParser(service, 5);
		parser.setRecipient(service.getSignerCertX509(), CryptoMethod.genSessionKey(24), CryptoMethod.genSessionKey(8));
		parser.setSignerCertificate(service.getSignerCertX509());
		assertEquals(1, parser.doSignAndEnvelop(in, p7));
		readWhole(p7);
		assertEquals(1, parser.doDecryptAndVerify(p7, out));
		assertArrayEquals(data, read(out));

		// a short file
		File shortIn = tmp.newFile("parser-short.txt");
		File shortP7 = tmp.newFile("parser-short.txt.p7");
		Files.write(shortIn.toPath(), "a short note\n".getBytes());
		assertEquals(1, parser.doSignAndEnvelop(shortIn, shortP7));
		readWhole(shortP7);
		assertEquals(1, parser.doDecryptAndVerify(shortP7, out));
		assertArrayEquals("a short note\n".getBytes(), read(out));

		// a changed byte in the content breaks the signature
		byte[] bytes = read(p7);
		// Flipping the lowest bit of the middle byte leaves the structure readable but the content
		// changed, so decrypt and verify reports -1.
		bytes[bytes.length / 2] ^= 1;
		Files.write(p7.toPath(), bytes);
		assertEquals(-1, parser.doDecryptAndVerify(p7, out));
	}
}
