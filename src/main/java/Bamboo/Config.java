/*
 * Fixed locations for the kiosk: data folders, the settings file and the H2 database, all relative
 * to the working directory.
 */
package Bamboo;

public class Config {

    // Kiosk data folders, relative to the working directory
    public static final String KIOSK_FOLDER = "kiosk/";
    public static final String KIOSK_PACKAGES_FOLDER = "kiosk/packages";
    public static final String KIOSK_ALACART_FOLDER = "kiosk/alacart";
    public static final String KIOSK_PRODUCTS_FOLDER = "kiosk/products";
    public static final String KIOSK_SCREENSAVERS = "kiosk/screensavers";
    /**
     * This path and KIOSK_FOLDER end with a slash, so a file name can be appended directly.
     */
    public static final String KIOSK_CART = "kiosk/cart/";
    public static final String DEFAULT_PRINTS_FOLDER = "kiosk/prints";
    public static final String DEFAULT_FULFILLMENT_FOLDER = "kiosk/fulfillment";

    // Settings file and registrations database
    public static final String SETTINGS_FILE = "kiosk.properties";
    /**
     * AUTO_SERVER=TRUE lets other processes open the same H2 file while one holds it.
     */
    public static final String DATABASE_URL = "jdbc:h2:./kiosk/kiosk;AUTO_SERVER=TRUE";
}
