/*
 * Finds the stack frame of the code that called into a given class, by scanning the current
 * thread's stack past that class's own frames. The static initializer probes by reflection for two
 * faster ways to read the stack: an internal lang-access object with depth and element lookups,
 * and a stack walker. Each set of handles stays null if probing fails. getCaller uses the first
 * way that was found and otherwise falls back to Throwable.getStackTrace. The scanning loops share
 * one rule: skip frames before and inside the given class, and skip frames whose class is marked
 * with IgnoreStackElement for that method. They then return the first frame left, or, when a type
 * is expected, the first frame assignable to it. The only shared state is the set of static
 * handles, written once when the class loads.
 */
package nxm.sys.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Stream;

import nxm.sys.inc.SpecialLoggingRequired;

@SpecialLoggingRequired
public final class CallStackUtil {
	/**
	 * No instances; every member is static.
	 */
	private CallStackUtil() {
	}

	private static final java.util.logging.Logger LOG = java.util.logging.Logger
			.getLogger(CallStackUtil.class.getName());

	/**
	 * Non-null only when the lookup and both of its methods were found and test-invoked without
	 * error; getCaller checks it first.
	 */
	private static final Object javaLangAccess;
	private static final java.lang.reflect.Method getStackTraceDepth;
	private static final java.lang.reflect.Method getStackTraceElement;

	/**
	 * Non-null only when the walker and its walk, toStackTraceElement and getClassName methods
	 * were all found.
	 */
	private static final Object stackWalker;
	private static final java.lang.reflect.Method walk;
	private static final java.lang.reflect.Method toStackTraceElement;
	private static final java.lang.reflect.Method getClassNameStackWalker;

	// TODO prepare for Java 9 and above

	public static boolean isJava9Plus = false; // Change here for Java 9+

	static {
		// Locals collect the results so each final field is assigned exactly once after the try,
		// which definite-assignment rules require.
		Object langAccess = null;
		java.lang.reflect.Method stackTraceDepthMethod = null;
		java.lang.reflect.Method stackTraceElementMethod = null;
		try {
			Class<?> sharedSecretsClass = Class.forName("sun.misc.SharedSecrets");
			Class<?> javaLangAccessClass = Class.forName("sun.misc.JavaLangAccess");
			java.lang.reflect.Method getJavaLangAccess = sharedSecretsClass.getMethod("getJavaLangAccess");
			langAccess = getJavaLangAccess.invoke(null);
			stackTraceDepthMethod = javaLangAccessClass.getMethod("getStackTraceDepth", Throwable.class);
			stackTraceElementMethod = javaLangAccessClass.getMethod("getStackTraceElement", Throwable.class, int.class);
			// Test-invokes both methods once so that an unusable runtime fails here, inside the
			// catch, and not on every getCaller call; the results are discarded.
			Throwable t = new Throwable();
			int elemCount = (Integer) stackTraceDepthMethod.invoke(langAccess, t);
			StackTraceElement elem = (StackTraceElement) stackTraceElementMethod.invoke(langAccess, t, 0);
		} catch (Throwable t) {
			// Catches Throwable so that missing classes and linkage errors also just disable this
			// route; all three handles are reset together so they never stay half set.
			LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", t);
			langAccess = null;
			stackTraceDepthMethod = null;
			stackTraceElementMethod = null;
		}
		javaLangAccess = langAccess;
		getStackTraceDepth = stackTraceDepthMethod;
		getStackTraceElement = stackTraceElementMethod;

		Object walker = null;
		java.lang.reflect.Method walkMethod = null;
		java.lang.reflect.Method toStackTraceElementMethod = null;
		java.lang.reflect.Method classNameMethod = null;
		try {
			// The walker is created with the Option constant at ordinal 0.
			java.lang.reflect.Method getStackWalker = Class.forName("java.lang.StackWalker")
					.getMethod("getInstance", Class.forName("java.lang.StackWalker$Option"));
			Set<Object> options = new HashSet<Object>();
			options.add(Class.forName("java.lang.StackWalker$Option").getEnumConstants()[0]);
			walker = getStackWalker.invoke((Object) null,
					Class.forName("java.lang.StackWalker$Option").getEnumConstants()[0]);
			// walk is looked up on the runtime class of the walker instance.
			walkMethod = walker.getClass().getMethod("walk", Function.class);
			toStackTraceElementMethod = Class.forName("java.lang.StackWalker$StackFrame")
					.getMethod("toStackTraceElement");
			classNameMethod = Class.forName("java.lang.StackWalker$StackFrame").getMethod("getClassName");
		} catch (Exception e) {
			LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
			walker = null;
			walkMethod = null;
			toStackTraceElementMethod = null;
			classNameMethod = null;
		}
		stackWalker = walker;
		walk = walkMethod;
		toStackTraceElement = toStackTraceElementMethod;
		getClassNameStackWalker = classNameMethod;
	}

	/**
	 * Solution that works for all Java versions, using Reflection.
	 */
	public static StackTraceElement getCaller(Class<?> self) {
		// With a null expected type, this returns the first non-skipped frame after self.
		return getCaller(self, null);
	}

	public static StackTraceElement getCallerByClass(Class<?> clazz) {
		try {
			// When isJava9Plus is false, this returns the first frame that belongs to clazz
			// itself, not its caller; any reflection failure yields null.
			return isJava9Plus ? getStackTraceElementJava9ByClass(clazz) : getStackTraceElementJava8ByClass(clazz);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOG.log(Level.WARNING, "Error inspecting stack", e);
		}
		return null;
	}

	/**
	 * Fast solution if you have JDK 8 (sun.misc.JavaLangAccess) and getCaller is
	 * not deeply nested.
	 */
	private static StackTraceElement getCallerJava8Code(Class<?> self, Class<?> expectType) {
		// The new Throwable records the stack at this point, and index 0 is this method, so
		// CallStackUtil's own frames come before self's frames.
		Throwable t = new Throwable();
		boolean foundSelf = false;
		StackTraceElement save = null;
		try {
			int depth = (Integer) getStackTraceDepth.invoke(javaLangAccess, t);
			// Example with self=Foo and frames [getCallerJava8Code, getCaller, Foo.info, Foo.log,
			// Bar.run]: foundSelf turns true at Foo.info, Foo.log is skipped by the equality test,
			// and Bar.run is returned. The equality test runs first, so later frames of self are
			// skipped as well.
			for (int i = 0; i < depth; i++) {
				StackTraceElement elem = (StackTraceElement) getStackTraceElement.invoke(javaLangAccess, t, i);
				String clazz = elem.getClassName();
				try {
					if (clazz.equals(self.getName())) {
						foundSelf = true;
					} else if (foundSelf) {
						// Reflection frames are passed over so that a reflective invocation
						// reports the real caller.
						if (!(clazz.startsWith("java.lang.reflect.") || clazz.startsWith("sun.reflect."))) {
							Class<?> c = Class.forName(clazz);
							IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);
							if (!isIgnored(ignore, elem)) {
								if (expectType == null) {
									return elem;
								}
								// Remembers the first eligible frame as the answer when no frame
								// matches expectType.
								if (save == null) {
									save = elem;
								}
								// Reaching a test-runner frame ends the search with the first
								// eligible frame, because nothing further up can be the caller
								// being looked for.
								if (clazz.startsWith("org.junit.") || clazz.startsWith("org.gradle.api.internal.")) {
									return save;
								}
								if (expectType.isAssignableFrom(Class.forName(clazz))) {
									return elem;
								}
							}
						}
					}
				} catch (ClassNotFoundException e) {
					LOG.log(Level.WARNING, "Error inspecting stack", e);
					// If a class cannot be loaded, the best frame so far is returned, or the
					// current one if there is none.
					return save == null ? elem : save;
				}
			}
			// Null when self never appears on the stack, or when no frame after it was eligible.
			return save;
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not obtain caller using fast method", e);
			return null;
		}
	}

	public static StackTraceElement getCaller(Class<?> self, Class<?> expectType) {
		// Order of routes: lang-access handles first, then the stack walker, then the plain
		// stack-trace copy below.
		if (javaLangAccess != null) {
			return getCallerJava8Code(self, expectType);
		}
		if (stackWalker != null) {
			try {
				return isJava9Plus ? getStackTraceElementJava9(self, expectType) : getStackTraceElementJava8(self, expectType);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				LOG.log(Level.WARNING, "Error inspecting stack", e);
				return null;
			}
		}
		// Fallback that copies the whole stack; it applies the same rules as getCallerJava8Code.
		Throwable t = new Throwable();
		boolean foundSelf = false;
		StackTraceElement save = null;
		for (StackTraceElement elem : t.getStackTrace()) {
			try {
				String clazz = elem.getClassName();
				if (clazz.equals(self.getName())) {
					foundSelf = true;
				} else if (foundSelf) {
					if (!(clazz.startsWith("java.lang.reflect.") || clazz.startsWith("sun.reflect."))) {
						Class<?> c = Class.forName(clazz);
						IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);
						if (!isIgnored(ignore, elem)) {
							if (expectType == null) {
								return elem;
							}
							if (save == null) {
								save = elem;
							}
							if (clazz.startsWith("org.junit.") || clazz.startsWith("org.gradle.api.internal.")) {
								return save;
							}
							if (expectType.isAssignableFrom(Class.forName(clazz))) {
								return elem;
							}
						}
					}
				}
			} catch (ClassNotFoundException e) {
				LOG.log(Level.WARNING, "Error inspecting stack", e);
				return save == null ? elem : save;
			}
		}
		return save;
	}

	/**
	 * A null annotation means the class is not marked, so its frames are never ignored.
	 */
	private static boolean isIgnored(IgnoreStackElement ignore, StackTraceElement elem) {
		if (ignore == null) {
			return false;
		}
		String[] methods = ignore.methods();
		// The default {"*"} ignores every method of the class. The wildcard counts only as the
		// sole entry, so {"*","x"} ignores only a method named "*" or "x".
		if (methods.length == 1 && methods[0].equals("*")) {
			return true;
		}
		String methodName = elem.getMethodName();
		for (String name : methods) {
			if (name.equals(methodName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stream-filter predicate: false for frames before and inside self, and true at the first
	 * frame after self, which it stores in helper. pastSelf stops a later frame of self from
	 * matching again.
	 */
	private static boolean matchHelper(Object f, Class<?> self, IsFoundHelper helper) {
		if (self == null) {
			return true;
		}
		try {
			String clazz = (String) getClassNameStackWalker.invoke(f);
			if (!helper.pastSelf && clazz.equals(self.getName())) {
				helper.isFound = true;
				return false;
			} else if (helper.isFound) {
				helper.pastSelf = true;
				helper.elem = (StackTraceElement) toStackTraceElement.invoke(f);
				return true;
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
			return true;
		}
		return false;
	}

	/**
	 * True when the frame's class is assignable to expectType, storing that frame in helper; a
	 * null expectType accepts any frame.
	 */
	private static boolean matchExpectType(Object f, Class<?> expectType, IsFoundHelper helper) {
		if (expectType == null) {
			return true;
		}
		try {
			if (expectType.isAssignableFrom(Class.forName((String) getClassNameStackWalker.invoke(f)))) {
				helper.elem = (StackTraceElement) toStackTraceElement.invoke(f);
				return true;
			}
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param f StackFrame or StackTraceElement
	 * @return true if should ignore, false if should not
	 */
	private static boolean shouldIgnore(Object f) {
		try {
			boolean isStackTraceElement = f instanceof StackTraceElement;
			String className;
			if (isStackTraceElement) {
				className = ((StackTraceElement) f).getClassName();
			} else {
				className = (String) getClassNameStackWalker.invoke(f);
			}
			Class<?> clazz = Class.forName(className);
			IgnoreStackElement ignore = clazz.getAnnotation(IgnoreStackElement.class);
			if (isIgnored(ignore,
					isStackTraceElement ? (StackTraceElement) f : (StackTraceElement) toStackTraceElement.invoke(f))) {
				return true;
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * The value returned by walk is discarded; the answer comes back through helper, which the
	 * predicate fills in. findFirst stops the walk at the first frame that returns true.
	 */
	private static StackTraceElement getStackTraceElementJava8(Class<?> self, Class<?> expectType)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		IsFoundHelper helper = new IsFoundHelper();
		walk.invoke(stackWalker, (Function<Stream, Object>) s -> s
				.filter(f -> dropWhileHelperReflection(f, self, expectType, helper)).findFirst().orElse(null));
		return helper.elem;
	}

	/**
	 * Follows the getCallerJava8Code rules, except that the class-name test ignores case and
	 * junit.framework also ends the search. Once past self, a later frame of self is judged like
	 * any other frame.
	 */
	private static boolean dropWhileHelperReflection(Object f, Class<?> self, Class<?> expectType,
			IsFoundHelper helper) {
		try {
			String clazz = (String) getClassNameStackWalker.invoke(f);
			if (!helper.pastSelf && clazz.equalsIgnoreCase(self.getName())) {
				helper.isFound = true;
				return false;
			} else if (helper.isFound) {
				helper.pastSelf = true;
				Class<?> c = Class.forName(clazz);
				IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);
				StackTraceElement elem = (StackTraceElement) toStackTraceElement.invoke(f);
				if (!isIgnored(ignore, elem)) {
					if (expectType == null) {
						helper.elem = elem;
						return true;
					}
					if (helper.save == null) {
						helper.save = elem;
					}
					if (clazz.startsWith("org.junit.") || clazz.startsWith("org.gradle.api.internal.")
							|| clazz.startsWith("junit.framework.")) {
						helper.elem = helper.save;
						return true;
					}
					if (expectType.isAssignableFrom(Class.forName(clazz))) {
						helper.elem = elem;
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
			return false;
		}
		return false;
	}

	/**
	 * Returns the first frame whose class name equals self's name exactly. Without a walker it
	 * falls back to getCaller(self), which returns self's caller instead.
	 */
	private static StackTraceElement getStackTraceElementJava8ByClass(Class<?> self)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object elem = null;
		if (stackWalker != null) {
			elem = walk.invoke(stackWalker, (Function<Stream, Object>) s -> s.filter(f -> {
				try {
					return getClassNameStackWalker.invoke(f).equals(self.getName());
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
				return false;
			}).findFirst().orElse(null));
			return elem == null ? null : (StackTraceElement) toStackTraceElement.invoke(elem);
		} else {
			return getCaller(self);
		}

	}

	/**
	 * Returns null, so getCallerByClass yields null whenever isJava9Plus is true.
	 */
	private static StackTraceElement getStackTraceElementJava9ByClass(Class<?> self)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return null; // TODO prepare for Java 9
	}

	/**
	 * Returns null, and getCaller passes that back when isJava9Plus is true.
	 */
	private static StackTraceElement getStackTraceElementJava9(Class<?> self, Class<?> expectType) {
		return null; // TODO prepare for Java 9
	}

	/**
	 * Annotation to let CallStackUtil skip over a particular method when searching
	 * the stack.
	 */
	@Documented
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface IgnoreStackElement {
		/**
		 * The default "*" skips every method of the annotated class; listing names skips only the
		 * methods with those names.
		 */
		String[] methods() default "*";
	}
}
