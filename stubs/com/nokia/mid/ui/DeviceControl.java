// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves:
// the device's backlight, which an emulator does not have.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void setLights(int light, int level) {}
}
