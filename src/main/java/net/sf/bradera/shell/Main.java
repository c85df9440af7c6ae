/*
 * Runs one JavaScript file from the command line, or only prints diagnostics, using the same core
 * classes as the servlet. main first has processCommandLine fill the static option fields and find
 * where the script name sits. It then builds a Config, resolves relative directories against the
 * working directory and applies the command-line overrides. Last, it either prints the script's
 * source or runs it with the standard streams bound, then prints timing and diagnostics if asked.
 * All state lives in static fields, which are written while the command line is parsed and read
 * later by main and the print helpers.
 */
package net.sf.bradera.shell;

import java.io.File;

import net.sf.bradera.core.Config;
import net.sf.bradera.core.Job;
import net.sf.bradera.core.JobFactory;
import net.sf.bradera.core.ScriptLocation;
import net.sf.bradera.core.Torino;
import net.sf.bradera.core.TorinoContextFactory;
import net.sf.bradera.core.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

/**
 * The shell front-end.
 * Processes the command line and runs scripts
 * using the shell.
 */
public class Main {
	
	/**
	 * Built in main after parsing; runJob, showInfo and printRhinoException read it, so they must
	 * run after it is set.
	 */
	private static Config config;
	private static String configFile;
	private static String versionString;
	private static String optLevelString;
	private static String mainScript;
	private static String libDirectory;
	private static String incDirectory;
	/**
	 * Cleared only by -nolib.
	 */
	private static boolean useLibrary = true;
	/**
	 * Cleared only by -nosysconfig; passed to Config as its first argument.
	 */
	private static boolean useSysConfig = true;
	private static boolean showSource;
	private static boolean showRawSource;
	private static boolean showInfo;
	private static boolean showTime;
	
	/**
	 * Torino shell
	 * @param args command line arguments
	 */
	public static void main(final String[] args) {
		// With no arguments at all, only the usage text is printed.
		if (args.length == 0) {
			printHelp();
			return;
		}
		try {
			int argsStart = processCommandLine(args);
			config = new Config(useSysConfig, configFile, true);
			// Relative directories from the config file are resolved against the current working
			// directory, not against the script's location.
			final String pwd = Utils.terminateDirName(System.getProperty("user.dir"));
			if ((config.getLibraryDirectory() != null) && !Utils.filepathIsAbsolute(config.getLibraryDirectory()))
				config.setLibraryDirectory(pwd + config.getLibraryDirectory());
			if ((config.getIncludeDirectory() != null) && !Utils.filepathIsAbsolute(config.getIncludeDirectory()))
				config.setIncludeDirectory(pwd + config.getIncludeDirectory());
			// Command-line flags can only turn these settings on; a setting the config already
			// enables stays on.
			if (showSource)
				config.setShowSource(true);
			if (showRawSource)
				config.setShowSourceUnformatted(true);
			if (showInfo)
				config.setShowInfo(true);
			if (showTime)
				config.setShowTime(true);
			if (libDirectory != null)
				config.setLibraryDirectory(libDirectory);
			// Comes after -lib, so "-lib dir -nolib" still leaves no library directory.
			if (!useLibrary)
				config.setLibraryDirectory(null);
			if (incDirectory != null)
				config.setIncludeDirectory(incDirectory);
			if (versionString != null)
				config.setLanguageVersion(versionString);
			if (optLevelString != null)
				config.setOptimizationLevel(optLevelString);
			// Info-only mode returns here, after directory resolution and the command line
			// overrides, so the effective settings are shown.
			if (argsStart == -1) {
				showInfo();
				return;
			}
			// Copies the arguments after the script name, e.g. "-time app.js a b" gives argsStart
			// 2 and script arguments {"a", "b"}.
			final String[] scriptArgs = new String[args.length - argsStart];
			for (int i=0; i < scriptArgs.length; i++)
				scriptArgs[i] = args[argsStart + i];
			File f1 = new File(mainScript);
			// The canonical file fixes the script's own directory even when the script is given as
			// a relative path. A path whose canonical name is empty, such as a filesystem root, is
			// rejected.
			File f2 = f1.getCanonicalFile();
			String scriptName = f2.getName();
			if ((scriptName == null) || scriptName.isEmpty())
				throw new Exception("script name is invalid.");
			String scriptDirectory = Utils.terminateDirName(f2.getParent());
			JobFactory jobFactory = new JobFactory(config);
			Job job = jobFactory.getJob(scriptName, scriptDirectory, scriptArgs);
			if (job != null) {
				// In source mode the script is printed and not run, but timing and info are still
				// printed after it.
				if (config.isShowSource()) {
					if (config.isShowSourceUnformatted())
						System.out.println(job.getJobText());
					else
						System.out.println(job.getJobSource());
				}
				else
					runJob(job, scriptArgs);
				if (config.isShowTime())
					showTime(job);
				if (config.isShowInfo())
					showInfo();
			}
		}
		catch (final Exception ex) {
			printException(ex);
		}
	}
	
	private static void runJob(Job job, String[] scriptArgs) {
		Torino torino = new Torino(config);
		// Binds standard output, error and input so scripts can use them as _out, _err and _in.
		torino.put("_out", System.out);
		torino.put("_err", System.err);
		torino.put("_in", System.in);
		try {
			torino.run(job);
		}
		catch (RhinoException ex) {
			ScriptLocation loc = job.getLineOwner(ex.lineNumber());
			printRhinoException(ex, loc);
		}
		finally {
			torino.exit();
		}
	}
	
	/**
	 * Processes the command line options and stores
	 * the script file name.
	 * @param args command line
	 * @return index of the first script argument, or -1
	 * if only -info was given without a script
	 * @exception Exception if an option or the command is invalid
	 */	
	private static int processCommandLine(final String[] args) throws Exception {
		// Only leading arguments that start with '-' are options; the first other argument is the
		// script, and everything after it goes to the script. Option names match
		// case-insensitively, and an option matching none of them is skipped.
		int i = 0;
		while ( (i < args.length) && (args[i].charAt(0) == '-')) {
			if (args[i].compareToIgnoreCase("-info") == 0)
				showInfo = true;
			// Options that take a value are checked only when another argument follows. A value
			// starting with '-' counts as missing; after i++ args[i] holds the value, which
			// therefore cannot match a later option name.
			if (i != (args.length - 1)) {
				if (args[i].compareToIgnoreCase("-lib") == 0) {
					i++;
					libDirectory = args[i];
					if ((libDirectory.length() > 0) && (libDirectory.charAt(0) == '-'))
						throw new Exception("invalid -lib option (missing value).");
					if (!Utils.directoryExists(libDirectory))
						throw new Exception("invalid -lib option (directory not found).");
				}
				if (args[i].compareToIgnoreCase("-nolib") == 0)
					useLibrary = false;
				if (args[i].compareToIgnoreCase("-inc") == 0) {
					i++;
					incDirectory = args[i];
					if ((incDirectory.length() > 0) && (incDirectory.charAt(0) == '-'))
						throw new Exception("invalid -inc option (missing value).");
					if (!Utils.directoryExists(incDirectory))
						throw new Exception("invalid -inc option (directory not found).");
				}
				if (args[i].compareToIgnoreCase("-config") == 0) {
					i++;
					configFile = args[i];
					if ((configFile.length() > 0) && (configFile.charAt(0) == '-'))
						throw new Exception("invalid -config option (missing value).");
					if (!Utils.fileExists(configFile))
						throw new Exception("invalid -config option (file not found).");
				}
				if (args[i].compareToIgnoreCase("-nosysconfig") == 0)
					useSysConfig = false;
				if (args[i].compareToIgnoreCase("-version") == 0) {
					i++;
					versionString = args[i];
					if ((versionString.length() > 0) && (versionString.charAt(0) == '-'))
						throw new Exception("invalid -version option (missing value).");
					if (!Utils.checkJsVersionIsValid(versionString))
						throw new Exception("invalid -version option (incorrect value).");
				}
				if (args[i].compareToIgnoreCase("-opt") == 0) {
					i++;
					optLevelString = args[i];
					if ((optLevelString.length() > 0) && (optLevelString.charAt(0) == '-'))
						throw new Exception("invalid -opt option (missing value).");
					if (optLevelString.compareToIgnoreCase("int") == 0)
						optLevelString = "-1";
					else if (optLevelString.compareToIgnoreCase("none") == 0)
						optLevelString = "0";
					// The fallback 99 lies outside -1..9, so if it is returned the value is
					// rejected; "int" and "none" are first mapped to -1 and 0.
					int optVal = Utils.safeStringToInt(optLevelString, 99);
					if ((optVal < -1) || (optVal > 9))
						throw new Exception("invalid -opt option (incorrect value).");
				}
				if (args[i].compareToIgnoreCase("-source") == 0)
					showSource = true;
				if (args[i].compareToIgnoreCase("-raw") == 0)
					showRawSource = true;
				if (args[i].compareToIgnoreCase("-time") == 0)
					showTime = true;
				i++;
			}
			else {
				// An option in the last position is accepted only with -info; e.g. "torino -info"
				// breaks out with i == 1 == args.length and returns -1, while "torino -lib"
				// throws.
				i++;
				if (!showInfo)
					throw new Exception("invalid command (no script file specified).");
				break;
			}
		}
		// Reaching the end means no script was named: with -info this selects info-only mode,
		// otherwise it is an error.
		if (i == args.length) {
			if (showInfo)
				return -1;
			else
				throw new Exception("invalid command (no script file specified).");
		}
		mainScript = args[i++];
		return i;
	}
	
	private static void showTime(Job job) {
		// getExecTime is divided by 1,000,000 and printed with two decimals, e.g. 1,500,000 prints
		// as "1.50ms".
		double evalTime = job.getExecTime() / 1000000.0;
		System.out.format("Execution time:       %1.2fms\n", evalTime);
	}
	
	private static void showInfo() {
		String[] features = Utils.getRhinoFeatures();
		try {
			TorinoContextFactory contextFactory = new TorinoContextFactory(config);
			Context context = contextFactory.enterContext();
			System.out.print("Torino directory:     ");
			if (config.getTorinoDirectory() == null)
				System.out.println("undefined");
			else
				System.out.println(config.getTorinoDirectory());
			System.out.print("Library directory:    ");
			if (config.getLibraryDirectory() == null)
				System.out.println("undefined");
			else
				System.out.println(config.getLibraryDirectory());
			System.out.print("Include directory:    ");
			if (config.getIncludeDirectory() == null)
				System.out.println("undefined");
			else
				System.out.println(config.getIncludeDirectory());
			int version = context.getLanguageVersion();
			System.out.println("JavaScript version:   " + Integer.toString(version));
			int optimization = context.getOptimizationLevel();
			String optString = Integer.toString(optimization);
			// Shows levels -1 and 0 with the same "int" and "none" words that -opt accepts.
			if (optString.compareTo("-1") == 0)
				optString = "int";
			else if (optString.compareTo("0") == 0)
				optString = "none";
			System.out.println("Optimization level:   " + optString);
			System.out.println("Rhino implementation: " + context.getImplementationVersion());
			System.out.println("Rhino features:");
			// Entry i of the features array is printed for Rhino feature code i+1, since Rhino
			// numbers its features from 1.
			for (int i=0; i<features.length; i++) {
				if (context.hasFeature(i+1)) 
					System.out.println("    " + features[i]);
			}
		}
		finally {
			// Balances enterContext so no Rhino context is left on the thread.
			Context.exit();
		}
	}

	/**
	 * Only the exception's message is printed, with no stack trace.
	 */
	private static void printException(Exception ex) {
		System.err.println("Error: " + ex.getMessage());
	}
	
	private static void printRhinoException(RhinoException ex, ScriptLocation loc) {
		// When error display is off in the config, script errors are dropped silently.
		if (!config.isDisplayErrors())
			return;
	    // A source name starting with "*" names the failing script directly, so its path and
	    // Rhino's line number replace the location from getLineOwner.
	    if (ex.sourceName().startsWith("*")) {
	    	loc.setScriptPath(ex.sourceName().substring(1));
	    	loc.setLineNumber(ex.lineNumber());
	    }
		String errorMsg = String.format("Error: %1s (%2$1d,%3$1d) %4$1s",
	    	loc.getScriptPath(), loc.getLineNumber(), ex.columnNumber(), ex.details());
		System.err.println(errorMsg);
	}
		
	/**
	 * Print help
	 */
	private static void printHelp() {
	    // Printed only when main gets no arguments. The options listed are those
	    // processCommandLine matches.
	    System.out.println("Torino 1.4.0");
	    System.out.println("Copyright (C) 2008-2011 Jane Example");
	    System.out.println("");
	    System.out.println("Usage: torino [-options] script [args...]");
	    System.out.println("");
	    System.out.println("where options include:");
	    System.out.println("");
	    System.out.println("    -config <filename>     use the named configuration file");
	    System.out.println("    -nosysconfig           don't load the system configuration file");
	    System.out.println("    -lib <directory>       directory for library scripts");
	    System.out.println("    -nolib                 don't load library scripts");
	    System.out.println("    -inc <directory>       directory for included scripts");
	    System.out.println("    -time                  show script execution time");
	    System.out.println("    -info                  show diagnostic information");
	    System.out.println("    -source                output formatted script source, don't run");
	    System.out.println("    -raw                   output unformatted source (use with -source)");
	    System.out.println("    -version <version>     set the JavaScript language version (e.g. 170)");
	    System.out.println("    -opt <level>           set the optimization level (int, none, or 1-9)");
	    System.out.println("");
	    System.out.println("Torino is based on Mozilla Rhino 1.7 (www.mozilla.org/rhino/)");
	    System.out.println("Torino is licensed under the GNU General Public License version 3");
	    System.out.println("For more information visit the Torino web site (torino-project.example)");
	}
	
}
