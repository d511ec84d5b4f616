// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves:
// the phone's tone player. It makes no sound; it keeps whether it is playing (state 0) or
// stopped (state 1).
package com.nokia.mid.sound;

public class Sound
{
  private int state = 1;

  public Sound(byte[] data, int type) {}

  public void play(int loops)
  {
    state = 0;
  }

  public void stop()
  {
    state = 1;
  }

  public int getState()
  {
    return state;
  }
}
