package Common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;

public class CSource {

    /*
    Returns the text of a page template (classpath site/<name>), or an empty string when it is missing.
    */
    public static String getSiteSource(String name) {
        try (InputStream in = CSource.class.getClassLoader().getResourceAsStream("site/" + name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
        CLog.log("Missing page: " + name);
        return "";
    }

    /*
    Returns a script that gives the page the ordered list of image ids, for previous and next.
    */
    public static String scrollImages(DefaultListModel<String> ids) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) list.append(i > 0 ? "," : "").append('"').append(ids.get(i)).append('"');
        return "<script>var kioskimages = [" + list + "];</script>";
    }

    /*
    Returns the MIME type for a file's extension.
    */
    public static String getContentType(String path) {
        switch (getExtension(path).toLowerCase()) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "text/javascript";
            default: return "application/octet-stream";
        }
    }

    /*
    Returns the file name of a path.
    */
    public static String getFilename(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /*
    Returns the extension of a path, without the dot.
    */
    public static String getExtension(String path) {
        String name = getFilename(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
