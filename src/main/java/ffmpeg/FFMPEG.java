/*
 * Bridges Cordova calls to the FFmpeg library: "loadBinary" prepares the binary once and answers
 * with a single success or error, while "executeBinary" runs one command and streams progress back
 * on the same callback before a final result. FFmpeg's progress output is parsed in two steps: a
 * "Duration" line sets durationOfVideo, and later "size=" lines are turned into a percentage of
 * it. That field is kept on the plugin instance and reset when each run starts.
 */
package ffmpeg;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.text.SimpleDateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that loads the FFmpeg binary and runs commands with it.
 */
public class FFMPEG extends CordovaPlugin {

    /**
     * Total length of the current input in the same scaled units as the progress time; zero means
     * no duration has been seen yet, which turns off percentage reports.
     */
    long durationOfVideo = 0;

    SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss.ms");

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false, so the plugin does nothing for it.
        if(action.equals("loadBinary")){
            this.loadBinary(callbackContext);
            return true;
        } else if(action.equals("executeBinary")){
            this.executeBinary(args, callbackContext);
            // Keeps the callback open after the command is started, so the handler can still send
            // progress and the final result later.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }
        return false;
    }

    private void convert(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * The FFmpeg instance comes from the application context; the result arrives through the
     * handler, and an unsupported device answers at once with the exception message.
     */
    private void loadBinary(final CallbackContext callbackContext){
        FFmpeg ffmpeg = FFmpeg.getInstance(this.cordova.getActivity().getApplicationContext());
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {Log.d("FFMPEG"," loadBinary onStart()");}

                @Override
                public void onFailure() {
                    Log.d("FFMPEG"," loadBinary onFailure()");
                    callbackContext.error("FFMPEG could not be loaded.");
                }

                @Override
                public void onSuccess() {
                    Log.d("FFMPEG"," loadBinary onSuccess()");
                    callbackContext.success("FFMPEG loaded successfully.");
                }

                @Override
                public void onFinish() {Log.d("FFMPEG"," loadBinary onFinish()");}
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * A missing first argument makes args.getString throw a JSONException, which is passed up out
     * of execute.
     */
    private void executeBinary(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        FFmpeg ffmpeg = FFmpeg.getInstance(this.cordova.getActivity().getApplicationContext());
        try {
            // to execute "ffmpeg -version" command you just need to pass "-version"
            Log.d("FFMPEG", "executing: " + args.getString(0));

            // The command string is split on single spaces, so an argument cannot contain a space,
            // and two spaces in a row give an empty argument.
            ffmpeg.execute(args.getString(0).split(" "), new ExecuteBinaryResponseHandler() {

                @Override
                public void onProgress(String message) {
                    Log.d("FFMPEG", "progress " + message);
                    // Inputs that report "Duration: N/A" are skipped, so durationOfVideo stays
                    // zero and no percentages are sent for that run.
                    if(message.startsWith("  Duration") && !message.startsWith("  Duration: N/A")){
                        // Example: "  Duration: 00:01:30.50, start..." becomes "00:01:30.50", so
                        // hours 0, minutes 1 and seconds 30.5 give 0 + 3600 + 1830 = 5430.
                        String duration = message.split(",")[0];
                        duration = duration.trim();
                        duration = duration.split(" ")[1];
                        String[] temp = duration.split(":");
                        int hours = Integer.parseInt(temp[0]);
                        int minutes = Integer.parseInt(temp[1]);
                        double seconds = Double.parseDouble(temp[2]);

                        // Same scaling as the progress time below; only their ratio is used
                        durationOfVideo = hours * 60 * 60 * 60 + minutes * 60 * 60 + (int) (seconds * 60);
                        Log.d("FFMPEG", "duration of video: " + durationOfVideo);
                        // Sends an initial progress of "0" with keepCallback set, so the callback
                        // stays open.
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "0");
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    } else if(message.startsWith("size=") && durationOfVideo > 0){

                        // Example: "size=     512kB time=00:00:45.25 bitrate=..." reduces to
                        // "time=00:00:45.25" and then "00:00:45.25", which gives 2700 + 1515 =
                        // 4215.
                        message = message.replace("size=", "");
                        message = message.trim();
                        message = message.split(" ")[1];
                        String time = message.split("=")[1];

                        String[] temp = time.split(":");

                        int hours = Integer.parseInt(temp[0]);
                        int minutes = Integer.parseInt(temp[1]);
                        double seconds = Double.parseDouble(temp[2]);

                        int estimatedTime = hours * 60 * 60 * 60 + minutes * 60 * 60 + (int) (seconds * 60);
                        // The product is an int, and dividing it by the long duration truncates:
                        // 4215 * 100 / 5430 gives "77".
                        String percent = "" + estimatedTime * 100 / durationOfVideo;
                        Log.d("FFMPEG", percent);

                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, percent);
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);

                    }
                }

                @Override
                public void onStart() {durationOfVideo = 0; Log.d("FFMPEG"," executeBinary onStart()");}

                @Override
                public void onFinish() {Log.d("FFMPEG"," executeBinary onFinish()");}

                @Override
                public void onFailure(String s) {
                    // The final error and success results are sent without keepCallback, so they
                    // close the callback that progress used.
                    callbackContext.error(s);
                }

                @Override
                public void onSuccess(String s) {
                    callbackContext.success(s);
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            callbackContext.error(e.getMessage());
        }
    }
}
