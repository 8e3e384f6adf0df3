/*
 * Wraps one open TCP connection to a destination and relays raw bytes for the HTTP handlers, one
 * request at a time. read and write both stamp lastConnection. close clears running, after which
 * AcceptClient answers 404 for this id. Both fields are volatile because each request runs on its
 * own thread.
 */
package com.ixneno.universo42.gettunnel.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class Client {
	private String id;
	private String destination;
	private Socket socket;
	private volatile boolean running = true;
	private volatile long lastConnection = System.currentTimeMillis();
	
	public Client(String id, String destination, Socket socket) throws IOException {
		this.id = id;
		this.destination = destination;
		this.socket = socket;
		// A read waits up to 5 s for the first bytes.
		socket.setSoTimeout(5000);
	}
	
	public String getId() {
		return id;
	}
	
	public String getDestination() {
		return destination;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public long getLastConnection() {
		return lastConnection;
	}
	
	/**
	 * Returns what the destination sent since the last read, empty when nothing came in 5 s, or
	 * null when the destination has closed its connection, which closes this client.
	 */
	public byte[] read() throws IOException {
		lastConnection = System.currentTimeMillis();
		// At most 64 KiB is returned per call. Anything beyond that stays in the socket for the
		// next read.
		byte[] buffer = new byte[65536];
		int count = 0;
		try {
			// On a timeout, count stays 0, so copyOf returns an empty array rather than null.
			count = socket.getInputStream().read(buffer);
		} catch(SocketTimeoutException e) {
			
		}
		if(count < 0) {
			close();
			return null;
		}
		return Arrays.copyOf(buffer, count);
	}
	
	public void write(byte[] data) throws IOException {
		lastConnection = System.currentTimeMillis();
		socket.getOutputStream().write(data);
	}
	
	public void close() {
		// running is cleared before the socket closes, so isRunning turns false even if close
		// throws.
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
			
		}
	}
}
