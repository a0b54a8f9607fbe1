/*
 * Holds the selected event's oid in one static field shared by the whole process; null means no
 * event is selected.
 */
package com.pelnenix.bearing.client.model;

public class Event
{
    private static String selectedEventOid;

    public static String getSelectedEventOid()
    {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid)
    {
        selectedEventOid = eventOid;
    }
}
