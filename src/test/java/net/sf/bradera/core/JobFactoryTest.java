/*
 * Drives JobFactory.getJob over scripts written into a per-test temporary folder. The tests check
 * the include forms it refuses with IOException messages, how the job limit counts scripts, and
 * how the resulting Job maps lines of the joined job text back to files.
 */
package net.sf.bradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir() throws Exception {
		// Canonical, with a trailing separator, so expected paths compare equal to the ones the
		// job reports even if the temp folder sits behind a link.
		return tmp.getRoot().getCanonicalPath() + File.separator;
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Every call runs main.js, so rewriting main.js before each call changes the case under test.
	 */
	private void assertRefused(Config config, String message) throws Exception {
		try {
			new JobFactory(config).getJob("main.js", dir(), new String[0]);
			fail("no error: " + message);
		}
		catch (IOException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void includesThatJobFactoryRefuses() throws Exception {
		Config config = new Config(false, null, true);
		write("main.js", "//#include " + dir() + "a.js\n");
		assertRefused(config, "included script must have relative path (" + dir() + "a.js).");
		write("main.js", "//#include MAIN.JS\n");
		// The name differs from main.js only by case, and the include is still refused as a
		// self-include.
		assertRefused(config, "script cannot include itself (MAIN.JS).");
		write("main.js", "//#include @a.js\n");
		// This config has no library directory, so an @ include has no source.
		assertRefused(config, "@include is invalid, library is not available.");
	}

	@Test
	public void mainAndLibraryScriptsCountAgainstTheJobLimit() throws Exception {
		write("t.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"jobLimit\">4</entry><entry key=\"libraryScripts\">l.js</entry></properties>\n");
		// With a limit of 4, main.js, the library script l.js, a.js and b.js make exactly 4 and
		// pass, while adding c.js makes 5 and is refused.
		Config config = new Config(false, dir() + "t.xml", true);
		config.setLibraryDirectory(dir());
		write("l.js", "");
		write("a.js", "");
		write("b.js", "");
		write("c.js", "");
		write("main.js", "//#include a.js\n//#include b.js\n");
		new JobFactory(config).getJob("main.js", dir(), new String[0]);
		write("main.js", "//#include a.js\n//#include b.js\n//#include c.js\n");
		assertRefused(config, "script count has exceeded job limit.");
	}

	@Test
	public void lineOwnerMapsJobLinesToTheirScripts() throws Exception {
		write("main.js", "//#include b.js\nvar a;\n");
		write("b.js", "var b;\n");
		Job job = new JobFactory(new Config(false, null, true)).getJob("main.js", dir(), new String[0]);
		ScriptLocation loc = job.getLineOwner(2);
		assertEquals(dir() + "main.js", loc.getScriptPath());
		assertEquals(2, loc.getLineNumber());
		loc = job.getLineOwner(3);
		assertEquals(dir() + "b.js", loc.getScriptPath());
		assertEquals(1, loc.getLineNumber());
		assertEquals("unknown", job.getLineOwner(4).getScriptPath());
		assertEquals("unknown", job.getLineOwner(0).getScriptPath());
	}

}
