/*
 * Checks single rules by calling the game's own methods through Game.call and reading the static
 * fields they change. The score, time, settings and string tests need only a started game. The car
 * and race tests use racePaused to reach a running race first, then call Car.update and
 * Race.update directly with chosen speeds, distances, rows and fuel. Several tests trace exact
 * numbers that follow from Car's and Race's constants.
 */
import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules the game rests on: score tables, times, records, settings, strings, name entry, and the
 * car's and the race's updates, each run by the game's own code inside the emulator.
 */
public class RulesTest
{
  static final int DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  /**
   * Equals Car.lapLength.
   */
  static final long LAP = 12800L;

  static byte insert(long time, String name) throws Exception
  {
    // The slot is the row the time went into, or -1 when the table is full of better times.
    byte slot = (Byte) Game.call("RaceCanvas", "insertScore", time, (byte) 0, name);
    Game.call("RaceCanvas", "saveOrLoadScores", true, 1);
    return slot;
  }

  static long first(int record) throws Exception
  {
    return Game.table(record)[0];
  }

  /** Starts a race from the main menu item (0 quick race, 1 Grand Prix) and pauses it once it runs. */
  static void racePaused(int item) throws Exception
  {
    Game.start(null);
    for (int i = 0; i < item; i++)
      Game.press(DOWN);
    Game.press(LEFT_SOFT, LEFT_SOFT);
    if (item == 1)
      Game.press(DOWN, LEFT_SOFT);
    Game.waitFor("RaceCanvas", "introPlaying", false);
    Game.press(LEFT_SOFT);
    // Race.update places rivals by now minus startTime, so resetting it puts every rival back at
    // its grid distance.
    Game.set("Car", "startTime", System.currentTimeMillis());
  }

  @Test
  public void insertScoreKeepsTheTableAscending() throws Exception
  {
    Game.start(null);
    assertEquals(0, insert(500, "a"));
    assertEquals(0, insert(300, "b"));
    // An equal time goes after the time already there: 500 joins 300 and 500 at slot 2.
    assertEquals(2, insert(500, "c"));
    insert(400, "d");
    insert(450, "e");
    assertEquals(0, insert(100, "f"));
    assertArrayEquals(new long[] { 100, 300, 400, 450, 500 }, (long[]) Game.get("RaceCanvas", "scores"));
    assertArrayEquals(new String[] { "f", "b", "d", "e", "a" }, (String[]) Game.get("RaceCanvas", "scoreNames"));
    // Five rows, all faster than 600, so it is left out.
    assertEquals(-1, insert(600, "g"));
  }

  @Test
  public void formatTimePadsAndShowsEmptySlots() throws Exception
  {
    Game.start(null);
    assertEquals("1:23.456", Game.call("RaceCanvas", "formatTime", 83456L));
    assertEquals("0:05.007", Game.call("RaceCanvas", "formatTime", 5007L));
    assertEquals("0:00.060", Game.call("RaceCanvas", "formatTime", 60L));
    // Both the empty-slot mark and -1 show as dashes.
    assertEquals("-:--.---", Game.call("RaceCanvas", "formatTime", 999999L));
    assertEquals("-:--.---", Game.call("RaceCanvas", "formatTime", -1L));

    // A phone set to a half-hour zone shows the same times.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    // Clearing the cached clock makes formatTime build it again under the new zone.
    Game.set("RaceCanvas", "clock", null);
    try
    {
      assertEquals("1:23.456", Game.call("RaceCanvas", "formatTime", 83456L));
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void theNearViewKeepsItsOwnRecords() throws Exception
  {
    Game.start(null);
    Game.set("Race", "viewMode", (byte) 40);
    for (int record : new int[] { 1, 34, 36 })
    {
      Game.call("RaceCanvas", "saveOrLoadScores", false, record);
      ((long[]) Game.get("RaceCanvas", "scores"))[0] = 1234L;
      Game.call("RaceCanvas", "saveOrLoadScores", true, record);
    }
    Game.set("Race", "viewMode", (byte) 25);
    // With the near view (40) the records 1, 34 and 36 are kept in 17, 35 and 37; the far view's
    // own records stay empty.
    assertEquals(1234L, first(17));
    assertEquals(1234L, first(35));
    assertEquals(1234L, first(37));
    assertEquals(999999L, first(1));
    assertEquals(999999L, first(34));
    assertEquals(999999L, first(36));
  }

  @Test
  public void settingsLoadAllOrNothing() throws Exception
  {
    Game.start(null);
    Game.set("RaceCanvas", "qualifyLaps", (byte) 5);
    Game.call("RaceCanvas", "saveOrLoadSettings", false);
    // Nothing saved yet: the load changes no setting, and sound stays on.
    assertEquals((byte) 5, Game.get("RaceCanvas", "qualifyLaps"));
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "soundEnabled"));
    Game.call("RaceCanvas", "saveOrLoadSettings", true);
    Game.set("RaceCanvas", "qualifyLaps", (byte) 9);
    Game.call("RaceCanvas", "saveOrLoadSettings", false);
    // Once saved, a load brings back the saved 5 over the 9 set since.
    assertEquals((byte) 5, Game.get("RaceCanvas", "qualifyLaps"));
  }

  @Test
  public void getStringAppendsLiveValues() throws Exception
  {
    Game.start(null);
    Game.set("RaceCanvas", "lapsSetting", (byte) 7);
    Game.set("Race", "viewMode", (byte) 40);
    Game.set("RaceCanvas", "soundEnabled", false);
    Game.set("RaceCanvas", "nameEntry", true);
    Game.set("RaceCanvas", "playerName", "Ab");
    Game.set("RaceCanvas", "currentChar", "c");
    Game.set("Race", "position", (byte) 2);
    assertEquals("Race laps: 7", Game.call("RaceCanvas", "getString", 32));
    assertEquals("View: near", Game.call("RaceCanvas", "getString", 26));
    assertEquals("Sound: off", Game.call("RaceCanvas", "getString", 3));
    assertEquals("Name: Abc", Game.call("RaceCanvas", "getString", 37));
    // Position 2 is worth 8 points.
    assertEquals("Points: 8", Game.call("RaceCanvas", "getString", 48));
    Game.set("Race", "position", (byte) 11);
    // Position 11 is the out-of-fuel place.
    assertEquals("Position: No fuel", Game.call("RaceCanvas", "getString", 45));
  }

  @Test
  public void nameEntryCyclesCommitsStopsAndPads() throws Exception
  {
    Game.start(null);
    Game.press(DOWN, DOWN, DOWN, DOWN, LEFT_SOFT, -1, LEFT_SOFT, 50, LEFT_SOFT);
    // LEFT_SOFT commits the '2' as "A" and pads the name to four characters.
    assertEquals("A   ", Game.get("RaceCanvas", "playerName"));
    Game.press(LEFT_SOFT, 55, 55, 55, 55, 55);
    // Five presses of '7' run through its letters and come back to p.
    assertEquals("p", Game.get("RaceCanvas", "currentChar"));
    Game.press(50);
    assertEquals("P", Game.get("RaceCanvas", "playerName"));
    Game.press(51, 52, 53, 54);
    // Each new key commits the letter before it; the fifth letter ends name entry.
    assertEquals("Padgj", Game.get("RaceCanvas", "playerName"));
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "nameEntry"));
  }

  @Test
  public void carCountsLapsKeepsTheBestAndUsesFuelByDistance() throws Exception
  {
    racePaused(0);
    Game.set("Car", "speed", 87);
    // 1360 ms at speed 87 is 1360*87/136 = 870 quarter pixels; a few more ms pass before the call,
    // hence the range.
    Game.set("Car", "lastUpdate", System.currentTimeMillis() - 1360);
    Game.call("Car", "update");
    long moved = (Long) Game.get("Car", "distance");
    assertTrue(moved >= 870 && moved < 880);
    // 870/40 is 21 units, so fuel is 979; the 30 left over wait in fuelUse.
    assertEquals(1000 - (int) moved / 40, Game.get("RaceCanvas", "fuel"));
    Game.set("Car", "speed", 0);
    Game.set("Car", "distance", LAP - 1);
    Game.call("Car", "update");
    // Speed 0 moves nothing, so LAP-1 does not reach the line.
    assertEquals(1, Game.get("Car", "lapCount"));
    Game.set("Car", "lastLapMark", System.currentTimeMillis() - 30000);
    Game.set("Car", "distance", LAP);
    Game.call("Car", "update");
    assertEquals(2, Game.get("Car", "lapCount"));
    long best = (Long) Game.get("Car", "bestLap");
    // A 30 s lap beats the starting 999999 and sets the notice.
    assertTrue(best >= 30000 && best < 31000);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "showNotice"));
    Game.set("RaceCanvas", "showNotice", false);
    Game.set("Car", "lastLapMark", System.currentTimeMillis() - 40000);
    Game.set("Car", "distance", 2 * LAP);
    Game.call("Car", "update");
    assertEquals(3, Game.get("Car", "lapCount"));
    // The 40 s lap is slower, so the best and the notice stay as they were.
    assertEquals(best, Game.get("Car", "bestLap"));
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "showNotice"));
  }

  @Test
  public void raceKeepsTheLanesAndCountsThePlace() throws Exception
  {
    racePaused(1);
    int top = (Integer) Game.call("Race", "laneY", 0);
    Game.set("Car", "carY", top);
    Game.call("Race", "update", (byte) 2);
    // Key 2 (up) does nothing in the top lane.
    assertEquals(top, Game.get("Car", "carY"));
    Game.call("Race", "update", (byte) 4);
    assertEquals(top + 1, Game.get("Car", "carY"));
    Game.set("Car", "carY", top + 20);
    Game.call("Race", "update", (byte) 4);
    // top+20 is lane 4, the pit lane and the lowest row; key 4 (down) stops there.
    assertEquals(top + 20, Game.get("Car", "carY"));
    Game.set("Car", "distance", 600L);
    Game.call("Race", "update", (byte) 1);
    // From place 9 the rivals start at 1024 down to 128; at 600 the car trails four of them (1024,
    // 896, 768, 640), so it is fifth.
    assertEquals((byte) 5, Game.get("Race", "position"));
  }

  @Test
  public void aRivalAheadInTheLaneBlocksTheCar() throws Exception
  {
    racePaused(1);
    Game.set("Car", "carY", Game.call("Race", "laneY", 3));
    // Lane 3 holds the rival from place 8: start 128, speed 84-2*7 = 70; the gap of 50 is under a
    // car length of 96.
    Game.set("Car", "distance", 128L - 50);
    Game.set("Car", "speed", 87);
    Game.call("Race", "update", (byte) 16);
    // The gas takes speed to 87, then the rival ahead caps it at 70.
    assertEquals(70, Game.get("Car", "speed"));
    Game.set("Car", "carY", Game.call("Race", "laneY", 2));
    Game.call("Race", "update", (byte) 16);
    // In lane 2 the nearest rival starts at 256, 178 ahead, so nothing blocks the gas.
    assertTrue((Integer) Game.get("Car", "speed") > 70);
  }

  @Test
  public void pitStopIsOfferedOnlyInTheLowestLaneUnderHalfFuel() throws Exception
  {
    racePaused(0);
    Game.set("RaceCanvas", "fuel", 400);
    Game.call("Race", "update", (byte) 1);
    // Low fuel, but the car is not in lane 4 and autoPit is off.
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "pitStopReady"));
    Game.set("Car", "carY", Game.call("Race", "laneY", 4));
    Game.set("RaceCanvas", "fuel", 600);
    Game.call("Race", "update", (byte) 1);
    // In lane 4, but 600 is not under 500.
    assertEquals(Boolean.FALSE, Game.get("RaceCanvas", "pitStopReady"));
  }

  @Test
  public void qualifyingPlacesTheFastestFirstAndNoLapLast() throws Exception
  {
    Game.start(null);
    // Each rival lap is over 20000 ms (12800*136/84 at best), so 1000 beats them all.
    assertEquals((byte) 1, Game.call("Race", "findIndex", 1000L));
    assertEquals("Plyr ", ((String[]) Game.get("RaceCanvas", "scoreNames"))[0]);
    // 999999 is not under any rival lap and takes the last row.
    assertEquals((byte) 9, Game.call("Race", "findIndex", 999999L));
    assertEquals(999999L, ((long[]) Game.get("RaceCanvas", "scores"))[8]);
  }
}
