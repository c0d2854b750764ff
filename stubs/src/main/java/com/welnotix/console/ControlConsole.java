/*
 * Sends one control-port command: reads the hex key and IV, sends each value triple-DES encrypted
 * as hex, then a 4-byte MAC, and collects answers until "bye".
 */
package com.welnotix.console;

import bc138.crypto.CryptoMethod;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the service's control console (another program): sends one
 * command over the control port and prints the answers.
 * Usage: ControlConsole [host:]port ExecCommand [Name=value ...]
 */
public class ControlConsole {

	public static List<String> send(String host, int port, String command, String... params) throws Exception {
		List<String> answers = new ArrayList<String>();
		try (Socket socket = new Socket(host, port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			String keys = (String) in.readObject();
			byte[] key = CryptoMethod.hexDecode(keys.substring(0, 48));
			byte[] iv = CryptoMethod.hexDecode(keys.substring(48));

			List<String> lines = new ArrayList<String>();
			lines.add("ExecCommand=" + CryptoMethod.hexEncode(CryptoMethod.desEdeCbcEncrypt(command.getBytes(), key, iv)));
			for (String param : params) {
				int index = param.indexOf('=');
				byte[] value = param.substring(index + 1).getBytes();
				lines.add(param.substring(0, index) + "=" + CryptoMethod.hexEncode(CryptoMethod.desEdeCbcEncrypt(value, key, iv)));
			}
			StringBuffer all = new StringBuffer();
			for (String line : lines) {
				out.writeObject(line);
				all.append(line);
			}
			byte[] enc = CryptoMethod.desEdeCbcEncrypt(all.toString().getBytes(), key, iv);
			byte[] mac = new byte[4];
			System.arraycopy(enc, enc.length - 4, mac, 0, 4);
			out.writeObject("MacValue=" + CryptoMethod.hexEncode(mac));
			out.flush();

			while (true) {
				String answer = (String) in.readObject();
				if (answer.equals("bye")) {
					break;
				}
				answers.add(answer);
			}
		}
		return answers;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: ControlConsole [host:]port ExecCommand [Name=value ...]");
			return;
		}
		String host = "localhost";
		String port = args[0];
		int index = port.lastIndexOf(':');
		if (index >= 0) {
			host = port.substring(0, index);
			port = port.substring(index + 1);
		}
		String[] params = new String[args.length - 2];
		System.arraycopy(args, 2, params, 0, params.length);
		for (String answer : send(host, Integer.parseInt(port), args[1], params)) {
			System.out.println(answer);
		}
	}
}
