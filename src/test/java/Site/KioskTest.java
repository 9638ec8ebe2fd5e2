/*
 * Starts one SiteWorker on a loopback port and drives the kiosk routes with real HTTP requests,
 * checking page bodies, headers, status codes and the files the routes leave behind. Before any
 * test, startKiosk lays out photos in today's folder and in an older folder, a screensaver, three
 * catalog XML files and one registration row, and every test shares that fixture and the single
 * server. Before each test the settings file is rewritten with no extras and the cart, prints and
 * fulfilment folders are emptied, so a test can switch settings through prefs and count files from
 * zero. The static helpers at the end build requests against base, put the standard package or mug
 * in the cart, and write files together with their parent folders.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
Each kiosk job through a SiteWorker on a loopback port, on photos, catalog and settings made in the scratch folder.
*/
class KioskTest {

    /**
     * Computed once, so the folder the photos are written to and the paths the assertions expect
     * always use the same value.
     */
    static final String TODAY = CFile.currentDateFolder();
    static final String CART = Config.KIOSK_CART + "127.0.0.1";
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set only in startKiosk after the server has bound, and get prepends it, so no request can be
     * made before startKiosk has run.
     */
    static String base;

    @BeforeAll
    static void startKiosk() throws Exception {
        write("photos/" + TODAY + "/ABC_1.jpg", "photo one");
        write("photos/" + TODAY + "/ABC_2.jpg", "photo two");
        // Placed outside today's folder so the search test can show that older folders are
        // searched unless searchtoday is set.
        write("photos/2026-01-01/OLD_1.jpg", "old photo");
        // Its code REGX is reached only through the registration row inserted below, not by
        // searching the code itself.
        write("photos/" + TODAY + "/REGX_1.jpg", "registered photo");
        write(Config.KIOSK_SCREENSAVERS + "/attract.png", "screen");
        // PKG1 has two slots, PRT5X7 and PRT4X6, which the select test counts as two kioskitem
        // entries and addPackage fills with the two ABC photos.
        write(Config.KIOSK_PACKAGES_FOLDER + "/p1.xml", catalog("PKG1", "Photo Package", "19.99", "<data><printid>1</printid><code>PRT5X7</code><name>5x7 Print</name><quantity>1</quantity></data>"
                + "<data><printid>2</printid><code>PRT4X6</code><name>4x6 Print</name><quantity>1</quantity></data>"));
        write(Config.KIOSK_ALACART_FOLDER + "/a1.xml", catalog("AC8X10", "8x10 Print", "9.99", "<data><printid>1</printid><code>PRT8X10</code><name>8x10 Print</name><quantity>1</quantity></data>"));
        write(Config.KIOSK_PRODUCTS_FOLDER + "/m1.xml", catalog("MUG", "Photo Mug", "14.99", "<data><printid>1</printid><code>MUG11</code><name>11 oz Mug</name><quantity>1</quantity></data>"));
        CDatabase.searchId("nobody"); // creates the table
        // MERGE with KEY(code) inserts or replaces, so a database left over from an earlier run
        // does not fail on a duplicate REGX row.
        try (Connection conn = DriverManager.getConnection(Config.DATABASE_URL);
             PreparedStatement ps = conn.prepareStatement("MERGE INTO registrations KEY(code) VALUES(?, ?)")) {
            ps.setString(1, "REGX");
            ps.setString(2, "jones");
            ps.execute();
        }
        // Port 0 lets the system pick a free port; the port actually bound is read back from the
        // returned address to build base.
        InetSocketAddress address = (InetSocketAddress) SiteWorker.start(new InetSocketAddress("127.0.0.1", 0));
        base = "http://127.0.0.1:" + address.getPort();
    }

    @BeforeEach
    void emptyCartAndOrders() throws IOException {
        // Resets settings to the base lines only, undoing any salestax, printreceipt, searchtoday
        // or manualcode a previous test set.
        prefs("");
        for (String folder : new String[]{CART, Config.DEFAULT_PRINTS_FOLDER, Config.DEFAULT_FULFILLMENT_FOLDER}) CFile.deleteFolderContents(folder);
    }

    @Test
    void attractScreenShowsAScreensaverAndEmptiesTheCart() throws Exception {
        addPackage();
        // The attract page is loaded after filling the cart, so the following count shows that
        // showing it also clears the cart.
        assertTrue(get("/kiosk2/").body().contains("/images/kioskscreensaver/?path=attract.png"));
        assertEquals(0, cartFiles().length);
    }

    @Test
    void startKeepsThePriorCodes() throws Exception {
        String page = get("/kiosk2/start/?priorsearch=ABC,OLD").body();
        assertTrue(page.contains("name=\"priorsearch\" value=\"ABC,OLD\""));
        assertTrue(page.contains("Current Code(s): ABC,OLD"));
    }

    @Test
    void searchFindsTodaysPhotosOlderOnesAndRegisteredIds() throws Exception {
        // The lower-case search matches the upper-case ABC files, and the result links carry the
        // date folder with the slash encoded as %2F.
        String page = get("/kiosk2/search/?search=abc&priorsearch=").body();
        assertTrue(page.contains("filename=" + TODAY + "%2FABC_1.jpg") && page.contains("ABC_2.jpg"));
        assertFalse(page.contains("OLD_1.jpg"));
        assertTrue(get("/kiosk2/search/?search=old").body().contains("filename=2026-01-01%2FOLD_1.jpg"));
        assertTrue(get("/kiosk2/search/?search=jones").body().contains("REGX_1.jpg"));
        // The new code is appended to the prior one as typed, giving codes ABC,old with the comma
        // encoded as %2C.
        assertTrue(get("/kiosk2/search/?search=old&priorsearch=ABC").body().contains("/kiosk2/order/?codes=ABC%2Cold"));
        // Both a code of one encoded space and a request with no search parameter end in the empty
        // result.
        assertTrue(get("/kiosk2/search/?search=%20").body().contains("No Images Found!"));
        assertTrue(get("/kiosk2/search/").body().contains("No Images Found!"));
        prefs("searchtoday=true");
        assertTrue(get("/kiosk2/search/?search=old").body().contains("No Images Found!"));
    }

    @Test
    void orderListsPackagesAlaCarteAndProductsWithPrices() throws Exception {
        String page = get("/kiosk2/order/?codes=ABC").body();
        assertTrue(page.contains("Photo Package") && page.contains("$19.99") && page.contains("/kiosk2/select/?codes=ABC&pcode=PKG1"));
        assertTrue(page.contains("8x10 Print $9.99") && page.contains("/kiosk2/select/?codes=ABC&pcode=AC8X10&ac=y"));
        assertTrue(page.contains("Photo Mug $14.99") && page.contains("/kiosk2/addProductToCart/?codes=ABC&pcode=MUG"));
    }

    @Test
    void selectShowsThePackageSlotsAndPhotos() throws Exception {
        String page = get("/kiosk2/select/?codes=ABC&pcode=PKG1").body();
        // Splitting on the marker yields one more piece than there are markers, so length minus
        // one counts the kioskitem entries: two for PKG1.
        assertEquals(2, page.split("class=\"kioskitem\"").length - 1);
        assertTrue(page.contains("plucode=\"PRT4X6\"") && page.contains("ABC_1.jpg") && page.contains("ABC_2.jpg"));
        String alacart = get("/kiosk2/select/?codes=ABC&pcode=AC8X10&ac=y").body();
        assertTrue(alacart.contains("plucode=\"PRT8X10\"") && alacart.contains("kioskaddtocart2('ABC','AC8X10','y')"));
        String unknown = get("/kiosk2/select/?codes=ABC&pcode=NOPE").body();
        assertTrue(unknown.contains("Error Finding Package!"));
        assertFalse(unknown.contains("kioskitem"));
    }

    @Test
    void addToCartSavesThePackageAndShowsTaxAndTotal() throws Exception {
        // With 10 percent tax on 19.99 the page shows tax $2.00 (1.999 rounded) and total $21.99,
        // that is 19.99 plus 2.00.
        prefs("salestax=10");
        String page = addPackage().body();
        String entry = Files.readString(cartFiles()[0].toPath());
        assertTrue(entry.contains("<imagepath>" + TODAY + "/ABC_2.jpg</imagepath>") && entry.contains("<imgcode>ABC</imgcode>"));
        assertTrue(page.contains("Photo Package") && page.contains("4x6 Print"));
        assertTrue(page.contains("Tax (10%):</div><div class='kioskCartPrice'>$2.00"));
        assertTrue(page.contains("Total:</div><div class='kioskCartPrice'>$21.99"));
    }

    @Test
    void addProductToCartSavesAnItemWithoutPhoto() throws Exception {
        // An unknown product code shows the same error text as select and leaves the cart folder
        // empty.
        assertTrue(get("/kiosk2/addProductToCart/?codes=ABC&pcode=NOPE").body().contains("Error Finding Package!"));
        assertEquals(0, cartFiles().length);
        assertTrue(addProduct().body().contains("window.location='/kiosk2/cart/?codes=ABC'"));
        String entry = Files.readString(cartFiles()[0].toPath());
        assertTrue(entry.contains("<title>Photo Mug</title>") && !entry.contains("imagepath"));
    }

    @Test
    void cartHomeAndDeleteCart() throws Exception {
        addProduct();
        assertTrue(get("/kiosk2/cart/?codes=ABC").body().contains("11 oz Mug"));
        // This route is requested without the trailing slash the other routes use.
        assertTrue(get("/kiosk2/deleteCart?codes=ABC").body().contains("window.location='/kiosk2/order/?codes=ABC'"));
        assertEquals(0, cartFiles().length);
        assertTrue(get("/kiosk2/cart/?codes=ABC").body().contains("Cart is Empty"));
        addProduct();
        // Home clears the cart and sends the kiosk back to the attract screen.
        assertTrue(get("/kiosk2/home/").body().contains("window.location='/kiosk2/'"));
        assertEquals(0, cartFiles().length);
    }

    @Test
    void receiptIsShownBeforeCheckoutWhenPrintReceiptIsOn() throws Exception {
        addPackage();
        prefs("printreceipt=true");
        HttpResponse<String> receipt = get("/kiosk2/receipt/?codes=ABC");
        // With printreceipt on, the receipt carries a print header and a Refresh to checkout, and
        // the cart is kept for that checkout; with it off the thank-you page is shown and the cart
        // is emptied.
        assertEquals("Receipt", receipt.headers().firstValue("PhotoTouch-Plus-Print").orElse(""));
        assertTrue(receipt.headers().firstValue("Refresh").orElse("").endsWith("/kiosk2/checkout/?codes=ABC"));
        assertTrue(receipt.body().contains("Order Number: ABC") && receipt.body().contains("$19.99"));
        assertEquals(1, cartFiles().length);
        prefs("printreceipt=false");
        assertTrue(get("/kiosk2/receipt/?codes=ABC").body().contains("ThankYou_box.png"));
        assertEquals(0, cartFiles().length);
    }

    @Test
    void checkoutWritesPrintAndFulfilmentFilesAndEmptiesTheCart() throws Exception {
        addPackage();
        addProduct();
        assertTrue(get("/kiosk2/checkout/?codes=ABC").body().contains("Order Number: ABC"));
        File[] prints = new File(Config.DEFAULT_PRINTS_FOLDER).listFiles();
        // The package's two slots give two files in the prints folder while the mug goes to the
        // fulfilment folder; since prints[0] may be either file, each must carry the code and the
        // full image list.
        assertEquals(2, prints.length);
        String print = Files.readString(prints[0].toPath());
        assertTrue(print.contains("<imgcode>ABC</imgcode>"));
        assertTrue(print.contains("<allimages><image>" + TODAY + "/ABC_1.jpg</image><image>" + TODAY + "/ABC_2.jpg</image></allimages>"));
        File[] fulfilment = new File(Config.DEFAULT_FULFILLMENT_FOLDER).listFiles();
        assertTrue(Files.readString(fulfilment[0].toPath()).contains("<code>MUG11</code>"));
        assertEquals(0, cartFiles().length);
    }

    @Test
    void scanAndScanReturn() throws Exception {
        // The scan page tells the client where to return the scanned value, with [code] as the
        // place for it.
        assertEquals("/kiosk2/scanreturn/?d=[code]", get("/kiosk2/scan/").headers().firstValue("Scan-Return").orElse(""));
        assertEquals(200, get("/kiosk2/scanreturn/?d=x").statusCode());
        prefs("manualcode=true");
        // With manualcode on, d is read as JSON: an object with an id succeeds and plain text
        // gives 500, while with it off even x gives 200.
        assertEquals(200, get("/kiosk2/scanreturn/?d=" + URLEncoder.encode("{\"id\":\"ABC\"}", StandardCharsets.UTF_8)).statusCode());
        assertEquals(500, get("/kiosk2/scanreturn/?d=notjson").statusCode());
    }

    @Test
    void photoRouteServesThePhotosBytes() throws Exception {
        // The filename query names the photo below the photos search folder, and its bytes come
        // back unchanged with the jpeg type.
        HttpResponse<byte[]> photo = client.send(HttpRequest.newBuilder(URI.create(base + "/images/image/ABC_1.jpg?filename=" + TODAY + "%2FABC_1.jpg")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", photo.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals("photo one".getBytes(StandardCharsets.UTF_8), photo.body());
        assertEquals(404, get("/images/image/x.jpg?filename=missing.jpg").statusCode());
    }

    @Test
    void aPhotoMarkedThroughTheMarkRouteIsListedFirstOnTheSelectScreen() throws Exception {
        // Marking ABC_2 moves it ahead of ABC_1 on the select page; unmarking it below restores
        // name order.
        String mark = "/mark/?path=" + TODAY + "%2FABC_2.jpg&marked=";
        assertEquals(200, get(mark + "true").statusCode());
        String page = get("/kiosk2/select/?codes=ABC&pcode=PKG1").body();
        assertTrue(page.indexOf("ABC_2.jpg") < page.indexOf("ABC_1.jpg"));
        get(mark + "false");
        // The unmark request's status is not checked; this reload shows whether it took effect.
        page = get("/kiosk2/select/?codes=ABC&pcode=PKG1").body();
        assertTrue(page.indexOf("ABC_1.jpg") < page.indexOf("ABC_2.jpg"));
    }

    static HttpResponse<String> addPackage() throws Exception {
        // Slots are separated by semicolons and each holds code, image URL and name separated by
        // commas; the whole string is URL-encoded because it holds commas, slashes, ? and %.
        String items = "PRT5X7,/images/image/ABC_1.jpg?filename=" + TODAY + "%2FABC_1.jpg,5x7 Print;PRT4X6,/images/image/ABC_2.jpg?filename=" + TODAY + "%2FABC_2.jpg,4x6 Print";
        return get("/kiosk2/addtocart/?codes=ABC&pcode=PKG1&ac=n&items=" + URLEncoder.encode(items, StandardCharsets.UTF_8));
    }

    static HttpResponse<String> addProduct() throws Exception {
        return get("/kiosk2/addProductToCart/?codes=ABC&pcode=MUG&ac=y");
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static File[] cartFiles() {
        File[] files = new File(CART).listFiles();
        // listFiles gives null while the cart folder does not exist, which is mapped to an empty
        // array so counts read zero.
        return files == null ? new File[0] : files;
    }

    static void prefs(String extra) throws IOException {
        // searchfolder points search at the photos folder written in startKiosk; the extra setting
        // goes on its own line, and an empty one adds only a blank line.
        write(Config.SETTINGS_FILE, "searchfolder=photos\ntimeout=0\n" + extra + "\n");
    }

    static String catalog(String code, String title, String price, String items) {
        // Builds one catalog package; id and icon are the same for every catalog, only code,
        // title, price and slot list differ.
        return "<package><id>1</id><code>" + code + "</code><title>" + title + "</title><price>" + price + "</price><icon>i.png</icon><items>" + items + "</items></package>";
    }

    static void write(String path, String text) throws IOException {
        Path file = Paths.get(path);
        // A bare file name has no parent, so the current folder stands in; createDirectories also
        // succeeds when the folder already exists.
        Files.createDirectories(file.getParent() == null ? Paths.get(".") : file.getParent());
        Files.writeString(file, text);
    }
}
