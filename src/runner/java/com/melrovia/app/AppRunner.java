/*
 * Replays a file of JSON lines against a started app host and prints each new log entry as a
 * screen launch, plugin event or call reply. Each line is either a call, which has a pluginId and
 * is posted to the web bridge, or an Android step, which goes to step and drives the simulated
 * platform. The printed counter is carried through every loop so each log entry is printed once,
 * in log order.
 */
package com.melrovia.app;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start: plays a calls file through the app and prints every reply, event and launched screen.
 * mvn -B test -Dtest=AppRunner -Dcalls=src/runner/calls-example.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        // Index of the next host.log entry not yet printed, shared across all lines.
        int printed = 0;
        // The path comes from the calls system property and falls back to the bundled example;
        // blank lines and lines starting with # are skipped.
        for (String text : Files.readAllLines(Paths.get(System.getProperty("calls", "src/runner/calls-example.jsonl")))) {
            String line = text.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            JSONObject json = new JSONObject(line);
            // Log size before this line runs, so the wait below ends as soon as anything new is
            // logged.
            int before = host.log.size();
            // A call waits for its reply or a screen; a listener has no reply of its own.
            long settle = json.has("pluginId") && !"addListener".equals(json.optString("methodName")) ? 10000 : 1000;
            if (json.has("pluginId")) host.post(json);
            else if (!step(host, json)) settle = 0;
            // Waits up to settle ms (10000 for a call, 1000 for addListener or a step, 0 when
            // nothing is expected) for the log to grow, then prints whatever arrived, even on
            // timeout.
            host.await(() -> host.log.size() > before, settle);
            printed = print(host, printed);
        }
        // A last idle second lets late events land before the final print.
        host.idle(1000);
        print(host, printed);
    }

    // Plays one of Android's steps; false when nothing is expected to reach the web layer at once.
    private static boolean step(AppHost host, JSONObject step) throws Exception {
        switch (step.getString("android")) {
            case "permission": host.answerPermission(step.getBoolean("grant")); break;
            case "activityResult": host.answerActivity(step.getBoolean("ok")); break;
            case "speech":
                // A speech step may carry any mix of partial, final and error, delivered in that
                // order.
                if (step.has("partial")) host.speech(true, step.getString("partial"));
                if (step.has("final")) host.speech(false, step.getString("final"));
                if (step.has("error")) host.speechError(step.getInt("error"));
                break;
            case "recognitionSupport": host.recognitionSupport(step); break;
            case "modelDownload":
                JSONArray progress = step.optJSONArray("progress");
                // Absent progress yields an empty array, so modelDownload still gets the result
                // with no percentages; [10,50,100] becomes {10,50,100}.
                int[] percents = new int[progress == null ? 0 : progress.length()];
                for (int i = 0; i < percents.length; i++) percents[i] = progress.getInt(i);
                host.modelDownload(step.getString("result"), percents);
                break;
            case "restartProcess": host.restartProcess(); break;
            case "ttsInit": host.ttsInit(step.getBoolean("ok")); break;
            case "pause": host.pause(); break;
            case "resume": host.resume(); break;
            case "stop": host.stop(); break;
            case "destroy": host.destroy(); break;
            case "runWork": host.runWork(); break;
            case "audio": host.feedWav(new File(step.getString("wav"))); return false;
            case "onDeviceRecognition": ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(step.getBoolean("available")); return false;
            case "wait": host.idle(step.getLong("ms")); return false;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        return true;
    }

    /**
     * Prints log entries from index printed up to the current size and returns the new index for
     * the next call.
     */
    private static int print(AppHost host, int printed) {
        for (; printed < host.log.size(); printed++) {
            JSONObject message = host.log.get(printed);
            // Entries without a pluginId get a bare dot as prefix.
            String name = message.optString("pluginId") + ".";
            if (message.has("launched")) {
                System.out.println("screen " + message.optString("launched"));
            } else if (host.eventName(message) != null) {
                System.out.println("event " + name + host.eventName(message) + " " + message.optString("data"));
            } else {
                // Replies show the callback id and either ok with the data or error with the raw
                // error value.
                System.out.println("reply " + message.optString("callbackId") + " " + name + message.optString("methodName")
                    + (message.optBoolean("success") ? " ok " + message.optString("data") : " error " + message.opt("error")));
            }
        }
        return printed;
    }
}
