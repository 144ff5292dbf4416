// Stand-in for TerraFirmaCraft 1.21: the calendars; the stand-in client reads the server's, as in single player.
package net.dries007.tfc.util.calendar;

import net.minecraft.world.level.LevelReader;

public final class Calendars {
    public static final ServerCalendar SERVER = new ServerCalendar();

    private Calendars() {
    }

    public static ICalendar get(LevelReader level) {
        return SERVER;
    }
}
