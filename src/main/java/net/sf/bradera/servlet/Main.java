/*
 * Serves HTTP GET and POST requests by running the server-side JavaScript file the request path
 * names, or one fixed front-controller script if the configuration sets one. init reads the
 * optional WEB-INF/torino.xml once, copies its settings into fields and builds a JobFactory, and
 * every request then reads those fields without changing them. processRequest maps the request
 * path to a file under the application root and refuses paths outside it. It then gets a Job for
 * the file and either prints the script's source or runs it in a new Torino with the writer,
 * request, response and servlet bound as script variables. Script errors and other failures go to
 * reportException, which logs them, writes them into the page or sends a 500, depending on
 * configuration.
 */
package net.sf.bradera.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * The Torino servlet Main class.
 * <p>This is the main servlet class that
 * processes requests received from the servlet
 * container and formats responses sent back.</p>
 */
public class Main extends HttpServlet {
	
	private static final long serialVersionUID = 1794704250121765056L;
	/** application path */
	private String appRootPath;
	/** configuration file */
	private String configFile;
	/** config */
	private Config config;
	/** Job factory */
	private JobFactory jobFactory;
	/** file separator; */
	private String fileSep;
	/** server front controller */
	private String serverFrontController;
	/** server welcome filename */
	private String serverWelcomeFilename;
	/** server page content type */
	private String serverPageContentType;
	/** torino directory */
	private String torinoDirectory;
	/** library directory */
	private String libraryDirectory;
	/** include directory */
	private String includeDirectory;
	/** show source */
	private boolean showSource;
	/** show raw source */
	private boolean showSourceUnformatted;
	/** show script execution time */ 
	private boolean showTime;
	/** show Torino diagnostic info */
	private boolean showInfo;
	/** log errors */
	private boolean logErrors;
	/** display errors */
	private boolean displayErrors;
	/** major version */
	private int majorVersion;
	/** minor version */
	private int minorVersion;
	/** revision */
	private int revision;
    
	/**
	 * Runs once before any request. Any failure is logged and rethrown as a ServletException, so
	 * the container fails this servlet's initialisation.
	 */
	public void init() throws ServletException {
		try {
			fileSep = Utils.getSystemFileSep();
			// Containers differ on a trailing separator (Jetty gives none), so one is ensured.
			appRootPath = Utils.terminateDirName(getServletContext().getRealPath("/"));
			// The configuration file is optional: when it does not exist, null is passed to
			// Config.
			configFile = appRootPath + "WEB-INF" + fileSep + "torino.xml";
			if (!Utils.fileExists(configFile))
				configFile = null;
			config = new Config(true, configFile, false);
			serverFrontController = config.getServerFrontController();
			serverWelcomeFilename = config.getServerWelcomeFilename();
			serverPageContentType = config.getServerPageContentType();
			torinoDirectory = config.getTorinoDirectory();
			libraryDirectory = config.getLibraryDirectory();
			includeDirectory = config.getIncludeDirectory();
			showSource = config.isShowSource();
			showSourceUnformatted = config.isShowSourceUnformatted();
			showTime = config.isShowTime();
			showInfo = config.isShowInfo();
			logErrors = config.isLogErrors();
			displayErrors = config.isDisplayErrors();
			majorVersion = config.getMajorVersion();
			minorVersion = config.getMinorVersion();
			revision = config.getRevision();
			// Relative library and include directories are resolved against the application root,
			// e.g. "lib/" becomes appRootPath + "lib/".
			if ((libraryDirectory != null) && ! Utils.filepathIsAbsolute(libraryDirectory))
				libraryDirectory = appRootPath + libraryDirectory;
			if ((includeDirectory != null) && ! Utils.filepathIsAbsolute(includeDirectory))
				includeDirectory = appRootPath + includeDirectory;
			// The resolved paths are written back before the config is handed to JobFactory and,
			// per request, to Torino and TorinoContextFactory.
			config.setLibraryDirectory(libraryDirectory);
			config.setIncludeDirectory(includeDirectory);
			jobFactory	= new JobFactory(config);
		}
		catch (Exception ex) {
			log("Error: " + ex.getMessage());
			throw new ServletException(ex);
		}
	}
    
	/**
	 * Processes requests from the servlet container
	 * and sends responses to client.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws IOException if an I/O error occurs
	 */
	protected void processRequest(
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException {
		// The writer is taken once the content type is set, so its charset is used.
		PrintWriter out = null;
		try {
			String requestPath;
			// With a front controller set, every request runs that one script whatever its URI;
			// otherwise the path is the URI minus the context path, e.g. "/app/docs/x.js" under
			// context "/app" gives "/docs/x.js".
			if (serverFrontController != null)
				requestPath = serverFrontController;
			else
				requestPath = request.getRequestURI().substring(request.getContextPath().length());
			// A directory request such as "/docs/" is served by "/docs/" plus the configured
			// welcome filename.
			if (requestPath.endsWith("/"))
				requestPath += serverWelcomeFilename;
			File fullpath = new File(appRootPath + requestPath);
			File rootDir = new File(appRootPath);
			// Canonical paths are compared, so a path with ".." segments that resolves outside the
			// root gets 404. WEB-INF is refused only without a front controller, so a configured
			// front controller may live under WEB-INF.
			if (!isInside(rootDir, fullpath) ||
					((serverFrontController == null) && isInside(new File(rootDir, "WEB-INF"), fullpath))) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String filepath = fullpath.getParent() + fileSep;
			String filename = fullpath.getName();
			if (!Utils.fileExists(fullpath.getPath())) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, fullpath.getPath());
				return;
			}
			// When getJob returns null, nothing is written and the response is left as the
			// container sends it.
			Job job = jobFactory.getJob(filename, filepath, null);
			if (job != null) {
				if (showSource) {
					response.setContentType("text/plain;charset=UTF-8");
					out = response.getWriter();
					if (showSourceUnformatted)
						out.print(job.getJobText());
					else	
						out.print(job.getJobSource());	
				}
				else {
		    		// The server page content type is set only for server pages; for other scripts
		    		// the content type is left to the script.
		    		if (job.scriptIsServerPage())
		    			response.setContentType(serverPageContentType);
		    		out = response.getWriter();
					// A new Torino is created for each request, so no script variables carry over
					// between requests.
					Torino torino = new Torino(config);
		    		torino.put("_out", out);
		    		torino.put("_request", request);
		    		torino.put("_response", response);
		    		torino.put("_servlet", this);
		    		try {
		    			torino.run(job);
		    		}
		    		catch (RhinoException ex) {
		    			ScriptLocation loc = job.getLineOwner(ex.lineNumber());
		    			reportRhinoException(response, loc, out, ex);
		    		}
		    		finally {
		    			// exit runs in finally, after a script error as well as after a normal
		    			// run.
		    			torino.exit();
		    		}
		    		// Timing and diagnostics are appended after the script's output, even when the
		    		// script failed.
		    		if (showTime)
		    			showTime(job, out);
		    		if (showInfo)
		    			showInfo(out);
				}
			}
		}
		catch (Exception ex) {
			reportException(response, ex);
		}
		System.gc();
	}
    
	/**
	 * Returns true when file is base itself or lies anywhere below it. A separator is added to the
	 * base first, so "/srv/app2/x" is not inside "/srv/app"; the second test matches the base
	 * directory itself.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
	}
    
	private void showTime(Job job, PrintWriter out) {
		// getExecTime is divided by 1,000,000 and printed with two decimals, so 2,345,678 prints
		// as "2.35ms".
		double evalTime = job.getExecTime() / 1000000.0;
		out.print(String.format("<p class=\"torino-exec-time\">Execution time: %1.2fms</p>", evalTime));
	}
	
	private void showInfo(PrintWriter out) {
		String[] features = Utils.getRhinoFeatures();
		try {
			TorinoContextFactory contextFactory = new TorinoContextFactory(config);
			// The context comes from the config-based factory, so the language version and
			// optimization level shown are those scripts run with.
			Context context = contextFactory.enterContext();
			StringBuilder lines = new StringBuilder();
			// Torino version info
			lines.append("<div id=\"torino-config-div\">");
			lines.append("<table>");
			lines.append("<tr><td>Torino version</td><td>");
			lines.append(String.format("Torino %d.%d.%d\n", majorVersion, minorVersion, revision));
			lines.append("</td></tr>");
			// diagnostic info
			lines.append("<tr><td>Torino directory</td><td>");
			if (torinoDirectory == null)
				lines.append("undefined");
			else
				lines.append(torinoDirectory);
			lines.append("</td></tr>");
			lines.append("<tr><td>Library directory</td><td>");
			if (libraryDirectory == null)
				lines.append("undefined");
			else
				lines.append(libraryDirectory);
			lines.append("</td></tr>");
			lines.append("<tr><td>Include directory</td><td>");
			if (includeDirectory == null)
				lines.append("undefined");
			else
				lines.append(includeDirectory);
			lines.append("</td></tr>");
			// Rhino version info
			lines.append("<tr><td>Rhino implementation</td><td>");
			lines.append(context.getImplementationVersion());
			lines.append("</td></tr>");
			// JavaScript version
			int version = context.getLanguageVersion();
			lines.append("<tr><td>JavaScript version</td><td>");
			lines.append(Integer.toString(version));
			lines.append("</td></tr>");
			// optimization level
			int optimization = context.getOptimizationLevel();
			lines.append("<tr><td>Optimization level</td><td>");
			lines.append(Integer.toString(optimization));
			lines.append("</td></tr>");
			// features list
			lines.append("<tr><td colspan=\"2\">Features</td></tr>");
			// Entry i of the features array is reported for Rhino feature code i+1, because Rhino
			// numbers its feature constants from 1.
			for (int i=0; i<features.length; i++) {
				if (context.hasFeature(i+1)) {
					lines.append("<tr><td></td><td>");
					lines.append(features[i]);
					lines.append("</td></tr>");
				}
			}
			lines.append("</table>\n</div>");
			out.print(lines.toString());
		}
		finally {
			// Balances enterContext, so the thread is left with no current Rhino context.
			Context.exit();
		}
	}
	
	private void reportRhinoException(
			HttpServletResponse response,
			ScriptLocation loc,
			PrintWriter out,
			RhinoException ex) throws IOException {
	    // A source name starting with "*" names the script directly; the location then becomes
	    // that path, without the asterisk, and Rhino's own line number, instead of the owner found
	    // by getLineOwner.
	    if (ex.sourceName().startsWith("*")) {
	    	loc.setScriptPath(ex.sourceName().substring(1));
	    	loc.setLineNumber(ex.lineNumber());
	    }
		// Produces, e.g., "Error: /app/a.js (12,5) details" inside a torino-error-div, using line
		// then column.
		String errorMsg = "\n<div id=\"torino-error-div\">\n" + 
		String.format("<p>Error: %1s (%2$1d,%3$1d) %4$1s</p>\n</div>", 
				loc.getScriptPath(), loc.getLineNumber(), ex.columnNumber(), ex.details());
		reportException(response, errorMsg);
	}

	private void reportException(HttpServletResponse response, Exception ex) throws IOException {
		reportException(response, ex.getMessage());
	}
	
	/**
	 * Logs the message when logErrors is set. It is then written into the response body when
	 * displayErrors is set; otherwise a 500 error carrying the message is sent.
	 */
	private void reportException(HttpServletResponse response, String message) throws IOException {
		PrintWriter out = response.getWriter();
		if (logErrors)
			log(message);
		if (displayErrors)
			out.println(message);
		else
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}
		
	// <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    
	protected void doGet(
			HttpServletRequest request, 
			HttpServletResponse response)
	throws ServletException, IOException {
		// GET and POST take the same path, so a script handles both through its _request binding.
		processRequest(request, response);
	}
    
	protected void doPost(
			HttpServletRequest request, 
			HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}
    
	public String getServletInfo() {
		return "Torino 1.4.0";
	}
    
	// </editor-fold>
    
}
