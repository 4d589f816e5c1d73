/*
 * Drives the floating subtitle overlay through its window views: the permission flow, transcript
 * rendering, update and hide, aspect cycling, resize, drag and close. Helpers find the overlay
 * among the window manager's views by its overlay type, then reach buttons by content description
 * and transcript lines by position in the view tree.
 */
package com.melrovia.app;

import static org.junit.Assert.*;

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
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatingSubtitleTest extends AppTest {
    public FloatingSubtitleTest() {
        super("FloatingSubtitle");
    }

    @Test
    public void showsTranscriptAfterOverlayPermissionThenUpdatesAndHides() throws Exception {
        assertEquals("{\"granted\":false,\"visible\":false}", ok("hasPermission", null).toString());
        JSONArray entries = new JSONArray();
        List<String> shown = new ArrayList<>();
        // Builds 32 entries whose targets swap s for t (s5, t5), with entry 30 blank; only the
        // last 30, indices 2 to 31, are expected on screen, minus the blank one.
        for (int i = 0; i < 32; i++) {
            String text = i == 30 ? " " : "s" + i;
            entries.put(new JSONObject().put("src", text).put("tgt", text.replace('s', 't')));
            if (i > 1 && i != 30) shown.addAll(List.of(text, "t" + i));
        }
        JSONObject show = o("entriesJson", entries.toString());
        // Without overlay permission, show opens the overlay-permission settings screen; declining
        // rejects the call with the permission message, while a granted retry resolves with ok.
        String denied = host.post("FloatingSubtitle", "show", show);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.answerActivity(false).getAction());
        assertEquals("需要开启悬浮窗权限", host.awaitReply(denied).getJSONObject("error").getString("message"));
        String granted = host.post("FloatingSubtitle", "show", show);
        host.answerActivity(true);
        assertTrue(host.awaitReply(granted).getJSONObject("data").getBoolean("ok"));
        assertEquals("{\"granted\":true,\"visible\":true}", ok("hasPermission", null).toString());
        assertEquals(shown, transcript());

        ok("update", o("source", "听").put("target", "译"));
        assertEquals(List.of("听", "译"), transcript());
        ok("hide", null);
        assertNull(host.service(FloatingSubtitleService.class));
        assertFalse(ok("hasPermission", null).getBoolean("visible"));
    }

    @Test
    public void windowCyclesRatioKeepsResizedSizeDragsAndCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ok("show", null);
        String sizes = size();
        for (int i = 0; i < 3; i++) {
            button("切换悬浮窗比例").performClick();
            sizes += " " + size();
        }
        // Three ratio taps step the height 150, 165, 221 and back to 150 at a fixed width of 294.
        assertEquals("294x150 294x165 294x221 294x150", sizes);
        // Dragging the resize handle by -20, 40 from 294x150 gives 274x190.
        touch(button("拖拽调整悬浮字幕大小"), -20, 40);
        assertEquals("274x190", size());
        // Dragging the close button's parent by 30, -500 moves the window, but y is expected to
        // stay at 0.
        touch((View) button("关闭悬浮字幕").getParent(), 30, -500);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals("30,0", window.x + "," + window.y);

        button("关闭悬浮字幕").performClick();
        // An update already on its way when close is tapped renders just before the service goes.
        ok("update", o("source", "听"));
        assertNull(overlay());
        ok("update", null);
        assertNull(host.service(FloatingSubtitleService.class));
        // A custom aspect brings back the 274x190 size set before close, even though the service
        // was stopped in between.
        ok("show", o("aspect", "custom"));
        assertEquals("274x190", size());
        ok("hide", null);
    }

    private View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // The first window view of the overlay type is taken; null when none is shown.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        return null;
    }

    private String size() {
        ViewGroup.LayoutParams window = overlay().getLayoutParams();
        return window.width + "x" + window.height;
    }

    private View button(String description) {
        ArrayList<View> found = new ArrayList<>();
        overlay().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private List<String> transcript() {
        // Transcript lines sit in the first child of the overlay's second child; non-text children
        // there are ignored.
        ViewGroup lines = (ViewGroup) ((ViewGroup) ((ViewGroup) overlay()).getChildAt(1)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (lines.getChildAt(i) instanceof TextView) texts.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    // Press, move by (dx, dy), release.
    private void touch(View view, float dx, float dy) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean down = action == MotionEvent.ACTION_DOWN;
            // Down at (100, 5), then move and up at the offset point, all with time 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, down ? 100 : 100 + dx, down ? 5 : 5 + dy, 0));
        }
    }
}
