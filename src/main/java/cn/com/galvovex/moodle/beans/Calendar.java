/*
 * Holds a list of CalendarResult events behind a getter and setter; the list is stored as given
 * and is null until set.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.CalendarResult;

import java.util.List;

public class Calendar {
    private List<CalendarResult> events;

    public List<CalendarResult> getEvents() {
        return events;
    }

    public void setEvents(List<CalendarResult> events) {
        this.events = events;
    }
}
