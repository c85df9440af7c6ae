/*
 * Static helpers for file checks, string parsing, system separators and the home directory taken
 * from TORINO_HOME, plus tables that map Rhino feature names to Context constants and list
 * accepted language version strings. The feature name list and getRhinoFeatureValue cover the same
 * thirteen names, matching RHINO_FEATURE_MAX.
 */
package net.sf.bradera.core;

import java.io.File;
import java.util.Arrays;

import org.mozilla.javascript.Context;

public class Utils {

	//
	// utility functions
	//

	public static boolean fileExists(String filename) {
		File f = new File(filename);
		// isFile already implies existence, so this is true only for an existing regular file; a
		// directory gives false.
		if ((f.isFile() == true) && (f.exists() == true)) {
			return true;
		}
		return false;
	}

	public static boolean directoryExists(String directoryname) {
		File f = new File(directoryname);
		if ((f.isDirectory() == true) && (f.exists() == true)) {
			return true;
		}
		return false;
	}

	public static boolean filepathIsAbsolute(String filepath) {
		File f = new File(filepath);
		return f.isAbsolute();
	}

	public static boolean strToBool(String val) {
		// Case is ignored, so "TRUE" and "True" give true; any other text, such as "yes" or "1",
		// gives false.
		if (val.compareToIgnoreCase("true") == 0) {
			return true;
		}
		return false;
	}

	public static int safeStringToInt(String val, int defaultVal) {
		try {
			// Text that parseInt rejects, such as "12a", "", null or a value outside int range,
			// returns defaultVal instead of throwing.
			return Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	//
	// other minor utility functions
	//
	
	public static String getSystemFileSep() {
		return System.getProperty("file.separator");
	}

	public static String getSystemLineSep() {
		return System.getProperty("line.separator");
	}
	
	public static String getTorinoHome() {
		String torinoHome = System.getenv("TORINO_HOME");
		// An unset variable returns null; a set one gets a trailing separator, so "/opt/torino"
		// becomes "/opt/torino/" where the separator is "/".
		if (torinoHome == null) {
			return torinoHome;
		}
		return terminateDirName(torinoHome);
	}
	
	public static String terminateDirName(String name) {
		String dirName = name;
		String fileSep = getSystemFileSep();
		if (!dirName.endsWith(fileSep)) {
			dirName += fileSep;
		}
		return dirName;
	}
	
	public static String fixFileSeps(String path) {
		String fileSep = getSystemFileSep();
		// Both slash kinds become the system separator: "a/b\c" turns into "a\b\c" on Windows and
		// "a/b/c" elsewhere.
		String newPath = path.replace("\\", fileSep);
		newPath = newPath.replace("/", fileSep);
		return newPath;
	}
	
	//
	// constants
	//

	//
	// take the list of rhino enhanced features 
	//

	public static int RHINO_FEATURE_MAX = 13;

	public static String[] getRhinoFeatures() {
		String[] features = {
				"FEATURE_NON_ECMA_GET_YEAR",
				"FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME",
				"FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER",
				"FEATURE_TO_STRING_AS_SOURCE",
				"FEATURE_PARENT_PROTO_PROPERTIES",
				"FEATURE_E4X",
				"FEATURE_DYNAMIC_SCOPE",
				"FEATURE_STRICT_VARS",
				"FEATURE_STRICT_EVAL",
				"FEATURE_LOCATION_INFORMATION_IN_ERROR",
				"FEATURE_STRICT_MODE",
				"FEATURE_WARNING_AS_ERROR",
				"FEATURE_ENHANCED_JAVA_ACCESS"
		};
		return features;
	}

	public static final int getRhinoFeatureValue(String featureName) {
		// Matching is exact and case-sensitive; each name returns the Context constant of the same
		// name.
		if (featureName.compareTo("FEATURE_NON_ECMA_GET_YEAR") == 0) {
			return Context.FEATURE_NON_ECMA_GET_YEAR;
		}
		if (featureName.compareTo("FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME") == 0) {
			return Context.FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME;
		}
		if (featureName.compareTo("FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER") == 0) {
			return Context.FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER;
		}
		if (featureName.compareTo("FEATURE_TO_STRING_AS_SOURCE") == 0) {
			return Context.FEATURE_TO_STRING_AS_SOURCE;
		}
		if (featureName.compareTo("FEATURE_PARENT_PROTO_PROPERTIES") == 0) {
			return Context.FEATURE_PARENT_PROTO_PROPERTIES;
		}
		if (featureName.compareTo("FEATURE_E4X") == 0) {
			return Context.FEATURE_E4X;
		}
		if (featureName.compareTo("FEATURE_DYNAMIC_SCOPE") == 0) {
			return Context.FEATURE_DYNAMIC_SCOPE;
		}
		if (featureName.compareTo("FEATURE_STRICT_VARS") == 0) {
			return Context.FEATURE_STRICT_VARS;
		}
		if (featureName.compareTo("FEATURE_STRICT_EVAL") == 0) {
			return Context.FEATURE_STRICT_EVAL;
		}
		if (featureName.compareTo("FEATURE_LOCATION_INFORMATION_IN_ERROR") == 0) {
			return Context.FEATURE_LOCATION_INFORMATION_IN_ERROR;
		}
		if (featureName.compareTo("FEATURE_STRICT_MODE") == 0) {
			return Context.FEATURE_STRICT_MODE;
		}
		if (featureName.compareTo("FEATURE_WARNING_AS_ERROR") == 0) {
			return Context.FEATURE_WARNING_AS_ERROR;
		}
		if (featureName.compareTo("FEATURE_ENHANCED_JAVA_ACCESS") == 0) {
			return Context.FEATURE_ENHANCED_JAVA_ACCESS;
		}
		// Unknown names, or known names in a different case, give 0.
		return 0;
	}
	
	//
	// look at js versions to test if given version is valid
	//

	public static boolean checkJsVersionIsValid(String version) {
		// list of valid js versions ... kinda arbitrary ... i might have missed some
		// but it is ok, I'll just include them if needed.
		
		String[] valid = new String[] { 
				"100",
				"110",
				"120",
				"130",
				"140",
				"150",
				"160",
				"170",
				"180",
		};
		
		// if in arrary return true else return false
		if (Arrays.binarySearch(valid, version) >= 0) {
			// binarySearch needs sorted input, which holds since the entries are three-digit
			// strings in ascending order; an exact string such as "170" matches, while "1.7" or
			// "200" do not.
			return true;
		}
		else {
			return false;
		}
		
	}
	

}
