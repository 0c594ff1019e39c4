package com.eldelio.limopedia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Every Robolectric test uses this runner: httpclient's org.apache.http (standing in for the platform's
 * legacy client) must not meet android-all's stripped copy, and the stand-in servers (package stubs)
 * live outside the sandbox so that one instance serves every test.
 */
public class LimopediaTestRunner extends RobolectricTestRunner {
	public LimopediaTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("stubs")
				.doNotAcquirePackage("com.google.gson")
				.build();
	}
}
