/*
 * Pairs a script path with a line number; both can be changed after construction.
 */
package net.sf.bradera.core;

public class ScriptLocation {

	private String scriptPath;
	private int lineNumber;

	//
	// construction and destruction
	//

	public ScriptLocation() {
		scriptPath = "unknown";
		lineNumber = 0;
	}

	public ScriptLocation(String name, int line) {
		scriptPath = name;
		lineNumber = line;
	}

	//
	// mutators and accessors
	//

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}
	
	public String getScriptPath() {
		return scriptPath;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}

}
