/*
 * Tests that MainMojo, pointed at an output folder, writes build details taken from system
 * properties into the properties files it finds there. The tests place files at the top level and
 * in a subfolder, then check the three added app.build keys and that existing keys are kept. A
 * second test checks that a file with an empty app.name is left untouched, that the start time
 * falls back to a 17-digit value, and that a missing folder does not throw. restore puts back the
 * system properties the tests change.
 */
package com.tortavik.mw.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.PropertyUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainMojoTest {

	private static final String[] KEYS = {"build.git.branch", "build.key", "build.starttime"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so this snapshot is taken before that test changes
	 * anything.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	@After
	public void restore() {
		for (String key : KEYS) {
			// A key absent before the test is cleared rather than set, so no value leaks into
			// later tests.
			if (saved.getProperty(key) == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, saved.getProperty(key));
			}
		}
	}

	private void run(File outPutPath) throws Exception {
		MainMojo mojo = new MainMojo();
		// The name must match the declared field exactly, or getDeclaredField throws
		// NoSuchFieldException.
		Field field = MainMojo.class.getDeclaredField("outPutPath");
		field.setAccessible(true);
		field.set(mojo, outPutPath);
		mojo.execute();
	}

	@Test
	public void stampsEveryAppProperties() throws Exception {
		File out = tmp.newFolder("classes");
		File top = new File(out, "app.properties");
		// The nested file checks that subfolders are searched and that a prefixed name such as
		// test-app.properties also counts.
		File nested = new File(out, "conf/test-app.properties");
		nested.getParentFile().mkdirs();
		FileUtils.fileWrite(top, "app.name=demo\nother=1\n");
		FileUtils.fileWrite(nested, "app.name=nested\n");
		System.setProperty("build.git.branch", "main");
		System.setProperty("build.key", "42");
		System.setProperty("build.starttime", "20261218010203004");

		run(out);

		for (File file : new File[] {top, nested}) {
			Properties p = PropertyUtils.loadProperties(file);
			assertEquals("main", p.getProperty("app.build.gitbranch"));
			assertEquals("42", p.getProperty("app.build.key"));
			assertEquals("20261218010203004", p.getProperty("app.build.starttime"));
		}
		// Keys already in the file must survive stamping.
		assertEquals("1", PropertyUtils.loadProperties(top).getProperty("other"));
		assertEquals("nested", PropertyUtils.loadProperties(nested).getProperty("app.name"));
	}

	@Test
	public void skipsWhatItMustAndDefaultsTheStartTime() throws Exception {
		File out = tmp.newFolder("classes");
		File empty = new File(out, "empty-app.properties");
		File top = new File(out, "app.properties");
		FileUtils.fileWrite(empty, "app.name=\nother=1\n");
		FileUtils.fileWrite(top, "app.name=demo\n");
		// With no start time given, the mojo must supply its own.
		System.clearProperty("build.starttime");

		run(out);
		// Execution must finish without an exception even when the output folder does not exist.
		run(new File(out, "missing"));

		// Comparing the raw text shows the file was not rewritten at all.
		assertEquals("app.name=\nother=1\n", FileUtils.fileRead(empty));
		assertTrue(PropertyUtils.loadProperties(top).getProperty("app.build.starttime").matches("\\d{17}"));
	}
}
