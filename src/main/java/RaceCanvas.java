/*
 * Runs the game's single full-screen canvas: the frame loop, menus, race and pit-stop drawing,
 * sounds, and saved scores and settings. Most state sits in static fields, and Race and Car
 * statics are set directly from here. Each paint ends with display.callSerially(this), so run()
 * follows every paint: it sleeps 50 ms, advances the splash's record-store fill or the car and
 * race, then repaints. In menus keys go to handleKey; in a race they set pendingKey bits that
 * run() hands to Race.update. Scores and settings go through accessRecord into one store that the
 * splash fills to 37 records before startGame runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends Nokia's FullCanvas, which draws over the whole screen, and implements Runnable so the
 * canvas itself can be queued with Display.callSerially.
 */
public class RaceCanvas
  extends FullCanvas implements Runnable
{
  public static Font font;											// font object;
  public static int fontHeight = 0;									// font height;
  /**
   * Indexed by finishing position: 1st gets 10, 2nd 8, down to 8th with 1. Index 0 and indexes 9
   * to 12 give nothing, and 11 is what a championship race ended with negative fuel is stored as.
   */
  public static final byte pointsTable[] =							// points per finishing position;
  { 0, 10, 8, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0 };
  public static boolean showCredits = false;    					// show credits flag;
  public static boolean showHelp = false;    						// show help flag;
  public static byte flashCounter = 0;								// flash counter;
  public static boolean showLapInfo = false;						// show lap info flag;
  public static boolean showNotice = false;							// show notice flag;  
  
  /**
   * Rows hold the letters of keys 2 to 9 in order. handleKey picks a row as key code minus
   * KEY_NUM2 and cycles letterIndex through it, so rows 5 and 7 have four letters.
   */
  public final char            keypadLetters[ ][ ] =				// keypads letters table;
  {
	  {'a', 'b', 'c'},
	  {'d', 'e', 'f'},
	  {'g', 'h', 'i'},
	  {'j', 'k', 'l'},
	  {'m', 'n', 'o'},
	  {'p', 'q', 'r', 's'},
	  {'t', 'u', 'v'},
	  {'w', 'x', 'y', 'z'}
  };
  
  /**
   * Counts run() frames since the last letter key; handleKey resets it, and past 10 the pending
   * letter is committed.
   */
  public byte                   keyTimer = 0;						// key timer (name entry);  
  public byte                   letterIndex = 0;					// current letter on the pressed key;
  public static String         currentChar = "_";  				// current char;
  public static boolean          nameEntry = false;				// name entry flag;  
  public static boolean                scoreMode = false;			// points ranking mode flag;
  public static boolean                recordMode = false;			// records list mode flag;
  public static Image              pitAnimImage = null;			// pit stop animation image;
  public static Image              pitBackground = null;			// pit stop background image;  
  public static int              pitFrame = 0;					// pit stop frame;
  public static Image              pitImage = null;				// pit stop available image;
  public static boolean                pitStopReady = false;		// pit stop available flag;
  public static boolean busy = false;	// busy flag;
  public static boolean championshipMode = false;	// championship mode; 
  /**
   * run() leaves the splash only when splashFrame has passed this and the store is full. A key
   * press sets splashFrame to 71, which passes it at once.
   */
  public static byte     introFrames = 60;				// splash frames before the game starts;
  public static byte     scrollOffset = 0;				// scroll offset (scores);
  public static byte     selected = 0;					// selected menu item;
  public static byte     qualifyLaps = 1;				// laps setting (qualifying);
  public static byte     lapsSetting = 3;				// laps setting (race);
  public static Image              cursorImage = null;				// menu cursor image;    
  public final byte noKey = -1;					// no key constant;
  /**
   * Set to 1000 at race start and after a pit stop; drawRoad scales 1000 to a 22-pixel bar.
   */
  public static int     fuel;               			// fuel level;
  public static boolean showingStats = false;				// championship stats screen;
  public static String        playerName = "Plyr ";       // player name (for records);
  public static byte startPosition = 9;            // start position;
  public static MainMidlet midlet = null;          // midlet instance;
  private Display               display = null;					// display object;
  public static boolean                running = true;              // running flag;
  public boolean           showHud = true;						// show HUD flag;
  private byte                  pendingKey = 0; 					// pending key (race);
  public static int roadY = 0;                     // road strip Y coord;
  public static int roadHeight = 0;              // road strip height;
  public static Image skyImage = null;             // sky image;
  public static int screenHeight;                  // screen height;
  public static int screenWidth;                   // screen width;
  public static int centerX = 0;                   // screen center X;
  public static int centerY = 0;                   // screen center Y;
  public Race race;                                // race object;
  private Car car;                                 // car object;
  public static Image digitsImage = null;          // digits image;
  public static Image roadImage = null;            // road strip image;
  public static Image speedImage = null;           // speed/fuel gauge image;
  public static int gaugeWidth = 3;                // speed gauge width;
  public static int gaugeHeight = 26;              // speed gauge height;
  public final byte introEnd = 120;
  public final byte menuX = 32;
  public final byte hudY = 115;
  public final byte hudRowY = 28;
  public final byte rowHeight = 22;
  public final byte rowSpacing = 2;
  public static Image posImage = null;             // position image;
  public static Image semaforImage = null;         // start lights image;
  public static byte lightHeight = 20;             // start light height;
  public static byte lightWidth = 15;              // start light width;
  public long timerStart = 0L;                     // start lights timer;
  public long tickDelay = 500L;                    // start lights delay;
  /**
   * 0 before the start lights begin, 7 once they are done; paint advances it.
   */
  public static byte stage = 0;                    // start lights stage;
  public static Image bannerImage = null;         // finish banner image;
  public static Image cupImage = null;             // cup image;
  public static boolean                introPlaying = true;         // start lights flag;
  public static boolean                inMenu = true;               // in menu flag;
  public static boolean                qualifyingMode = false;           // qualifying mode flag;
  public static boolean                vsMode = false;              // race result mode flag;
  public static boolean splash;                    // splash screen flag;
  public static byte lapNumber;                    // laps to drive + 1;
  public static Image splashImage;                 // splash image;
  public static byte splashFrame = 0;              // splash frame;
  public static boolean finished;                  // race finished flag;
  public static boolean musicOn = false;           // music flag;
  public static boolean soundEnabled = true;       // sound flag;
  public static boolean inCarSelect = false;       // car selection flag;
  public static Sound[] sounds;                    // sounds;
  public static Image grassImage = null;           // grass image;
  /**
   * Used to split durations: setting its time to a millisecond count and reading MINUTE, SECOND
   * and MILLISECOND gives that count's parts, valid below one hour.
   */
  public static Calendar clock;                    // clock used to format times;
  public static boolean pitStopActive = false;     // pit stop flag;
  /**
   * pitEndTime lies 7000 to 11999 ms after pitStartTime; see togglePitStop.
   */
  public static long pitStartTime = 0L;            // pit stop start time;
  public static long pitEndTime = 0L;              // pit stop end time;
  public static boolean pitSoundPlayed = false;    // pit stop sound flag;
  public boolean nameSaved = false;                // current letter saved flag;
  public boolean initialized = false;              // game started flag;
  public static byte resultIndex = 0;              // last inserted record index;
  public int roadOffset = 0;                       // road scroll offset;
  public long lapTime = 0L;                        // displayed time;
  public boolean blink = false;                    // pit sign blink flag;
  public boolean showRanking = false;              // ranking shown flag;
  public boolean hasRankRows = false;              // ranking rows drawn flag;
  public int scrollY = 0;                          // stats scroll pos.
  public boolean logoShown = false;                // logo shown flag;
  /**
   * Each menu array lists string indexes for getString, and activateItem uses the same index as
   * the action code, so an entry's label and action always go together. Main menu actions: 16
   * quick race, 1 car selection, 17 championship, 2 back menu, 25 setup, 7 credits, 8 help.
   */
  public static final byte
  mainMenu[ ] = { 16, 1, 17, 2, 25, 7, 8 },     // main menu;
  carMenu[ ] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };  // car menu;
  /**
   * Actions: 39 starts qualifying, 24 starts a race from startPosition, 35 shows the chosen car's
   * lap records, 14 goes back.
   */
  public final byte                    menuOptions[ ] = { 39, 24, 35, 14 };           // options menu;
  /**
   * Actions: 3 toggles sound, 26 switches the view, 31 and 32 step the qualifying and race laps,
   * 37 starts name entry.
   */
  public final byte                    menuSetup[ ] = { 3, 26, 31, 32, 37 };      // setup menu;
  public final byte                    startIndex = 0;
  public final byte                    stepSize = 1;
  /**
   * Actions: 29 continues the championship through main-menu item 1, 30 starts a new one, 54 shows
   * the championship table, 36 the points ranking, 14 goes back.
   */
  public final byte                    menuRecords[] = { 29, 30, 54, 36, 14 };  // records menu;
  /**
   * Actions: 41 picks a car and then shows its lap records, 36 shows the points ranking, 14 goes
   * back.
   */
  public final byte                    menuBack[] = { 41, 36, 14 };  // back menu;  
  public final byte                    menuCredits[ ] = { 20 };   
  public final byte                    menuBackOnly[ ] = { 14 };   
  public final byte                    minIndex = 0;
  public final byte                    maxIndex = 1;
  public byte                    cursorRow = 0;
  /**
   * Compared by reference with the menu arrays to tell which menu is shown. Change it through
   * setMenu, which also resets the selection and scroll.
   */
  public static byte[] currentMenu = mainMenu;         // current menu;
  public int                      menuScroll = 0;
  public boolean                   canPlay = true;
  public static Image              menuImage = null;            // menu image;  
  public byte              cursorSize = 6;              // menu cursor size;
  public static boolean             menuLoaded;          // menu loaded flag;  
  public int                      lastKey = -1;                // last letter key (name entry);
  public int                      pendingAction = 0;           // pending menu action;  
  public static boolean                quickRaceMode = false;      // quick race mode flag;
  public static boolean                pendingRecords = false;         // pending records flag;
  public static boolean                showHighScores = false;         // show high scores flag;
  public static String[] strings;					// all strings;
  public static StringBuffer timeBuffer; // string buffer (elapsed time);
  /**
   * Shared alignment mode read by drawText. Callers set it just before drawing, and any value
   * other than 1, 2 or 3 falls back to centring.
   */
  private static byte fontAlign = 0; 			// string align mode;
  public static byte currentSound = -1;         // current sound;
  public static long lastSoundTime; 			// last played sound time;
  public static boolean soundBlocked = false; 	// multiple sound block flag;
  /**
   * One buffer reused for three layouts loaded by saveOrLoadScores: a car's five best lap times,
   * the five best championship totals (stored negated), or the 16 championship results (-1 not
   * raced, 11 out of fuel, else the position).
   */
  public static long[] scores;					// scores tab;
  public static String[] scoreNames; 	// scores names tab;
  /**
   * Open from the constructor until startGame; while open, accessRecord uses it instead of opening
   * the store itself.
   */
  public static RecordStore recordStore; 		// records store object;
  public byte[] recordBuffer; 					// record store buffer;
  public boolean storeFull = false;				// record store full flag;
  /**
   * Id of the next record the splash adds, counting from 1.
   */
  public int recordIndex = 1;					// current record index;
  /**
   * Gains one dot per record added and is drawn under the splash image.
   */
  public String statusText;						// status text (dots);
  public static boolean paused = false;			// paused flag;
  public static long pauseTime = 0L;			// pause time;
  public static long savedCarTime = 0L;			// car start time at pause; 
  public static long savedLapMark = 0L;			// car last lap mark at pause; 
  public static long savedLapTime = 0L;		// displayed time at pause;  
  public static boolean wasHidden = false;		// event hide flag;
  public static boolean hiddenFlag = false; 	// hidden flag;
  public static long pausedDuration = 0L; 		// pause duration;
  
  /**
   * Only measures the screen, sets defaults and opens the record store; images, car, race and
   * clock come later in startGame, after the splash.
   */
  public RaceCanvas(MainMidlet midletInstance)
  {
    midlet =midletInstance;					// keep midlet instance;
    display =Display.getDisplay(midlet);	// get display instance;
    screenWidth =getWidth(); 		// set screen width;
    screenHeight =getHeight(); 		// set screen height;  
    // The grass starts 60 pixels above the bottom, and loadRaceImages places the 32-pixel road
    // strip directly above it.
    Car.grassY =screenHeight -60;	// set grass height;
    centerX =screenWidth >>1; 		// set screen center X;
    centerY =screenHeight >>1; 	// set screen center Y;
    splashFrame =0; 						// first splash frame;
    setMenu(mainMenu); 						// default menu: main menu;
    musicOn =false; 						// not playing music for now;
    splash =true; 							// first run, show splash screen;
    inMenu =true; 							// we are in menu;
    qualifyingMode =false; 						// qualifying mode off;
    vsMode =false; 							// race result mode off;    
    Race.viewMode =25; 					// default view;
    font =Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); // get font;	
    fontHeight =font.getHeight(); // get font height;
    // Checks whether all 37 records exist; if not, run() adds one per frame during the splash.
    openRecords();	// open records store file;
    System.gc();
  }
  
  /**
   * Called once from run() when the splash ends.
   */
  public void startGame()
  {
	  System.gc();
	  
	  // With the shared store closed, each later accessRecord call opens and closes the store
	  // itself.
	  closeRecords(); 
	  // close records store file;
	 
	  if (storeFull)
	    saveOrLoadSettings(false); 
	  // load settings when store is ready;    
	  car =new Car(); 
	  // create car object;
	  
	  race =new Race(); 
	  // create race object;
	  
	  pendingKey =1; 
	  // initialize key handler;
	  
	  clock =Calendar.getInstance(TimeZone.getTimeZone("GMT"));  
	  // get a clock instance; GMT, so no zone offset enters the times;
	  
	  introPlaying =true; 
	  // set intro playing flag;
	  
	  inMenu =true; 
	  // we are in menu;    
	  
	  cursorImage =loadImage("mosticek.png");	
	  // load menu: cursor image;
	  
	  digitsImage =loadImage("nums.png");  
	  // load digits image;
	  
	  posImage =loadImage("numpos.png");    
	  // load position image;
	  
	  resetToMenu(); 
	  // show menu;
	  
	  System.out.println("GameCanvas");
  }
  
  /**
   * Builds the two composite images the race uses and loads the rest; releaseRaceImages drops them
   * again for the menu and the pit stop.
   */
  public static void loadRaceImages()
  {    
    skyImage =loadImage("sky1.png");
    
    posImage =loadImage("numpos.png");
    
    Image road =loadImage("gore.png");
    
    // The road strip is 32 pixels high: the sky drawn so only its bottom 7 rows show at the top,
    // then the road image's top rows over it.
    roadImage =Image.createImage(road.getWidth(), 32);	
    
    roadHeight =32;
    
    roadY =Car.grassY -roadHeight;
    
    Graphics g =roadImage.getGraphics();
    
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for most image draws in this class.
    g.drawImage(skyImage, 0, -skyImage.getHeight( ) +7, 20);
    
    g.drawImage(road, 0, 0, 20); 
    
    System.gc();
    
    // Drawing the road image at -32 puts its rows 32 to 61 into the 30-pixel banner, and string 0
    // is centred on it.
    bannerImage =Image.createImage(road.getWidth(), 30);    
        
    g =bannerImage.getGraphics();

    g.drawImage(road, 0, -32, 20);
    
    System.gc();
    // fontAlign 3 with x 0 and the banner width centres the text.
    fontAlign =3; 
    drawText(g, getString(0), 0, (bannerImage.getHeight() >>1) -3, bannerImage.getWidth(), bannerImage.getHeight(), -1);
    System.gc();    
    
    speedImage =loadImage("speed.png");

    semaforImage =loadImage("semafor.png");
    
    cupImage =loadImage("cup.png");
    
    grassImage =loadImage("grass.png");
    
    pitImage = loadImage("pit.png");
  }
  
  /**
   * Clears every race image in one statement; posImage and digitsImage are not touched.
   */
  public static void releaseRaceImages()
  {    
	skyImage =roadImage =speedImage =semaforImage =bannerImage =cupImage =grassImage =pitImage =null; 
    
    System.gc();
  }
  
  /**
   * The first call enters a pit stop and builds a 128x128 background from a one-pixel-wide column.
   * The second call leaves it, reloading the race images and refilling fuel. busy is set while
   * images are swapped, so paint skips the pit frame meanwhile.
   */
  public void togglePitStop()
  {
    if ( !pitStopActive)
    {
      pitStopActive =true;
      busy =true;
      
      // The column is composed once and then repeated 128 times across, so each source image only
      // gives a one-pixel slice.
      Image image =Image.createImage(1, 128);

      Graphics g =image.getGraphics();
        
      // draw the sky;
      g.drawImage(skyImage, 0, 0, 20);
        
      // Rows 42 to 62 repeat the sky's bottom three rows in bands of three: the draw is shifted up
      // so those rows land at dy, and the clip keeps only that band.
      for (int dy =42; dy <63; dy +=3)
      {
          g.setClip(0, dy, 1, 3);
          g.drawImage(skyImage, 0, dy -skyImage.getHeight() +3, 20);
      }
      
      // The sky is not needed after this, so the race images go before menu.png is loaded.
      releaseRaceImages();
      
      Image menuPic =loadImage("menu.png");   
        
      // Rows 87 to 127 take the menu image's first column, shifted down 15 pixels.
      g.setClip(0, 87, 1, 41);
      g.drawImage(menuPic, 0, 15, 20);
        
      menuPic =null;
      System.gc();
        
      // create background image;
      pitBackground =Image.createImage(128, 128);    
      g =pitBackground.getGraphics();
    
      // draw background;
      for (int col =0; col <128; ++col)
        g.drawImage(image, col, 0, 20);
        
      // croak it (memory conservation);                                
      image =null;
      System.gc();
      
      loadImage("abc.png");
      
      g.setClip(0, 0, screenWidth, screenHeight);
        
      // The label is drawn with its left edge at x 47, y 100 on the background.
      fontAlign =1;
      drawText(g, "PITSTOP", 47, 100, 50, 50, -1); 
      
      System.gc();
      // The first animation image is stamped into the background at y 40 and dropped; the second
      // one is what paint slides in.
      pitFrame =0;
      pitAnimImage =loadImage("pitanim.png");
      g.drawImage(pitAnimImage, 0, 40, 20);
      pitAnimImage =null;
      System.gc();
      pitAnimImage =loadImage("pitanim1.png");
      
      pitStartTime =System.currentTimeMillis();
      // nextInt can be negative, so the remainder lies in -4999..4999 and is made positive, giving
      // a stop of 7000 to 11999 ms.
      int rnd =Race.random.nextInt( ) %5000;
      if (rnd <0) rnd = -rnd;
      pitEndTime =pitStartTime +7000L +rnd;
      
      pitSoundPlayed =false;
      busy =false;
    }
    else
    {
      // On leaving, images are swapped back, fuel is set to 1000, the top speed to 87 and the car
      // is stopped.
      busy =true;
      pitAnimImage =null; 
      pitBackground =null;
      System.gc();
      loadRaceImages();
      fuel =1000;
      Car.maxSpeed =87;
      Car.speed =0;
      pitStopActive =false;
      stopSounds();
      busy =false;
    }
  }

  /**
   * Restarts the loop by calling run() directly; its repaint leads to paint, which queues the next
   * run().
   */
  public void resume()
  {
    running =true;
    run();
  }

  /**
   * Stops sound and saves settings, then clears running. paint then skips drawing but still queues
   * run(), so the loop idles rather than ends.
   */
  public void pauseGame()
  {
    stopSounds();
    saveOrLoadSettings(true);
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception ignored)
    {}
    running =false;
    System.gc();
  }

  /**
   * One frame step. During the splash one record is added per frame, and the game starts once when
   * the store is full and the frame count is past introFrames. Otherwise the car and race advance
   * unless paused or stopped, and name entry commits a letter after a pause in typing.
   */
  public void run()
  {
    try
    {
      // Paces the frame loop at about 20 frames a second.
      Thread.sleep(50L);
    }
    catch (Exception ignored)
    {}
    if (splash)
    {
      // writeRecord returns at once when the store is already full.
      writeRecord( ); // fill the record store;
      if ((splashFrame > introFrames) && (storeFull))
      {
        splash = false;
        splashImage =null;
        System.gc();
        if ( !initialized)
        {
          startGame();
          initialized =true;
        }
      }
    }    
    else if ((running) && (!paused))
    {
      car.update();
      race.update(pendingKey);
      // During a pit stop each frame waits another 30 ms, slowing the animation.
      if (pitStopActive)
        try
        {
          Thread.sleep(30L);
        }
        catch (Exception ignored)
        {}       
      if (nameEntry)
      {
        keyTimer++;
        
        // commit the current letter after a while;
        if ((keyTimer > 10) && (!nameSaved))
        {
          if (currentChar != "_")
            if (playerName == "")
              playerName = playerName + currentChar.toUpperCase();
            else
              playerName = playerName + currentChar;
          
          currentChar = "_";                      
          keyTimer = 0;
          nameSaved = true;
          // Five letters end entry; for example, "Abcde" has length 5.
          if (playerName.length() > 4) nameEntry = false;
        }
      }
    }
    
    repaint();
  }

  /**
   * Any release goes back to 1, the no-direction bit, so steering lasts only while a key is held.
   */
  public void keyReleased(int keyCode)
  {
    pendingKey =1;
  }

  /**
   * Switches from the menu to a race: releases the menu image, loads race images, clears the score
   * buffers and car state, sets the grid and lap target, and resets fuel and pit settings. running
   * is cleared during the switch and set again at the end.
   */
  public static void startRace(boolean practice, int grid)
  {
    stopSounds();

    flashCounter =0;
    showNotice =false;
    showLapInfo =false;
    
    running =false;
    introPlaying =true;
    inMenu =false;
    releaseMenuImage();
    System.gc();    
    loadRaceImages(); 
    
    // reset previous round data;
    scores =null;
    scoreNames =null;
    System.gc();
    Car.resetCarState(); 
    Race.practice =practice;
    Race.setGrid(grid);    
    // For the default 3 race laps lapNumber is 4; for 1 qualifying lap it is 2.
    if (practice)    
      lapNumber =(byte)(qualifyLaps +1); 
    else
      lapNumber =(byte)(lapsSetting +1); 
    // Stage 0 makes paint restart the start lights.
    stage =0;  
    running =true;
    finished =false;
    fuel =1000;
    Race.startGrid =4;
    Race.autoPit =false;
    Car.maxSpeed =87;
    Race.pitLane =4;   
  }
  
  /**
   * Race and car images are released before the menu image is loaded. In qualifyingMode the start
   * position comes from the race time. In vsMode the time goes into that car's table before
   * returning.
   */
  public static void resetToMenu()
  {
    paused =false;
    posImage = null;
    recordMode =false;
    running =false;
    introPlaying =true;
    releaseRaceImages();
    Car.releaseCarImages();
    loadMenuImage();
    inMenu =true;
    running =true;
    inCarSelect =false;
    if (qualifyingMode)
    {
      startPosition =Race.findIndex(Car.bestLap);
      selected =startPosition;
    }
    else
    if (vsMode)
      resultIndex =insertScore(Car.bestLap, Car.carIndex, playerName);    
    // Quick race goes straight back to car selection, with the last car highlighted.
    if (quickRaceMode)
    {
      inCarSelect =true;
      selected =Car.carIndex;
      setMenu(carMenu);
    }    
    stopSounds();
    // Sound 4 loops until stopped; see playSound.
    playSound((byte)4);
  }

  /**
   * During the splash any key sets frame 71, past introFrames, so the splash ends as soon as the
   * store is full.
   */
  public void keyPressed(int keyCode)
  {
    if (inMenu)
    {
      if (splash)
        splashFrame =71;
      else
        handleKey(keyCode);
    }
    else
    {
      // pendingKey is a bit set: 2 up, 4 down, 8 left, 16 right, 1 no direction. Diagonals combine
      // them, e.g. 10 up-left, 20 down-right. -1 to -4 are the arrows, and -6 and -7 the soft keys.
      // UP, LEFT, RIGHT, DOWN and FIRE are game actions, matched here as key codes.
      switch (keyCode)
      {
        // -7 abandons the race for the menu; -6 toggles pause.
        case -7:
        resetToMenu();
        break;
        
        case -6:
        if ( !paused)
          suspendGame();
        else
          resumeGame();
        break;        
        
        case -3:
        case LEFT:
        case KEY_NUM4:
        pendingKey =8;        
        break;
        
        case -4:
        case RIGHT:
        case KEY_NUM6:
        pendingKey =16;
        break;
        
        case -1:
        case UP:
        case KEY_NUM2:
        pendingKey =2;       
        break;
        
        case KEY_NUM9:
        pendingKey =20;
        break;
        
        case -2:
        case DOWN:
        case KEY_NUM8:
        pendingKey =4;
        break;
        
        case KEY_NUM1:
        pendingKey =10;
        break;
        
        case KEY_NUM3:
        pendingKey =18;
        break;
        
        case KEY_NUM7:
        pendingKey =12;
        break;
        
        case FIRE:
        case KEY_NUM5:
        // A pit stop starts only when one is offered and none is running.
        if ((pitStopReady) && ( !pitStopActive))
          togglePitStop();
        break;
        
        case KEY_STAR:
        // Star hides or shows the player's car image and its icon.
        showHud =( !showHud);
        break;
      }
    }
  }

  /**
   * Formats a duration as minutes:seconds.milliseconds with the shared clock, e.g. 83456 ms gives
   * 1:23.456 and 61007 ms gives 1:01.007. -1 and the empty-slot value 999999 give string 42
   * instead. Only the MINUTE field is read, so whole hours are not shown.
   */
  public static String formatTime(long ms)
  {
	  if ((ms == -1L) || (ms == 999999L)) 
		  return getString(42);
	  
	  if (clock == null) 
		  clock = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	  
	  if (timeBuffer == null) 
		  timeBuffer = new StringBuffer();
	  
	  clock.setTime(new Date(ms));
	  
	  // timeBuffer is reused, so it is emptied first; toString hands back a new String.
	  timeBuffer.delete(0, timeBuffer.length());
	  
	  timeBuffer.append(clock.get(Calendar.MINUTE));
	  timeBuffer.append(':');
	  
	  String seconds =Integer.toString(clock.get(Calendar.SECOND));
	   
	  if (seconds.length() ==1) seconds ="0"+seconds;
	  
	  timeBuffer.append(seconds);
	  
	  timeBuffer.append('.');
	  
	  String millis =Integer.toString(clock.get(Calendar.MILLISECOND));
	   
	  // Milliseconds are padded to three digits: 7 becomes 007 and 45 becomes 045.
	  if (millis.length() ==1) millis ="00" +millis;
	      
	  if (millis.length() ==2) millis ="0" +millis;
	  
	  timeBuffer.append(millis);
	  
	  System.gc();
	  
	  return timeBuffer.toString( );
  }

  /**
   * Draws the sky, the scrolling road strip, three grass tiles, and the speed and fuel bars.
   */
  private void drawRoad(Graphics g)
  {
    g.drawImage(skyImage, 0, 0, 20);
    if (Car.speed > 0 && !paused)
    {
      // The strip moves left by a quarter of the road speed per frame, and only while the car
      // moves and the game is not paused.
      roadOffset -= (Car.roadSpeed / 4);
    }
    // Java's remainder keeps the sign, so moving left the offset stays between -(screenWidth - 1)
    // and 0; on a 128-wide screen -130 becomes -2.
    roadOffset %= screenWidth;
    g.setClip(roadOffset, roadY, screenWidth, roadHeight);
    g.drawImage(roadImage, roadOffset, roadY, Graphics.TOP | Graphics.LEFT);    
    // The strip is drawn twice so the part scrolled off the left edge comes back on the right:
    // with offset -2 the second copy starts at x 126.
    if (roadOffset < 0)
    {
      g.setClip(screenWidth + roadOffset, roadY, screenWidth, roadHeight);
      g.drawImage(roadImage, screenWidth + roadOffset, roadY, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // A positive offset leaves a gap at the left, filled by a copy that ends at roadOffset.
      g.setClip(0, roadY, roadOffset, roadHeight);
      g.drawImage(roadImage, -(screenWidth - roadOffset), roadY, Graphics.TOP | Graphics.LEFT);
    }
    
    // grass textures;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(grassImage, 0, Car.grassY, Graphics.TOP|Graphics.LEFT);
    g.drawImage(grassImage, 43, Car.grassY, Graphics.TOP|Graphics.LEFT);
    g.drawImage(grassImage, 86, Car.grassY, Graphics.TOP|Graphics.LEFT);
    
    // speed meter;    
    int speedHeight =(Car.speed *gaugeHeight) / 87;
    g.setClip(120, 32 -speedHeight, gaugeWidth, speedHeight);
    g.drawImage(speedImage, 120 , 32 - gaugeHeight, Graphics.TOP|Graphics.LEFT);
    
    // fuel meter;
    int fuelHeight =((fuel/10) *22) / 100;
    g.setClip(115, 28 -fuelHeight, 2, fuelHeight);
    g.drawImage(speedImage, 115 , 6, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Draws one frame of whichever screen is active: splash, menu overlays, menus, car selection,
   * results and score lists, the pit stop, or the race. Nothing is drawn while running is false,
   * but the next run() is queued at the end either way.
   */
  public void paint(Graphics gr)
  {
    if (running)
    {
    gr.setFont(font); 

    if (inMenu)
    {
      if (splash)
      {
        gr.setClip(0, 0, screenWidth, screenHeight);
        gr.setColor(0);
        gr.fillRect(0, 0, screenWidth, screenHeight);        
        
        // The logo loads on frame 0, and intro.png replaces it on frame 30.
        if (splashFrame == 0)
        {
          splashImage =loadImage("logo.png"); 
          logoShown = true;
        }
        else
          if (splashFrame == 30)
            splashImage =loadImage("intro.png");        
        if (splashImage != null)
        {          
          // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
          gr.drawImage(splashImage, screenWidth >>1, screenHeight >>1, 3);          
          gr.setClip(0, 0, screenWidth, screenHeight);
          if ( !logoShown)
            gr.setColor(0x888888);          
          gr.drawString(statusText, 5, 112, 20);
        }
        
        splashFrame++;
      }
      else
      {   
        gr.setClip(0, 0, screenWidth, screenHeight);
        gr.drawImage(menuImage, 0, 0, 20);
    
        // Championship table: one 9-pixel row per car with position and points, scrolled by
        // scrollY inside a clip from y 49 to 102, and the total under the last row.
        if (showingStats)
        {
          fontAlign =1;
          drawText(gr, getString(55), 12, 35,  screenWidth, screenHeight, -1);
          drawText(gr, getString(56), 70, 35, screenWidth, screenHeight, -1);          
          drawText(gr, getString(57), 94, 35, screenWidth, screenHeight, -1);
          
          gr.setColor(0, 200, 200);
          gr.drawLine(12, 44, screenWidth-12, 44);
          
          gr.setClip(0, 49, screenWidth, 54);          
          short ptotal = 0;
          int y =0;
          for (byte c =0; c < scores.length; c++)
          {   
            fontAlign =1;
            y =48 +(c *9) +1 + scrollY;
            
            drawText(gr, Car.carNames[c], 12, y, screenWidth, screenHeight, -1);
            
            // -1 marks a car not yet raced. 11 marks a race ended with negative fuel and shows
            // string 58 with no points.
            if (scores[c] != -1L)
            {
              fontAlign =2;
              if (scores[c] != 11L)
              {
                drawText(gr,scores[c] +" ",  74, y, 14, screenHeight, -1);
                drawText(gr,"" +pointsTable[(byte)scores[c]] ,  92, y, 14, screenHeight, -1);
              }
              else drawText(gr, getString(58),  74, y, 25, screenHeight, -1);
              
              // Points come from pointsTable by position, so 11 adds 0.
              ptotal +=pointsTable[(byte)scores[c]];
            }
            
            gr.drawLine(69, y +8, 112, y +8);
          }
          fontAlign =2;
          drawText(gr, getString(57) + ":" + ptotal ,  62, y +10, 44, screenHeight, -1);
          
          gr.setClip(0, 0, screenWidth, screenHeight);
          fontAlign =1;
          drawText(gr, getString(14), 10, 118, 60, screenHeight -118, -1);
        }
        else
        {  
            // Each credit line is drawn centred on its own row.
            if (showCredits)
            {
            	fontAlign = 3;
                drawText(gr, "Michel Vaillant", 0, 30, screenWidth, screenHeight, -1);
                drawText(gr, "ver: 1.2", 0, 40, screenWidth, screenHeight, -1);
                drawText(gr, "(c) Paul Sample", 0, 55, screenWidth, screenHeight, -1);
                drawText(gr, "Sample Mobile", 0, 65, screenWidth, screenHeight, -1);
                drawText(gr, "www.", 0, 75, screenWidth, screenHeight, -1);
                drawText(gr, "racing-hero.example", 0, 85, screenWidth, screenHeight, -1);
                drawText(gr, "by Example Studio", 0, 95, screenWidth, screenHeight, -1);
                drawText(gr, "Sample Publishing 2004", 0, 105, screenWidth, screenHeight, -1);
                drawText(gr, getString(14), 0, 118, 60, screenHeight -118, -1);
            }
            else
              if (showHelp)
              {
                // Help screen: the keypad digits in a grid with lines between them, and labels for
                // the steering keys.
                gr.setClip(0, 0, screenWidth, screenHeight);         
                fontAlign =1;
                drawText(gr,"1     2     3", 17, 55, screenWidth, screenHeight, -1);
                drawText(gr,"4            6", 17, 70, screenWidth, screenHeight, -1);
                drawText(gr,"7     8     9", 17, 85, screenWidth, screenHeight, -1);
                drawText(gr,getString(49), 85, 55, screenWidth -20, screenHeight, -1);
                drawText(gr,getString(50), 85, 85, screenWidth -20, screenHeight, -1);    
                fontAlign =1;
                drawText(gr,getString(51), 10, 45, 100, screenHeight, -1);      
                drawText(gr,getString(52), 55, 45, 100, screenHeight, -1);
                drawText(gr,getString(53), 40, 100, 100, screenHeight, -1);
                fontAlign =3;
                drawText(gr, getString(14), 0, 118, 60, screenHeight
                                     -118, -1);
                gr.setColor(100, 100, 200);
                gr.drawLine(17, 64, 90, 64);
                gr.drawLine(17, 82, 90, 82);
                gr.drawLine(32, 59, 32, 85);
                gr.drawLine(52, 59, 52, 85);    
              }           
              else
              {
                // Menu rows start at y 33 and step by fontHeight + 3. Car selection and score
                // lists start two rows lower and show 4 or 5 rows.
                int y = 33;
                byte startFrom = 0;
                byte showMax =(byte)Math.min(currentMenu.length, 7);
                if (inCarSelect)
                {
                  y =y +(fontHeight +3) *2;
                  showMax =4;
                }
                if (qualifyingMode || recordMode)
                {
                  y =y +(fontHeight +3) *2;
                  showMax =5;
                }
            
                // The list scrolls so the selected row is the last one shown; e.g. selected 8 with
                // 7 rows shown starts at 2.
                if (selected >= showMax) 
                  startFrom =(byte)(selected -showMax +1);            
            
                // The next car is the first with -1 in the championship table, or the last car if
                // the loop reaches it.
                if ((championshipMode) && (inCarSelect))
                {
                  // championship: show only the next car to race;
                  showMax =1;
                  y =75;
                  byte c =0;              
                  while(c <(scores.length -1)  && scores[c] != -1L) c++;
                  startFrom =c;
                  selected =c;            
                }
                
                fontAlign = 3;
            
                for (byte row = 0; row < showMax; row++)
                {
                  byte i = (byte)(row + startFrom);
                  boolean playerRow = false;
                  if (inCarSelect)
                  {
                    // Reloads the car when the selection changed, on every frame in championship
                    // mode, or when no image is loaded. A failed load leaves no image, and the
                    // catch below skips the draw.
                    if ((Car.carIndex != selected) || (championshipMode) || (Car.carImage == null))              
                    {
                      Car.carIndex =selected;
                      try
                      {
                        Car.loadCar(selected); 
                        Car.loadCarImage();   
                      }
                      catch (Exception e)
                      {  
                        Car.carImage =null;
                      }
                    }             
                    
                    try
                    {
                      int imageY =24;
                      if (championshipMode) imageY =40;
                      gr.drawImage(Car.carImage, 50, imageY, 20);
                    }
                    catch (Exception e){}
                    
                    startPosition =9;
                    
                    drawText(gr, Car.carNames[i], 0, y, screenWidth, screenHeight, -1);
                  }
                  else if (( !qualifyingMode) && ( !recordMode))
                  {
                    // Result screen: string 45 with the position if the race finished, otherwise
                    // 46 with the position forced to 9, then the best lap, and in championship
                    // mode string 48 with that position's points.
                    if (vsMode)
                    {
                      hasRankRows =true;
                      fontAlign =3;
                      if (finished)
                        drawText(gr, getString(45), 0, 60, screenWidth, 30, -1);              
                      else
                      {
                        Race.position =9;
                        drawText(gr, getString(46), 0, 60, screenWidth, 30, -1);
                      }
                      drawText(gr, getString(44) + ": " + formatTime(Car.bestLap), 0, 70, screenWidth, 30, -1);
                  
                      if (championshipMode)
                      {
                        drawText(gr, getString(48), 0, 80, screenWidth, 30, -1);   
                        drawText(gr, getString(37), 0, 90, screenWidth, 30, -1);
                      }
                      else 
                        drawText(gr, getString(37), 0, 80, screenWidth, 30, -1);
                  
                      fontAlign =1;
                  
                      if (!nameEntry)
                        drawText(gr, getString(47), 0, 118, screenWidth, screenHeight -118, -1);                
                
                      showRanking =true;
                    }
                    else             
                      drawText(gr, getString(currentMenu[i]), 0, y, screenWidth, screenHeight, -1);
                  }
                  else
                  {
                    // Score rows are indexed by scrollOffset, not startFrom, and empty slots
                    // holding 999999 are skipped.
                    byte entry =(byte)(row + scrollOffset);
                  
                    fontAlign =1;
                  
                    hasRankRows =true;
                  
                    if (scores[entry] != 999999L)
                    {
                      showRanking =true;   
                      // The points ranking holds negated totals, so they are negated back for
                      // display.
                      String result =(scoreMode ? Integer.toString((int)(-scores[entry])) : formatTime(scores[entry]));
                    
                      drawText(gr, (entry +1) +"." +scoreNames[entry], 20, y, screenWidth       - 30, screenHeight, -1);
                      fontAlign =2;
                      drawText(gr, result, 20, y, screenWidth       - 30, screenHeight, -1);
                    }           
                  
                    // In qualifying the row equal to selected, the new start position, gets the
                    // cursor, one row higher.
                    if (entry == selected && (!recordMode)) 
                      playerRow=true;
                  }
                
                  if (((i == selected) && (!qualifyingMode) && (!vsMode) && (!recordMode)) || (playerRow))
                  {               
                    int cursorX =10;
                    int cursorY =y + 1;
                    if(playerRow)
                      cursorY =(y + 1) -(fontHeight +3);   
                    // The cursor is clipped to a cursorSize square, and the image is shifted so
                    // its region from (10, 14) shows. The right-hand copy shows the region
                    // cursorSize pixels further right.
                    gr.setClip(cursorX, cursorY, cursorSize, cursorSize);
                    gr.drawImage(cursorImage, cursorX
                                       -10, cursorY -14, 20);
                    if((!qualifyingMode) && (!vsMode)){
                      gr.setClip(screenWidth -15, cursorY, cursorSize, cursorSize);
                      gr.drawImage(cursorImage, (screenWidth -15) -cursorSize -10, cursorY -14, 20);                 
                    }
                    gr.setClip(0, 0, screenWidth, screenHeight);
                  }
                  y +=fontHeight +3;
                }         
                // Score and result screens show string 21 at the bottom and a heading when any row
                // was drawn; with no ranking rows shown, string 40 appears.
                if ((qualifyingMode) || (vsMode) || (recordMode) || (nameEntry) )
                {
                  fontAlign =2;
                  drawText(gr, getString(21), 0, 118, screenWidth, screenHeight
                                       -118, -1);
                  if (hasRankRows)
                  {
                    gr.setClip(0, 0, screenWidth, screenHeight);
                    fontAlign =3;
                    String str =(qualifyingMode) || (recordMode) ? getString(35) : getString(38);
                    if (scoreMode) str =getString(43);
                    drawText(gr, str, 0, 40, screenWidth, screenHeight, -1);
                  }
                  if ((!showRanking) && (!nameEntry))
                  {
                    fontAlign =3;
                    drawText(gr, getString(40),0, 90, screenWidth, screenHeight, -1);
                  }
                }
                else
                {
                  fontAlign =1;
                  drawText(gr, getString(28), 4, 118, screenWidth
                                       -11, screenHeight -118, -1);
                  // The main menu's right label is string 9 and the others' string 14, matching
                  // selectItem, which exits from the main menu and goes back from the others.
                  if (currentMenu != mainMenu)
                  {
                    fontAlign =2;
                    drawText(gr, getString(14), 0, 118, screenWidth, screenHeight
                                         -118, -1);
                  }
                  else
                  {
                    fontAlign =2;
                    drawText(gr, getString(9), 0, 118, screenWidth, screenHeight
                                         -118, -1);
                  }
                }
              }
        }
        // Cleared so the next frame works it out again.
        hasRankRows =false;
      }
    }
    else
    {  
      // Pit frame: the car is held at speed 0, the crew image slides left 2 pixels per frame up to
      // 25, and sound 6 plays once when it stops.
      if (pitStopActive)
      {
        if (busy == false)
        {
          Car.speed =0; 
          
          int slide;
          
          if (pitFrame > 25 )
          { 			  
            if(! pitSoundPlayed)
            {
              pitSoundPlayed =true;
              playSound((byte)6);
            }
            slide = 25; 
          }    
          else
            slide =pitFrame;  
          
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.drawImage(pitBackground, 0, 0, 20);
          gr.drawImage(pitAnimImage, screenWidth +15 -pitAnimImage.getWidth() -slide, 40, 20);
          pitFrame++;
          pitFrame++;
          
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.drawImage(Car.carImage, Car.carX +15, Car.carY, 20);
          
          race.drawIcon(gr, Car.carX +15, Car.carY);
    
          // The pit timer freezes at pitEndTime - pitStartTime once the stop is over.
          long pitTimer =System.currentTimeMillis() -pitStartTime;
    
          if (System.currentTimeMillis() >pitEndTime)
          {
            pitTimer =pitEndTime -pitStartTime;
            stopSounds();
          }
          clock.setTime(new Date(pitTimer));
    
          int y = 15;
          int num = clock.get(Calendar.SECOND);
          
          // Seconds show a tens digit only from 10 up; the milliseconds show their hundreds and
          // tens digits.
          if (num / 10 > 0)
          {
            gr.setClip(28, y, 10, 10);
            // digitsImage is shifted left by digit * 10 inside a 10x10 clip, so the slice from x
            // digit * 10 shows; e.g. 7 drawn for x 38 is placed at -32.
            gr.drawImage(digitsImage, 28 -num / 10 *10, y, 20);
          }
          gr.setClip(38, y, 10, 10);
          gr.drawImage(digitsImage, 38 -num %10 *10, y, 20);
          
          num =clock.get(Calendar.MILLISECOND);
          
          gr.setClip(53, y, 10, 10);
          gr.drawImage(digitsImage, 53 -num /100 *10, y, 20);
          gr.setClip(63, y, 10, 10);
          gr.drawImage(digitsImage, 63 -num /10 %10 *10, y, 20);
          
          gr.setClip(3, 16, 20, 20);
          // posImage is cut into 20-pixel slices by position.
          gr.drawImage(posImage, 3 -(Race.position *20), 16, 20);
    
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.setColor(0, 0, 0);         
          gr.drawRect(49, y +8, 2, 2);
    
          // pitFrame rises by 2 per frame, so the stop ends no sooner than the 26th frame and one
          // second after pitEndTime, by calling togglePitStop again.
          if ((pitFrame > 50) && (System.currentTimeMillis() >pitEndTime +1000L)) togglePitStop();
        }
      }
      else
      {        
        // Race frame order: road, car, rivals, then the HUD on top.
        drawRoad(gr);          
        car.draw(gr);
        race.drawRivals(gr, Car.distance, Car.roadSpeed);
        gr.setClip(0, 0, screenWidth, screenHeight);
          
        if (showHud)        
        {
          gr.drawImage(Car.carImage, Car.carX,  Car.carY, Graphics.TOP|Graphics.LEFT);
          race.drawIcon(gr, Car.carX, Car.carY);
        }
        
        if ( !Race.practice)
        {
          gr.setClip(3, 16, 20, 20);
          gr.drawImage(posImage, 3 -Race.position * 20, 16, 20);
        }

        // lapNumber is the chosen laps + 1, so the banner shows once the lap counter reaches it.
        // Quick race (quickRaceMode) never finishes.
        if ((Car.lapCount >= lapNumber) && (quickRaceMode == false)) 
        {
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.drawImage(bannerImage, 0, 40, 20);
          
          // The first three places get a 17-pixel cup slice at both ends of the banner; e.g.
          // position 2 shows the slice starting at 17.
          if (Race.position < 4)
          {
            gr.setClip(2, 40, 17, 26);
            gr.drawImage(cupImage, 2 -(17 *(Race.position -1)), 40, 20);
            
            gr.setClip(bannerImage.getWidth() -2 -17, 40, 17, 26);
            gr.drawImage(cupImage, bannerImage.getWidth() -2 -17 
                               -(17 *(Race.position -1)), 40, 20);
          }
          
          // Once set, finished stops the lap time below from updating.
          finished = true;
        }
        if ( !finished)
        {        
          lapTime =Car.currentTime -Car.startTime;
          
          if (showNotice)
          {
            gr.setClip(0, 0, screenWidth, screenHeight);
            fontAlign =3;
            drawText(gr, getString(44), 0, 50, bannerImage.getWidth(), 30, -1);
          }
          // Lap info shows lapCount, a slash of two lines and the total laps for 31 frames, with
          // the best lap as the timer.
          if (showLapInfo)
          {        
            lapTime =Car.bestLap;
            
            int y = 20;
            int x = 32;
            if (Car.lapCount > 9)
            {
              gr.setClip(x, y, 10, 10);
              gr.drawImage(digitsImage, x -Car.lapCount / 10 *10, y, 20);
            }
            x +=10;
            gr.setClip(x, y, 10, 10);
            gr.drawImage(digitsImage, x -Car.lapCount %10 *10, y, 20);
            
            if (quickRaceMode == false)
            {
              x +=12;
              gr.setClip(0, 0, screenWidth, screenHeight);
              gr.setColor(0, 0, 0);
              gr.drawLine(x +2, y -2, x, y +12);
              x++;
              gr.drawLine(x +2, y -2, x, y +12);
              // lapNumber - 1 is the chosen number of laps.
              int lapsLeft =lapNumber -1;
              
              x +=4;
        
              if (lapsLeft > 9)
              {
                gr.setClip(x, y, 10, 10);
                gr.drawImage(digitsImage, x -lapsLeft / 10 *10, y, 20);
                x +=10;
                gr.setClip(x, y, 10, 10);
                gr.drawImage(digitsImage, x -lapsLeft %10 *10, y, 20);
              }
              else
              {
                gr.setClip(x, y, 10, 10);
                gr.drawImage(digitsImage, x -lapsLeft *10, y, 20);
              }
            }
              
            flashCounter++;
            if (flashCounter > 30)
            {
              flashCounter = 0;
              showNotice = false;
              showLapInfo = false;
            }
          }
        }
        // The timer shows minutes, seconds and two millisecond digits from the shared clock; a
        // finished race adds the third digit at x 73.
        clock.setTime(new Date(lapTime));
        
        int y = 3;
        int num = clock.get(Calendar.MINUTE);
        
        gr.setClip(3, y, 10, 10);
        gr.drawImage(digitsImage, 3 -num / 10 *10, y, 20);
        gr.setClip(13, y, 10, 10);
        gr.drawImage(digitsImage, 13 -num %10 *10, y, 20);
        
        num =clock.get(Calendar.SECOND);
        gr.setClip(28, y, 10, 10);
        gr.drawImage(digitsImage, 28 -num / 10 *10, y, 20);
        gr.setClip(38, y, 10, 10);
        gr.drawImage(digitsImage, 38 -num %10 *10, y, 20);
        
        num =clock.get(Calendar.MILLISECOND);
    
        gr.setClip(53, y, 10, 10);
        gr.drawImage(digitsImage, 53 -num /100 *10, y, 20);
        gr.setClip(63, y, 10, 10);
        gr.drawImage(digitsImage, 63 -num /10 %10 *10, y, 20);
          
        if (finished)
        {
          gr.setClip(73, y, 10, 10);
          gr.drawImage(digitsImage, 73 -num %10 *10, y, 20);
        }
        
        if (introPlaying)
        {
          // Stage 0 stamps the start, and each tickDelay (500 ms) adds a stage. Stages 2 to 5 beep
          // with sound 0, stage 6 plays sound 1, and stage 7 ends the lights and calls
          // Car.startClocks.
          if (stage == 0)
          {
            timerStart = System.currentTimeMillis();
            stage++;
          }
          long now = System.currentTimeMillis();
          // While paused the lights' timer keeps resetting, so no stage advances.
          if(paused) timerStart = now;
          if(timerStart + tickDelay < now )
          {
            stage++;
            timerStart = now;
            if (stage > 6)
            {
              introPlaying = false;
              Car.startClocks();
            }
            else
            {
              if(stage < 6) playSound((byte)0);
              else playSound((byte)1);
            }
          }
        
          // At stage 3 lamps 0 and 1 show lit; from stage 6 all five do.
          for (int i = 0; i < 5; i++)
          {
            gr.setClip(25 +i *lightWidth, 15, lightWidth, lightHeight);
            // Lamp i shows its lit frame, one lightWidth to the left in the image, once i < stage
            // - 1.
            if (i < stage -1) 
              gr.drawImage(semaforImage, 25 +(i *lightWidth) -lightWidth, 15, 20);
            else
              gr.drawImage(semaforImage, 25 +i *lightWidth, 15, 20);
          }
        }
        
        if (pitStopReady)
        {
          // The pit sign moves down one pixel and back on alternate frames.
          blink = !blink;
          int blinking =(blink ? 1 : 0);
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.drawImage(pitImage, screenWidth -pitImage.getWidth(), 50 +blinking, 20);
        }
        
        if (paused)
        {
          gr.setClip(0, 0, screenWidth, screenHeight);
          fontAlign =3;
          drawText(gr, getString(59), 0, 50, bannerImage.getWidth(), 30, -1);
        }
      }
    }  
    }
    
    // Queued on every call, drawn or not, so run() keeps the loop going.
    display.callSerially(this);
  }
  
  public static void loadMenuImage()
  { 
    menuImage =loadImage("menu.png");
    menuLoaded =true; // menu loaded;
  }

  public static void releaseMenuImage()
  {
    menuImage =null; // croak it (save for race !);
    menuLoaded =false; // menu unloaded;
    System.gc();
  }

  /**
   * Menu keys, ignored while the menu image is not loaded. During name entry the keypad types
   * multi-tap letters; otherwise up and down move the selection, fire confirms and the soft keys
   * confirm or go back.
   */
  public void handleKey(int keyCode)
  {
    if (menuLoaded == false) return;
    if (nameEntry)
    { 
      // Either soft key, or a name already over four letters, ends entry; the pending letter is
      // kept and the name padded with spaces to four characters.
      if ((keyCode == -6) || keyCode == -7 || playerName.length() > 4)
      {
        nameEntry = false;
        
        if (currentChar != "_")
          if (playerName == "")
            playerName = playerName + currentChar.toUpperCase();
          else
            playerName = playerName + currentChar;
        
        while(playerName.length() <4) playerName += " ";
        
        currentChar = "_";        
        letterIndex = 0;
        nameSaved = true;

        lastKey = -1;        
        
        return;
      }
    
      // Only keys 2 to 9 type; 1, 0, star and hash do nothing here.
      if ((keyCode > KEY_NUM1) && (keyCode <= KEY_NUM9))
      {
        keyTimer = 0;
        nameSaved = false;
        // Keys '2' to '9' pick row 0 ('abc') to row 7 ('wxyz').
        keyCode -= KEY_NUM2;
    
        // A different key commits the shown letter first and starts again at its first letter; the
        // same key steps on, e.g. three presses of 7 show p, q, r.
        if (keyCode != lastKey)
        {
          if (currentChar != "_" && playerName.length() < 5) 
            if (playerName == "")              
              playerName = playerName + currentChar.toUpperCase();
            else
              playerName = playerName + currentChar;
        
          if (playerName.length() > 4)
          {
            currentChar = "";          
            nameEntry = false;
            lastKey = -1;        
          }
          else
          {        
            currentChar = "_";
          }
        
          letterIndex = 0;
        }
      
        currentChar = String.valueOf(keypadLetters[keyCode][letterIndex]);
        // After a row's last letter it wraps back to the first.
        letterIndex = (byte)((letterIndex + 1) % keypadLetters[keyCode].length);
      
        lastKey = keyCode;
      }
      
      return;
    }
    switch (keyCode)
    {
      case -1:
      case UP:
      case KEY_NUM2:
      // In championship car selection the car is fixed, so up and down do nothing.
      if ((championshipMode) && (inCarSelect)) break;
      moveUp();
      break;
      
      case -2:
      case DOWN:
      case KEY_NUM8:
      if ((championshipMode) && (inCarSelect)) break;
      moveDown();
      break;
      
      case -6:
      case FIRE:
      case KEY_NUM5:
      // On the result screen fire starts name entry with an empty name.
      if (vsMode)
      {
        playerName ="";
        nameEntry =true;        
      }
      else
        activateItem();
      break;
      
      case -7:
      if ( qualifyingMode || vsMode || recordMode)
        activateItem();
      else
        selectItem();
      break;
    }
  }

  /**
   * In score lists up scrolls back, on the stats screen it scrolls 9 pixels toward 0, and in menus
   * it moves the selection with wrap-around.
   */
  public  void moveUp()
  {
    if ( qualifyingMode || vsMode || recordMode)
    {
      if (scrollOffset > 0)
        scrollOffset--;
    }        
    else if (showingStats)
    {
      if ( scrollY < 0)
        scrollY +=9;
    }
    else
    {    
      // The remainder of -1 is -1, caught below to wrap to the last item; e.g. 0 goes to 6 in the
      // main menu.
      selected = (byte)((selected - 1) % currentMenu.length);
      if (selected < 0)
        selected =(byte)(currentMenu.length -1);
    }    
  }

  public  void moveDown()
  {    
    if ( qualifyingMode || vsMode || recordMode)
    {
      // The limit is scoreNames.length - 5; for a five-entry table that is 0.
      if (scrollOffset < scoreNames.length -7 +2)
          scrollOffset++;
    }
    else if (showingStats)
    {
      // scrollY runs from 0 down to -108 in steps of 9.
      if ( scrollY > -102)
        scrollY -=9;
    }
    else
    {
      // Wraps from the last item back to 0.
      selected = (byte)((selected + 1) % currentMenu.length);    
    }
  }

  /**
   * The back action. From setup (saving settings first), car selection, records or back menus it
   * clears the modes and returns to the main menu; from options it opens car selection; from the
   * main menu it exits unless credits or help are shown.
   */
  public void selectItem()
  {    
    if ((currentMenu == menuSetup) || (inCarSelect) || 
    (currentMenu == menuRecords) || (currentMenu == menuBack))
    {        
      qualifyingMode = false;
      vsMode = false;
      inCarSelect = false;
      quickRaceMode = false;
      
      if (currentMenu == menuSetup)
        saveOrLoadSettings(true);
      
      setMenu(mainMenu);
    }
    else
    if (currentMenu == menuOptions)
    {
      qualifyingMode = false;
      vsMode = false;
      inCarSelect = true;
      setMenu(carMenu);
      if (championshipMode == false) 
        selected =Car.carIndex;
      else
        saveOrLoadScores(false, 36);
      Car.loadCarImage();
    } 
    else if (currentMenu == mainMenu)
    {            
      if (( showCredits == false) && ( showHelp == false))        
        midlet.exitGame ();
    }
  }
 
  /**
   * Starts a new championship: all 16 results set to -1 and saved to record 36, then main-menu
   * item 1 (action 1) is activated, which opens car selection.
   */
  public void resetScores()
  {
    scores =new long[16];
    
    for (byte i = 0; i < 16; i++)
      scores[i] =-1L;
    
    currentMenu =mainMenu;
    selected =1;
    saveOrLoadScores(true, 36);
    activateItem();
  }

  /**
   * Confirms the current screen. Open overlays and result or list modes are closed first, in that
   * order, before the selected entry's string index is used as the action. In car selection the
   * chosen car is stored and the action saved in pendingAction runs instead.
   */
  public void activateItem()
  {
    int act;
    if (showingStats)
    {
      showingStats =false;
      return;
    }
    if (showHighScores)
    {
      showHighScores =false;
      scoreMode =false;
      recordMode =false;
      championshipMode =false;
      currentMenu =mainMenu;      
      return;
    }
    if (showCredits)
    {
      showCredits =false;
      return;
    }      
    
    if (showHelp)
    {
      showHelp =false;
      return;
    }
    
    if (qualifyingMode)
    {
      qualifyingMode =false;
      setMenu(menuOptions);
      selected =1;
      return;
    }
    if (vsMode)
    {
      vsMode =false;
      resultIndex =insertScore(Car.bestLap, Car.carIndex, playerName);
      
      if (resultIndex != -1) saveOrLoadScores(true, Car.carIndex +1);
      
      if (championshipMode)
      {
        // championship: store this race's position;
        finished = true;
        if (finished)
        {
          saveOrLoadScores(false, 36);       
          
          // Negative fuel stores 11, which pointsTable scores 0.
          if (fuel < 0) scores[Car.carIndex] = 11L;
          else
            scores[Car.carIndex] = Race.position;
          saveOrLoadScores(true, 36);
          // Once the last car has a result, the total goes negated into points table 34, so the
          // usual lower-first insert ranks higher totals first: 30 points (-30) sorts above 20
          // (-20).
          if (scores[15] != -1L) 
          {
            long total  = 0L;
            byte c = 0;    
            // calc total points;
            while(c <scores.length) 
            {          
              total -= pointsTable[(byte)scores[c]];
              c++;
            }            
            if (insertScore(total, (byte)34, playerName) != -1) saveOrLoadScores(true, 34);
            showHighScores = true;
            scoreMode = true;
            recordMode =true;
            return;
          }
        }
        selectItem();
        return;
      }
      // general case;
      setMenu(menuOptions);
      // Highlights menuOptions[2], action 35.
      selected =2;
      return;
    }
    if (recordMode)
    {
      recordMode =false;
      scoreMode =false;
      if ((currentMenu != menuBack) && (currentMenu != menuRecords)) 
        setMenu(menuOptions);
      return;
    }
    // The selected entry's string index is the action code.
    act =currentMenu[selected];  
    if (inCarSelect)
    {
      Car.carIndex = (byte)act;
      act = pendingAction;      
      
      if (quickRaceMode)
      {
        inCarSelect =false;
        startRace(true, 0); 
        return;
      }
      // Records view: once a car is chosen, action 35 shows its lap-time table.
      if (pendingRecords)
      {
        inCarSelect =false;
        setMenu(menuBack);
        act =35;
        pendingRecords =false;
      }
    } 
    
    switch (act)
    {      
      case 1:             
        if (inCarSelect)
        {
          inCarSelect =false;
          setMenu(menuOptions);
        }
        else
        {        
          inCarSelect =true;
          pendingAction =1;
          // Car index -1 makes the first car-selection frame load the car image.
          Car.carIndex = -1;
          setMenu(carMenu);      
        }
        break;        
      case 2:      
        setMenu(menuBack);
        break;        
      case 3:
        soundEnabled =( !soundEnabled);
        if ( !soundEnabled)
          stopSounds();
        else
          playSound((byte)4);
        break;
      case 7:
        showCredits =true;
        break;
      case 8:
        showHelp =true;
        break;
      case 9:
        midlet.exitGame();
        break;
      case 14:      
        selectItem();
        break;
      case 16:   
        quickRaceMode =true;
        inCarSelect =true;
        setMenu(carMenu);        
        break;
      case 17:        
        championshipMode =true;
        saveOrLoadScores(false, 36);  
        if (scores != null)
        {            
          // With the first car raced and the last not, a championship is under way and the records
          // menu is offered; otherwise a new one starts.
          if((scores[15] == -1L) && (scores[0] != -1L))
          {
            setMenu(menuRecords); 
            break;          
          }
          resetScores();
          break;
        }
        resetScores();
        break;
      case 24:   
        vsMode =true;
        startRace(false, startPosition);
        break;
      case 25:
        setMenu(menuSetup);        
        break;      
      case 26:        
        // Toggles the view between 25 and 40; view 40 also makes saveOrLoadScores use the second
        // set of records.
        if (Race.viewMode == 40) { Race.viewMode =25; break; }
        Race.viewMode =40;
        break;     
      case 29:
        currentMenu =mainMenu;
        selected =1;
        activateItem();
        break;
      case 30:
        resetScores();
        break;      
      case 31:
        // Laps cycle 1 to 20 and back to 1.
        if (qualifyLaps < 20)
          qualifyLaps++;
        else 
          qualifyLaps = 1;
        break;
      case 32:
        if (lapsSetting < 20)
          lapsSetting++;
        else
          lapsSetting = 1;
        break;
      case 35:
        // Car index + 1 is that car's lap-time record.
        saveOrLoadScores(false, Car.carIndex +1);
        if (scoreNames == null) return;
        showRanking =false;
        recordMode =true;
        break;
      case 36:
        saveOrLoadScores(false, 34);
        showRanking =false;
        recordMode =true;
        scoreMode =true;        
        break;
      case 37:
        nameEntry =true;
        playerName ="";
        break;
      case 39:   
        qualifyingMode =true;
        startRace(true, 0);        
        break;      
      case 41:
        inCarSelect =true;
        pendingRecords =true;
        setMenu(carMenu);        
        break;
      case 54:      
        scrollY =0;
        saveOrLoadScores( false, 36);
        showingStats =true;        
        break;
    }
  }

  /**
   * Also clears the selection and list scroll; entering carMenu turns on car selection and
   * entering mainMenu ends championship mode.
   */
  private static void setMenu(byte[] menu)
  {
    currentMenu =menu;
    selected =0;
    scrollOffset = 0;
    if (currentMenu == carMenu) inCarSelect =true;
    if (currentMenu == mainMenu) championshipMode =false;
  }

  /**
   * Picks /lang_xx.dat from the first two letters of the locale and falls back to /lang_en.dat.
   * The file is an int count followed by that many UTF strings, stored in strings by index; with
   * neither file present it throws.
   */
  public static void loadStrings ()
	    throws Exception
  {
	  String language =System.getProperty("microedition.locale");
		
	  if (language ==null)
	    language ="en";
	  else 
	    language =language.toLowerCase().substring(0, 2);
		
	  String filename = "/lang_" + language + ".dat";
	  InputStream stream = new Object().getClass().getResourceAsStream(filename);
		
	  if (stream ==null)
	  {
	    stream =new Object().getClass().getResourceAsStream("/lang_en.dat");
	    if (stream ==null)
	      throw(new Exception());
	  }
	  DataInputStream data = new DataInputStream(stream);
	  
	  if (data ==null)
	    throw(new Exception());
	  
	  int count =data.readInt();
	  strings =new String[count];
	  
	  for (int i =0; i <count; i++)
	  {
	    strings[i] =data.readUTF();
	  }
	  data.close();
	  data =null;
	  stream =null;
  }

  /**
   * Some entries get a live value appended: qualifying laps, race laps, view, name, sound state,
   * position or points.
   */
  public static String getString (int no)
  {
	  String str;
	  if (no ==31)
	    str =strings[no] +qualifyLaps;
	  else if (no ==32)
	    str =strings[no] +lapsSetting;
	  else if (no ==26)
	    str =strings[no] +(Race.viewMode ==25 ? getString(33) : getString(34));
	  else if (no ==37)
	  {
	    if (nameEntry)
	      str =strings[no] +playerName +currentChar;
	    else
	      str =strings[no] +playerName;
	  }
	  else if (no ==3)
	    str =strings[no] + (soundEnabled ? getString(4) : getString(6));
	  else if (no ==45)
	  {
	    // Position 11 shows string 58 instead of a number.
	    if (Race.position == 11) str =strings[no] +getString(58);
	    else
	      str =strings[no] +Race.position;
	  }
	  else if (no ==46)
	    str =strings[no] +Race.position;
	  else if (no ==48)
	    str =strings[no] +pointsTable[Race.position];
	  else
	    str =strings[no];

	  return str;
  }
  
  /**
   * Prefixes "/" so the name is looked up at the resource root; on any failure it prints the trace
   * and returns null.
   */
  public static Image loadImage(String filename)
  {
    try
    {
    	return Image.createImage("/" + filename);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * fontAlign 1 anchors left at x, 2 anchors right at x + w, and 3 centres at (w - x) / 2.
   */
  public static int drawText(Graphics g, String s, int x, int y, int w, int h, int centerH) 
  {
    int anchor;

    // Text is drawn in white whatever colour the caller set.
    g.setColor(0xffffff);
    switch (fontAlign)
    {
    case 1:
      anchor = Graphics.LEFT;
      break;
    case 2:
      x += w;
      anchor = Graphics.RIGHT;
      break;
    case 3:
      // E.g. x 0 and w 128 centre at 64.
      x = (w - x) / 2;
      anchor = Graphics.HCENTER;
      break;
    default:
      System.out.println("bugbugbug:" + s);
      anchor = Graphics.HCENTER;
      break;
    }

    g.drawString(s, x, y, Graphics.TOP | anchor);

    return 0;
  }

  /**
   * Reads /s1.ott to /s7.ott, each into a buffer of the listed byte size, and wraps each as a
   * Nokia tone Sound; a missing file raises an exception that is passed up.
   */
  public static void loadSounds()
    throws Exception
  {
    final short[] sizes = {12, 13, 23, 53, 203, 24, 27};
    Object loader = new Object();
    sounds =new Sound[7];
    for (int i= 0; i < 7; i++)
    {     
      InputStream in =loader.getClass().getResourceAsStream("/s" +(i + 1) +".ott");
      byte[] rawSound = new byte[sizes[i]];  
      in.read(rawSound);
      in.close();
      sounds[i] =new Sound(rawSound, Sound.FORMAT_TONE);
    }

    // force a GC;
    loader = null;
    System.gc();
  }

  /**
   * Stops all seven sounds and clears both the current sound and the block, which also lifts the
   * block set by sound 3.
   */
  public static void stopSounds()
  {
    for (int c =0; c <7; c++)
    {
      sounds[c].stop();
    }
    currentSound =-1;
    soundBlocked =false;
  }
   
  /**
   * Nothing plays while sound is off or blocked. Sounds 2 and 5 restart themselves only after 550
   * ms, stopping the current sound; a different sound cuts in at once. Sound 3 stops the current
   * one and blocks all others until stopSounds. Sound 4 loops; the rest play once over whatever is
   * playing.
   */
  public static void playSound(byte number)
  {
    if ( !soundEnabled)
      return;

    if (soundBlocked)
      return;

    switch (number)
    {
      case 2:      
      case 5:   
        if (currentSound == number)
        {     
          if (lastSoundTime +550L <System.currentTimeMillis())
          {
            if (currentSound > -1)
              sounds[currentSound].stop();
            sounds[number].play(1);
            lastSoundTime =System.currentTimeMillis();            
          }
          break;
        }
        lastSoundTime =System.currentTimeMillis();
        if (currentSound > -1)
          sounds[currentSound].stop();
        sounds[number].play(1);
        break;
        
      case 3:
        soundBlocked =true;
        if (currentSound > -1)
          sounds[currentSound].stop();
        sounds[number].play(1);
        break;
        
      case 4:
        // A loop count of 0 makes the Nokia Sound repeat until stopped.
        sounds[number].play(0);
        break;
        
      case 6:
        sounds[number].play(1);
        break;
      default:
        sounds[number].play(1);
        break;
    }
    // Set for every sound played, so a later stop reaches only the last one.
    currentSound =number;
  }
  
  /**
   * Inserts into a five-entry table ranked lowest first. Set 34 is used as is, others as car index
   * + 1. The value goes before the first entry strictly greater, later ones shift down and the
   * fifth drops out; the slot or -1 is returned and the table stays in scores for the caller to
   * save. E.g. inserting 65 into 50, 60, 70 gives slot 2 and 50, 60, 65, 70.
   */
  public static byte insertScore(long val, byte  set, String name)
  {
    byte iRet = -1;
    if( set != 34) set++;
    saveOrLoadScores(false, set);
    String prevName = "";
    long prevVal = 0L;    
    for(byte i = 0; i < 5; i++)
    {
      if( iRet != -1)
      {        
        // shift the following entries down;
        String oldName = scoreNames[i];
        long oldVal = scores[i];
        scoreNames[i] = prevName;
        scores[i] = prevVal;
        prevName = oldName;
        prevVal = oldVal;        
      }
      else
        if (scores[i] > val)
        {
          iRet = i;          
          prevName = scoreNames[i];
          prevVal = scores[i];
          scoreNames[i] = name;
          scores[i] = val;
        }
    }
    System.out.println("iRet : "+iRet);
    return iRet;
  }
  
  /**
   * Moves scores, and names where kept, between the static buffers and one record. In view 40 sets
   * 1 to 16 map to 17 to 32, and 34 and 36 to 35 and 37. Records 36 and 37 hold 16 longs; all
   * others hold five long and UTF pairs. Loading clears both buffers first, so a missing record or
   * read error leaves them null; save errors are dropped.
   */
  public static void saveOrLoadScores(boolean flagSet, int record)
  {
    int count;
    if (Race.viewMode == 40)
    {
      if (record <17) record += 16;
      if ((record == 34) || (record == 36)) record++;
    }  
    if ((record != 36) && (record != 37))
      count = 5;
    else
      count = 16;
    if(flagSet)
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(os);
      try
      {
        for (int i = 0; i < count; i++)
        {                            
          dos.writeLong(scores[i]);          
          if((record != 36) && (record != 37)) dos.writeUTF(scoreNames[i]);              
        }
        accessRecord(true, record, os.toByteArray());
        
        dos.close();
        os.close();        
      }
      catch(Exception ignored)
      {
      }
    }
    else
    {
      scores =null;
      scoreNames =null;
      byte[] data =accessRecord(false, record,  null);
      if (data ==null) return;
      ByteArrayInputStream is = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(is);
      try
      {        
        scores =new long[count];
        scoreNames =new String[count];
        for (int i =0; i < count; i++)
        {
          scores[i] =dis.readLong();          
          if((record != 36) && (record != 37)) scoreNames[i] =dis.readUTF();
        }
        dis.close();
        is.close();
      }
      catch (Exception e)
      {      
        scoreNames =null;
        scores =null;
      }
    }
  }
  
  /**
   * Settings record 33 layout: music and sound flags, then view, qualifying laps and race laps
   * bytes, then the name as UTF.
   */
  public void saveOrLoadSettings(boolean flagSet)
  {
    if (flagSet)
    {
      try
      {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        
        dos.writeBoolean(musicOn);
        dos.writeBoolean(soundEnabled);
        dos.writeByte(Race.viewMode);
        dos.writeByte(qualifyLaps);
        dos.writeByte(lapsSetting);
        dos.writeUTF(playerName); 
        
        accessRecord( true, 33,  os.toByteArray());

        dos.close();
        os.close();
      }
      catch (Exception e)
      {      
      }
    } 
    else
    {
      // The old values are kept so a failed or short read, such as the one-byte placeholder the
      // splash writes, restores them all.
      boolean oldMusicOn = musicOn;
      boolean oldSoundOn = soundEnabled;
      byte oldViewMode = Race.viewMode;
      byte oldQualifyLaps = qualifyLaps;
      byte oldLapsSetting = lapsSetting;
      String oldPlayerName = playerName;
      
      try
      {
        byte[] record =accessRecord(false, 33,  null);
        
        ByteArrayInputStream is = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(is);
        
        musicOn = dis.readBoolean();
        soundEnabled = dis.readBoolean();
        Race.viewMode = dis.readByte();
        qualifyLaps = dis.readByte();
        lapsSetting = dis.readByte();
        playerName = dis.readUTF();
        
        dis.close();
        is.close();
      }
      catch (Exception e)
      {
        musicOn = oldMusicOn;
        soundEnabled = oldSoundOn;
        Race.viewMode = oldViewMode;
        qualifyLaps = oldQualifyLaps;
        lapsSetting = oldLapsSetting;
        playerName = oldPlayerName;
      }
    }
  }
  
  /**
   * Uses the shared store while it is open (the splash adds records through it, a pause opens it);
   * else opens the store and closes it again, also after an error. Errors are swallowed, so a
   * failed read returns null and a failed write is lost. setRecord and getRecord need ids that
   * writeRecord has created.
   */
  public static byte[ ] accessRecord(boolean saveOrGet, int num, byte[] data)
  {    
    byte[] array = null;
    RecordStore store = recordStore;

    try
    {
      if (store == null)
        store = RecordStore.openRecordStore("EveryThing", true );
      if (saveOrGet)
        store.setRecord(num, data, 0, data.length);
      else
        array = store.getRecord(num);
    }
    catch (Exception e)
    {}
    try
    {
      // A store opened in this call is closed again; the shared one stays open.
      if (store != recordStore)
        store.closeRecordStore();
    }
    catch (Exception e)
    {}
    System.gc();
    return array;
  }
   
  /**
   * Builds a blank table in the saveOrLoadScores layout: 16 entries of 999999 for sets 36 and 37,
   * otherwise five entries of 999999 each with the name " ". formatTime and the ranking screen
   * treat 999999 as empty.
   */
  public byte[] createEmptyRecord(int setNum)
  {
    byte[] storage = null;
    String name =" ";
    long pos = 999999L; 
    ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();   
    DataOutputStream dstream = new DataOutputStream(byteArrayOs);

    try
    {    
      int count;
      if ((setNum != 36) && (setNum != 37))
        count = 5;
      else
        count = 16;
      
      for (int i = 0; i < count; i++)
      {                            
        dstream.writeLong(pos);          
        if((setNum != 36) && (setNum != 37)) dstream.writeUTF(name);              
      }
        
      storage = byteArrayOs.toByteArray( );
      dstream.close();
      
      byteArrayOs.close();
    }
    catch (Exception e)
    {}
          
    return storage;
  }
  
  /**
   * Also clears the splash's dot text.
   */
  public void closeRecords()
  {
    if (recordStore != null)
    {
      try
      {
        recordStore.closeRecordStore();
      }
      catch (Exception e)
      {}
      recordStore = null;
      statusText = "";
    }
  }

  /**
   * A store with more than 37 records is deleted and recreated empty, and exactly 37 marks it
   * complete. Any error also marks it complete, so the splash does not wait on a store it cannot
   * fill.
   */
  public void openRecords()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("EveryThing", true );
    
      if (recordStore.getNumRecords( ) > 37) 
      {
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore("EveryThing");
        recordStore =RecordStore.openRecordStore("EveryThing", true );
      }
      if (recordStore.getNumRecords( ) == 37)
        storeFull = true;
    }
    catch (Exception e)
    {
      storeFull = true;
    }
    statusText = "";
  }

  /**
   * Adds the next record during the splash. Only ids 1, 33, 34 and 36 build a new buffer and the
   * others reuse the last one, so 1 to 32 except 33, plus 34 and 35, get empty five-entry tables,
   * 33 a one-byte placeholder, and 36 and 37 16-entry tables. Any error stops the filling by
   * marking the store full.
   */
  public void writeRecord()
  {    
    if (storeFull) return;    
    if ((recordIndex == 1) || (recordIndex == 34))    
      recordBuffer = createEmptyRecord(1);
    else if (recordIndex == 33)
    {
      recordBuffer =new byte[1];
      recordBuffer[0] =0;
    }
    else if (recordIndex == 36)
      recordBuffer = createEmptyRecord(36);  
    try {
      recordStore.addRecord(recordBuffer, 0, recordBuffer.length); // goes in store;
      if (recordStore.getNumRecords( ) == 37)
        storeFull =true;
      statusText =statusText+ "." ;
    }
    catch(Exception e)
    {
      storeFull =true;
    }
    recordIndex++;    
  }

  /**
   * Acts only in a race and only once: stamps the pause time and saves the car's clocks and the
   * shown time for resumeGame.
   */
  public void suspendGame()
  {
    if(paused) return;
    if(inMenu)
      return;
    
    paused =true;
    
    pauseTime =System.currentTimeMillis( );
    
    stopSounds();
    
    savedCarTime = Car.startTime;
    
    savedLapMark =Car.lastLapMark;
    
    savedLapTime = lapTime;
  }

  /**
   * In a race after the lights, the car's start and lap marks move forward by the pause length: a
   * start of 10000 paused from 15000 to 18000 becomes 13000, so 5000 ms still show as elapsed. In
   * the menu sound 4 restarts. A run() is queued either way.
   */
  public void resumeGame()
  { 
    paused =false;
    if ( !inMenu)
    {   
      if ( !introPlaying)
      {
        // shift the car timers by the paused time;
        pausedDuration =System.currentTimeMillis( ) -pauseTime;
        Car.startTime =savedCarTime +pausedDuration;
        Car.lastLapMark =savedLapMark +pausedDuration;
        Car.currentTime =System.currentTimeMillis( );
        Car.lastUpdate =System.currentTimeMillis();
        pauseTime =0L;
      }
    }
    else
    	playSound((byte)4);
    
    display.callSerially(this);
  }

  /**
   * hiddenFlag stops repeat calls; the game stops running and pauses as with -6.
   */
  public void hideNotify()
  {
    if (hiddenFlag) return;
    
    running =false;
    
    suspendGame();
    
    wasHidden =true;
    hiddenFlag = true;
  }

  /**
   * Acts only after a hide: running is set again and the loop restarted with run(), and in the
   * menu sound 4 restarts after 400 ms.
   */
  public void showNotify()
  {
    if (wasHidden == false) return;
    
    running = true;
    
    if(inMenu)
    {
      try
      { Thread.sleep(400L); }
      catch(Exception ignored) { }
      playSound((byte)4);
    }
    
    wasHidden =false;
    
    hiddenFlag = false;
    
    run();
  }
}
