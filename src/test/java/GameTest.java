import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest
{
  @Test
  public void startFillsTheStoreAndShowsTheMainMenu() throws Exception
  {
    Game.start(null);
    assertEquals(Boolean.TRUE, Game.get("RaceCanvas", "storeFull"));
    assertEquals("Quick race", ((String[]) Game.get("RaceCanvas", "strings"))[16]);
    assertArrayEquals((byte[]) Game.get("RaceCanvas", "mainMenu"), (byte[]) Game.get("RaceCanvas", "currentMenu"));
  }
}
