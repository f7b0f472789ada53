/*
 * Parses JSON text with the javax.json API to pull out single string fields or array elements, and
 * dumps a document's keys and scalar values to standard output. The methods keep no state, and
 * each string-taking method builds its own reader or parser over a StringReader.
 */
package soldafen.grabber.util;

import java.io.StringReader;
import java.math.BigDecimal;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParser;

public class JsonUtils {

    /**
     * Null input returns null; any other text must be a JSON object, which is echoed whole to
     * standard error before the lookup. getString throws, rather than returning null, when the key
     * is absent or its value is not a string.
     */
    public static String getElementFromJson(String jsonString, String key) {
        if (jsonString == null) {
            return null;
        }
        JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
        JsonObject jsonObj = jsonReader.readObject();
        System.err.println(jsonObj);
        if(jsonObj == null)
        {
            return null;
        }
        return jsonObj.getString(key);
    }

    public static String getElementFromJson(JsonObject jsonObj, String key) {
        return jsonObj.getString(key);
    }


    /**
     * The index is zero-based and must address an object element, e.g. index 1 of
     * [{"a":1},{"b":2}] yields {"b":2}.
     */
    public static JsonObject getElementFromJsonArray(String jsonString, int index) {
        JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
        JsonArray jsonArray = jsonReader.readArray();

        return jsonArray.getJsonObject(index);
    }

    public static void printJson(String response) {

        JsonParser parser = javax.json.Json.createParser(new StringReader(response));

        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            String key = null;
            // Only keys and scalar values print; null values and array or object boundaries match
            // no case, so nesting shows only as a key line with nothing under it.
            switch (event) {
                case KEY_NAME:
                    key = parser.getString();
                    System.out.println(key + " :");
                    break;

                case VALUE_STRING:
                    String string = parser.getString();
                    System.out.println("     " + string);
                    break;

                case VALUE_NUMBER:
                    BigDecimal number = parser.getBigDecimal();
                    System.out.println("     " + number);
                    break;

                case VALUE_TRUE:
                    System.out.println("     true");
                    break;
                case VALUE_FALSE:
                    System.out.println("     false");
                    break;

            }
        }
    }
}
