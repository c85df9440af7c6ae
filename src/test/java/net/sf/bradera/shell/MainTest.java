/*
 * Runs the shell's Main in a new JVM with the test's classpath and the temp folder as working
 * directory. Standard input comes from a file holding "typed line", and the merged output is read
 * back with CRLF turned into LF. run requires exit code 0 even when a script fails, so failures
 * are checked in the printed text. TORINO_HOME is removed from the inherited environment and set
 * only from home, which keeps each test's system configuration under its own control.
 */
package net.sf.bradera.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shell as a user does: one fresh JVM per run, in a folder of its own, stdout and
 * stderr together.
 */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** TORINO_HOME for the next run, unset when null */
	private String home;

	/**
	 * Canonical, with a trailing separator, so it matches the absolute paths the shell prints.
	 */
	private String dir() throws Exception {
		return tmp.getRoot().getCanonicalPath() + File.separator;
	}

	private void write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private void writeConfig(String name, String... entries) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
		// Entries are read in key, value pairs, written as Properties XML entries.
		for (int i = 0; i < entries.length; i += 2)
			sb.append("<entry key=\"" + entries[i] + "\">" + entries[i + 1] + "</entry>\n");
		write(name, sb.append("</properties>\n").toString());
	}

	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Rewritten before every run, so each process reads the same single line.
		write("stdin.txt", "typed line\n");
		// A fresh file per run keeps output from earlier runs out of the result.
		File out = tmp.newFile();
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectInput(new File(tmp.getRoot(), "stdin.txt")).redirectOutput(out);
		// Removed first so a TORINO_HOME from the surrounding environment cannot bring in another
		// torino.xml.
		pb.environment().remove("TORINO_HOME");
		if (home != null)
			pb.environment().put("TORINO_HOME", home);
		// Asserted even for runs whose output starts with "Error:", so the shell reports script
		// errors in its output rather than through its exit code.
		assertEquals(0, pb.start().waitFor());
		// Turns CRLF into LF so the expected strings also hold where the line separator is CRLF.
		return new String(Files.readAllBytes(out.toPath()), "UTF-8").replace("\r\n", "\n");
	}

	//
	// running scripts and server pages
	//

	@Test
	public void scriptSeesItsArgumentsStreamsAndTorinoObject() throws Exception {
		write("hello.js", "_out.println(_torino.scriptName + ' ' + _torino.scriptDirectory + ' ' + _torino.scriptArgs.join());\n"
				+ "_err.println('to err');\n"
				+ "_out.println(new java.io.BufferedReader(new java.io.InputStreamReader(_in)).readLine());\n"
				+ "_out.println([_torino.majorVersion, _torino.minorVersion, _torino.revision, _torino.jsVersion,"
				+ " _torino.optLevel, _torino.shell, '[' + _torino.libraryDirectory + ']'].join());\n");
		// "b c" arrives as one argument, so join gives "a,b c".
		String out = run("hello.js", "a", "b c");
		assertTrue(out, out.contains("hello.js " + dir() + " a,b c\n"));
		assertTrue(out, out.contains("to err\n"));
		assertTrue(out, out.contains("typed line\n"));
		assertTrue(out, out.contains("1,4,0,170,0,true,[]\n"));
	}

	@Test
	public void serverPagePrintsTextAndRunsCode() throws Exception {
		// The quote and backslash in the page text must come out unchanged, although the text is
		// turned into string literals in generated print calls.
		write("page.tsp", "<b>it's \\ <% _out.print('x' + 'y'); %></b>\n<% var n = 'a'; %>\nn=<% _out.print(n + n); %>\n");
		assertEquals("<b>it's \\ xy</b>\n\nn=aa\n", run("page.tsp"));
		// "<%" inside a JavaScript string does not open a block, and "%>" outside a block is plain
		// text. After the first block ends, "a " prints, then a prints "<%", then " b %> c"
		// prints.
		write("stray.tsp", "<% var a = '<%';\n%>a <% _out.print(a); %> b %> c\n");
		assertEquals("a <% b %> c\n", run("stray.tsp"));
	}

	@Test
	public void serverPageLineEndingInsideCodeGetsNoLineBreak() throws Exception {
		// The line end inside the first code block is not printed. The one after its "%>" is,
		// which gives "Hello \n".
		write("page.tsp", "Hello <% var name = 'x' +\n 'y'; %>\n<% _out.print(name); %> end\n");
		assertEquals("Hello \nxy end\n", run("page.tsp"));
	}

	@Test
	public void errorAfterAShebangNamesTheFileLine() throws Exception {
		write("s.js", "#!/usr/bin/env torino\nvar a;\n\nnope();\n");
		assertEquals("Error: " + dir() + "s.js (4,0) ReferenceError: \"nope\" is not defined.\n", run("s.js"));
		write("bom.js", "\uFEFF#!/usr/bin/env torino\nnope();\n");
		assertEquals("Error: " + dir() + "bom.js (2,0) ReferenceError: \"nope\" is not defined.\n", run("bom.js"));
	}

	//
	// includes and library scripts
	//

	@Test
	public void includesComeFromTheScriptIncludeAndLibraryDirectories() throws Exception {
		// The three include forms are: plain, relative to the script; % for the include directory;
		// and @ for the library directory.
		write("main.js", "//#include sub/near.js\n//#include %inc.js\n//#include @lib.js\n"
				+ "_out.println([near(), inc(), lib(), typeof fromConfig].join());\n");
		write("sub/near.js", "function near() { return 'near'; }\n");
		write("i/inc.js", "function inc() { return 'inc'; }\n");
		write("l/lib.js", "function lib() { return _torino.libraryDirectory; }\n");
		write("l/cfg.js", "function fromConfig() {}\n");
		writeConfig("t.xml", "libraryDirectory", "l", "libraryScripts", "cfg.js, lib.js");
		// A -lib value stays relative ("l/"), and cfg.js does not load because no library scripts
		// are configured.
		assertEquals("near,inc,l/,undefined\n", run("-inc", "i", "-lib", "l", "main.js"));
		// Through the config, the library directory appears as an absolute path, and cfg.js from
		// libraryScripts loads automatically.
		assertEquals("near,inc," + dir() + "l/,function\n", run("-config", "t.xml", "-inc", "i", "main.js"));
		// -nolib drops the library even though the config file names one.
		assertEquals("Error: @include is invalid, library is not available.\n",
				run("-config", "t.xml", "-nolib", "-inc", "i", "main.js"));
	}

	//
	// options
	//

	@Test
	public void sourceListsEachScriptWithNumberedLinesAndRawGivesTheJobText() throws Exception {
		write("main.js", "//#include b.js\nvar a = 1;\n");
		write("b.js", "var b = 2;\n");
		// Each script's path, then its lines numbered in a five-wide field. The include line is
		// listed as part of main.js.
		assertEquals(dir() + "main.js\n    1: //#include b.js\n    2: var a = 1;\n"
				+ dir() + "b.js\n    1: var b = 2;\n\n", run("-source", "main.js"));
		// -raw prints the joined job text instead: main.js's lines, include line included, then
		// b.js's.
		assertEquals("//#include b.js\nvar a = 1;\nvar b = 2;\n\n", run("-source", "-raw", "main.js"));
	}

	@Test
	public void timeAndInfoFollowTheScriptAndInfoRunsAlone() throws Exception {
		write("a.js", "_out.println('ran');\n");
		String out = run("-time", "-info", "a.js");
		// Time and info are printed after the script's own output.
		assertTrue(out, out.matches("ran\nExecution time: +[0-9.]+ms\nTorino directory: +undefined\n(.*\n)*"));
		out = run("-info");
		assertTrue(out, out.startsWith("Torino directory:     undefined\nLibrary directory:    undefined\n"));
		// An optimization level of 0 is shown as "none".
		assertTrue(out, out.contains("JavaScript version:   170\nOptimization level:   none\n"));
	}

	@Test
	public void configFileOverridesTheSystemConfigWhichNosysconfigSkips() throws Exception {
		// The system file is read from the home folder. Its relative "i" appears below as
		// dir()+"i/", under the working folder rather than under home.
		writeConfig("home/torino.xml", "includeDirectory", "i", "optimizationLevel", "-1",
				"FEATURE_STRICT_MODE", "true");
		writeConfig("t.xml", "optimizationLevel", "3", "displayErrors", "false");
		home = dir() + "home";
		String out = run("-info");
		assertTrue(out, out.contains("Torino directory:     " + dir() + "home/\n"));
		assertTrue(out, out.contains("Include directory:    " + dir() + "i/\n"));
		// A level of -1 is shown as "int".
		assertTrue(out, out.contains("Optimization level:   int\n"));
		assertTrue(out, out.endsWith("Rhino features:\n    FEATURE_STRICT_MODE\n"));
		out = run("-config", "t.xml", "-info");
		// t.xml overrides only the optimization level; the include directory still comes from the
		// system file.
		assertTrue(out, out.contains("Include directory:    " + dir() + "i/\n"));
		assertTrue(out, out.contains("Optimization level:   3\n"));
		// -nosysconfig skips the home file, so neither its include directory nor its feature
		// appears.
		out = run("-nosysconfig", "-info");
		assertTrue(out, out.contains("Include directory:    undefined\n"));
		assertTrue(out, out.endsWith("Rhino features:\n"));
		write("bad.js", "nosuch();\n");
		// displayErrors false in t.xml silences the script error completely.
		assertEquals("", run("-config", "t.xml", "bad.js"));
		write("broken.xml", "<properties>");
		// Malformed XML stops the run with an error before the script starts.
		assertTrue(run("-config", "broken.xml", "bad.js").startsWith("Error: "));
	}

	@Test
	public void versionAndOptimizationAreSetAndCheckedValuesRefused() throws Exception {
		write("v.js", "_out.println(_torino.jsVersion + ' ' + _torino.optLevel);\n");
		// "-opt int" gives level -1, the same value that -info shows as "int".
		assertEquals("180 -1\n", run("-version", "180", "-opt", "int", "v.js"));
		// Out-of-range values are refused, and an option word where a value was expected counts as
		// a missing value.
		assertEquals("Error: invalid -version option (incorrect value).\n", run("-version", "999", "v.js"));
		assertEquals("Error: invalid -opt option (incorrect value).\n", run("-opt", "12", "v.js"));
		assertEquals("Error: invalid -opt option (missing value).\n", run("-opt", "-time", "v.js"));
	}

	//
	// errors
	//

	@Test
	public void scriptErrorsNameTheScriptAndLineThatHoldIt() throws Exception {
		write("main.js", "//#include b.js\nvar a = 1;\nmissing();\n");
		write("b.js", "\nfunction b() { other(); }\n");
		assertEquals("Error: " + dir() + "main.js (3,0) ReferenceError: \"missing\" is not defined.\n",
				run("main.js"));
		write("main.js", "//#include b.js\nb();\n");
		assertEquals("Error: " + dir() + "b.js (2,0) ReferenceError: \"other\" is not defined.\n",
				run("main.js"));
	}

	@Test
	public void execRunsCodeFilesAndPagesAndTheirErrorsNameTheirOwnPath() throws Exception {
		write("l/f.js", "function f() { return 'f'; }\n");
		write("p.tsp", "page <% _out.print(f()); %>\n");
		// exec with an array runs the lines together and returns the last expression, "ab".
		// execScript('@f.js') takes f.js from the -lib folder, and the page then calls f().
		write("e.js", "_out.println(_torino.exec('c', ['var q = \\'a\\';', 'q + \\'b\\'']));\n"
				+ "_torino.execScript('@f.js');\n_torino.execServerPage('p.tsp');\n"
				+ "_torino.exec('named', '\\n\\nnope();');\n");
		assertEquals("ab\npage f\nError: named (3,0) ReferenceError: \"nope\" is not defined.\n",
				run("-lib", "l", "e.js"));
		write("e.js", "_torino.execScript('l/bad.js');\n");
		write("l/bad.js", "\nbad();\n");
		// The error names the executed file's own absolute path, not e.js.
		assertEquals("Error: " + dir() + "l/bad.js (2,0) ReferenceError: \"bad\" is not defined.\n",
				run("e.js"));
	}

	@Test
	public void helpWithoutArgumentsAndErrorsForBadCommands() throws Exception {
		// With no arguments the shell prints help, starting with the product name and version.
		assertTrue(run().startsWith("Torino 1.4.0\n"));
		String out = run("nosuch.js");
		// A missing script is reported by its absolute path.
		assertTrue(out, out.startsWith("Error: " + dir() + "nosuch.js"));
		assertEquals("Error: invalid -lib option (directory not found).\n", run("-lib", "none", "x.js"));
		// Options alone, with no script, are refused.
		assertEquals("Error: invalid command (no script file specified).\n", run("-time"));
	}

}
