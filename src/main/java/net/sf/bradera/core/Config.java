/*
 * Collects interpreter settings into one object. Field initializers give the defaults, and load
 * then reads a Properties XML file and overwrites only the settings whose keys that file holds, so
 * a second file refines the first rather than replacing it. Directory settings pass through
 * dirName whether they come from a file or a setter, so each is stored with system separators and
 * a trailing separator. Rhino feature switches live in an array indexed by feature id. After
 * construction the object is read through accessors, and a few setters let callers override single
 * values.
 */
package net.sf.bradera.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.mozilla.javascript.Context;

/**
 * Torino settings. Defaults first, then the system torino.xml in TORINO_HOME, then the named
 * configuration file. Files are java.util.Properties XML with one entry per setting, keyed by the
 * getter's name (libraryScripts is comma separated) or by a Rhino FEATURE_ name.
 */
public class Config {

	//
	// version
	//

	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 4;
	private static final int REVISION = 0;

	//
	// settings
	//

	private String torinoDirectory;
	/**
	 * Default prefix for include lines. It stays in force unless a loaded file has an
	 * includeDirective entry.
	 */
	private String includeDirective = "//#include";
	/**
	 * Null until a file or setIncludeDirectory supplies a value; once set it is normalized by
	 * dirName.
	 */
	private String includeDirectory;
	private String libraryDirectory;
	/**
	 * A loaded libraryScripts entry replaces this whole list rather than appending to it.
	 */
	private ArrayList<String> libraryScripts = new ArrayList<String>();
	private String serverPageFileType = ".tsp";
	private String scriptOpenTag = "<%";
	private String scriptCloseTag = "%>";
	private int jobLimit = 100;
	private int languageVersion = Context.VERSION_1_7;
	private int optimizationLevel = 0;
	private boolean showSource;
	private boolean showSourceUnformatted;
	private boolean showInfo;
	private boolean showTime;
	private boolean logErrors = true;
	private boolean displayErrors = true;
	private String serverFrontController;
	private String serverWelcomeFilename = "index.tsp";
	private String serverPageContentType = "text/html";
	/**
	 * Sized RHINO_FEATURE_MAX + 1 so that a feature id indexes the array directly. Every feature
	 * starts false.
	 */
	private boolean[] rhinoFeatures = new boolean[Utils.RHINO_FEATURE_MAX + 1];
	private String fileSep = Utils.getSystemFileSep();
	private String lineSep = Utils.getSystemLineSep();
	private boolean isShell;

	//
	// construction
	//

	public Config(boolean useSysConfig, String configFile, boolean isShell) throws IOException {
		this.isShell = isShell;
		// Null when Utils.getTorinoHome gives null, and the check below then skips the system
		// file.
		torinoDirectory = dirName(Utils.getTorinoHome());
		// A missing system torino.xml is skipped quietly. A missing named file instead makes
		// FileInputStream throw, and the constructor fails.
		if (useSysConfig && (torinoDirectory != null) && Utils.fileExists(torinoDirectory + "torino.xml")) {
			load(torinoDirectory + "torino.xml");
		}
		// Loaded second, so its keys override the system file's. Keys it lacks keep the system
		// file's values.
		if (configFile != null) {
			load(configFile);
		}
	}

	private void load(String filename) throws IOException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(filename);
		try {
			p.loadFromXML(in);
		}
		finally {
			// Closed in finally so the stream is released even when loadFromXML throws on
			// malformed XML.
			in.close();
		}
		// The current value is the fallback for an absent key. For example, an includeDirective
		// set by torino.xml survives a named file that lacks the key.
		includeDirective = p.getProperty("includeDirective", includeDirective);
		// Checked with containsKey so that an absent key leaves the directory as it was instead of
		// passing null to the setter.
		if (p.containsKey("includeDirectory"))
			setIncludeDirectory(p.getProperty("includeDirectory"));
		if (p.containsKey("libraryDirectory"))
			setLibraryDirectory(p.getProperty("libraryDirectory"));
		if (p.containsKey("libraryScripts")) {
			libraryScripts = new ArrayList<String>();
			// Each name is trimmed and empty pieces are dropped, so "cfg.js, lib.js" gives
			// [cfg.js, lib.js] and "a,,b" gives [a, b].
			for (String name : p.getProperty("libraryScripts").split(",")) {
				if (name.trim().length() > 0)
					libraryScripts.add(name.trim());
			}
		}
		serverPageFileType = p.getProperty("serverPageFileType", serverPageFileType);
		scriptOpenTag = p.getProperty("scriptOpenTag", scriptOpenTag);
		scriptCloseTag = p.getProperty("scriptCloseTag", scriptCloseTag);
		// The current value is passed as the fallback, so an absent key keeps the earlier setting.
		jobLimit = Utils.safeStringToInt(p.getProperty("jobLimit"), jobLimit);
		languageVersion = Utils.safeStringToInt(p.getProperty("languageVersion"), languageVersion);
		optimizationLevel = Utils.safeStringToInt(p.getProperty("optimizationLevel"), optimizationLevel);
		showSource = toBool(p, "showSource", showSource);
		showSourceUnformatted = toBool(p, "showSourceUnformatted", showSourceUnformatted);
		showInfo = toBool(p, "showInfo", showInfo);
		showTime = toBool(p, "showTime", showTime);
		logErrors = toBool(p, "logErrors", logErrors);
		displayErrors = toBool(p, "displayErrors", displayErrors);
		serverFrontController = p.getProperty("serverFrontController", serverFrontController);
		serverWelcomeFilename = p.getProperty("serverWelcomeFilename", serverWelcomeFilename);
		serverPageContentType = p.getProperty("serverPageContentType", serverPageContentType);
		// Each Rhino feature name doubles as a property key, for example FEATURE_STRICT_MODE with
		// value true. The id it maps to selects the array slot.
		for (String feature : Utils.getRhinoFeatures()) {
			int id = Utils.getRhinoFeatureValue(feature);
			rhinoFeatures[id] = toBool(p, feature, rhinoFeatures[id]);
		}
	}

	/**
	 * A present key is parsed even when its value is blank. Only an absent key returns the given
	 * value.
	 */
	private static boolean toBool(Properties p, String key, boolean value) {
		if (p.containsKey(key)) {
			return Utils.strToBool(p.getProperty(key));
		}
		return value;
	}

	/**
	 * Directories are kept with the system separators and end in one. null stays null.
	 */
	private static String dirName(String dir) {
		if (dir == null) {
			return null;
		}
		// Separators are fixed before the terminator is added, so the trailing check sees system
		// separators.
		return Utils.terminateDirName(Utils.fixFileSeps(dir));
	}

	//
	// mutators
	//

	public void setIncludeDirectory(String includeDirectory) {
		// Goes through the same normalization as load, so a directory set by a caller matches one
		// read from a file.
		this.includeDirectory = dirName(includeDirectory);
	}

	public void setLibraryDirectory(String libraryDirectory) {
		this.libraryDirectory = dirName(libraryDirectory);
	}

	public void setLanguageVersion(String languageVersion) {
		this.languageVersion = Utils.safeStringToInt(languageVersion, this.languageVersion);
	}

	public void setOptimizationLevel(String optimizationLevel) {
		this.optimizationLevel = Utils.safeStringToInt(optimizationLevel, this.optimizationLevel);
	}

	public void setShowSource(boolean showSource) {
		this.showSource = showSource;
	}

	public void setShowSourceUnformatted(boolean showSourceUnformatted) {
		this.showSourceUnformatted = showSourceUnformatted;
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	//
	// accessors
	//

	public String getTorinoDirectory() {
		return torinoDirectory;
	}

	public String getIncludeDirective() {
		return includeDirective;
	}

	public String getIncludeDirectory() {
		return includeDirectory;
	}

	public String getLibraryDirectory() {
		return libraryDirectory;
	}

	public ArrayList<String> getLibraryScripts() {
		// Returns the field itself, so changes to the list change this configuration.
		return libraryScripts;
	}

	public String getServerPageFileType() {
		return serverPageFileType;
	}

	public String getScriptOpenTag() {
		return scriptOpenTag;
	}

	public String getScriptCloseTag() {
		return scriptCloseTag;
	}

	public int getJobLimit() {
		return jobLimit;
	}

	public int getLanguageVersion() {
		return languageVersion;
	}

	public int getOptimizationLevel() {
		return optimizationLevel;
	}

	public boolean isShowSource() {
		return showSource;
	}

	public boolean isShowSourceUnformatted() {
		return showSourceUnformatted;
	}

	public boolean isShowInfo() {
		return showInfo;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public boolean isLogErrors() {
		return logErrors;
	}

	public boolean isDisplayErrors() {
		return displayErrors;
	}

	public String getServerFrontController() {
		return serverFrontController;
	}

	public String getServerWelcomeFilename() {
		return serverWelcomeFilename;
	}

	public String getServerPageContentType() {
		return serverPageContentType;
	}

	/**
	 * The feature must lie between 0 and RHINO_FEATURE_MAX; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isRhinoFeatureEnabled(int feature) {
		return rhinoFeatures[feature];
	}

	public String getFileSep() {
		return fileSep;
	}

	public String getLineSep() {
		return lineSep;
	}

	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	public int getRevision() {
		return REVISION;
	}

	public boolean isShell() {
		return isShell;
	}

}
