package Common;

import java.time.LocalDateTime;

public class CLog {

    /*
    Writes a line to the kiosk log (standard output).
    */
    public static void log(String message) {
        System.out.println(LocalDateTime.now() + " " + message);
    }

    /*
    Writes an exception and its stack trace to the kiosk log.
    */
    public static void logStackTrace(Throwable ex) {
        log(ex.toString());
        ex.printStackTrace(System.out);
    }
}
