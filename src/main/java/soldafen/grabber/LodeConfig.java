package soldafen.grabber;

import java.util.prefs.Preferences;

/**
 * One shared instance per process. The constructor loads the stored preferences, so a field keeps
 * its default only when no preference exists for it.
 */
public final class LodeConfig {

    private static LodeConfig instance = null; //singleton pattern

    // defaults, overridden by the stored user preferences
    private String username  = "user@server.example"; // the user associated with this screenshot grabber
    private String password  = "CHANGE_ME"; // the password asscoiated with this lode server
    private String pin = "1234"; // pin sent with screenshot requests
    private String machineIdentifier = "4862473"; // identifies the lecture machine to pick
    private String ip = "server.example"; // server IP
    private String port = "8080"; // server port
    private String baseURL; //ip and port
    private int x = 0; //GUI
    private int y = 0; //GUI
    
    private Preferences prefs=null;

    
    private LodeConfig() {
        readPrefs();
    }

    public static LodeConfig getInstance() {
        if (instance == null) {
            instance = new LodeConfig();
        }
        return instance;
    }
    
    /**
     * Each stored key overrides the current field value. setBaseURL must run after ip and port are
     * read, or baseURL would be built from the defaults.
     */
    public void readPrefs() {
        prefs = Preferences.userRoot().node(this.getClass().getName());

        username   = prefs.get("username", username);
        password   = prefs.get("password", password);
        pin        = prefs.get("pin", pin);
        machineIdentifier = prefs.get("machineIdentifier", machineIdentifier);
        ip         = prefs.get("ip", ip);
        port       = prefs.get("port", port);
        setBaseURL();
        x          = prefs.getInt("x", x);
        y          = prefs.getInt("y", y);
    }

    public void discoverMachineIdentifier() {
    }

    public void setBaseURL() {
        baseURL = "http://" + ip + ":" + port;
    }
    
    public String getIp () {
        return ip;
    }
    public String getPort () {
        return port;
    }
    public String getBaseURL () {
        return baseURL;
    }
    public String getUsername () {
        return username;
    }
    public String getPassword () {
        return password;
    }
    public String getPin() {
        return pin;
    }
    public String getMachineIdentifier() {
        return machineIdentifier;
    }
    
    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
    
    /**
     * Writes only to the preference store. The in-memory x and y stay as read until readPrefs runs
     * again.
     */
    public void update(String id, int newValue) {
        prefs.putInt(id, newValue);
    }
    
}
