/*
 * Is the object scripts see as _torino: it carries the current script's name, directory and
 * arguments, set by Torino.run, plus directories, version numbers and engine settings copied from
 * Config once at construction. Its exec methods compile and run code in the Rhino context and
 * scope, which must first be set through setRhinoContext and setRhinoScope, so code run this way
 * shares globals with the main job. execScript and execServerPage read a file through a fresh
 * JobFactory with includes off, join its lines and hand them to exec.
 */
package net.sf.bradera.core;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class TorinoObject {

	private String scriptName;
	private String scriptDirectory;
	private String[] scriptArgs;
	
	private String torinoDirectory;
	private String libraryDirectory;
	private String includeDirectory;
	private int majorVersion;
	private int minorVersion;
	private int revision;

	private int jsVersion;
	private int optLevel;
	
	private boolean isShell;
	private Context rhinoContext;
	private Scriptable rhinoScope;
	
	private Config config;
	
	private String lineSep;

	//
	// construction and destruction
	// 

	public TorinoObject(Config config) {
		this.config = config;
		
		// cache variables
		
		scriptName = "";
		scriptDirectory = "";
		scriptArgs = new String[0];

		torinoDirectory = config.getTorinoDirectory();
		// Missing directories become empty strings, so the prefixing in execFile never inserts the
		// text "null".
		if (torinoDirectory == null) {
			torinoDirectory = "";
		}
		libraryDirectory = config.getLibraryDirectory();
		if (libraryDirectory == null) {
			libraryDirectory = "";
		}
		includeDirectory = config.getIncludeDirectory();
		if (includeDirectory == null) {
			includeDirectory = "";
		}

		majorVersion = config.getMajorVersion();
		minorVersion = config.getMinorVersion();
		revision = config.getRevision();
		
		jsVersion = config.getLanguageVersion();
		optLevel = config.getOptimizationLevel();
		
		isShell = config.isShell();
		
		lineSep = config.getLineSep();
	}

	//
	// mutators
	//

	public void setRhinoContext(Context rhinoContext) {
		this.rhinoContext = rhinoContext;
	}

	public void setRhinoScope(Scriptable rhinoScope) {
		this.rhinoScope = rhinoScope;
	}

	//
	// public methods
	//

	public Object exec( 
			String name, 		// name to call script.
			String text 		// code to execute
			) {
		assert(rhinoContext != null);
		assert(rhinoScope != null);
		// The source name gets a leading "*", so Rhino errors from code run here show a name
		// starting with "*".
		Script script = rhinoContext.compileString(
				text, "*"+name, 1, null
				);
		return script.exec(rhinoContext, rhinoScope);
	}

	public Object exec( 
			String name, 		// name to call script.
			String[] lines		// lines of code to execute
			) {
		StringBuilder sb = new StringBuilder();
		// Every line, the last included, gets lineSep after it: {"a()", "b()"} becomes "a()" + sep
		// + "b()" + sep.
		for (int i = 0; i < lines.length; ++i) {
			sb.append(lines[i]);
			sb.append(lineSep);
		}
		return exec(name, sb.toString());
	}

	public Object execScript( 
			String filename		// absolute or relative path.
			) throws IOException {
		return execFile(filename, false);
	}

	public Object execServerPage( 
			String filename		// absolute or relative path.
			) throws IOException {
		return execFile(filename, true);
	}

	private Object execFile(
			String scriptPath,
			boolean isServerPage
			) throws IOException {
		// verify filepath and absolutize it incase it was relative
		if ( !Utils.filepathIsAbsolute(scriptPath) ) {
			// A relative path is resolved by plain concatenation: "%x.js" goes under the include
			// directory, "@x.js" under the library directory, anything else under the current
			// script directory. No separator is inserted, so the prefix needs its own trailing
			// one: "/srv/app/" with "x.js" gives "/srv/app/x.js".
			if (scriptPath.startsWith("%")) {
				scriptPath = includeDirectory + scriptPath.substring(1);
			}
			else if (scriptPath.startsWith("@")) {
				scriptPath = libraryDirectory + scriptPath.substring(1);
			}
			else {
				scriptPath = getScriptDirectory() + scriptPath;
			}
		}
		
		// verify file exists		
		File f1 = new File(scriptPath);
		if (!f1.exists()) {
			throw new IOException("file not found ("+scriptPath+").");
		}
		
		// use the canonical path to get the file name and directory
		File f2 = new File(f1.getCanonicalPath());
		String name = f2.getName();
		String dir = f2.getParent();
		
		// create job factory & job item to get content from included file
		JobFactory jobFactory = new JobFactory(config);
		JobItem item = new JobItem(name, dir);
		// Includes are not followed: with processIncludes false, include lines are blanked instead
		// of pushed, since this factory never ran getJob and has no script stack.
		if (isServerPage) {
			jobFactory.loadFromServerPage(item, false);
		}
		else {
			jobFactory.loadFromScript(item, false);
		}
		
		// create entire script as string
		StringBuilder sb = new StringBuilder();
		// Each stored line already ends with lineSep, so joining needs no separator.
		Iterator<String> it = item.getLines().iterator();
		while (it.hasNext()) {
			sb.append(it.next());
		}
		
		// try to exec
		return exec(item.getPath(), sb.toString());
	}

	//
	// accessors
	//

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}
	
	public String getScriptName() {
		return scriptName;
	}
	
	public void setScriptDirectory(String scriptDirectory) {
		this.scriptDirectory = scriptDirectory;
	}
	
	public String getScriptDirectory() {
		return scriptDirectory;
	}

	public void setScriptArgs(String[] scriptArgs) {
		this.scriptArgs = scriptArgs;
	}
	
	public String[] getScriptArgs() {
		return scriptArgs;
	}
	
	public String getTorinoDirectory() {
		return torinoDirectory;
	}
	
	public String getLibraryDirectory() {
		return libraryDirectory;
	}
	
	public String getIncludeDirectory() {
		return includeDirectory;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	public int getRevision() {
		return revision;
	}

	public int getJsVersion() {
		return jsVersion;
	}
	
	public int getOptLevel() {
		return optLevel;
	}
	
	public boolean isShell() {
		return isShell;
	}
}
