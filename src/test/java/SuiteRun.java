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

	/** Game 1: sends a raw key code through the display; hold = milliseconds between press and release. */
	void press(int code, long hold) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		try {
			Thread.sleep(hold);
		} catch (InterruptedException e) {
		}
		display.keyReleased(code);
	}

	/** Game 1: from the option menu into game 1, with no save record ("savCJ") left from an earlier run. */
	void toGame1(boolean freshSave) throws Exception {
		if (freshSave) {
			try {
				javax.microedition.rms.RecordStore.deleteRecordStore("savCJ");
			} catch (javax.microedition.rms.RecordStoreException e) {
			}
		}
		toOptionMenu();
		key("KVALID");
		until("game 1", () -> get("GameRun.object") != null && current() == get("GameCanvas2.canvas"));
	}

	/**
	 * Game 1: waits for screen stage s (play is stage 21 and up), painted once, so it takes keys. No
	 * frame may be in progress (bit 1): setStage sets state first and clears the previous stage's
	 * painted bit 0x40 and the keys only when its setup ends.
	 */
	void stage(int s) {
		until("game 1 stage " + s, () -> num("GameCanvas2.state") == s && (num("GameCanvas2.runFlags") & 0x4b) == 0x40);
	}

	// ---- game 2 (Game2*Test) ----

	/** Option menu → game 2; with fresh, game 2's record stores "p" and "g" are deleted first. */
	void game2(boolean fresh) throws Exception {
		toOptionMenu();
		key("KDOWN");
		until("option 2", () -> num("GameRun.OPTION") == 2);
		for (String rs : fresh ? new String[] { "p", "g" } : new String[0]) {
			try {
				javax.microedition.rms.RecordStore.deleteRecordStore(rs);
			} catch (Exception e) {
			}
		}
		key("KVALID");
		until("game 2", () -> get("GameRun.object") != null);
	}

	/** Game 2 fresh, English chosen, sound left off: its main menu (mode 19). */
	void g2menu() throws Exception {
		game2(true);
		mode(24);
		tap(53);
		mode(13);
		tap(53);
		mode(19);
	}

	/** From a fresh main menu: new game, story skipped, level 1 loaded and in play (mode 0). */
	void g2play() throws Exception {
		g2menu();
		tap(53);
		mode(34);
		tap(-7);
		g2enter();
	}

	/** Waits for the loaded level's title screen (mode 6, stage 2), then a key enters play. */
	void g2enter() throws Exception {
		until("level loaded", () -> g2("currentMode") == 6 && g2("transitionKind") == 2 && g2("transitionSetup") == 0);
		tap(53);
		mode(0);
	}

	void down(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
	}

	void up(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	/** A key's press and release, then a pause, so that the next press is a frame apart. */
	void tap(int code) throws InterruptedException {
		press(code, 60);
		Thread.sleep(60);
	}

	/** Waits until game 2 runs mode m with no transition pending. */
	void mode(int m) {
		until("game 2 mode " + m, () -> g2("currentMode") == m && g2("nextState") < 0);
	}

	/** SNBMidlet_02's static field as an int. */
	int g2(String field) {
		return num("SNBMidlet_02." + field);
	}

	/** Sets the static "Class.field". */
	void set(String name, Object value) throws Exception {
		int dot = name.indexOf('.');
		Field f = type(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Starts the suite again in this JVM on this run's record stores, as a device keeps them: the
	 * emulator's memory store (MemoryRecordStoreManager) is made anew by each start.
	 */
	SuiteRun restart() throws Exception {
		final org.microemu.RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
		SuiteRun next = new SuiteRun();
		Assert.assertNotSame(stores, MIDletBridge.getRecordStoreManager());
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, m, args) -> m.getName().equals("getRecordStoreManager")
						? stores : m.invoke(emulator, args)));
		return next;
	}

	/** Game 1: an instance field of o (declared in its class or a superclass), as an int. */
	static int field(Object o, String name) throws Exception {
		return ((Number) declared(o, name).get(o)).intValue();
	}

	/** Game 1: sets an instance field of o (declared in its class or a superclass). */
	static void put(Object o, String name, Object value) throws Exception {
		declared(o, name).set(o, value);
	}

	static Field declared(Object o, String name) throws NoSuchFieldException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Game 1: record 1 of a record store (Headless keeps the RMS in memory, one per start). */
	static byte[] record(String store) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/** Game 1: carries a record into this start's memory RMS, as the phone keeps it between starts. */
	static void putRecord(String store, byte[] data) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}
}
