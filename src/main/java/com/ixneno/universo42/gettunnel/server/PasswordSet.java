/*
 * Holds the passwords that gate tunnel destinations: one master key accepted for every
 * destination, plus a per-destination list of passwords. The lists can be set directly or loaded
 * by parseFile, which reads the file line by line and splits each line at its first "=" into a
 * destination and a ";"-separated password list. isValidKey then answers checks against whatever
 * state was last loaded or set.
 */
package com.ixneno.universo42.gettunnel.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class PasswordSet {
	
	public static final String FILE_EXEMPLE = "master=passwd123\n" +
												"127.0.0.1:22=pwd321;321pawd\n" +
											  	"1.23.45.67:443=pass123";
	
	private String masterKey;
	/**
	 * Destination to its accepted passwords; a TreeMap after parseFile, null until a map is loaded
	 * or set.
	 */
	private Map<String, String[]> map;
	
	public PasswordSet() {}
	
	public PasswordSet(String masterKey) {
		this.masterKey = masterKey;
	}
	
	public String getMasterKey() {
		return masterKey;
	}
	
	public void setMasterKey(String password) {
		this.masterKey = password;
	}
	
	public Map<String, String[]> getMap() {
		return map;
	}
	
	public void setMap(Map<String, String[]> map) {
		this.map = map;
	}
	
	/**
	 * Passes when key equals the master key or one of the passwords listed for exactly this
	 * destination.
	 */
	public boolean isValidKey(String key, String destination) {
		boolean valid = false;
		if(key != null && key.equals(masterKey)) {
			valid = true;
		} else if(map != null) {
			String[] pwds = map.get(destination);
			if(pwds != null) {
				for(String pwd : pwds) {
					if(pwd.equals(key)) {
						valid = true;
						break;
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * Returns false and leaves the current state untouched when the file can't be read or is
	 * empty; otherwise it replaces both the master key and the map.
	 */
	public boolean parseFile(File file) {
		List<String> strs = getFileLines(file);
		boolean valid = false;
		if(strs != null && strs.size() > 0) {
			valid = true;
			masterKey = strs.get(0);
			int i = 0;
			// A first line without "=" becomes the whole-line master key. One with "=" that does not
			// start with "master" leaves no master key and is parsed below as a host line.
			if(splitParam(masterKey, '=') != null) {
				if(masterKey.startsWith("master")) {
					masterKey = splitParam(masterKey, '=')[1];
					i++;
				} else {
					masterKey = null;
				}
			}
			// Host lines start after the master line, or at the first line when it is itself a
			// host line; lines without "=" are skipped, and a repeated destination keeps its last
			// list.
			map = new TreeMap<String, String[]>();
			while(i < strs.size()) {
				String[] hostAndPass = splitParam(strs.get(i), '=');
				if(hostAndPass != null) {
					String[] pwds = hostAndPass[1].split(";");
					map.put(hostAndPass[0], pwds);
				}
				i++;
			}
		}
		return valid;
	}
	
	/**
	 * Splits only at the first occurrence, so "a=b=c" gives ["a", "b=c"]; returns null when c is
	 * absent.
	 */
	static String[] splitParam(String param, char c) {
		int index = param.indexOf(c);
		if(index!=-1) {
			String[] ret = new String[2];
			ret[0] = param.substring(0, index);
			ret[1] = param.substring(index+1, param.length());
			return ret;
		} else {
			return null;
		}
	}
	
	private List<String> getFileLines(File file) {
		try {
			ArrayList<String> array = new ArrayList<String>();
			Scanner scanner = new Scanner(file);
			while(scanner.hasNextLine()) {
				array.add(scanner.nextLine());
			}
			scanner.close();
			return array;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

}
