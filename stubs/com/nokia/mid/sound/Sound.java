// Stand-in for the phone's own Nokia UI API class (no registry serves it). A speaker is a
// device: this one makes no sound.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;	// tone sequence (OTT) format;

  public Sound(byte[] data, int type)
  {
  }

  public void play(int loop)
  {
  }

  public void stop()
  {
  }
}
