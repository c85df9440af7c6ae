package net.sf.bradera.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Builds a Job from a main script plus the library scripts and every script they include. Scripts
 * are loaded depth first through a stack. scriptStack and scriptCount are instance state reset by
 * getJob, so getJob is synchronized: one factory runs one getJob call at a time.
 */
public class JobFactory {

	//
	// server state
	//

	private Stack<JobItem> scriptStack;
	private int scriptCount;

	//
	// standard config values
	//

	private String includeDirective;
	private int includeDirectiveLength;
	private String includeDirectory;
	private String libraryDirectory;
	private ArrayList<String> libraryScripts;
	private String serverPageFileType;
	private String scriptOpenTag;
	private int scriptOpenTagLength;
	private String scriptCloseTag;
	private int scriptCloseTagLength;
	private String fileSep;
	private String lineSep;
	private int jobLimit;

	//
	// config
	//

	private Config config;

	//
	// constructor
	//

	public JobFactory(Config config) {
		this.config = config;
		
		includeDirective = config.getIncludeDirective();
		includeDirectiveLength = includeDirective.length();

		includeDirectory = config.getIncludeDirectory();
		libraryDirectory = config.getLibraryDirectory();
		libraryScripts = config.getLibraryScripts();

		serverPageFileType = config.getServerPageFileType();
		scriptOpenTag = config.getScriptOpenTag();
		scriptOpenTagLength = scriptOpenTag.length();
		scriptCloseTag = config.getScriptCloseTag();
		scriptCloseTagLength = scriptCloseTag.length();
		
		fileSep = config.getFileSep();
		lineSep = config.getLineSep();
		
		jobLimit = config.getJobLimit();
	}
	
	//
	// job generation
	//

	public synchronized Job getJob(
			String scriptName,
			String scriptDirectory,
			String[] scriptArgs
			) throws IOException {
		JobItem mainScript = new JobItem(scriptName, scriptDirectory);	
		// The count starts from the main script and the library scripts, so they use up part of
		// jobLimit before any include is seen.
		scriptCount = 0;
		scriptStack = new Stack<JobItem>();
		scriptStack.push(mainScript);
		++scriptCount;

		//
		// add library scripts if library is available
		//

		if (libraryDirectory != null) {
			// Library scripts are pushed after the main script, so they are popped and loaded
			// before it. The last listed library script is loaded first.
			Iterator<String> it = libraryScripts.iterator();
			while (it.hasNext()) {
				JobItem item = new JobItem(it.next(), libraryDirectory);
				scriptStack.push(item);
				++scriptCount;
			}
		}

		//
		// load script contents
		//

		boolean isServerPage = scriptName.endsWith(serverPageFileType);
		Job job = new Job(scriptName, scriptDirectory, scriptArgs, isServerPage, config);
		loadScripts(job);

		//
		// return null if no scripts were loaded
		//

		if (job.hasItems()) {
			return job;
		}
		
		return null;
	}

	protected void loadScripts(Job job) throws IOException {
		// The stack is last in, first out. Includes pushed while loading a script are loaded
		// before anything already waiting, and each is added to the job after the script that
		// included it.
		while (scriptStack.empty() == false) {
			JobItem script = scriptStack.pop();
			if (script.getName().endsWith(serverPageFileType)) {
				loadFromServerPage(script);
			}
			else {
				loadFromScript(script);
			}
			job.addItem(script.getPath(), script);
		} 
	}

	public void loadFromScript(JobItem script) throws IOException {
		loadFromScript(script, true);
	}
	
	public void loadFromScript(JobItem script, boolean processIncludes) throws IOException {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		try {
			fileReader = new FileReader(script.getPath());
			bufferedReader = new BufferedReader(fileReader);

			String line = null;
			int lineCount = 0;

			// readLine drops line terminators, and each stored line gets lineSep back. A processed
			// include directive stays in the text as it was; only the unprocessed case blanks it.
			while ((line = bufferedReader.readLine()) != null) {
				++lineCount;
				//
				// some text editors prepend a byte order marker at the begining of
				// the file it saves. This can cause problems if the file is used
				// as a source file to a web page. specially if AJAX is used. The
				// the first line is checked for a BOM to strip it.
				//
				if (lineCount == 1) {
					// The marker check and the shebang check apply only to the first line. A
					// shebang is kept as an empty line, so later lines keep their numbers.
					line = StripBOMs(line);
					// look for presence of shebang and blank this line if
					// it is present.
					if (IsShebang(line)) {
						line = "";
					}
				}
				String targetLine = line.trim();
				if (targetLine.startsWith(includeDirective)) {
					if (processIncludes) {
						String target = targetLine.substring(includeDirectiveLength).trim();
						// A bare directive with no target is left in the text and includes
						// nothing.
						if (target.length() > 0) {
							JobItem item = this.getIncludedJobItem(target, script);
							scriptStack.push(item);
							++scriptCount;
							// Example: jobLimit 10 with a main script and 3 library scripts gives
							// a count of 4. Six includes reach 10, and the seventh throws.
							if (scriptCount > jobLimit) {
								throw new IOException("script count has exceeded job limit.");
							}
						}
					} 
					else {
						// include directives are blanked out when not processed
						line = ""; 
					}
				}
				script.getLines().add(line + lineSep);
			}
		}
		finally {
			// Closing the BufferedReader also closes the FileReader, so the second close does
			// nothing.
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (fileReader != null) {
				fileReader.close();
			}
		}
	}

	public void loadFromServerPage(JobItem script) throws IOException {
		loadFromServerPage(script, true);
	}
	
	public void loadFromServerPage(JobItem script, boolean processIncludes) throws IOException {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		// The whole page is read first, then converted line by line.
		ArrayList<String> scriptLines = new ArrayList<String>();
	
		//
		// load js contents from server pages
		//

		try {
			fileReader = new FileReader(script.getPath());
			bufferedReader = new BufferedReader(fileReader);

			String line = null;
			int lineCount = 0;

			while ((line = bufferedReader.readLine()) != null) {
				++lineCount;
				//
				// some text editors prepend a byte order marker at the begining of
				// the file it saves. This can cause problems if the file is used
				// as a source file to a web page. specially if AJAX is used. The
				// the first line is checked for a BOM to strip it.
				//
				if (lineCount == 1) {
					line = StripBOMs(line);
					// look for presence of shebang and ignore this line if
					// it is present.
					if (IsShebang(line)) {
						continue;
					}
				}
				scriptLines.add(line);
			}
		}
		finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (fileReader != null) {
				fileReader.close();
			}
		}
		
		//
		// for each line process 'js' sections
		//
		
		boolean isHtmlSection = true;
		
		Iterator<String> it = scriptLines.iterator();
		while (it.hasNext()) {
			String line = it.next();				// get the line to process
			StringBuilder lineSections = new StringBuilder();
			int startIndex = 0;
			boolean hasTags = false;
			// Only the tag that would switch out of the current mode is looked for. Without it the
			// whole line stays in that mode.
			if (isHtmlSection == true) {
				if (line.indexOf(this.scriptOpenTag) != -1) {
					hasTags = true;
				}
			}
			else {
				if (line.indexOf(this.scriptCloseTag) != -1) {
					hasTags = true;
				}
			}
			if (hasTags) {
				//
				// loop processing line while we have stuff to process
				//
				while (true) {
					//
					// get offsets for the open and close tags, if -1 then tag not found
					//
					int i = line.indexOf(this.scriptOpenTag, startIndex);
					int j = line.indexOf(this.scriptCloseTag, startIndex);
					if ((isHtmlSection && i==-1) || (!isHtmlSection && j==-1)) {
						//
						// if no tag that ends this section is found, a stray tag of the
						// other mode stays part of the text
						//
						if (isHtmlSection) {
							//
							// if processing html then format to js statements
							//
							String text = line.substring(startIndex);
							text = this.formatTextAsJavaScript(text);
							lineSections.append(text);
						}
						else {
							// 
							// if processing js then just append to js statements
							//
							String text = line.substring(startIndex);
							lineSections.append(text);
						}
						line = lineSections.toString();
						// A line that ends inside a script section gets no println.
						if (isHtmlSection) {
							line += " _out.println();";
						}
						break;
					}
					if (isHtmlSection) {
						//
						// html section encountered
						//
						String text = line.substring(startIndex, i);
						text = this.formatTextAsJavaScript(text);
						lineSections.append(text);
						startIndex = i + this.scriptOpenTagLength;
						isHtmlSection = false;
					}
					else {
						//
						// js section encountered
						//
						String text = line.substring(startIndex, j);
						lineSections.append(text);
						startIndex = j + this.scriptCloseTagLength;
						isHtmlSection = true;
					}
				}
			}
			else {
				// A script-mode line without tags is passed through unchanged and prints nothing.
				if (isHtmlSection) {
					line = this.formatTextAsJavaScript(line);
					line += " _out.println();";
				}
			}
			// The directive is checked after conversion, so it is recognised only on a line that
			// stays raw script text.
			String targetLine = line.trim();
			if (targetLine.startsWith(includeDirective)) {
				if (processIncludes) {
					String target = targetLine.substring(includeDirectiveLength).trim();
					if (target.length() > 0) {
						JobItem item = this.getIncludedJobItem(target, script);
						scriptStack.push(item);
						++scriptCount;
						if (scriptCount > jobLimit) {
							throw new IOException("script count has exceeded job limit.");
						}
					}
				} 
				else {
					// include directives are blanked out when not processed
					line = ""; 
				}
			}
			script.getLines().add(line + lineSep);
		}
	}
	
	//
	// Utilities
	//
	
	protected JobItem getIncludedJobItem(String includedScript, JobItem includingScript) throws IOException {
		// check that included script has relative path
		if ( Utils.filepathIsAbsolute(includedScript) ) {
			throw new IOException(
					"included script must have relative path ("+includedScript+")."
					);
		}

		// sort out directory based on if it is library script or a relative
		// script name.
		String dir = includingScript.getDirectory();
		String name = includedScript;

		// select folder based on if script is a libary or include
		if (name.startsWith("@")) {
			if (libraryDirectory == null) {
				throw new IOException("@include is invalid, library is not available.");
			}
			name = name.substring(1);
			dir = libraryDirectory;
		}
		else if (name.startsWith("%")) {
			name = name.substring(1);
			if (includeDirectory != null) {
				dir = includeDirectory;
			}
		}

		// put name and dir into a file object to split them into file name
		// and parent directory. this does not check if file exists.
		File fp = new File(dir + fileSep + name);
		
		// create job item
		JobItem item = new JobItem(fp.getName(), fp.getParent());

		// check that script does not include itself
		if (item.getPath().compareToIgnoreCase(includingScript.getPath()) == 0) {
			throw new IOException(
					"script cannot include itself ("+name+")."
					);
		}
		return item;
	}
	
	protected String formatTextAsJavaScript(String text) {
		// take text from html section of server page and transform
		// in to js output string. escape single qoutes and backslashes.

		text = text.replace("\\", "\\\\");	// must replace back slashes first
		text = text.replace("'", "\\'");
		text = "_out.print('" + text + "');";
		return text;
	}
	
	protected String StripBOMs(String line) {
		//
		// some text editors prepend a byte order marker at the begining of
		// the file it saves. This can cause problems if the file is used
		// as a source file to a web page. specially if AJAX is used. The
		// the first line is checked for a BOM to strip it.
		//
		if (line.length() > 2 && line.charAt(0) == 0xEF && line.charAt(1) == 0xBB && line.charAt(2) == 0xBF) {
			line = line.substring(3);
		}
		else if (line.length() > 1 && line.charAt(0) == 0xFE && line.charAt(1) == 0xFF) {
			line = line.substring(2);
		}
		else if (line.length() > 1 && line.charAt(0) == 0xFF && line.charAt(1) == 0xFE) {
			line = line.substring(2);
		}
		else if (line.length() > 0 && line.charAt(0) == 0xFEFF) {
			line = line.substring(1);
		}
		return line;
	}
	
	protected boolean IsShebang(String line) {
		// The "#!" must be at the very start, after any marker has been removed.
		if (line.length() > 1 && line.charAt(0) == '#' && line.charAt(1) == '!') {
			return true;
		}
		return false;
	}
}
