package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Looks binaries up and runs commands; a failure gives null. */
public final class ShellUtils {
    private ShellUtils() {
    }

    /** The path of an executable file of that name in a folder of PATH, or null. */
    public static String findBinary(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (file.isFile() && file.canExecute()) {
                return file.getPath();
            }
        }
        return null;
    }

    /** What the command prints, or null when it cannot run or exits with an error. */
    public static String execute(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            if (process.waitFor() != 0) {
                return null;
            }
            return output.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole number that the file holds, or 0 when it cannot be read as one. */
    public static Integer readInt(String path) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
