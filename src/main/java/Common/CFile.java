package Common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;

public class CFile {

    private static final SecureRandom random = new SecureRandom();

    /*
    Returns true for a photo file name (jpg, jpeg, png, gif).
    */
    private static boolean isImage(String name) {
        return name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)");
    }

    /*
    Returns the sorted files of a folder, or none when the folder is missing.
    */
    private static File[] listFiles(String folder) {
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /*
    Returns the names of the images in one folder.
    */
    public static DefaultListModel<String> getFolderImages(String folder) {
        DefaultListModel<String> images = new DefaultListModel<>();
        for (File f : listFiles(folder)) if (isImage(f.getName())) images.addElement(f.getName());
        return images;
    }

    /*
    Returns the name of today's photo folder.
    */
    public static String currentDateFolder() {
        return LocalDate.now().toString();
    }

    /*
    Returns the paths, relative to the folder, of the photos and videos below it whose name holds one of the comma separated codes.
    A video's poster (the video's name with .jpg) is not listed on its own.
    */
    public static DefaultListModel<String> searchFolder(String folder, String codes) {
        DefaultListModel<String> found = new DefaultListModel<>();
        String[] search = Arrays.stream(codes.split(",")).map(String::trim).filter(c -> !c.isEmpty()).map(String::toLowerCase).toArray(String[]::new);
        Path root = Paths.get(folder);
        if (search.length == 0 || !Files.isDirectory(root)) return found;
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().forEach(path -> {
                String name = new File(path).getName().toLowerCase();
                boolean media = name.endsWith(".mp4") || (isImage(name) && !name.endsWith(".mp4.jpg"));
                if (media && Arrays.stream(search).anyMatch(name::contains)) found.addElement(path);
            });
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
        return found;
    }

    /*
    Returns a positive random number, used for element and item ids.
    */
    public static int getRandomNumber() {
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /*
    Returns true when the photo is linked to an original (path.original beside it).
    */
    public static boolean hasOriginal(String path) {
        return new File(path + ".original").exists();
    }

    /*
    Returns the full paths of the files in a folder.
    */
    public static DefaultListModel<String> getFolderContents(String folder) {
        DefaultListModel<String> contents = new DefaultListModel<>();
        for (File f : listFiles(folder)) contents.addElement(f.getPath());
        return contents;
    }

    /*
    Returns the text of a file, or an empty string when it can't be read.
    */
    public static String getFileContents(String path) {
        try {
            return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
            return "";
        }
    }

    /*
    Deletes the files in a folder.
    */
    public static void deleteFolderContents(String folder) {
        for (File f : listFiles(folder)) deleteFile(f.getPath());
    }

    /*
    Deletes a file.
    */
    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
