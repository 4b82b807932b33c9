package com.cydalor.youid;

import com.cydalor.youid.stubs.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric with the stand-in servers of stubs/ started once per JVM.
 * httpclient's org.apache.http and the stand-ins are loaded outside the sandbox, so the app's
 * HTTPS calls work and a test sees the stand-ins' state.
 */
public class YouIDRunner extends RobolectricTestRunner {
    static {
        StubServer.start();
    }

    public YouIDRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("com.cydalor.youid.stubs.")
                .build();
    }
}
