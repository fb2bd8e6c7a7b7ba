package app.signal.meter.ui.model;

/**
 * One row of the profiles table: how to reach a receiver.
 */
public class Profile {
    public int id;
    public String name;
    public String ipAddress;
    public String portNumber;
    public boolean useHttps;
    public boolean useLogin;
    public String username;
    public String password;
    public boolean selected;
}
