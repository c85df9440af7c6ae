/*
 * Wraps a Rhino context and its standard scope: the constructor enters a context through
 * TorinoContextFactory, builds the scope and exposes a TorinoObject to scripts as _torino. run
 * copies the job's name, directory and arguments onto that object, then evaluates the job's whole
 * text in the same scope, so globals persist between runs; exit leaves the context entered in the
 * constructor.
 */
package net.sf.bradera.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Torino {

	private Context context;
	private Scriptable scope;
	private TorinoObject torinoObject;
	private boolean isShowTime;

	//
	// construction and destruction
	//

	public Torino(Config config) {
		//
		// initialise rhino
		//
		TorinoContextFactory contextFactory = new TorinoContextFactory(config);
		context = contextFactory.enterContext();
		scope = context.initStandardObjects();
		//
		// _torino object
		//
		torinoObject = new TorinoObject(config);
		torinoObject.setRhinoContext(context);
		torinoObject.setRhinoScope(scope);
		this.put("_torino", torinoObject);
		this.isShowTime = config.isShowTime();
	}

	//
	// mutators
	//

	public void put(String key, Object value) {
		// javaToJS wraps the Java value for the scope, and putProperty makes it a global.
		Object obj = Context.javaToJS(value, scope);
		ScriptableObject.putProperty(scope, key, obj);
	}
	
	public void run(Job job) {
		torinoObject.setScriptName(job.getScriptName());
		torinoObject.setScriptDirectory(job.getScriptDirectory());
		torinoObject.setScriptArgs(job.getScriptArgs());
		if (this.isShowTime) {
			long beginItemEval = System.nanoTime();
			context.evaluateString(scope, job.getJobText(), "", 1, null);
			// Only the evaluation is timed, in nanoseconds, and the result is stored on the job.
			job.setExecTime(System.nanoTime() - beginItemEval);
		}
		else {
			context.evaluateString(scope, job.getJobText(), "", 1, null);
		}
	}
	
	public void exit() {
		Context.exit();
	}
	
	//
	// accessors
	//

	public Context getContext() {
		return context;
	}

	public Scriptable getScope() {
		return scope;
	}
}
