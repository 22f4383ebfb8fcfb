package quarivia;

import java.io.File;
import java.nio.file.Files;

/** Gives each test class its own work directory, set before any PhoneCore is made. */
final class TestSupport {
    private TestSupport() {
    }

    static File newWorkdir() throws Exception {
        File dir = Files.createTempDirectory("quarivia").toFile();
        System.setProperty("quarivia.workdir", dir.getAbsolutePath());
        return dir;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
