package Site;

import Bamboo.Config;

import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.CXml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

public class SiteWorker implements Container {

    /*
    Starts the kiosk on the port from the settings.
    */
    public static void main(String[] args) throws IOException {
        SocketAddress address = start(new InetSocketAddress(Integer.parseInt(CPrefs.getStringPref("port"))));
        CLog.log("Kiosk started on " + address + ", open /kiosk2/");
    }

    /*
    Starts a server on the address and returns the address it listens on.
    */
    public static SocketAddress start(SocketAddress address) throws IOException {
        return new SocketConnection(new ContainerSocketProcessor(new SiteWorker())).connect(address);
    }

    /*
    Routes a request: the kiosk screens, photo marks, the photos and kiosk files, else the site's resources.
    */
    @Override
    public void handle(Request request, Response response) {
        try {
            String[] segments = request.getPath().getSegments();
            String route = segments.length > 0 ? segments[0] : "";
            String file = segments.length > 1 && route.equals("images") ? folderFile(segments[1], request) : null;
            if (route.equals("kiosk2")) Kiosk2.go(request, response);
            else if (route.equals("mark")) mark(request, response);
            else if (file != null) sendFile(response, new File(file));
            else sendResource(response, request.getPath().getPath());
        } catch (Exception ex) {
            CLog.logStackTrace(ex);
            CNetwork.write(response, "Server Error".getBytes(StandardCharsets.UTF_8), "text/plain", 500);
        }
    }

    /*
    Writes a photo's mark file, which marks or clears it as a favourite: /mark/?path=<photo>&marked=true|false.
    */
    private static void mark(Request request, Response response) {
        boolean marked = Boolean.parseBoolean(CNetwork.getQuery("marked", request));
        CXml.saveDataFile(CXml.markFile(CNetwork.getQuery("path", request)), "<marked>" + marked + "</marked>");
        CNetwork.send(response, "OK", 200);
    }

    /*
    Returns the file an /images/<route>/ request names, or null for another route.
    */
    private static String folderFile(String route, Request request) {
        switch (route) {
            case "image":
            case "video":
                return CPrefs.getStringPref("searchfolder") + File.separator + CNetwork.getQuery("filename", request);
            case "kioskscreensaver":
                return Config.KIOSK_SCREENSAVERS + File.separator + CNetwork.getQuery("path", request);
            case "kioskpackageicon":
                return Config.KIOSK_PACKAGES_FOLDER + File.separator + CNetwork.getQuery("path", request);
            case "kiosk":
                return Config.KIOSK_FOLDER + CNetwork.getQuery("path", request);
            default:
                return null;
        }
    }

    /*
    Sends a file, or 404 when it is missing.
    */
    private static void sendFile(Response response, File file) throws IOException {
        if (!file.isFile()) sendNotFound(response);
        else CNetwork.write(response, Files.readAllBytes(file.toPath()), CSource.getContentType(file.getName()), 200);
    }

    /*
    Sends a classpath resource under site/ or META-INF/resources/ (the jQuery webjar), or 404.
    */
    private static void sendResource(Response response, String path) throws IOException {
        for (String base : new String[]{"site", "META-INF/resources"}) {
            try (InputStream in = path.endsWith("/") ? null : SiteWorker.class.getClassLoader().getResourceAsStream(base + path)) {
                if (in != null) {
                    CNetwork.write(response, in.readAllBytes(), CSource.getContentType(path), 200);
                    return;
                }
            }
        }
        sendNotFound(response);
    }

    private static void sendNotFound(Response response) {
        CNetwork.write(response, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain", 404);
    }

    /*
    Replaces [key] in a page with the value.
    */
    public static String replaceContent(String key, String value, String data) {
        return data.replace("[" + key + "]", value);
    }
}
