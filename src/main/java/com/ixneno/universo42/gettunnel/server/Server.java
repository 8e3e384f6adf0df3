/*
 * Accepts TCP connections on one address and port and hands each socket to its own AcceptClient
 * along with the shared password set. The accept loop in run ends on the first IOException, and
 * that includes the one raised when close shuts the server socket; the loop then clears running
 * and calls close. A helper thread started by run sweeps the client list every 30 seconds: it
 * closes clients idle for more than two minutes and drops those no longer running. The client list
 * is shared across these threads, so every access goes through clientListLock.
 */
package com.ixneno.universo42.gettunnel.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Server implements Runnable {
	private long idCount = 0;
	private String listeningAddr;
	private int listeningPort;
	private PasswordSet passwdSet;
	private ServerSocket ss;
	/**
	 * Read by the timeout thread on each loop pass; cleared only when run exits.
	 */
	private volatile boolean running;
	/**
	 * Once set, close does nothing more, addClient ignores new clients and handleLog stops
	 * forwarding messages.
	 */
	private volatile boolean isStopped;
	private ThreadTimeOut threadTimeOut;
	private List<Client> clients = new LinkedList<Client>(); 
	private Lock clientListLock = new ReentrantLock();
	
	public Server(String listeningAddr, int listeningPort) {
		this.listeningAddr = listeningAddr;
		this.listeningPort = listeningPort;
	}
	
	public String getListeningAddr() {
		return listeningAddr;
	}
	
	public int getListeningPort() {
		return listeningPort;
	}
	
	public void setPasswdSet(PasswordSet pwdSet) {
		this.passwdSet = pwdSet;
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	/**
	 * Logs before setting isStopped, so only the first call emits "closed". The client list is
	 * copied under the lock and the clients are closed outside it, so any client call back into
	 * this server cannot block on the lock.
	 */
	public void close() {
		handleLog("closed");
		if(!isStopped) {
			this.isStopped = true;
			if(ss!=null) {
				try {
					ss.close();
				} catch (IOException e) {
					
				}
			}
			List<Client> connections;
			clientListLock.lock();
			try {
				connections = new LinkedList<Client>(clients);
			} finally {
				clientListLock.unlock();
			}
			for(Client connection : connections) {
				connection.close();
			}
		}
	}
	
	public void run() {
			this.running = true;
			try {
				// Backlog of 50 pending connections, bound to the resolved listening address.
				ss = new ServerSocket(listeningPort, 50, InetAddress.getByName(listeningAddr));
				threadTimeOut = new ThreadTimeOut();
				threadTimeOut.start();
				while(true) {
					Socket socket = ss.accept();
					acceptClient(socket);
				}
			} catch(IOException e) {
				handleLog("error. " + e.getMessage());
			} finally {
				running = false;
				close();
			}
	}
	
	private void acceptClient(Socket socket) {
		final AcceptClient ac = new AcceptClient(socket, this) {
			@Override
			public void onLog(String log) {
				Server.this.onLog(log);
			}
		};
		ac.setPasswdSet(passwdSet);
		ac.start();
	}
	
	public void addClient(Client client) {
		this.clientListLock.lock();
		try {
			if(!isStopped) {
				this.clients.add(client);
			}
		} finally {
			this.clientListLock.unlock();	
		}
	}
	
	public Client getClient(String id) {
		Client client = null;
		this.clientListLock.lock();
		try {
			for(Client c : clients) {
				if(c.getId().equals(id)) {
					client = c;
					break;
				}
			}
		} finally {
			this.clientListLock.unlock();
		}
		return client; 
	}
	
	/**
	 * Always returns true, whether or not the client was in the list.
	 */
	public boolean remove(Client client) {
		this.clientListLock.lock();
		try {
			this.clients.remove(client);	
		} finally {
			this.clientListLock.unlock();	
		}
		return true;
	}
	
	public void removeTimeOutClients() {
		// 120000 ms is two minutes: at now = 1,000,000 the cutoff is 880,000, so a client last
		// seen at 870,000 is closed.
		long intoThePast = System.currentTimeMillis() - 120000;
		List<Client> connections;
		clientListLock.lock();
		try {
			connections = new LinkedList<Client>(clients);
		} finally {
			clientListLock.unlock();
		}
		for(Client connection : connections) {
			if(connection.isRunning()) {
				if(intoThePast > connection.getLastConnection()) {
					handleLog("client " + connection.getId() + " timed out!");
					connection.close();
				}
			} else {
				// Clients that have stopped are removed here, so a closed client leaves the list
				// on the following sweep at most 30 seconds later.
				remove(connection);
			}
		}
		connections.clear();
	}
	
	private class ThreadTimeOut implements Runnable {

		public void start() {
			new Thread(this).start();
		}
		
		@Override
		public void run() {
			// Sleeps before each sweep, so after run exits the thread still runs one final sweep
			// before it sees running is false.
			while(Server.this.running) {
				try {
					Thread.sleep(30000);//30seg
				} catch (InterruptedException e) {
					handleLog("interrupted exception on time out thread!");
				}
				removeTimeOutClients();
			}
		}
		
	}
	
	private void handleLog(String log) {
		if(!isStopped) {
			this.onLog("Server: " + log);
		}
	}
	
	public void onLog(String log) {
		// overridden by subclasses to receive log messages
	}
	
	/**
	 * Synchronized because AcceptClient threads may call it at once; the first id returned is 1.
	 */
	public synchronized long nextId() {
		return ++idCount;
	}
}
