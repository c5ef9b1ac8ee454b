import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race around the player: the view, lanes, the eight rivals, positions, the pit offer and
 * the qualifying table. State is static, as in RaceCanvas; one instance runs the per-frame
 * methods.
 */
public class Race
{
  public static final int maxRivals = 8;				// rivals in a race;
  public static final int carLength = 96;			// sprite length in quarter pixels;
  public static final int gridGap = 128;			// distance between grid places;
  public static byte viewMode = 25;					// sprite X: 25 far, 40 near;
  public static Random random = new Random();		// random generator;
  public static boolean practice;					// no rivals and no position;
  public static int startGrid = 4;					// lanes of the starting grid;
  public static int pitLane = 4;					// lowest lane, where a pit stop is offered;
  public static boolean autoPit = false;			// pit stop offered in any lane;
  public static byte position;						// player's place (11 out of fuel);
  public static int rivalCount = 0;					// rivals in this race;
  public static long rivalStart[] = new long[maxRivals];	// rivals' distance at the start;
  public static long rivalDistance[] = new long[maxRivals];	// rivals' distance now;
  public static int rivalLane[] = new int[maxRivals];		// rivals' lane;
  public static Image rivalImage[] = new Image[maxRivals];	// rivals' sprites;

  /**
   * Sprite Y of a lane: lanes 0 to 4 lie 5 px apart on the road strip, top to bottom.
   */
  public static int laneY(int lane)
  {
    return RaceCanvas.roadY +1 +lane *5;
  }

  /**
   * Speed of the rival in grid rank r (0 to 7, front first): the front ones are faster.
   */
  public static int rivalSpeed(int r)
  {
    return 84 -2 *r;
  }

  /**
   * Lines up the field: the player in place grid (1 to 9) and its lane, the rivals in the other
   * places, a car length or so apart. With 0 (practice) there are no rivals.
   */
  public static void setGrid(int grid)
  {
    rivalCount =(grid == 0) ? 0 : maxRivals;
    int place =1;
    for (int r =0; r <rivalCount; r++, place++)
    {
      if (place == grid) place++;
      rivalStart[r] =rivalDistance[r] =(grid -place) *gridGap;
      rivalLane[r] =(place -1) %startGrid;
      rivalImage[r] =RaceCanvas.loadImage("car" +(Car.carIndex +1 +r) %16 +".png");
    }
    if (grid > 0) Car.carY =laneY((grid -1) %startGrid);
    position =(byte)grid;
  }

  /**
   * key is the bit set from keyPressed: 2 up, 4 down, 8 left, 16 right, 1 none.
   */
  public void update(byte key)
  {
    if (RaceCanvas.introPlaying) return;			// lights on: nothing moves;
    long raceClock =System.currentTimeMillis() -Car.startTime;
    for (int r =0; r <rivalCount; r++)
      rivalDistance[r] =rivalStart[r] +raceClock *rivalSpeed(r) /Car.speedScale;
    if (Car.raceOver())
    {
      RaceCanvas.pitStopReady =false;
      Car.speed =Math.max(Car.speed -1, 0);		// no control after the finish;
      return;
    }
    if (RaceCanvas.pitStopActive) return;
    if (((key &2) != 0) && (Car.carY > laneY(0))) Car.carY--;
    if (((key &4) != 0) && (Car.carY < laneY(pitLane))) Car.carY++;
    if ((key &16) != 0)
    {
      Car.speed =Math.min(Car.speed +Car.acceleration, Car.maxSpeed);
      RaceCanvas.playSound((byte)2);
    }
    else if ((key &8) != 0)
      Car.speed =Math.max(Car.speed -4, 0);		// brake;
    else
      Car.speed =Math.max(Car.speed -1, 0);		// roll slower;
    int lane =(Car.carY -laneY(0) +2) /5;			// nearest lane;
    byte ahead =0;
    for (int r =0; r <rivalCount; r++)
    {
      long gap =rivalDistance[r] -Car.distance;
      if (gap > 0) ahead++;
      if ((rivalLane[r] == lane) && (gap >= 0) && (gap < carLength) && (Car.speed > rivalSpeed(r)))
      {
        Car.speed =rivalSpeed(r);					// blocked by the rival ahead;
        RaceCanvas.playSound((byte)5);
      }
    }
    if ( !practice) position =(byte)(1 +ahead);
    RaceCanvas.pitStopReady =(RaceCanvas.fuel < 500) && ((lane == pitLane) || autoPit);
    if (RaceCanvas.fuel < 0)
    {
      Car.maxSpeed =Car.speed =0;					// out of fuel: the race ends;
      position =11;
      Car.lapCount =RaceCanvas.lapNumber;
    }
  }

  /**
   * Qualifying table: the nine best laps, ascending, in RaceCanvas.scores and scoreNames; the
   * rivals' laps come from their grid speeds. Returns the player's place, 1 to 9.
   */
  public static byte findIndex(long time)
  {
    RaceCanvas.scores =new long[maxRivals +1];
    RaceCanvas.scoreNames =new String[maxRivals +1];
    byte place =1;
    for (int r =0, row =0; r <maxRivals; r++, row++)
    {
      long lap =Car.lapLength *Car.speedScale /rivalSpeed(r) +(random.nextInt() &255);
      if ((row == place -1) && (time <= lap)) row++;	// the player's row goes here;
      else if (time > lap) place++;
      RaceCanvas.scores[row] =lap;
      RaceCanvas.scoreNames[row] =Car.carNames[(Car.carIndex +1 +r) %16];
    }
    RaceCanvas.scores[place -1] =time;
    RaceCanvas.scoreNames[place -1] =RaceCanvas.playerName;
    return place;
  }

  /**
   * Draws the rivals that are on screen, placed by their distance from the player's.
   */
  public void drawRivals(Graphics g, long distance, int roadSpeed)
  {
    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
    for (int r =0; r <rivalCount; r++)
    {
      long x =Car.carX +(rivalDistance[r] -distance) /4;
      if ((x > -24) && (x < RaceCanvas.screenWidth))
        g.drawImage(rivalImage[r], (int)x, laneY(rivalLane[r]), 20);
    }
  }

  /**
   * A small marker above the player's car at (x, y).
   */
  public void drawIcon(Graphics g, int x, int y)
  {
    g.setColor(0xffff00);
    g.fillTriangle(x +9, y -5, x +15, y -5, x +12, y -2);
  }
}
