import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car: handling, sprite, movement, laps and the race clocks. State is static, as in
 * RaceCanvas; one instance runs update() and draw() each frame.
 */
public class Car
{
  public static final String carNames[] =				// car names;
  { "Red", "Blue", "Green", "Yellow", "White", "Black", "Orange", "Silver",
    "Gold", "Purple", "Pink", "Brown", "Grey", "Cyan", "Lime", "Navy" };
  /**
   * Speed gained per update with the gas held, by car index: cars differ in acceleration only.
   */
  public static final byte accelerationTable[] =
  { 3, 2, 4, 3, 2, 4, 3, 2, 4, 3, 2, 4, 3, 2, 4, 3 };
  // At speed s the car covers s quarter pixels in speedScale ms: 87 moves about 8 px a frame.
  public static final int speedScale = 136;
  // Quarter pixels in a lap: about 20 s at top speed.
  public static final long lapLength = 12800L;
  // Quarter pixels driven per unit of fuel: a full tank (1000) lasts about three laps.
  public static final int fuelStep = 40;
  public static byte carIndex = -1;					// chosen car (-1 none);
  public static Image carImage = null;				// chosen car sprite;
  public static int acceleration = 3;				// chosen car acceleration;
  public static int grassY;							// first grass row;
  public static int carX;							// sprite X (the view);
  public static int carY;							// sprite Y (the lane row);
  public static int speed;							// speed, 0 to maxSpeed;
  public static int maxSpeed = 87;					// top speed;
  public static int roadSpeed;						// quarter pixels moved in this update;
  public static long distance;						// quarter pixels driven this race;
  public static int fuelUse;						// quarter pixels driven on the current fuel unit;
  public static int lapCount;						// lap being driven, from 1;
  public static long startTime;						// race start;
  public static long currentTime;					// now, while racing;
  public static long lastLapMark;					// current lap start;
  public static long lastUpdate;					// last movement step;
  public static long bestLap = 999999L;			// best lap (999999 none);

  public static void loadCar(byte index)
  {
    acceleration =accelerationTable[index];
  }

  public static void loadCarImage()
  {
    carImage =RaceCanvas.loadImage("car" +carIndex +".png");
  }

  public static void releaseCarImages()
  {
    carImage =null;
    System.gc();
  }

  public static void resetCarState()
  {
    speed =roadSpeed =fuelUse =0;
    distance =0L;
    lapCount =1;
    bestLap =999999L;
    carX =Race.viewMode;
    carY =Race.laneY(0);
    startTime =currentTime =lastLapMark =lastUpdate =System.currentTimeMillis();
    loadCarImage();
  }

  /**
   * Called when the start lights go out: the race clocks start now.
   */
  public static void startClocks()
  {
    startTime =currentTime =lastLapMark =lastUpdate =System.currentTimeMillis();
  }

  /**
   * True once the laps are driven (or the fuel ran out); a quick race never ends.
   */
  public static boolean raceOver()
  {
    return (lapCount >= RaceCanvas.lapNumber) && !RaceCanvas.quickRaceMode;
  }

  /**
   * Moves the car by speed times the time since the last step, so frames and pauses do not change
   * the pace. A step too short to move a quarter pixel is carried to the next update.
   */
  public void update()
  {
    if (RaceCanvas.introPlaying) return;			// lights on: nothing moves;
    long now =System.currentTimeMillis();
    roadSpeed =(int)((now -lastUpdate) *speed /speedScale);
    if ((roadSpeed > 0) || (speed == 0)) lastUpdate =now;
    distance +=roadSpeed;
    if (raceOver()) return;							// the clock stops at the finish;
    currentTime =now;
    fuelUse +=roadSpeed;
    RaceCanvas.fuel -=fuelUse /fuelStep;
    fuelUse %=fuelStep;
    if (distance >= lapCount *lapLength)
    {
      long lap =currentTime -lastLapMark;
      lastLapMark =currentTime;
      if (lap < bestLap)
      {
        bestLap =lap;
        RaceCanvas.showNotice =true;
      }
      lapCount++;
      RaceCanvas.showLapInfo =true;
      if (raceOver()) RaceCanvas.playSound((byte)3);
    }
  }

  /**
   * Draws the start/finish line across the road when it is on screen.
   */
  public void draw(Graphics g)
  {
    long line =(distance +lapLength /2) /lapLength *lapLength;	// nearest line;
    int x =carX +24 +(int)((line -distance) /4);		// the car's front crosses it;
    g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
    g.setColor(0xffffff);
    g.fillRect(x, RaceCanvas.roadY, 2, RaceCanvas.roadHeight);
  }
}
