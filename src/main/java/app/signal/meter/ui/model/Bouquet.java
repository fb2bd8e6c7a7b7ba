package app.signal.meter.ui.model;

/**
 * One bouquet, provider or satellite of the receiver: its name and service reference.
 */
public class Bouquet {
    public String name;
    public String reference;
}
