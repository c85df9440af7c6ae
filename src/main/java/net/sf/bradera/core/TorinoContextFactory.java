/*
 * Supplies Rhino contexts set from Config: feature numbers 1 to RHINO_FEATURE_MAX are answered by
 * the config, others by Rhino's defaults, and each new context gets the configured language
 * version and optimization level.
 */
package net.sf.bradera.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class TorinoContextFactory extends ContextFactory {

	private Config config = null;
	
	//
	// construction
	//
	
	public TorinoContextFactory(Config config) {
		this.config = config;
	}
	
	//
	// Overrides
	//
	
	@Override
	public boolean hasFeature(Context cx, int feature) {
		if (feature > 0 && feature <= Utils.RHINO_FEATURE_MAX) {
			return config.isRhinoFeatureEnabled(feature);
		}
		return super.hasFeature(cx, feature);
	}

	@Override
	protected void onContextCreated(Context context) {
		context.setLanguageVersion(config.getLanguageVersion());
		context.setOptimizationLevel(config.getOptimizationLevel());
		super.onContextCreated(context);
	}
	
}
