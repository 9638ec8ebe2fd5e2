/*
 * Looks up registrations in the H2 database at Config.DATABASE_URL. Every public method opens its
 * own connection through connect(), which makes sure the table exists first, so no setup call is
 * needed. SQL errors are logged and turned into an empty or null result rather than thrown.
 */
package Common;

import Bamboo.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultListModel;

public class CDatabase {

    /*
    Opens the registrations database, creating the table on first use.
    */
    private static Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(Config.DATABASE_URL);
        // Runs on every connection; IF NOT EXISTS makes repeat runs harmless.
        try (PreparedStatement ps = conn.prepareStatement("CREATE TABLE IF NOT EXISTS registrations(code VARCHAR PRIMARY KEY, id VARCHAR)")) {
            ps.execute();
        }
        return conn;
    }

    /*
    Returns the registration codes whose id is one of the comma separated codes.
    */
    public static DefaultListModel<String> searchId(String codes) {
        DefaultListModel<String> found = new DefaultListModel<>();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("SELECT code FROM registrations WHERE id = ?")) {
            // One prepared statement is reused for each trimmed code, so "a, b" queries "a" then
            // "b"; a code given twice adds its matches twice.
            for (String id : codes.split(",")) {
                ps.setString(1, id.trim());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) found.addElement(rs.getString(1));
                }
            }
        } catch (SQLException ex) {
            // A failure part way returns the codes found so far.
            CLog.logStackTrace(ex);
        }
        return found;
    }

    /*
    Returns the registration with the code, or null.
    */
    public static TEPReg getRegistration(String code) {
        // The lookup is on the primary key, so there is at most one row, and only code is read
        // back.
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("SELECT code FROM registrations WHERE code = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                TEPReg reg = new TEPReg();
                reg.code = rs.getString(1);
                return reg;
            }
        } catch (SQLException ex) {
            CLog.logStackTrace(ex);
            // A null result stands both for no such code and for a database error.
            return null;
        }
    }
}
