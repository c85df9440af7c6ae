package net.sf.bradera.core;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A script to run: its name, directory and arguments, and the loaded scripts it is made of, one
 * per path in the order they were added. Their lines joined in that order are the job text.
 */
public class Job {

	private String scriptName;
	private String scriptDirectory;
	private String[] scriptArgs;
	private boolean isServerPage;
	private Config config;
	private LinkedHashMap<String, JobItem> items;
	private long execTime;

	//
	// construction
	//

	public Job(
			String scriptName,
			String scriptDirectory,
			String[] scriptArgs,
			boolean isServerPage,
			Config config
			) {
		this.scriptName = scriptName;
		this.scriptDirectory = scriptDirectory;
		this.scriptArgs = scriptArgs;
		this.isServerPage = isServerPage;
		this.config = config;
		items = new LinkedHashMap<String, JobItem>();
	}

	//
	// public methods
	//

	public void addItem(String path, JobItem item) {
		items.put(path, item);
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}

	public String getJobText() {
		StringBuilder sb = new StringBuilder();
		Iterator<JobItem> it = items.values().iterator();
		while (it.hasNext()) {
			for (String line : it.next().getLines()) {
				sb.append(line);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a line of the job text, counted from 1, to its script and its line in that script.
	 */
	public ScriptLocation getLineOwner(int line) {
		int first = 1;
		Iterator<JobItem> it = items.values().iterator();
		while (it.hasNext()) {
			JobItem item = it.next();
			int count = item.getLines().size();
			if (line >= first && line < first + count) {
				return new ScriptLocation(item.getPath(), line - first + 1);
			}
			first += count;
		}
		return new ScriptLocation();
	}

	/**
	 * Each script's path on a line of its own, then its lines numbered as in its file.
	 */
	public String getJobSource() {
		StringBuilder sb = new StringBuilder();
		Iterator<JobItem> it = items.values().iterator();
		while (it.hasNext()) {
			JobItem item = it.next();
			sb.append(item.getPath());
			sb.append(config.getLineSep());
			int lineNumber = 0;
			for (String line : item.getLines()) {
				sb.append(String.format("%5d: %s", ++lineNumber, line));
			}
		}
		return sb.toString();
	}

	//
	// mutators and accessors
	//

	public void setExecTime(long execTime) {
		this.execTime = execTime;
	}

	public long getExecTime() {
		return execTime;
	}

	public String getScriptName() {
		return scriptName;
	}

	public String getScriptDirectory() {
		return scriptDirectory;
	}

	public String[] getScriptArgs() {
		return scriptArgs;
	}

	public boolean scriptIsServerPage() {
		return isServerPage;
	}

}
