/*
 * Starts the tunnel server from three arguments: listen address, port and password file. It exits
 * with status 1 when the arguments are wrong or the file cannot be parsed. Log messages go to
 * standard output.
 */
package com.ixneno.universo42.gettunnel.server;

import java.io.File;

public class Main {
	public static void main(String[] args) {
		if(args.length != 3) {
			System.out.println("usage: java -jar gettunnel-server.jar <listen address> <port> <password file>");
			System.out.println("password file:\n" + PasswordSet.FILE_EXEMPLE);
			System.exit(1);
		}
		PasswordSet passwdSet = new PasswordSet();
		if(!passwdSet.parseFile(new File(args[2]))) {
			System.out.println("cannot read the password file " + args[2]);
			System.exit(1);
		}
		final Server server = new Server(args[0], Integer.parseInt(args[1])) {
			@Override
			public void onLog(String log) {
				System.out.println(log);
			}
		};
		server.setPasswdSet(passwdSet);
		// The hook closes the server and its clients when the JVM exits, for example on Ctrl+C.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.close();
			}
		});
		server.start();
	}
}
