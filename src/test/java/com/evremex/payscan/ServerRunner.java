package com.evremex.payscan;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving the replacement server's classes to the test JVM, so that
 * StubServer.data() in a test is the running server's live data.
 */
public class ServerRunner extends RobolectricTestRunner {
	public ServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The class entry also keeps this set-up apart from other tests' cached sandboxes.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver.").doNotAcquireClass("stubserver.StubServer").build();
	}
}
