package app.signal.meter.ui.model;

/**
 * One service of a list, with the title of its current event as description.
 */
public class EventItem {
    public String name;
    public String description;
    public String reference;
}
