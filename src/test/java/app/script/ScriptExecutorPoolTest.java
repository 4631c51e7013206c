/*
 * Tests ScriptExecutorPool, a process-wide pool that keeps one executor per integer type and
 * builds each one from the class set beforehand with setExecutorClass. release disposes the
 * executor for a type, so the next request for that type builds a new one. The cleanup after each
 * test releases types 1 and 2 and clears the class, because the pool and the class are both static
 * and would otherwise carry over to the next test. The same tests also check DefaultTask's
 * defaults and ScriptLanguage.fromName.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.task.DefaultTask;
import app.task.Task;

import com.alipay.android.app.exception.AppErrorException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptExecutorPoolTest {

	/** The executor a library caller supplies. */
	public static class CountingExecutor implements ScriptExecutor {
		/**
		 * Counts dispose calls, so the test can see that release reached this executor.
		 */
		int disposed;

		public void run(String script) {}
		public void call(String name, String sign, Object[] params) {}
		public void setListener(ScriptListener listener) {}
		public void dispose() { disposed++; }
	}

	@After
	public void releaseAll() {
		ScriptExecutorPool.getInstance().release(1);
		ScriptExecutorPool.getInstance().release(2);
		ScriptExecutorPool.setExecutorClass(null);
	}

	@Test
	public void poolKeepsOneExecutorPerTypeUntilReleaseDisposesIt() throws Exception {
		ScriptExecutorPool.setExecutorClass(CountingExecutor.class);
		ScriptExecutorPool pool = ScriptExecutorPool.getInstance();
		CountingExecutor first = (CountingExecutor) pool.getExecutor(1);
		assertSame(first, pool.getExecutor(1));
		// A different type gets its own executor, even though it is built from the same class.
		assertNotSame(first, pool.getExecutor(2));
		pool.release(1);
		assertEquals(1, first.disposed);
		assertNotSame(first, pool.getExecutor(1));

		Task task = new DefaultTask() {};
		assertTrue(task.isSynchronous());
		assertEquals(0, task.getPriority());
	}

	@Test
	public void unsetOrUnusableExecutorClassGivesAppErrorException() {
		// Null, a class that is not an executor, and an interface that cannot be instantiated must
		// each fail with AppErrorException and not with some other exception.
		for (Class clazz : new Class[] { null, Object.class, ScriptExecutor.class }) {
			ScriptExecutorPool.setExecutorClass(clazz);
			try {
				ScriptExecutorPool.getInstance().getExecutor(1);
				fail("executor made from " + clazz);
			} catch (AppErrorException expected) {
			}
		}
	}

	@Test
	public void fromNameIgnoresCaseAndGivesNullForAnUnknownName() {
		assertSame(ScriptLanguage.Lua, ScriptLanguage.fromName("LUA"));
		assertSame(ScriptLanguage.Lua, ScriptLanguage.fromName("lua"));
		assertNull(ScriptLanguage.fromName("python"));
		assertNull(ScriptLanguage.fromName(null));
	}
}
