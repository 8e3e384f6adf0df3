/*
 * Checks PasswordSet.parseFile and isValidKey by writing password file text into temporary files.
 * The example layout must accept each destination's own key and a key that applies everywhere. A
 * key must fail for a destination it is not listed for, and a wrong or null key must fail.
 */
package com.ixneno.universo42.gettunnel.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordSetTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Fails the test at once if parsing fails, so each test only checks keys of a parsed set.
	 */
	private PasswordSet parse(String text) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		PasswordSet passwdSet = new PasswordSet();
		assertTrue(passwdSet.parseFile(file));
		return passwdSet;
	}
	
	@Test
	public void exampleLayout() throws IOException {
		PasswordSet passwdSet = parse(PasswordSet.FILE_EXEMPLE);
		assertTrue(passwdSet.isValidKey("passwd123", "localhost:80"));
		assertTrue(passwdSet.isValidKey("321pawd", "127.0.0.1:22"));
		assertTrue(passwdSet.isValidKey("pass123", "1.23.45.67:443"));
		assertFalse(passwdSet.isValidKey("pass123", "127.0.0.1:22"));
		assertFalse(passwdSet.isValidKey("wrong", "127.0.0.1:22"));
		assertFalse(passwdSet.isValidKey(null, "127.0.0.1:22"));
	}
	
	@Test
	public void hostLineFirstLeavesNoMasterKey() throws IOException {
		PasswordSet passwdSet = parse("127.0.0.1:22=pwd1\n127.0.0.1:80=pwd2");
		assertTrue(passwdSet.isValidKey("pwd1", "127.0.0.1:22"));
		assertFalse(passwdSet.isValidKey("127.0.0.1:22=pwd1", "127.0.0.1:80"));
	}
	
	@Test
	public void emptyOrMissingFile() throws IOException {
		// An empty file and a file that does not exist must both make parseFile return false.
		assertFalse(new PasswordSet().parseFile(folder.newFile()));
		assertFalse(new PasswordSet().parseFile(new File(folder.getRoot(), "missing")));
	}
}
