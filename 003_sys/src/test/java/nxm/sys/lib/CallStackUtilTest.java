/*
 * Checks that CallStackUtil.getCaller returns the frame that called into Lib. That is the test
 * method itself when no class is given and R.run when Runnable.class is given, and it is null for
 * a class not on the stack.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** CallStackUtil finds the frame that called into a class. */
class CallStackUtilTest {

	static class Lib {
		static StackTraceElement who(Class<?> expect) {
			return CallStackUtil.getCaller(Lib.class, expect);
		}
	}

	static class R implements Runnable {
		StackTraceElement found;

		public void run() {
			found = Lib.who(Runnable.class);
		}
	}

	@Test
	void theCallerOfAClassIsFound() {
		StackTraceElement e = Lib.who(null);
		assertEquals(CallStackUtilTest.class.getName(), e.getClassName());
		assertEquals("theCallerOfAClassIsFound", e.getMethodName());
		R r = new R();
		r.run();
		assertEquals(R.class.getName(), r.found.getClassName());
		assertEquals("run", r.found.getMethodName());
		assertNull(CallStackUtil.getCaller(String.class));
	}
}
