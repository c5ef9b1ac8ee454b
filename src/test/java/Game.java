import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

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
    Headless headless = new Headless();
    Field emulator = Headless.class.getDeclaredField("emulator");
    emulator.setAccessible(true);
    Common common = (Common) emulator.get(headless);
    common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
        "MainMidlet")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
        false), J2SEDevice.class);
    if (keep != null) common.setRecordStoreManager(keep);
    common.initMIDlet(true);
    waitFor("RaceCanvas", "inMenu", true);
    waitFor("RaceCanvas", "splash", false);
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

  /** Presses and releases a key, then lets a few frames run. */
  public static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      Thread.sleep(150);
    }
  }

  /** Waits up to 30 s for a field to hold a value. */
  public static void waitFor(String cls, String name, Object value) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    Object now = null;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        now = get(cls, name);
        if (value.equals(now)) return;
      }
      catch (RuntimeException notYet)
      {
      }
      Thread.sleep(50);
    }
    throw new AssertionError(cls + "." + name + " is " + now + ", not " + value);
  }
}
