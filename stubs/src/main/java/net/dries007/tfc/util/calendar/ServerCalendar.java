// Stand-in for TerraFirmaCraft 1.21: the server's calendar, one calendar tick per server tick.
package net.dries007.tfc.util.calendar;

public class ServerCalendar implements ICalendar {
    private long calendarTicks;

    public void onServerTick() {
        calendarTicks++;
    }

    @Override
    public long getCalendarTicks() {
        return calendarTicks;
    }
}
