package com.eldelio.limopedia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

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
		// These packages load outside the sandbox, so each keeps one copy across tests. The two
		// picker fragments are instrumented so the Clock interceptor reaches their Calendar calls.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("stubs")
				.doNotAcquirePackage("com.google.gson")
				.addInstrumentedClass("com.eldelio.limopedia.fragments.DayMonthYearPickerFragment")
				.addInstrumentedClass("com.eldelio.limopedia.fragments.MinuteHoursPickerFragment")
				.build();
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
		// Added after Robolectric's own interceptors.
		interceptors.add(new Clock());
		return interceptors;
	}

	/**
	 * Calendar.getInstance() in the instrumented classes above (and the framework's) reads now from
	 * {@link #now} when a test sets it.
	 */
	public static class Clock extends Interceptor {
		public static Calendar now;

		public Clock() {
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		public static Calendar getInstance() {
			// Returns a clone, so a caller that changes its calendar leaves now untouched for the
			// next call.
			return now == null ? Calendar.getInstance() : (Calendar) now.clone();
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			// The call's parameters are ignored.
			return (theClass, self, params) -> getInstance();
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// Only the no-argument getInstance is routed to Clock. Overloads with arguments
			// resolve to Calendar's own.
			return MethodHandles.lookup().findStatic(type.parameterCount() == 0 ? Clock.class : Calendar.class, name, type);
		}
	}
}
