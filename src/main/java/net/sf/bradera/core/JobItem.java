/*
 * Holds one script's name and directory, the path joined from them, and its loaded lines; getLines
 * returns the list itself, so loaders append to it directly.
 */
package net.sf.bradera.core;

import java.util.ArrayList;

public class JobItem {

	private String name;
	private String directory;
	private String path;
	private ArrayList<String> lines;

	//
	// construction and destruction
	//

	public JobItem(String scriptName, String scriptDirectory) {
		name = scriptName;
		directory = scriptDirectory;
		// A separator is added only when missing, so "lib" or "lib/" with "a.js" both give
		// "lib/a.js" where the separator is "/".
		path = Utils.terminateDirName(scriptDirectory) + scriptName;
		lines = new ArrayList<String>();
	}

	//
	// public methods
	//

	public void addline(String line) {
		lines.add(line);
	}

	//
	// accessors
	//

	public String getName() {
		return name;
	}

	public String getDirectory() {
		return directory;
	}

	public String getPath() {
		return path;
	}
	
	public ArrayList<String> getLines() {
		return lines;
	}

}
