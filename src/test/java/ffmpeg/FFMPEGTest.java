/*
 * Checks the plugin's loadBinary and executeBinary actions through CordovaHost by the status and
 * message of the final result. makeWav uses an ffmpeg on the host's PATH to write a 4-second sine
 * WAV once for all tests. Each test builds its own host, and those that execute commands load the
 * binary first. assertEnds checks only the last element, so tests pass sublists to check earlier
 * results.
 */
package ffmpeg;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.INVALID_ACTION;
import static org.apache.cordova.PluginResult.Status.NO_RESULT;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FFMPEGTest {

    private static final String WAV = "target/in.wav";

    @BeforeClass
    public static void makeWav() throws Exception {
        // -y overwrites, -v error keeps output quiet, and waitFor blocks until the file is
        // written.
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=d=4", WAV).start().waitFor();
    }

    @Test
    public void loadBinary() throws Exception {
        CordovaHost host = new CordovaHost();
        assertEnds(OK, "FFMPEG loaded successfully.", host.await(host.send("loadBinary")));
    }

    @Test
    public void executeBinaryReportsPercentsThenOutput() throws Exception {
        CordovaHost host = new CordovaHost();
        host.await(host.send("loadBinary"));
        File out = new File("target/out.ogg");
        // Deleting first means out.exists() below shows that this run wrote the file.
        out.delete();
        List<PluginResult> results = host.await(host.send("executeBinary", "-i " + WAV + " " + out));
        // The first result must be NO_RESULT, with any message.
        assertEnds(NO_RESULT, "", results.subList(0, 1));
        // The second result is an OK whose message contains "0", the first percent.
        assertEnds(OK, "0", results.subList(0, 2));
        // The next-to-last message must parse as a whole integer of at least 99.
        assertTrue(Integer.parseInt(results.get(results.size() - 2).getStrMessage()) >= 99);
        assertEnds(OK, "Output #0", results);
        assertTrue(out.exists());
        // Unknown duration: no percents
        results = host.await(host.send("executeBinary", "-y -f lavfi -i sine=d=1 " + out));
        // In a two-result sublist the second already holds the output, so no percent results came
        // between.
        assertEnds(OK, "Output #0", results.subList(0, 2));
    }

    @Test
    public void executeBinaryFailures() throws Exception {
        CordovaHost host = new CordovaHost();
        host.await(host.send("loadBinary"));
        assertEnds(ERROR, "No such file or directory", host.await(host.send("executeBinary", "-i none.wav none.ogg")));
        // -re reads the 4-second input at its native rate, keeping the command running; send does
        // not wait for it.
        String slow = host.send("executeBinary", "-y -re -i " + WAV + " target/slow.ogg");
        // Two results (the start and the first OK) show the command has started.
        while (host.results.get(slow).size() < 2) {
            host.idle();
        }
        assertEnds(ERROR, "FFmpeg command is already running", host.await(host.send("executeBinary", "-version")));
        // The slow command is awaited so it finishes before the test ends.
        host.await(slow);
    }

    @Test
    public void unknownActionAndUnsupportedDevice() throws Exception {
        CordovaHost host = new CordovaHost();
        assertEnds(INVALID_ACTION, "", host.await(host.send("convert")));
        // The ABI changes after the host is built, so the loadBinary call below runs on a "mips"
        // device.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        assertEnds(ERROR, "Device not supported", host.await(host.send("loadBinary")));
    }

    /** Asserts the last result's status and a text in its message. */
    private static void assertEnds(PluginResult.Status status, String text, List<PluginResult> results) {
        PluginResult last = results.get(results.size() - 1);
        assertEquals(status.ordinal(), last.getStatus());
        // On failure, the actual message is shown.
        assertTrue(last.getStrMessage(), last.getStrMessage().contains(text));
    }
}
