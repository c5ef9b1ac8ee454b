import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the strings and sounds, then shows the game screen.
 */
public class MainMidlet
  extends MIDlet
{
  private RaceCanvas canvas = null;					// game screen;

  protected void startApp()
  {
    if (canvas != null)
    {
      canvas.resume();
      return;
    }
    try
    {
      RaceCanvas.loadStrings();
      RaceCanvas.loadSounds();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    canvas =new RaceCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
    canvas.suspendGame();							// a race pauses as with the left soft key;
    canvas.pauseGame();
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void exitGame()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
