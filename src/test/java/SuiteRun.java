import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless mode, loaded as from the JAR by the emulator's
 * MIDlet class loader (which is what makes "a".getClass().getResourceAsStream find the suite's
 * files), so the suite's classes are reached by name. Records what reaches the platform.
 */
class SuiteRun {
	final MIDlet midlet;
	final Vector<String> requests = new Vector<String>();
	volatile int destroyed;

	SuiteRun() throws Exception {
		Headless.main(new String[] { "--appclasspath", System.getProperty("suite.classpath", "target/classes"),
				"MainMidlet", "--propertiesjad", "src/test/resources/suite.jad" });
		midlet = MIDletBridge.getCurrentMIDlet();
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, m, args) -> {
					if (m.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return false;
					}
					if (m.getName().equals("notifyDestroyed")) {
						destroyed++;
					}
					return m.invoke(emulator, args);
				}));
		until("language menu", () -> num("GameRun.state") == 1);
	}

	/** Sends a key press and release through the emulator's display, as the device does. */
	void key(String constName) {
		int code = num("CONST." + constName);
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Selects the language and skips the linked intro slide; the timed one then leads to the option menu. */
	void toOptionMenu() {
		key("KVALID2");
		until("intro", () -> num("GameRun.state") == 2);
		key("KCANCEL");
		until("option menu", () -> num("GameRun.state") == 3);
	}

	Object current() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	/** "Class.field", static. */
	Object get(String name) {
		try {
			int dot = name.indexOf('.');
			Field f = type(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	/** Calls the static method "Class.method" that takes args.length arguments. */
	Object call(String name, Object... args) throws Exception {
		int dot = name.indexOf('.');
		for (Method m : type(name.substring(0, dot)).getDeclaredMethods()) {
			if (m.getName().equals(name.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Class<?> type(String name) throws ClassNotFoundException {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	static void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
}
