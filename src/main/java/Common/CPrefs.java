package Common;

import Bamboo.Config;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class CPrefs {

    /*
    Returns a setting from the settings file, read on each call, or "Not Set!" when it is absent.
    */
    public static String getStringPref(String key) {
        Properties prefs = new Properties();
        try (Reader reader = new FileReader(Config.SETTINGS_FILE)) {
            prefs.load(reader);
        } catch (IOException ex) {
            CLog.log("Cannot read " + Config.SETTINGS_FILE + ": " + ex.getMessage());
        }
        return prefs.getProperty(key, "Not Set!").trim();
    }

    /*
    Returns true when the setting is "true".
    */
    public static boolean getBooleanPref(String key) {
        return Boolean.parseBoolean(getStringPref(key));
    }
}
