/*
 * Stand-in for the engine's native side (libmain.so): the Robolectric shadows beside this file
 * take the project's native methods and keep each call here, in order, for the start and the
 * tests to read.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeCalls {
	/** One native call: the method's name and its arguments. */
	public static class Call {
		public final String method;
		public final Object[] args;

		Call(final String method, final Object... args) {
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			return method + Arrays.deepToString(args);
		}
	}

	private static final List<Call> CALLS = new ArrayList<Call>();

	static synchronized void add(final String method, final Object... args) {
		CALLS.add(new Call(method, args));
	}

	/** A copy of the calls so far. */
	public static synchronized List<Call> all() {
		return new ArrayList<Call>(CALLS);
	}

	public static synchronized void clear() {
		CALLS.clear();
	}
}
