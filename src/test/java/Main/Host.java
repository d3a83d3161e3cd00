package Main;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Test runner: boots MicroEmulator headless on a 240x320 screen, as its Headless class does, and
 * runs each test on a copy of the test class loaded by the host's MIDlet class loader, so that
 * the test shares the game's classes and the host's rewriting of their resource loading. The
 * rewriting drops annotations, so the tests are found on the class as compiled; @Test is the only
 * annotation it serves.
 */
public class Host extends BlockJUnit4ClassRunner
{
	/**
	 * Names under org.microemu. These are loaded once and shared, so the tests and the host see
	 * the same classes.
	 */
	private static final String[] SHARED = {"MIDletBridge", "MIDletAccess", "EmulatorContext", "DisplayComponent",
		"app.Common", "app.ui.DisplayRepaintListener", "device.MutableImage"};
	private static MIDletClassLoader loader;
	private final Class<?> hosted;

	public Host(Class<?> test) throws Exception
	{
		super(test);
		hosted = load(test.getName());
	}

	private static synchronized Class<?> load(String name) throws Exception
	{
		// The emulator boots once per JVM, and every test class shares this loader; synchronized
		// so two runners cannot both boot it.
		if (loader == null)
		{
			Headless.main(new String[] {"--resizableDevice", "240", "320"});
			Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
			create.setAccessible(true);
			loader = (MIDletClassLoader) create.invoke(MIDletBridge.getMicroEmulator(), Boolean.FALSE);
			// Both the game's classes and the tests go through the host loader.
			loader.addURL(new File("target/classes").toURI().toURL());
			loader.addURL(new File("target/test-classes").toURI().toURL());
			// The game's resource lookups resolve through the same loader.
			MIDletResourceLoader.classLoader = loader;
			// the host's classes that the tests reach are shared with the host, not copied
			for (int i = 0; i < SHARED.length; i++)
			{
				loader.disableClassPreporcessing("org.microemu." + SHARED[i]);
			}
		}
		return loader.loadClass(name);
	}

	protected Object createTest() throws Exception
	{
		// An instance of the hosted copy, not of the class JUnit scanned.
		return hosted.getConstructor().newInstance();
	}

	protected Statement methodInvoker(final FrameworkMethod method, final Object test)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				try
				{
					// Looked up by name because the FrameworkMethod belongs to the system loader's
					// copy of the class.
					hosted.getMethod(method.getName()).invoke(test);
				} catch (InvocationTargetException e)
				{
					// Unwrapped so JUnit reports the test's own failure and not the reflection
					// wrapper.
					throw e.getCause();
				}
			}
		};
	}
}
