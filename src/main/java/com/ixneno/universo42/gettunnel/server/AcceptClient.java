/*
 * Serves one HTTP GET per accepted connection. It reads the request line, skips the headers and
 * decodes the query parameters, then dispatches on the path to open, read, write or close a tunnel
 * Client registered in the Server. Every answer ends its connection, so one tunnel's traffic spans
 * many requests, tied together by the id parameter. setPasswdSet must be called before run,
 * because every request's key is checked against it. Failures are only passed to onLog.
 */
package com.ixneno.universo42.gettunnel.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AcceptClient implements Runnable {
	private static final String CHARSET = "ISO-8859-1";
	private static final byte[] NO_BODY = new byte[0];
	private Socket socket;
	private Server server;
	private PasswordSet passwdSet;
	
	public AcceptClient(Socket socket, Server server) {
		this.socket = socket;
		this.server = server;
	}
	
	public void setPasswdSet(PasswordSet passwdSet) {
		this.passwdSet = passwdSet;
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
			// From "GET /read?id=3 HTTP/1.1" this takes "/read?id=3". If the stream ends before a
			// request line, readLine gives null and the call throws into the catch below.
			String target = reader.readLine().split(" ")[1];
			String line;
			while((line = reader.readLine()) != null && line.length() > 0) {
				// headers are not used
			}
			String[] pathAndQuery = PasswordSet.splitParam(target, '?');
			Map<String, String> params = new HashMap<String, String>();
			if(pathAndQuery != null) {
				target = pathAndQuery[0];
				// Each pair such as "id=3" is split at '='. Pairs that give null are dropped, and
				// a repeated name keeps its last value.
				for(String param : pathAndQuery[1].split("&")) {
					String[] nameAndValue = PasswordSet.splitParam(param, '=');
					if(nameAndValue != null) {
						// Byte for byte: each %XX becomes the char of that ISO-8859-1 byte.
						params.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], CHARSET));
					}
				}
			}
			handleRequest(target, params);
		} catch(Exception e) {
			// Any failure, including a malformed request line, is only logged here, and the
			// finally still closes the socket.
			handleLog("error. " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	/**
	 * For every path except /open, the destination comes from the registered client and not from
	 * the dest parameter, so the key is checked against the tunnel the request actually uses.
	 */
	private void handleRequest(String path, Map<String, String> params) throws IOException {
		Client client = null;
		String destination = params.get("dest");
		if(!path.equals("/open")) {
			client = server.getClient(params.get("id"));
			if(client == null || !client.isRunning()) {
				answer(404, NO_BODY);
				return;
			}
			destination = client.getDestination();
		}
		if(!passwdSet.isValidKey(params.get("key"), destination)) {
			handleLog("wrong key for " + destination);
			answer(403, NO_BODY);
		} else if(path.equals("/open")) {
			Socket tunnel;
			try {
				int colon = destination.lastIndexOf(':');
				tunnel = new Socket(destination.substring(0, colon), Integer.parseInt(destination.substring(colon + 1)));
			} catch(Exception e) {
				handleLog("cannot reach " + destination + ". " + e.getMessage());
				answer(502, NO_BODY);
				return;
			}
			client = new Client(String.valueOf(server.nextId()), destination, tunnel);
			server.addClient(client);
			handleLog("client " + client.getId() + " opened to " + destination);
			answer(200, client.getId().getBytes(CHARSET));
		} else if(path.equals("/read")) {
			// This can block up to the client's 5 s timeout and then answer 200 with an empty
			// body, so the caller polls again.
			byte[] data = client.read();
			if(data == null) {
				handleLog("client " + client.getId() + " closed by " + destination);
				answer(404, NO_BODY);
			} else {
				answer(200, data);
			}
		} else if(path.equals("/write")) {
			// ISO-8859-1 maps each decoded char to exactly one byte, so "%00%FF" reaches the
			// destination as bytes 0x00 and 0xFF.
			client.write(params.get("data").getBytes(CHARSET));
			answer(200, NO_BODY);
		} else if(path.equals("/close")) {
			client.close();
			handleLog("client " + client.getId() + " closed");
			answer(200, NO_BODY);
		} else {
			answer(404, NO_BODY);
		}
	}
	
	private void answer(int status, byte[] body) throws IOException {
		OutputStream out = socket.getOutputStream();
		// The status line carries no reason phrase. Content-Length and "Connection: close" let the
		// caller find the end of the body.
		out.write(("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(CHARSET));
		out.write(body);
		out.flush();
	}
	
	private void handleLog(String log) {
		this.onLog("AcceptClient: " + log);
	}
	
	public void onLog(String log) {
		// overridden by subclasses to receive log messages
	}
}
