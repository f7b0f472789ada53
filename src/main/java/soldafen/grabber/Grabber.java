/*
 * Talks to the lecture server over HTTP in three steps that share state through fields: login
 * posts the configured email and password as JSON and keeps the returned token,
 * identifyActiveLecture lists live lectures with that token and stores the uuid of the one whose
 * machine identifier matches the configured one, and copyScreenshot fetches that lecture's
 * screenshot with token and pin, decodes it, puts it on the clipboard and keeps it for getImage.
 * Calls must come in that order, since each step uses what the previous one stored. Server
 * settings are copied from the LodeConfig singleton once, in the constructor.
 */
package soldafen.grabber;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import soldafen.grabber.util.ClipboardCopier;
import soldafen.grabber.util.ImageDecoder;
import soldafen.grabber.util.JsonUtils;
import soldafen.grabber.util.NetworkUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * That's the core of the JAva screenshot grabber
 */
public final class Grabber {

    /**
     * Holds the last successfully decoded screenshot; stays null until copyScreenshot first
     * succeeds and is not cleared by a failed grab.
     */
    private BufferedImage image = null; // temporay storage for thumbnail
    public LodeConfig       config   = null; // lode config, just a reference
    /**
     * Set by login and sent as a Bearer Authorization header by both GET requests.
     */
    public String token      = null; // one token, access authorization for JWT fw
    public String ip         = null; // one ip address, where dat server resides
    /**
     * Set by identifyActiveLecture: reset to null when no lectures come back, but left at its old
     * value when lectures exist and none matches.
     */
    private String lectureID  = null; // one ID, which lode lecture is activated
    private String username   = null; // the username  of the logged-in lode user
    private String password   = null; // the password  of the logged-in lode user
    private String baseURL    = null; // baseURL being server ip address plus port
    private String pin        = null; // pin sent with screenshot requests
    private String machineIdentifier = null; // identifies the lecture machine to pick

    /**
     * Values are read once here, so preference changes made after construction do not reach this
     * instance.
     */
    public Grabber() {
        config   = LodeConfig.getInstance();

        username = config.getUsername();
        password = config.getPassword();
        baseURL  = config.getBaseURL();
        ip       = config.getIp();
        pin      = config.getPin();
        machineIdentifier= config.getMachineIdentifier();
    }

    public final BufferedImage getImage() {
        return image;
    }

    /**
     * Posts {"email":..., "password":...} to /api/user/login; returns false when the request
     * throws or yields null, otherwise returns true whatever the "token" lookup yields.
     */
    public final boolean login() {
        String url = baseURL + "/api/user/login";
        String response = null;

        JsonObject jsonObj = Json.createObjectBuilder()
                .add("email", username)
                .add("password", password)
                .build();
        
        String jsonString = jsonObj.toString();
        Header[] headers = {
            new BasicHeader("Accept",       "application/json"),
            new BasicHeader("Content-type", "application/json")
        };
        
        try {
            response = NetworkUtils.sendPost(url, jsonString, headers);
        } catch (Exception ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        if (response == null)
            return false;
        // extract JWT from the JSON response
        token = JsonUtils.getElementFromJson(response, "token");
        System.out.println("token received");
        return true;
    }

/**
 * Needs a token from login; compares each live lecture's _id.machineIdentifier with the configured
 * identifier and stops at the first match.
 */
public final boolean identifyActiveLecture() {
    
    ArrayList<JsonValue>lectures = getLectures(true);
    if (lectures.isEmpty()) {
        System.err.println("No lectures are available");
        System.err.flush();
        lectureID = null;
        return false;
    } else {
        for (JsonValue l: lectures) {
            JsonObject lecture = (JsonObject) l;
            JsonObject _id = lecture.getJsonObject("_id");
            // The JSON number is compared as text against the configured string, so a number 42
            // matches "42" but not " 42".
            String machine = _id.getJsonNumber("machineIdentifier").toString();
            System.out.println("machineID is " + machine);
            if (machine.equals(machineIdentifier)) {
                lectureID = JsonUtils.getElementFromJson(lecture, "uuid");
                return true;
            }
        }
    }
    return false;
}

    /**
     * Exceptions are logged and, like a null response, give an empty list, which the caller
     * reports as no lectures; a non-null body must be a JSON array.
     */
    private ArrayList<JsonValue> getLectures(boolean active) {
        String url = baseURL + "/api/lecture?live=" + active;
        String response = null;
        
        Header[] headers = {
            new BasicHeader("Authorization", "Bearer " + token)
        };
        try {
            response = NetworkUtils.sendGet(url, headers);
        } catch (Exception ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (response == null)
            return new ArrayList<JsonValue>();
        
        JsonReader jsonReader = Json.createReader(new StringReader(response));
        JsonArray jsonArray = jsonReader.readArray();
        ArrayList<JsonValue>lectures = new ArrayList<JsonValue>();
        for (JsonValue jsonValue : jsonArray) {
            lectures.add(jsonValue);
            System.out.println(jsonValue);
        }
        System.out.println(lectures.size() + " lectures found");
        return lectures;
    }

/**
 * Uses the lectureID and token stored by the earlier steps; the image field is only replaced when
 * the request succeeds.
 */
public final boolean copyScreenshot() {
    JsonObject screenshotJO = getScreenShotAsJsonObject(lectureID, token);
    boolean success = screenshotJO != null;
    if (success) {
            // The object must contain the string fields img, timestamp and fileName.
            String image64 = screenshotJO.getString("img");
            String timestamp = screenshotJO.getString("timestamp");
            String fileName = screenshotJO.getString("fileName");
            System.out.println(fileName);
            System.out.println(timestamp);
            BufferedImage screenshot = ImageDecoder.decodeToImage(image64);
            ClipboardCopier.copyImageToClipboard(screenshot);
            
            image = screenshot;
    }
    return success;
    }

    /**
     * Returns null on a thrown request, a null response or a body that is not a JSON object, so
     * the caller treats all three as one failure.
     */
    private JsonObject getScreenShotAsJsonObject(String lectureID, String token) {
        
        String url = baseURL + "/api/lecture/" + lectureID + "/screenshot";
        String response = null;

        Header[] headers = {
            new BasicHeader("Authorization", "Bearer " + token),
            new BasicHeader("pin", pin)
        };
        try {
            response = NetworkUtils.sendGet(url, headers);
        } catch (Exception ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        if (response == null)
            return null;
        
        JsonReader jsonReader = Json.createReader(new StringReader(response));
        JsonObject jsonObj = null;
        try {
            jsonObj = jsonReader.readObject();
        } catch (JsonParsingException ex) {
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * FileWriter replaces the file's contents; an IOException is logged and not passed on.
     */
    private void writeStringToFile(String s, String filePath) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filePath));
            out.write(s);
            out.flush();
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(Grabber.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
