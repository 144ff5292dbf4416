// Stand-in for TerraFirmaCraft 1.21: a calendar.
package net.dries007.tfc.util.calendar;

public interface ICalendar {
    long getCalendarTicks();
}
