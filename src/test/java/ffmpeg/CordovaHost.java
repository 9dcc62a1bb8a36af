/*
 * Runs the FFMPEG plugin through Cordova's PluginManager inside Robolectric and keeps every result
 * the web view is asked to send, in lists keyed by callback id. The constructor reports an x86
 * device, loads plugin entries from plugin.xml and routes sendPluginResult into those lists. send
 * registers an empty list under a new callback id before calling exec. await then pumps the main
 * looper until the callback's last result no longer keeps the callback. The start test loads the
 * binary, runs the command given by the "command" system property (default "-version") and prints
 * each result.
 */
package ffmpeg;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: a Cordova app's part under Robolectric. Stand-ins: the activity and web view
 * (mocks), and an x86 device whose ffmpeg is stubs/assets/x86/ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    /** The web view's results by callback id. */
    final Map<String, List<PluginResult>> results = new HashMap<>();

    final PluginManager pluginManager;

    public CordovaHost() throws Exception {
        // The ABI is set before any plugin is built, so the plugin finds an x86 device.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        AppCompatActivity activity = mock(AppCompatActivity.class);
        // Context lookups from the plugin reach Robolectric's application.
        when(activity.getApplicationContext()).thenReturn(RuntimeEnvironment.getApplication());
        CordovaWebView webView = mock(CordovaWebView.class);
        // Argument 1 is the callback id and argument 0 the result; only ids registered by send
        // have a list to add to.
        doAnswer(call -> results.get(call.getArgument(1)).add(call.getArgument(0)))
                .when(webView).sendPluginResult(any(), any());
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, and the "FFMPEG" service must be among
        // its entries for exec to reach the plugin.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    /** Sends an action as cordova.exec does; returns its callback id. */
    String send(String action, String... args) {
        // The id is the action plus the number of ids made so far: on a fresh host,
        // send("loadBinary") gives "loadBinary0" and the next send("executeBinary") gives
        // "executeBinary1".
        String callbackId = action + results.size();
        // The list is registered before exec because the plugin may answer synchronously inside
        // exec.
        results.put(callbackId, new ArrayList<>());
        // Arguments travel as a JSON array string, as cordova.exec passes them.
        pluginManager.exec("FFMPEG", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        return callbackId;
    }

    /**
     * Runs queued main-looper tasks, then sleeps 20 ms so work on other threads can progress
     * before the next check.
     */
    void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Waits until the callback is finished; returns its results. */
    List<PluginResult> await(String callbackId) throws InterruptedException {
        List<PluginResult> received = results.get(callbackId);
        // There is no timeout: the loop runs until at least one result has arrived and the last
        // one has keepCallback false.
        while (received.isEmpty() || received.get(received.size() - 1).getKeepCallback()) {
            idle();
        }
        return received;
    }

    @Test
    public void start() throws Exception {
        // The stored list is copied so the executeBinary results can be appended without changing
        // it.
        List<PluginResult> received = new ArrayList<>(await(send("loadBinary")));
        received.addAll(await(send("executeBinary", System.getProperty("command", "-version"))));
        for (PluginResult result : received) {
            // getStatus returns a Status ordinal, so values() turns it back into a name.
            System.out.println(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }
    }
}
