/*
 * Runs the game inside the emulator and plays each menu path with key presses, checking the static
 * state through Game's reflection helpers. The helpers open, drive and finish chain into a race:
 * open picks a main menu item, drive waits for the start lights and holds the gas, and finish
 * moves the car to its last lap line. Each test begins with Game.start(null), so it gets a fresh
 * in-memory record store. Only setupIsSavedAndComesBackOnTheNextStart passes the old store on to
 * check what persists.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/**
 * One test for each thing the game does, driven with the phone's keys through MainMidlet and
 * RaceCanvas.
 */
public class GameTest
{
  /**
   * Key codes as the emulator's display takes them; the bare numbers in the tests are characters:
   * 42 is '*', and 50 to 55 are the digits '2' to '7'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  /**
   * Equals Car.lapLength, so distances set here line up with the car's lap lines.
   */
  static final long LAP = 12800L;

  /** Opens the main menu item at index, as a player does. */
  static void open(int index) throws Exception
  {
    // Each DOWN moves the menu cursor one item from the first item, so index counts from 0.
    for (int i = 0; i < index; i++)
      Game.press(DOWN);
    Game.press(LEFT_SOFT);
  }

  /** Waits for the lights to go out and drives on with the gas held. */
  static void drive() throws Exception
  {
    Game.waitFor("RaceCanvas", "introPlaying", false);
    Game.hold(RIGHT);
    // Holding RIGHT keeps the gas down; over 20 shows the car is really moving before a test goes
    // on.
    Game.waitUntil("speed", () -> (Integer) Game.get("Car", "speed") > 20);
  }

  /** Puts the car just before the line of its last lap, ahead of the field, and waits for the banner. */
  static void finish() throws Exception
  {
    byte laps = (Byte) Game.get("RaceCanvas", "lapNumber");
    // Car.update crosses lapCount*LAP to count a lap, so with lapCount at laps-1 the next crossing
    // makes lapCount reach lapNumber and raceOver true.
    Game.set("Car", "lapCount", laps - 1);
    // 200 quarter pixels short of the line: at speed 20 or more the car crosses within a couple of
    // seconds.
    Game.set("Car", "distance", (laps - 1) * LAP - 200);
    Game.waitFor("RaceCanvas", "finished", true);
  }

  @Test
  public void startFillsTheStoreAndShowsTheMainMenu() throws Exception
  {
    Game.start(null);
    assertEquals(37, MIDletBridge.getRecordStoreManager().openRecordStore("EveryThing", false).getNumRecords());
    assertEquals("Quick race", ((String[]) Game.get("RaceCanvas", "strings"))[16]);
    assertSame(Game.get("RaceCanvas", "mainMenu"), Game.get("RaceCanvas", "currentMenu"));
    // 68 follows from the 128 by 128 screen that launch asks for.
    assertEquals(68, Game.get("Car", "grassY"));

    // Paused while the splash still adds records: the settings save must leave the store open.
    Game.launch(null);
    // launch returns while the splash still runs, so the store is not yet full when the pause
    // arrives.
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "storeFull"));
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    Game.waitFor("RaceCanvas", "initialized", true);
    // The pause and resume must not lose records: the store still reaches its 37 records.
    assertEquals(37, MIDletBridge.getRecordStoreManager().openRecordStore("EveryThing", false).getNumRecords());
  }

  @Test
  public void rightSoftKeyOnTheMainMenuExits() throws Exception
  {
    Game.start(null);
    Object game = Game.canvas();
    Game.press(RIGHT_SOFT);
    // Exiting destroys the MIDlet, so the current displayable stops being this canvas.
    Game.waitUntil("the game to end", () -> Game.canvas() != game);
  }

  @Test
  public void quickRaceDrivesLapsAndNeverFinishes() throws Exception
  {
    Game.start(null);
    open(0);
    Game.press(DOWN);
    // One DOWN on the car screen moves from car 0 to car 1, and its sprite is loaded at once.
    assertEquals((byte) 1, Game.get("Car", "carIndex"));
    assertNotNull(Game.get("Car", "carImage"));
    Game.press(LEFT_SOFT);
    drive();
    Game.hold(-2);
    // -2 is DOWN: the car leaves the top lane and its row grows past 40.
    Game.waitUntil("lane change", () -> (Integer) Game.get("Car", "carY") > 40);
    Game.hold(RIGHT);
    int offset = (Integer) Game.get("RaceCanvas", "roadOffset");
    Game.waitUntil("the road to scroll", () -> !Game.get("RaceCanvas", "roadOffset").equals(offset));
    // Fuel drops once 40 quarter pixels (Car.fuelStep) are driven on one unit.
    Game.waitUntil("fuel use", () -> (Integer) Game.get("RaceCanvas", "fuel") < 1000);
    // One quarter pixel short of the line, so the next movement crosses it and counts lap 2.
    Game.set("Car", "distance", LAP - 1);
    Game.waitFor("Car", "lapCount", 2);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showLapInfo"));
    Game.set("Car", "distance", 2 * LAP - 1);
    Game.waitFor("Car", "lapCount", 3);
    Thread.sleep(200);
    // A quick race is never over (Car.raceOver), so crossing more lines still does not finish it.
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "finished"));
    Game.press(RIGHT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "inCarSelect"));
  }

  @Test
  public void qualifyingRanksTheBestLapAndSetsTheStart() throws Exception
  {
    Game.start(null);
    open(1);
    Game.press(LEFT_SOFT, LEFT_SOFT);
    drive();
    finish();
    Game.press(RIGHT_SOFT);
    long[] laps = (long[]) Game.get("RaceCanvas", "scores");
    // Nine rows: the eight rivals' laps plus the player's, as Race.findIndex builds them.
    assertEquals(9, laps.length);
    for (int i = 1; i < 9; i++)
      assertTrue(laps[i - 1] <= laps[i]);
    byte place = (Byte) Game.get("RaceCanvas", "startPosition");
    // The start place is the row where the player's best lap was put.
    assertEquals(Game.get("Car", "bestLap"), laps[place - 1]);
    assertEquals("Plyr ", ((String[]) Game.get("RaceCanvas", "scoreNames"))[place - 1]);
  }

  @Test
  public void raceAmongRivalsStoresTheBestLapUnderTheName() throws Exception
  {
    Game.start(null);
    open(1);
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT);
    // The race after qualifying starts from the back: place 9 behind eight rivals, each 128
    // quarter pixels apart.
    assertEquals((byte) 9, Game.get("Race", "position"));
    assertEquals(8, Game.get("Race", "rivalCount"));
    drive();
    finish();
    // finish puts the car thousands of quarter pixels ahead of every rival, so none is counted
    // ahead.
    assertEquals((byte) 1, Game.get("Race", "position"));
    // The digits 2, 2, 3 are typed on the name screen before the table is saved.
    Game.press(RIGHT_SOFT, LEFT_SOFT, 50, 50, 51, RIGHT_SOFT, RIGHT_SOFT);
    long best = (Long) Game.get("Car", "bestLap");
    // Record 1 holds the far view's best laps; the new lap is the fastest in a fresh table.
    assertEquals(best, Game.table(1)[0]);
    assertEquals("Bd  ", ((String[]) Game.get("RaceCanvas", "scoreNames"))[0]);
  }

  @Test
  public void bestTimesShowTheChosenCarsTable() throws Exception
  {
    Game.start(null);
    // A time is saved into record 2 only; the first table opened must stay empty.
    Game.call("RaceCanvas", "insertScore", 61000L, (byte) 1, "Ann");
    Game.call("RaceCanvas", "saveOrLoadScores", true, 2);
    open(3);
    Game.press(LEFT_SOFT, LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "recordMode"));
    // 999999 marks an empty slot in a time table.
    assertEquals(999999L, ((long[]) Game.get("RaceCanvas", "scores"))[0]);
    Game.press(RIGHT_SOFT, RIGHT_SOFT, DOWN, LEFT_SOFT, DOWN, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "recordMode"));
    // After the key steps the shown table is the one read from record 2.
    assertEquals(61000L, ((long[]) Game.get("RaceCanvas", "scores"))[0]);
  }

  @Test
  public void championshipStoresPlacesAndAddsTheTotalToThePointsTable() throws Exception
  {
    Game.start(null);
    open(2);
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT);
    drive();
    finish();
    // Read on the main menu: the next car's screen draws the table that Game.table reloads.
    Game.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
    // Record 36 holds one place per championship race: 1 for the race just won, -1 for races not
    // yet run.
    assertEquals(1L, Game.table(36)[0]);
    assertEquals(-1L, Game.table(36)[1]);
    open(2);
    Game.press(DOWN, DOWN, LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showingStats"));
    Game.press(LEFT_SOFT);
    long[] places = Game.table(36);
    // Fifteen races are marked as run in second place, so that only the last race is left.
    java.util.Arrays.fill(places, 0, 15, 2L);
    Game.call("RaceCanvas", "saveOrLoadScores", true, 36);
    Game.press(UP, UP, LEFT_SOFT);
    // Cursor index 15 is the sixteenth race.
    Game.waitFor("RaceCanvas", "selected", (byte) 15);
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT);
    drive();
    finish();
    Game.press(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showHighScores"));
    // The total goes into record 34 as a negative number, so an ascending table lists the biggest
    // total first: 15 seconds at 8 points plus one win at 10 is 130, stored as -130.
    assertEquals(-(15 * 8 + 10L), Game.table(34)[0]);
  }

  @Test
  public void pointsTableListsTheBestTotals() throws Exception
  {
    Game.start(null);
    // -42 stands for a 42-point total, first in the ascending points table.
    Game.call("RaceCanvas", "insertScore", -42L, (byte) 34, "Ann");
    Game.call("RaceCanvas", "saveOrLoadScores", true, 34);
    open(3);
    Game.press(DOWN, LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "scoreMode"));
    assertEquals(-42L, ((long[]) Game.get("RaceCanvas", "scores"))[0]);
  }

  @Test
  public void setupIsSavedAndComesBackOnTheNextStart() throws Exception
  {
    Game.start(null);
    open(4);
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT, DOWN, LEFT_SOFT, DOWN, LEFT_SOFT, DOWN, LEFT_SOFT, 55, 55, 55,
        LEFT_SOFT, RIGHT_SOFT);
    RecordStoreManager store = MIDletBridge.getRecordStoreManager();
    Game.start(store);
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "soundEnabled"));
    assertEquals((byte) 40, Game.get("Race", "viewMode"));
    assertEquals((byte) 2, Game.get("RaceCanvas", "qualifyLaps"));
    assertEquals((byte) 4, Game.get("RaceCanvas", "lapsSetting"));
    // Three presses of '7' gave "R", padded to four characters.
    assertEquals("R   ", Game.get("RaceCanvas", "playerName"));
  }

  @Test
  public void pitStopInTheLowestLaneFillsTheTank() throws Exception
  {
    Game.start(null);
    open(0);
    Game.press(LEFT_SOFT);
    drive();
    // Below 500 the pit stop is offered, but only in the lowest lane, so the car is also held
    // down.
    Game.set("RaceCanvas", "fuel", 400);
    Game.hold(DOWN);
    Game.waitFor("RaceCanvas", "pitStopReady", true);
    // '5' starts the offered stop.
    Game.press(53);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "pitStopActive"));
    long stop = (Long) Game.get("RaceCanvas", "pitEndTime") - (Long) Game.get("RaceCanvas", "pitStartTime");
    assertTrue(stop >= 7000 && stop < 12000);
    // Setting the end to the start ends the stop on the next check, skipping the 7 to 12 s wait.
    Game.set("RaceCanvas", "pitEndTime", Game.get("RaceCanvas", "pitStartTime"));
    Game.waitFor("RaceCanvas", "pitStopActive", false);
    assertEquals(1000, Game.get("RaceCanvas", "fuel"));
  }

  @Test
  public void runningOutOfFuelEndsTheRace() throws Exception
  {
    Game.start(null);
    open(1);
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT);
    drive();
    // Any movement now takes fuel below 0, and Race.update ends the race with position 11.
    Game.set("RaceCanvas", "fuel", 0);
    Game.waitFor("RaceCanvas", "finished", true);
    assertEquals((byte) 11, Game.get("Race", "position"));
    assertEquals(0, Game.get("Car", "speed"));
  }

  @Test
  public void pauseStopsTheClocks() throws Exception
  {
    Game.start(null);
    open(0);
    Game.press(LEFT_SOFT);
    drive();
    long start = (Long) Game.get("Car", "startTime");
    Game.press(LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "paused"));
    Thread.sleep(500);
    Game.press(LEFT_SOFT);
    // Resuming moves startTime on by the paused time, so the 500 ms pause is not counted in the
    // race clock.
    assertTrue((Long) Game.get("Car", "startTime") >= start + 500);
    Game.call("RaceCanvas", "hideNotify");
    // hideNotify pauses as the soft key does; showNotify restarts the loop but leaves the pause on
    // until LEFT_SOFT.
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "paused"));
    Game.call("RaceCanvas", "showNotify");
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "running"));
    Game.press(LEFT_SOFT);
    MIDletBridge.getMIDletAccess().pauseApp();
    // pauseApp both suspends and pauses, so the loop stops and the race shows as paused.
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "paused"));
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "running"));
    MIDletBridge.getMIDletAccess().startApp();
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "running"));
  }

  @Test
  public void starHidesAndShowsTheCar() throws Exception
  {
    Game.start(null);
    open(0);
    Game.press(LEFT_SOFT);
    Game.press(42);
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "showHud"));
    Game.press(42);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showHud"));
  }

  @Test
  public void creditsAndHelpOpenAndClose() throws Exception
  {
    Game.start(null);
    open(5);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showCredits"));
    Game.press(LEFT_SOFT, DOWN, LEFT_SOFT);
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "showCredits"));
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showHelp"));
    Game.press(LEFT_SOFT);
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "showHelp"));
  }
}
