/*
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator lacks: the phone's backlight.
 * It keeps the level it was given.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    static int lightLevel = 100;

    public static void setLights(int num, int level)
    {
        lightLevel = level;
    }
}
