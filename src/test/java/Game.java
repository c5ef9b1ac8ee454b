import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode on a throw-away record store,
 * presses keys as a player does and reads or sets the game's static state, whose classes come
 * from the emulator's class loader.
 */
public class Game
{
  /** Starts the game on a new store (keep null) or on the store of an earlier run. */
  public static void start(RecordStoreManager keep) throws Exception
  {
    launch(keep);
    waitFor("RaceCanvas", "initialized", true);
  }

  /** Starts the game and returns while the splash screen still shows. */
  public static void launch(RecordStoreManager keep) throws Exception
  {
    final Object old = (MIDletBridge.getMIDletAccess() == null) ? null : canvas();
    Headless headless = new Headless();
    Field emulator = Headless.class.getDeclaredField("emulator");
    emulator.setAccessible(true);
    Common common = (Common) emulator.get(headless);
    common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
        "MainMidlet")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
        false), J2SEDevice.class);
    if (keep != null) common.setRecordStoreManager(keep);
    common.initMIDlet(true);
    waitUntil("the game screen", () -> (canvas() != old) && canvas().getClass().getName().equals("RaceCanvas"));
  }

  public static Object canvas()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  public static Field field(String cls, String name) throws Exception
  {
    Field f = canvas().getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public static Object get(String cls, String name) throws Exception
  {
    return field(cls, name).get(canvas());
  }

  public static void set(String cls, String name, Object value) throws Exception
  {
    field(cls, name).set(canvas(), value);
  }

  /**
   * Calls the first method of that name: a static one, or one of the canvas or of the canvas's Car
   * or Race object.
   */
  public static Object call(String cls, String name, Object... args) throws Exception
  {
    for (Method m : canvas().getClass().getClassLoader().loadClass(cls).getDeclaredMethods())
      if (m.getName().equals(name))
      {
        Object target = canvas();
        for (Field f : target.getClass().getDeclaredFields())
          if (f.getType() == m.getDeclaringClass())
          {
            f.setAccessible(true);
            target = f.get(canvas());
          }
        m.setAccessible(true);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
      }
    throw new NoSuchMethodException(name);
  }

  /** Loads a score record through the game and returns its values. */
  public static long[] table(int record) throws Exception
  {
    call("RaceCanvas", "saveOrLoadScores", false, record);
    return (long[]) get("RaceCanvas", "scores");
  }

  /** Presses and releases keys, letting a few frames run after each. */
  public static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      hold(key);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      Thread.sleep(150);
    }
  }

  /** Presses a key and keeps it down. */
  public static void hold(int key) throws Exception
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    Thread.sleep(150);
  }

  /** Waits up to 30 s for a field to hold a value. */
  public static void waitFor(final String cls, final String name, final Object value) throws Exception
  {
    waitUntil(cls + "." + name + " = " + value, () -> value.equals(get(cls, name)));
  }

  /** Waits up to 30 s for a condition. */
  public static void waitUntil(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        if (condition.call()) return;
      }
      catch (RuntimeException notYet)
      {
      }
      Thread.sleep(50);
    }
    throw new AssertionError("waited for " + what);
  }
}
