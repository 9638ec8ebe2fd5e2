/*
 * Checks three paths: a cart package written to XML and read back, the code search over a photo
 * folder tree, and id lookups in the registrations table. The tests write files under "search" in
 * the working directory and a row into the kiosk database. Running again overwrites the same files
 * and merges the same row, so reruns give the same results.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Bamboo.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

class CommonTest {

    @Test
    void cartEntryReadsBackWithTitlePriceItemsAndImages() {
        TEPKioskPackage tkp = new TEPKioskPackage();
        tkp.id = "PKG1";
        tkp.code = "P1";
        // The ampersand checks that XML escaping survives the round trip.
        tkp.title = "Prints & more";
        tkp.price = 12.5;
        tkp.imgcode = "ABC";
        // searchBase is prefixed to each image name in the allimages list, which the image
        // assertion at the end reads back.
        tkp.searchBase = "2026-12-16/";
        tkp.images.addElement("ABC_1.jpg");
        tkp.items.addElement(item("ITM1", "4x6 Print", "2026-12-16/ABC_1.jpg"));
        tkp.items.addElement(item("ITM2", "Mug", null));
        String xml = CXml.generateKioskPackagetXML(tkp, "127.0.0.1");

        TEPKioskPackage back = CXml.parseKioskPackageXML(xml);
        assertEquals("Prints & more", back.title);
        assertEquals(12.5, back.price);
        assertEquals(2, back.items.size());
        assertEquals("4x6 Print", back.items.get(0).name);
        assertEquals("2026-12-16/ABC_1.jpg", back.items.get(0).imgpath);
        assertNull(back.items.get(1).imgpath); // no photo: no imagepath element
        // The second data element is cut out as its own text and then searched. The result is null
        // because no imagepath element is written when imgpath is null.
        assertNull(CXml.parseXMLNode(CXml.parseXMLNode(xml, "data", 1), "imagepath", 0));
        assertEquals("2026-12-16/ABC_1.jpg", CXml.parseXMLString(xml, "image", 0));
    }

    @Test
    void searchFolderFindsCodesInFileNamesUnderDateFolders() throws IOException {
        for (String name : new String[]{"2026-12-15/abc_1.JPG", "2026-12-16/ABC_2.jpg", "2026-12-16/clip_abc.mp4",
                "2026-12-16/clip_abc.mp4.jpg", "2026-12-16/XYZ_1.png", "2026-12-16/abc_notes.txt"}) {
            Path file = Paths.get("search", name);
            Files.createDirectories(file.getParent());
            Files.write(file, new byte[]{1});
        }
        // abc_1.JPG matches despite its case, and the .mp4.jpg poster is skipped. XYZ_1.png holds
        // no code, and the .txt file is not media, so the result is three sorted paths.
        assertEquals(List.of("2026-12-15/abc_1.JPG", "2026-12-16/ABC_2.jpg", "2026-12-16/clip_abc.mp4"), list(CFile.searchFolder("search", "abc")));
        // A trailing slash on the root still gives relative paths. Codes are trimmed and
        // lowercased; "nope" matches nothing.
        assertEquals(List.of("2026-12-16/ABC_2.jpg", "2026-12-16/XYZ_1.png"), list(CFile.searchFolder("search/", "nope, xyz,ABC_2")));
        // Only blank codes leave the search empty, so nothing is returned.
        assertEquals(List.of(), list(CFile.searchFolder("search", " , ")));
    }

    @Test
    void searchIdMapsATypedIdToTheRegistrationCode() throws SQLException {
        CDatabase.searchId("nobody"); // creates the table on first use
        try (Connection conn = DriverManager.getConnection(Config.DATABASE_URL);
             PreparedStatement ps = conn.prepareStatement("MERGE INTO registrations KEY(code) VALUES(?, ?)")) {
            ps.setString(1, "REG123");
            ps.setString(2, "smith");
            ps.execute();
        }
        // "nobody" finds nothing and "smith" finds REG123.
        assertEquals(List.of("REG123"), list(CDatabase.searchId("nobody, smith")));
        assertEquals("REG123", CDatabase.getRegistration("REG123").code);
        // getRegistration matches on code, not on id, so the id finds nothing.
        assertNull(CDatabase.getRegistration("smith"));
    }

    private static TEPKioskPackageItem item(String id, String name, String imgpath) {
        TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
        tkpi.id = id;
        tkpi.code = "PLU-" + id;
        tkpi.name = name;
        tkpi.quantity = 1;
        tkpi.imgpath = imgpath;
        return tkpi;
    }

    /**
     * Turns the model into a List so assertEquals compares it element by element with List.of.
     */
    private static List<Object> list(DefaultListModel<?> model) {
        return Arrays.asList(model.toArray());
    }
}
