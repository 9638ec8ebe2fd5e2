package Common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class CNetwork {

    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    /*
    Returns the second segment of a path (/kiosk2/<action>/), or null.
    */
    public static String getAction(Path path) {
        String[] segments = path.getSegments();
        return segments.length > 1 ? segments[1] : null;
    }

    /*
    Returns a decoded query value of the request, or null.
    */
    public static String getQuery(String name, Request request) {
        return request.getParameter(name);
    }

    /*
    Returns a header of the request, or null.
    */
    public static String getHeader(Request request, String name) {
        return request.getValue(name);
    }

    /*
    Returns the client's IP address.
    */
    public static String getRemotedAddress(Request request) {
        return request.getClientAddress().getAddress().getHostAddress();
    }

    /*
    Returns one decoded query value out of a URL, or null.
    */
    public static String getVariable(String name, String url) {
        String query = url.substring(url.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    /*
    Returns a page snippet that sends the browser to the URL.
    */
    public static String redirect(String url) {
        return "<script>window.location='" + url + "';</script>";
    }

    /*
    Sends an HTML page.
    */
    public static void send(Response response, String data, int status) {
        write(response, data, "text/html", status);
    }

    /*
    Sends a page with a header, and a Refresh header that goes on to the URL.
    */
    public static void sendHeader(Response response, String data, String url, String type, int status, String name, String value) {
        response.setValue(name, value);
        response.setValue("Refresh", "5; url=" + url);
        write(response, data, type, status);
    }

    /*
    Sends a page that asks the client app to scan, with the URL it returns the scan to.
    */
    public static void sendScan(Response response, String data, String returnURL, String type, int status) {
        response.setValue("Scan-Return", returnURL);
        write(response, data, type, status);
    }

    /*
    Writes a text body and closes the response.
    */
    private static void write(Response response, String data, String type, int status) {
        write(response, data.getBytes(StandardCharsets.UTF_8), type + "; charset=UTF-8", status);
    }

    /*
    Writes a body and closes the response.
    */
    public static void write(Response response, byte[] body, String type, int status) {
        response.setStatus(Status.getStatus(status));
        response.setContentType(type);
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
    }

    /*
    Returns n random letters and digits.
    */
    public static String generateCode(int n) {
        StringBuilder code = new StringBuilder(n);
        for (int i = 0; i < n; i++) code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        return code.toString();
    }

    /*
    Returns a new registration code.
    */
    public static String generateUniqueCode() {
        return generateCode(8);
    }
}
