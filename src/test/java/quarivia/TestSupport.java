package quarivia;

import java.io.File;
import java.nio.file.Files;

/** Gives each test class its own work directory, set before any PhoneCore is made. */
final class TestSupport {
    private TestSupport() {
    }

    static File newWorkdir() throws Exception {
        File dir = Files.createTempDirectory("quarivia").toFile();
        // PhoneCore takes its work directory from this property, so it has to be set before the
        // first PhoneCore of a test class is made.
        System.setProperty("quarivia.workdir", dir.getAbsolutePath());
        return dir;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws Exception {
        // A missing file reads as empty, so a log can be polled before the process writing it has
        // created it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Points the stand-in sound device at a new folder: the microphone loops a 2 s tone of hz
     * (8 kHz mono WAV), the speaker writes speaker.wav there. Returns the speaker file.
     */
    static File toneSoundDevice(String prefix, int hz) throws Exception {
        File dir = Files.createTempDirectory(prefix).toFile();
        File mic = new File(dir, "mic-" + hz + "hz.wav");
        CallTest.writeTone(mic, hz, 8000, 2.0);
        System.setProperty("quarivia.sound.in", mic.getAbsolutePath());
        File speaker = new File(dir, "speaker.wav");
        System.setProperty("quarivia.sound.out", speaker.getAbsolutePath());
        return speaker;
    }
}
