/*
 * Shows a live transcript in a draggable, resizable window drawn over other apps, kept alive as a
 * foreground service. ACTION_SHOW starts the foreground notification, builds the window once and
 * renders it, while ACTION_UPDATE re-renders only when a window already exists. Each command
 * copies its extras into fields, then renderTranscript rebuilds the text views from entriesJson
 * and applySize sets the window size from the aspect ratio or a custom size. The top row moves the
 * window and the corner handle resizes it, both through the shared layoutParams. The custom size
 * is saved to SharedPreferences and read back in onCreate, and onDestroy removes the window and
 * clears the static visible flag.
 */
package com.melrovia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingSubtitleService extends Service {
    public static final String ACTION_SHOW = "com.melrovia.app.FLOATING_SUBTITLE_SHOW";
    public static final String ACTION_UPDATE = "com.melrovia.app.FLOATING_SUBTITLE_UPDATE";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_SHOW_TRANSLATION = "showTranslation";
    public static final String EXTRA_ASPECT = "aspect";
    public static final String EXTRA_OPACITY = "opacity";
    public static final String EXTRA_ENTRIES_JSON = "entriesJson";

    private static final String CHANNEL_ID = "melrovia_floating_subtitle";
    private static final int NOTIFICATION_ID = 2043;
    /**
     * Static so other classes can ask through isVisible whether the window is on screen. It is set
     * true only after addView returns in ensureOverlay and false in onDestroy, and it is volatile
     * so reads from other threads see the latest value.
     */
    private static volatile boolean visible = false;

    public static boolean isVisible() {
        return visible;
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout overlay;
    private ScrollView transcriptScroll;
    private LinearLayout transcriptContainer;

    private boolean showTranslation = true;
    /**
     * After normalizeAspect this holds only "21:9", "16:9", "4:3" or "custom".
     */
    private String aspect = "21:9";
    /**
     * Background opacity in percent, kept within 55..100 by clamp; roundedBackground turns it into
     * an alpha.
     */
    private int opacity = 90;
    /**
     * Raw JSON array of entry objects; safeJson turns a null or blank extra into "[]".
     */
    private String entriesJson = "[]";
    private String fallbackSource = "正在聆听…";
    private String fallbackTarget = "";
    /**
     * Set by the resize handle and cleared by the ratio button, so applySize knows whether the
     * ratio size or the custom size wins. SHOW and UPDATE commands leave it unchanged.
     */
    private boolean userResized = false;
    /**
     * Custom window size in pixels; 0 means no size has been saved yet.
     */
    private int customWidth = 0;
    private int customHeight = 0;
    /**
     * Milliseconds of the last touch on the transcript, compared with the 1.8 s quiet time in
     * renderTranscript.
     */
    private long lastManualScrollAt = 0;
    private static final String PREFS = "melrovia_floating_subtitle";
    private static final String KEY_CUSTOM_WIDTH = "custom_width";
    private static final String KEY_CUSTOM_HEIGHT = "custom_height";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        loadCustomSize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which shows
        // nothing until a new command arrives.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (ACTION_SHOW.equals(action)) {
            // The notification goes up before the window is built, and only SHOW does this, so
            // UPDATE depends on an earlier SHOW.
            startAsForeground();
            showTranslation = intent.getBooleanExtra(EXTRA_SHOW_TRANSLATION, true);
            // A missing aspect extra becomes "21:9" rather than keeping the current aspect, so
            // each command should send it.
            aspect = normalizeAspect(intent.getStringExtra(EXTRA_ASPECT));
            // A missing extra keeps the current opacity; out-of-range values are pulled in, e.g.
            // 30 becomes 55 and 120 becomes 100.
            opacity = clamp(intent.getIntExtra(EXTRA_OPACITY, opacity), 55, 100);
            entriesJson = safeJson(intent.getStringExtra(EXTRA_ENTRIES_JSON));
            fallbackSource = emptyFallback(intent.getStringExtra(EXTRA_SOURCE), "正在聆听…");
            fallbackTarget = emptyString(intent.getStringExtra(EXTRA_TARGET));
            ensureOverlay();
            if (overlay != null) {
                // Rebuilt on every command because opacity may have changed.
                overlay.setBackground(roundedBackground());
            }
            renderTranscript();
            applySize();
        } else if (ACTION_UPDATE.equals(action)) {
            // An UPDATE with no window yet is dropped, since only SHOW creates one.
            if (overlay == null) return START_NOT_STICKY;
            // Unlike SHOW, a missing translation flag keeps the current setting here.
            showTranslation = intent.getBooleanExtra(EXTRA_SHOW_TRANSLATION, showTranslation);
            aspect = normalizeAspect(intent.getStringExtra(EXTRA_ASPECT));
            opacity = clamp(intent.getIntExtra(EXTRA_OPACITY, opacity), 55, 100);
            entriesJson = safeJson(intent.getStringExtra(EXTRA_ENTRIES_JSON));
            fallbackSource = emptyFallback(intent.getStringExtra(EXTRA_SOURCE), "正在聆听…");
            fallbackTarget = emptyString(intent.getStringExtra(EXTRA_TARGET));
            if (overlay != null) {
                overlay.setBackground(roundedBackground());
            }
            renderTranscript();
            applySize();
        }
        return START_STICKY;
    }

    private void ensureOverlay() {
        // The window is built once per service instance; later SHOW commands reuse it.
        if (overlay != null) return;

        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        // The column is a 22 dp action row, a scrolling transcript taking the rest, and an 18 dp
        // resize row.
        overlay.setPadding(dp(14), dp(8), dp(14), dp(14));
        overlay.setBackground(roundedBackground());

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageButton close = iconButton(android.R.drawable.ic_menu_close_clear_cancel, "关闭悬浮字幕");
        // stopSelf ends the service, and its onDestroy removes the window.
        close.setOnClickListener(v -> stopSelf());
        actionRow.addView(close, new LinearLayout.LayoutParams(dp(22), dp(22)));

        View actionSpacer = new View(this);
        actionRow.addView(actionSpacer, new LinearLayout.LayoutParams(0, dp(22), 1));

        ImageButton ratio = iconButton(android.R.drawable.ic_menu_crop, "切换悬浮窗比例");
        ratio.setOnClickListener(v -> {
            // Cycles 21:9 to 16:9 to 4:3 and back to 21:9, with "custom" also going to 21:9.
            // Clearing userResized lets applySize use the ratio again instead of the dragged size.
            aspect = "21:9".equals(aspect) ? "16:9" : ("16:9".equals(aspect) ? "4:3" : "21:9");
            userResized = false;
            renderTranscript();
            applySize();
        });
        actionRow.addView(ratio, new LinearLayout.LayoutParams(dp(22), dp(22)));

        overlay.addView(actionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));

        transcriptScroll = new ScrollView(this);
        transcriptScroll.setFillViewport(true);
        transcriptScroll.setVerticalScrollBarEnabled(false);
        // Remember when the user last scrolled so auto-scroll does not fight them
        transcriptScroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                lastManualScrollAt = System.currentTimeMillis();
            }
            // Returning false leaves the event to the ScrollView, so scrolling still works.
            return false;
        });

        transcriptContainer = new LinearLayout(this);
        transcriptContainer.setOrientation(LinearLayout.VERTICAL);
        // Together with fillViewport this pins a short transcript to the bottom of the window.
        transcriptContainer.setGravity(Gravity.BOTTOM);
        transcriptContainer.setPadding(dp(2), dp(4), dp(2), dp(2));
        transcriptScroll.addView(transcriptContainer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Height 0 with weight 1 gives the scroll whatever height the two fixed rows leave.
        overlay.addView(transcriptScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        ));

        LinearLayout resizeRow = new LinearLayout(this);
        resizeRow.setGravity(Gravity.CENTER_VERTICAL);
        View resizeSpacer = new View(this);
        resizeRow.addView(resizeSpacer, new LinearLayout.LayoutParams(0, dp(18), 1));
        TextView resizeHandle = new TextView(this);
        resizeHandle.setText("↘");
        resizeHandle.setTextColor(Color.argb(120, 255, 255, 255));
        resizeHandle.setTextSize(13);
        resizeHandle.setGravity(Gravity.CENTER);
        resizeHandle.setContentDescription("拖拽调整悬浮字幕大小");
        attachResizeBehavior(resizeHandle);
        resizeRow.addView(resizeHandle, new LinearLayout.LayoutParams(dp(28), dp(18)));
        overlay.addView(resizeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));

        // 92% of screen width capped at 720 dp, e.g. 1080 px at density 3 gives min(993, 2160) =
        // 993 px; applySize replaces this right after the window is added.
        int initialWidth = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), dp(720));
        int initialHeight = dp(180);
        // Android O and later require TYPE_APPLICATION_OVERLAY for app windows over other apps.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input with the app below and lets touches outside the
        // window reach it; FLAG_LAYOUT_NO_LIMITS lets the window be dragged past the screen edges.
        layoutParams = new WindowManager.LayoutParams(
            initialWidth,
            initialHeight,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        );
        // With horizontal centring, x is an offset from the centre, so it starts at 0 and drags
        // add to it.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.y = dp(72);
        // The action row is the drag handle; touches that start on its buttons go to the buttons
        // instead.
        attachDragBehavior(actionRow);
        // visible is set only after addView, so if addView throws it stays false.
        windowManager.addView(overlay, layoutParams);
        visible = true;
    }

    /**
     * Moves the window by the finger's raw screen offset since ACTION_DOWN; raw coordinates are
     * used because the view moves along with the window. y is floored at 0 so the top cannot go
     * above the screen, while x has no bound. Returning true on DOWN is what makes the MOVE events
     * arrive.
     */
    private void attachDragBehavior(View handle) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private float startRawY;
            private int startX;
            private int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        layoutParams.x = startX + Math.round(event.getRawX() - startRawX);
                        layoutParams.y = Math.max(0, startY + Math.round(event.getRawY() - startRawY));
                        windowManager.updateViewLayout(overlay, layoutParams);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Resizes from the size at ACTION_DOWN by the finger offset, keeping width in [260 dp, max(260
     * dp, 96% of screen)] and height in [120 dp, max(150 dp, 72% of screen)]. Example at density
     * 3: start width 900 px, drag left 200 px, 700 is below dp(260) = 780, so width becomes 780.
     */
    private void attachResizeBehavior(View handle) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private float startRawY;
            private int startWidth;
            private int startHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        startWidth = layoutParams.width;
                        startHeight = layoutParams.height;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int maxWidth = Math.max(dp(260), (int) (metrics.widthPixels * 0.96f));
                        int maxHeight = Math.max(dp(150), (int) (metrics.heightPixels * 0.72f));
                        customWidth = clamp(startWidth + Math.round(event.getRawX() - startRawX), dp(260), maxWidth);
                        customHeight = clamp(startHeight + Math.round(event.getRawY() - startRawY), dp(120), maxHeight);
                        userResized = true;
                        layoutParams.width = customWidth;
                        layoutParams.height = customHeight;
                        windowManager.updateViewLayout(overlay, layoutParams);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Saving only when the gesture ends writes the prefs once per drag, not on
                        // every move.
                        if (customWidth > 0 && customHeight > 0) saveCustomSize();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Rebuilds all transcript views from entriesJson on every call, so no old view survives a
     * render. Malformed JSON renders as an empty list. Entries that are not objects, or whose src
     * and tgt are both blank after trimming, are skipped. A spacer goes before every shown entry
     * except the first.
     */
    private void renderTranscript() {
        if (transcriptContainer == null) return;
        transcriptContainer.removeAllViews();

        JSONArray entries;
        try {
            entries = new JSONArray(entriesJson);
        } catch (Exception error) {
            entries = new JSONArray();
        }

        // Only the last 30 entries are shown
        int start = Math.max(0, entries.length() - 30);
        int added = 0;
        // E.g. 45 entries give start 15 and indexes 15..44; skipped entries in that range are not
        // replaced with older ones.
        for (int index = start; index < entries.length(); index += 1) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            String source = emptyString(entry.optString("src", ""));
            String target = emptyString(entry.optString("tgt", ""));
            boolean partial = entry.optBoolean("partial", false);
            if (source.isEmpty() && target.isEmpty()) continue;
            // Only the last array position is styled as the newest line, so if that entry is
            // skipped, no line gets the large style.
            addTranscriptEntry(source, target, partial, added > 0, index == entries.length() - 1);
            added += 1;
        }

        if (added == 0) {
            // The fallback counts as newest and partial, so it uses the brighter, larger style.
            addTranscriptEntry(fallbackSource, fallbackTarget, true, false, true);
        }

        long quietFor = System.currentTimeMillis() - lastManualScrollAt;
        // Auto-scroll to the newest line only when the transcript has not been touched for 1.8 s.
        // lastManualScrollAt starts at 0, so the first render always scrolls. post() defers the
        // scroll until the views just added have been laid out, and it keeps this render's view
        // in case onDestroy clears the field first.
        if (quietFor > 1800) {
            ScrollView scroll = transcriptScroll;
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * Appends the views for one entry: an optional 8 dp blank spacer, then either a small dim
     * source and bold translation for older entries, or a larger source and bright translation for
     * the newest. A translation view is added only when showTranslation is on and the target is
     * non-empty. For the newest line partial raises source alpha from 180 to 220 and size from 11
     * to 12, and translation size from 16 to 17.
     */
    private void addTranscriptEntry(String source, String target, boolean partial, boolean divider, boolean latest) {
        if (divider) {
            View line = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(8)
            );
            transcriptContainer.addView(line, params);
        }

        // Older entries end here; a blank source adds no view instead of the placeholder.
        if (!latest) {
            if (!source.isEmpty()) {
                TextView oldSource = new TextView(this);
                oldSource.setText(source);
                oldSource.setTextColor(Color.argb(165, 238, 241, 246));
                oldSource.setTextSize(10);
                oldSource.setSingleLine(false);
                oldSource.setMaxLines(Integer.MAX_VALUE);
                oldSource.setEllipsize(null);
                oldSource.setLineSpacing(dp(1), 1);
                oldSource.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
                oldSource.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
                transcriptContainer.addView(oldSource, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            if (showTranslation && !target.isEmpty()) {
                TextView oldTarget = new TextView(this);
                oldTarget.setText(target);
                oldTarget.setTextColor(Color.argb(205, 45, 212, 191));
                oldTarget.setTextSize(14);
                oldTarget.setTypeface(Typeface.DEFAULT_BOLD);
                oldTarget.setSingleLine(false);
                oldTarget.setMaxLines(Integer.MAX_VALUE);
                oldTarget.setEllipsize(null);
                oldTarget.setLineSpacing(dp(1), 1);
                oldTarget.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
                oldTarget.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.topMargin = dp(2);
                transcriptContainer.addView(oldTarget, params);
            }
            return;
        }

        TextView current = new TextView(this);
        // A blank source on the newest line shows the default placeholder text.
        current.setText(source.isEmpty() ? "正在聆听…" : source);
        current.setTextColor(Color.argb(partial ? 220 : 180, 238, 241, 246));
        current.setTextSize(partial ? 12 : 11);
        current.setSingleLine(false);
        current.setMaxLines(Integer.MAX_VALUE);
        current.setEllipsize(null);
        current.setLineSpacing(dp(1), 1);
        current.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        current.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        transcriptContainer.addView(current, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        if (showTranslation && !target.isEmpty()) {
            TextView translated = new TextView(this);
            translated.setText(target);
            translated.setTextColor(Color.rgb(74, 222, 200));
            translated.setTextSize(partial ? 17 : 16);
            translated.setTypeface(Typeface.DEFAULT_BOLD);
            translated.setSingleLine(false);
            translated.setMaxLines(Integer.MAX_VALUE);
            translated.setEllipsize(null);
            translated.setLineSpacing(dp(2), 1);
            translated.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            translated.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = dp(4);
            transcriptContainer.addView(translated, params);
        }
    }

    /**
     * When not resized and aspect is not "custom", width is min(92% of screen, 720 dp) and height
     * is max(150 dp, width / ratio). At density 3 with width 993 px: 21:9 gives 426, raised to
     * 450; 16:9 gives 559. Otherwise the saved custom size is used, and if none is saved the ratio
     * size is used, which for "custom" is 21:9. A size loaded from prefs is used only with aspect
     * "custom" until the user drags the handle again.
     */
    private void applySize() {
        if (overlay == null || layoutParams == null) return;
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (!userResized && !"custom".equals(aspect)) {
            int width = Math.min((int) (metrics.widthPixels * 0.92f), dp(720));
            float ratio = "4:3".equals(aspect) ? (4f / 3f) : ("16:9".equals(aspect) ? (16f / 9f) : (21f / 9f));
            int height = Math.max(dp(150), Math.round(width / ratio));
            layoutParams.width = width;
            layoutParams.height = height;
            windowManager.updateViewLayout(overlay, layoutParams);
            return;
        }

        if (customWidth <= 0 || customHeight <= 0) {
            int width = Math.min((int) (metrics.widthPixels * 0.92f), dp(720));
            float ratio = "4:3".equals(aspect) ? (4f / 3f) : ("16:9".equals(aspect) ? (16f / 9f) : (21f / 9f));
            int height = Math.max(dp(150), Math.round(width / ratio));
            layoutParams.width = width;
            layoutParams.height = height;
        } else {
            // Clamped again with the same bounds as the resize handle because the screen may have
            // changed since saving, e.g. after rotation.
            layoutParams.width = clamp(customWidth, dp(260), Math.max(dp(260), (int) (metrics.widthPixels * 0.96f)));
            layoutParams.height = clamp(customHeight, dp(120), Math.max(dp(150), (int) (metrics.heightPixels * 0.72f)));
        }
        windowManager.updateViewLayout(overlay, layoutParams);
    }

    /**
     * Builds a small round button: icon tinted white at alpha 165 on a faint translucent oval with
     * a thin outline.
     */
    private ImageButton iconButton(int icon, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setColorFilter(Color.WHITE);
        button.setImageAlpha(165);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.argb(12, 255, 255, 255));
        background.setStroke(dp(1), Color.argb(34, 255, 255, 255));
        button.setBackground(background);
        button.setContentDescription(description);
        button.setPadding(dp(5), dp(5), dp(5), dp(5));
        return button;
    }

    private GradientDrawable roundedBackground() {
        GradientDrawable background = new GradientDrawable();
        // Percent to 0..255 alpha, e.g. 90 gives round(229.5) = 230 and 55 gives round(140.25) =
        // 140.
        int alpha = Math.round(opacity * 255f / 100f);
        background.setColor(Color.argb(alpha, 13, 16, 24));
        background.setCornerRadius(dp(26));
        background.setStroke(dp(1), Color.argb(55, 255, 255, 255));
        return background;
    }

    private void startAsForeground() {
        Intent appIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; Android 12 and later require a mutability
        // flag such as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("鼠鼠翻译悬浮字幕")
            .setContentText("实时字幕正在屏幕上显示")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        // Ongoing and low priority, so the notification stays while the window is shown without
        // drawing attention.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; earlier versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "悬浮字幕",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("切换应用后继续显示实时翻译字幕");
        // Creating a channel with an existing ID does not make a second one.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private String normalizeAspect(String value) {
        // Any other value, including null, becomes "21:9".
        if ("custom".equals(value) || "16:9".equals(value) || "4:3".equals(value)) return value;
        return "21:9";
    }

    private void loadCustomSize() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Absent keys give 0, which applySize treats as no saved size.
        customWidth = prefs.getInt(KEY_CUSTOM_WIDTH, 0);
        customHeight = prefs.getInt(KEY_CUSTOM_HEIGHT, 0);
    }

    private void saveCustomSize() {
        // apply() writes in the background without blocking the touch handler.
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putInt(KEY_CUSTOM_WIDTH, customWidth)
            .putInt(KEY_CUSTOM_HEIGHT, customHeight)
            .apply();
    }

    private String emptyFallback(String value, String fallback) {
        // A non-blank value is returned untrimmed, unlike emptyString.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private String emptyString(String value) {
        return value == null ? "" : value.trim();
    }

    private String safeJson(String value) {
        return value == null || value.trim().isEmpty() ? "[]" : value;
    }

    private int dp(float value) {
        // Converts dp to pixels, e.g. density 2.75 makes dp(22) = round(60.5) = 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int clamp(int value, int min, int max) {
        // If min is greater than max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void onDestroy() {
        // Cleared first so isVisible reports false even if removing the window fails.
        visible = false;
        if (overlay != null && windowManager != null) {
            try {
                // Errors are ignored so teardown continues even if the window is not attached.
                windowManager.removeView(overlay);
            } catch (Exception ignored) {}
        }
        overlay = null;
        transcriptScroll = null;
        transcriptContainer = null;
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; the service is driven by start commands only.
        return null;
    }
}
