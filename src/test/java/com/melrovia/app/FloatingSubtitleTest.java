package com.melrovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Web.class, AppHost.ServiceWorkers.class, AppHost.Projection.class, AppHost.Audio.class})
public class FloatingSubtitleTest {
    private static final String P = "FloatingSubtitle";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @Test
    public void showsTranscriptWindowAfterOverlayPermissionThenUpdatesAndHides() throws Exception {
        assertEquals("{\"granted\":false,\"visible\":false}", data("hasPermission", null).toString());
        JSONArray entries = new JSONArray();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            entries.put(new JSONObject().put("src", i == 30 ? " " : "s" + i).put("tgt", i == 30 ? "" : "t" + i));
            if (i > 1 && i != 30) shown.addAll(List.of("s" + i, "t" + i));
        }
        JSONObject show = new JSONObject().put("entriesJson", entries.toString());
        String denied = host.post(P, "show", show);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.answerActivity(false).getAction());
        assertEquals("需要开启悬浮窗权限", host.awaitReply(denied).getJSONObject("error").getString("message"));
        assertNull(host.service(FloatingSubtitleService.class));

        String granted = host.post(P, "show", show);
        host.answerActivity(true);
        assertTrue(host.awaitReply(granted).getJSONObject("data").getBoolean("ok"));
        assertEquals("{\"granted\":true,\"visible\":true}", data("hasPermission", null).toString());
        assertEquals(shown, transcript());

        data("update", new JSONObject().put("source", "听").put("target", "译"));
        assertEquals(List.of("听", "译"), transcript());
        data("hide", null);
        assertNull(host.service(FloatingSubtitleService.class));
        assertNull(overlay());
        assertEquals("{\"granted\":true,\"visible\":false}", data("hasPermission", null).toString());
    }

    @Test
    public void windowCyclesRatioKeepsResizedSizeDragsAndCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        data("show", null);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay().getLayoutParams();
        View ratio = button("切换悬浮窗比例");
        List<Integer> heights = new ArrayList<>(List.of(window.height));
        for (int i = 0; i < 3; i++) {
            ratio.performClick();
            heights.add(window.height);
        }
        assertEquals(List.of(150, 165, 221, 150), heights);

        touch(button("拖拽调整悬浮字幕大小"), -20, 40);
        assertEquals(274 + "x" + 190, window.width + "x" + window.height);
        touch((View) button("关闭悬浮字幕").getParent(), 30, -500);
        assertEquals(30 + "," + 0, window.x + "," + window.y);
        button("关闭悬浮字幕").performClick();
        host.pump();
        assertNull(host.service(FloatingSubtitleService.class));
        assertNull(overlay());
        data("update", null);
        assertNull(host.service(FloatingSubtitleService.class));

        data("show", new JSONObject().put("aspect", "custom"));
        window = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(274 + "x" + 190, window.width + "x" + window.height);
        data("hide", null);
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call(P, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        return null;
    }

    private View button(String description) {
        ArrayList<View> found = new ArrayList<>();
        overlay().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(description, found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    private List<String> transcript() {
        ViewGroup lines = (ViewGroup) ((ViewGroup) ((ViewGroup) overlay()).getChildAt(1)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (lines.getChildAt(i) instanceof TextView) texts.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    // A press, a move by (dx, dy) and a release, as raw screen coordinates.
    private void touch(View view, float dx, float dy) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            boolean start = action == MotionEvent.ACTION_DOWN;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, start ? 100 : 100 + dx, start ? 5 : 5 + dy, 0));
        }
        host.pump();
    }
}
