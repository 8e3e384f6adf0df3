package com.ixneno.universo42.gettunnel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;

public class ServerTest {
	private int port;
	
	private static int freePort() throws IOException {
		ServerSocket ss = new ServerSocket(0);
		ss.close();
		return ss.getLocalPort();
	}
	
	/**
	 * Returns the status and the body, read as ISO-8859-1, after checking the answer's layout.
	 */
	private String get(String target) throws Exception {
		Socket socket = null;
		while(socket == null) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch(ConnectException e) {
				Thread.sleep(50);
			}
		}
		socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: test\r\n\r\n").getBytes("ISO-8859-1"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		int b;
		while((b = in.read()) != -1) {
			bytes.write(b);
		}
		socket.close();
		String response = bytes.toString("ISO-8859-1");
		String status = response.substring(9, 12);
		String body = response.substring(response.indexOf("\r\n\r\n") + 4);
		assertEquals("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body, response);
		return status + " " + body;
	}
	
	@Test(timeout = 30000)
	public void tunnelRequests() throws Exception {
		// Echoes each connection in turn, and closes it on a "q".
		final ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				try {
					while(true) {
						Socket socket = echo.accept();
						byte[] buffer = new byte[1024];
						int count;
						while((count = socket.getInputStream().read(buffer)) > 0 && buffer[0] != 'q') {
							socket.getOutputStream().write(buffer, 0, count);
						}
						socket.close();
					}
				} catch(IOException e) {
					
				}
			}
		}.start();
		String dest = "127.0.0.1:" + echo.getLocalPort();
		PasswordSet passwdSet = new PasswordSet("master");
		passwdSet.setMap(Collections.singletonMap(dest, new String[] {"pwd"}));
		port = freePort();
		Server server = new Server("127.0.0.1", port);
		server.setPasswdSet(passwdSet);
		server.start();
		
		assertEquals("403 ", get("/open?dest=" + dest));
		String id = get("/open?key=pwd&dest=" + dest).substring(4);
		assertEquals("403 ", get("/read?id=" + id + "&key=bad"));
		assertEquals("200 ", get("/write?id=" + id + "&key=pwd&data=hello"));
		assertEquals("200 hello", get("/read?id=" + id + "&key=pwd"));
		assertEquals("200 ", get("/write?id=" + id + "&key=pwd&data=%00%FF+b"));
		assertEquals("200 \u0000\u00ff b", get("/read?id=" + id + "&key=pwd"));
		assertEquals("200 ", get("/close?id=" + id + "&key=pwd"));
		assertEquals("404 ", get("/read?id=" + id + "&key=pwd"));
		assertEquals("502 ", get("/open?key=master&dest=127.0.0.1:" + freePort()));
		
		id = get("/open?key=master&dest=" + dest).substring(4);
		get("/write?id=" + id + "&key=pwd&data=q");
		assertEquals("404 ", get("/read?id=" + id + "&key=pwd"));
		
		id = get("/open?key=pwd&dest=" + dest).substring(4);
		server.close();
		assertFalse(server.getClient(id).isRunning());
		echo.close();
	}
}
