/*
 * Builds the app's views and state drawables in code, formats prices, durations, dates and plan
 * names in Brazilian Portuguese, and creates the media player, media items and QR matrices. The
 * view factories build their backgrounds from createRoundedDrawable, either directly or through
 * focus and pressed StateListDrawables, and every dp size passes through dpToPx. As a result,
 * D-pad focus shows a filled shape with an accent border. The player path is createPlayer, then
 * createMediaItem for each URL. fallbackToHlsOnError retries a failing item as HLS at most once
 * per item, because the retried item carries the HLS MIME type. No state is held, and every method
 * is static.
 */
package app.media;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Util;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The app's UI toolkit (views and drawables built in code), its pt-BR formatters and the
 * player/QR factories. Every member is static.
 */
public final class MediaUtils {
    /**
     * Fixed Brazilian Portuguese locale used by the formatters below, so their output does not
     * follow the device language.
     */
    public static final Locale PT_BR = new Locale("pt", "BR");
    /** Status palette: 0 info, 1 success, 2 warning, 3 error. */
    public static final int COLOR_INFO = 0xFF36A7FF, COLOR_SUCCESS = 0xFF3DDC97, COLOR_WARNING = 0xFFF5B83D, COLOR_ERROR = 0xFFFF7A7A;
    /**
     * Shared theme colours: ACCENT is the border of every focused or pressed state drawable, and
     * FOCUS_FILL is the focused fill for secondary buttons, text buttons and unselected chips.
     */
    public static final int ACCENT = 0xFF0085FF, FOCUS_FILL = 0xFF142D49, TEXT = 0xFFF2F4F8, TEXT_MUTED = 0xFFA1ABBD;

    /**
     * Not instantiable; every member is used statically.
     */
    private MediaUtils() {
    }

    // ---- density and device traits

    public static int dpToPx(Context context, float dp) {
        // Converts dp to whole pixels by multiplying by the display density and rounding; for
        // example, 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTvDevice(Context context) {
        // A television UI mode returns true at once; otherwise the leanback features are checked,
        // so a device that reports another UI mode but declares leanback still counts.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || packageManager.hasSystemFeature("android.software.leanback_only");
    }

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low-memory; otherwise either the system low-RAM
        // flag or a per-app memory class of 96 MB or less makes this true.
        return activityManager != null && (activityManager.isLowRamDevice() || activityManager.getMemoryClass() <= 96);
    }

    // ---- view factories

    public static TextView createTextView(Context context, CharSequence text, float sizeSp, int color, int typefaceStyle) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, typefaceStyle);
        view.setIncludeFontPadding(true);
        return view;
    }

    /** Style 0 primary (filled accent), 1 secondary (outlined), 2 text. Focusable for D-pad use. */
    public static Button createActionButton(Context context, String text, int style) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15.0f);
        // The text style (2) gets normal weight; every other style is bold.
        button.setTypeface(Typeface.DEFAULT, style == 2 ? Typeface.NORMAL : Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        int pad = dpToPx(context, 16);
        button.setPadding(pad, 0, pad, 0);
        // Both the TextView and View minimum heights are zeroed, so the height comes from the
        // text, padding and layout params instead of the platform button minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setFocusable(true);
        // Removes the platform's press elevation animation, so only the background drawable shows
        // the state.
        button.setStateListAnimator(null);
        // Style 0 gets an accent fill and style 1 a thin border on a transparent fill. Any other
        // value, including 2, falls to the borderless text look. All three share the accent focus
        // border.
        switch (style) {
            case 0:
                button.setTextColor(Color.WHITE);
                button.setBackground(createFocusStateDrawable(context, ACCENT, Color.TRANSPARENT, 0, 0xFF36A7FF, 12));
                break;
            case 1:
                button.setTextColor(TEXT);
                button.setBackground(createFocusStateDrawable(context, Color.TRANSPARENT, 0xFF3A4458, 1, FOCUS_FILL, 12));
                break;
            default:
                button.setTextColor(0xFF8CC8FF);
                button.setBackground(createFocusStateDrawable(context, Color.TRANSPARENT, Color.TRANSPARENT, 0, FOCUS_FILL, 12));
                break;
        }
        return button;
    }

    /** A compact button for the preview card. */
    public static Button createBaseButton(Context context, String text, boolean primary, float sizeSp) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(sizeSp);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : TEXT);
        button.setSingleLine(true);
        // Uses tighter padding than createActionButton, adds vertical padding, and zeroes the
        // minimum width and height, so the button wraps its label closely.
        int horizontalPad = dpToPx(context, 12), verticalPad = dpToPx(context, 6);
        button.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setFocusable(true);
        button.setStateListAnimator(null);
        button.setBackground(primary ? createFocusStateDrawable(context, ACCENT, Color.TRANSPARENT, 0, 0xFF36A7FF, 9)
                : createFocusStateDrawable(context, 0x33FFFFFF, 0x55FFFFFF, 1, FOCUS_FILL, 9));
        return button;
    }

    public static EditText createEditText(Context context, String hint) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setTextSize(16.0f);
        edit.setTextColor(TEXT);
        edit.setHintTextColor(0xFF6F7A8E);
        int horizontalPad = dpToPx(context, 14);
        edit.setPadding(horizontalPad, 0, horizontalPad, 0);
        // StateListDrawable uses the first matching entry, so the focused shape must come before
        // the empty catch-all state; otherwise focus would never show its 2 dp accent border.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, createRoundedDrawable(context, 0xFF111A29, ACCENT, 2, 12));
        states.addState(new int[0], createRoundedDrawable(context, 0xFF111A29, 0xFF2C3546, 1, 12));
        edit.setBackground(states);
        return edit;
    }

    /** A vertical card; callers set the padding. */
    public static LinearLayout createVerticalContainer(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(createRoundedDrawable(context, 0xFF151C29, 0xFF263043, 1, 16));
        return layout;
    }

    /** A small pill label in the given colour. */
    public static View createBadge(Context context, String text, int color) {
        TextView badge = createTextView(context, text, 11.0f, color, Typeface.BOLD);
        badge.setLetterSpacing(0.06f);
        int horizontalPad = dpToPx(context, 10), verticalPad = dpToPx(context, 4);
        badge.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
        // Keeps the colour's RGB and swaps its alpha. With COLOR_SUCCESS 0xFF3DDC97, the fill
        // becomes 0x223DDC97 and the stroke 0x883DDC97: a faint tint with a stronger outline.
        badge.setBackground(createRoundedDrawable(context, (color & 0x00FFFFFF) | 0x22000000, (color & 0x00FFFFFF) | 0x88000000, 1, 20));
        return badge;
    }

    /** A status row: a dot coloured by state (as getStatusColor), a bold title and a message. */
    public static View createInfoRow(Context context, int state, String title, String message) {
        // Any state outside 1 to 3 falls back to the info colour.
        int color = getStatusColor(state);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dpToPx(context, 14);
        row.setPadding(pad, pad, pad, pad);
        // Applies the same alpha swap as createBadge, with a fainter 0x1A fill and a 0x66 stroke.
        row.setBackground(createRoundedDrawable(context, (color & 0x00FFFFFF) | 0x1A000000, (color & 0x00FFFFFF) | 0x66000000, 1, 12));
        View dot = new View(context);
        // A 10 dp square with a 5 dp corner radius draws as a circle.
        dot.setBackground(createRoundedDrawable(context, color, Color.TRANSPARENT, 0, 5));
        int size = dpToPx(context, 10);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
        dotParams.topMargin = dpToPx(context, 5);
        dotParams.rightMargin = dpToPx(context, 12);
        row.addView(dot, dotParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // A null or empty title or message is skipped, so a row may show only the dot.
        if (title != null && !title.isEmpty()) texts.addView(createTextView(context, title, 15.0f, TEXT, Typeface.BOLD));
        if (message != null && !message.isEmpty()) {
            TextView body = createTextView(context, message, 13.0f, TEXT_MUTED, Typeface.NORMAL);
            body.setLineSpacing(0.0f, 1.15f);
            texts.addView(body);
        }
        // Zero width with weight 1 lets the text column take all the width left after the dot, so
        // long messages wrap inside the row.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return row;
    }

    // ---- drawables and colours

    /** strokeDp of 0 or less draws no border; radius and stroke are in dp. */
    public static Drawable createRoundedDrawable(Context context, int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        // Without this call the shape has no border, and the stroke colour is ignored.
        if (strokeDp > 0) drawable.setStroke(dpToPx(context, strokeDp), stroke);
        return drawable;
    }

    /** Focused and pressed use focusedFill with an accent border; the default state is rounded(fill, stroke). */
    public static Drawable createFocusStateDrawable(Context context, int fill, int stroke, int strokeDp, int focusedFill, int radiusDp) {
        StateListDrawable states = new StateListDrawable();
        // Focused and pressed share one look, the focused fill with a 2 dp accent border, at the
        // same radius as the default state.
        states.addState(new int[] {android.R.attr.state_focused}, createRoundedDrawable(context, focusedFill, ACCENT, 2, radiusDp));
        states.addState(new int[] {android.R.attr.state_pressed}, createRoundedDrawable(context, focusedFill, ACCENT, 2, radiusDp));
        // The empty state set matches any view state, so it must stay last or it would hide the
        // focused and pressed entries.
        states.addState(new int[0], createRoundedDrawable(context, fill, stroke, strokeDp, radiusDp));
        return states;
    }

    /** Chip background; compact uses a smaller radius. */
    public static Drawable createStateDrawable(Context context, boolean compact, boolean selected) {
        // Corner radius in dp: 8 for compact chips, 18 otherwise.
        int radius = compact ? 8 : 18;
        // A selected chip is accent-filled and accent-bordered, with a lighter focus fill so focus
        // stays visible on top of the selection.
        return createFocusStateDrawable(context, selected ? ACCENT : 0xFF171C28, selected ? ACCENT : 0xFF343B4B, 1,
                selected ? 0xFF36A7FF : FOCUS_FILL, radius);
    }

    public static int getStatusColor(int type) {
        switch (type) {
            case 1: return COLOR_SUCCESS;
            case 2: return COLOR_WARNING;
            case 3: return COLOR_ERROR;
            default: return COLOR_INFO;
        }
    }

    // ---- pt-BR formatting

    /** 1490 -> "R$ 14,90". */
    public static String formatPriceCents(int cents) {
        // Works on the absolute value and prepends the sign, so -1490 becomes "-R$ 14,90".
        int abs = Math.abs(cents);
        // Groups whole reais by thousands, and the replace forces dots as separators. So 123456
        // cents gives "1.234" here and "R$ 1.234,56" overall.
        String reais = String.format(PT_BR, "%,d", abs / 100).replace(',', '.');
        // Cents are formatted in the root locale as two digits, so 5 becomes "05".
        return (cents < 0 ? "-" : "") + "R$ " + reais + "," + String.format(Locale.ROOT, "%02d", abs % 100);
    }

    /** 30 -> "1 mês", 180 -> "6 meses", 365 -> "12 meses"; under a month, days. */
    public static String formatDaysOrMonths(int days) {
        // Below 28 days the count is printed as days, including zero or negative values; for
        // example, 0 gives "0 dias".
        if (days < 28) return days == 1 ? "1 dia" : days + " dias";
        // Divides by an average month of 30.4 days and rounds. For example, 45 gives 1.48 and "1
        // mês", while 50 gives 1.64 and "2 meses".
        int months = Math.max(1, Math.round(days / 30.4f));
        return months == 1 ? "1 mês" : months + " meses";
    }

    /** "" for 0 or less, "1 aparelho", "2 aparelhos". */
    public static String formatDeviceCount(int count) {
        if (count <= 0) return "";
        return count == 1 ? "1 aparelho" : count + " aparelhos";
    }

    /** Local date and time, dd/MM/yyyy HH:mm; "" for 0 or less. */
    public static String formatDateTime(long epochMs) {
        if (epochMs <= 0) return "";
        // Creates a new formatter on every call, since SimpleDateFormat is not thread-safe; it
        // formats in the device's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR).format(new Date(epochMs));
    }

    /** Short form: whole days ("3 dias"), else hours ("5 horas"), else minutes ("20 min"). */
    public static String formatRemainingTime(long ms) {
        if (ms <= 0) return "0 min";
        // Integer division truncates each unit. For example, 90,000,000 ms is 1500 minutes, one
        // whole day, so "1 dia"; 7,199,999 ms is 119 minutes, so "1 hora".
        long minutes = ms / 60000L;
        long days = minutes / 1440L;
        if (days > 0) return days == 1 ? "1 dia" : days + " dias";
        long hours = minutes / 60L;
        if (hours > 0) return hours == 1 ? "1 hora" : hours + " horas";
        // Positive times under one minute, such as 30,000 ms, give "menos de 1 min".
        return minutes > 0 ? minutes + " min" : "menos de 1 min";
    }

    /** Plan code to its display name; other codes pass through ("" for none). */
    public static String getPlanLabel(String planCode) {
        if (planCode == null) return "";
        // Matching ignores case and surrounding spaces, but an unknown code is returned as given,
        // untrimmed.
        switch (planCode.trim().toLowerCase(Locale.ROOT)) {
            case "monthly": return "Mensal";
            case "quarterly": return "Trimestral";
            case "semiannual": return "Semestral";
            case "annual": case "yearly": return "Anual";
            case "trial": return "Teste grátis";
            case "free": return "Gratuito";
            default: return planCode;
        }
    }

    // ---- URLs

    public static boolean isHttpUrl(String url) {
        if (url == null) return false;
        String normalized = url.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    /** Opens the URL in a browser; false when nothing can open it. */
    public static boolean openUrl(Activity activity, String url) {
        if (activity == null || !isHttpUrl(url)) return false;
        try {
            // The URL is trimmed again because isHttpUrl accepted it with surrounding spaces.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // If no activity can handle the intent, or the launch is refused, the method returns
            // false instead of throwing.
            return false;
        }
    }

    // ---- player

    /** An ExoPlayer whose HTTP requests carry the remote-config player_user_agent when one is set. */
    public static ExoPlayer createPlayer(Context context) {
        SharedPreferences config = context.getSharedPreferences("lorvevo_remote_config", Context.MODE_PRIVATE);
        // A blank or missing value leaves the HTTP factory's default user agent in place.
        String userAgent = config.getString("player_user_agent", "");
        // Redirects between http and https are followed; connections time out after 15 s and reads
        // after 20 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        if (userAgent != null && !userAgent.trim().isEmpty()) http.setUserAgent(userAgent.trim());
        // Wrapping the HTTP factory in DefaultDataSource lets the same player also read file,
        // content and asset URIs.
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(context, http);
        return new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data))
                .build();
    }

    /** A media item for the URL; URLs that name m3u8 without the extension get the HLS type. */
    public static MediaItem createMediaItem(String url) {
        // A null URL becomes an empty URI instead of throwing here.
        String uri = url == null ? "" : url.trim();
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        String lower = uri.toLowerCase(Locale.ROOT);
        if (Util.inferContentType(Uri.parse(uri)) != C.CONTENT_TYPE_HLS
                && (lower.contains("=m3u8") || lower.contains(".m3u8?") || lower.contains("/m3u8"))) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        return builder.build();
    }

    /**
     * For a source-format error (3xxx: malformed or unsupported container/manifest) on an item not
     * already played as HLS, re-sets the item as HLS, prepares and keeps playWhenReady; true when it
     * took over (callers then skip their own error handling).
     */
    public static boolean fallbackToHlsOnError(ExoPlayer player, PlaybackException error) {
        if (player == null || error == null) return false;
        // Only error codes 3000 to 3999 qualify; network, decoder and other failures are left to
        // the caller.
        if (error.errorCode < 3000 || error.errorCode >= 4000) return false;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null) return false;
        MediaItem.LocalConfiguration local = item.localConfiguration;
        // An item already marked or inferred as HLS returns false. The retried item now carries
        // the HLS type, so it can never trigger a second retry.
        if (MimeTypes.APPLICATION_M3U8.equals(local.mimeType)
                || Util.inferContentTypeForUriAndMimeType(local.uri, local.mimeType) == C.CONTENT_TYPE_HLS) {
            return false;
        }
        // Read before setMediaItem and restored after prepare, so a playing item resumes and a
        // paused one stays paused.
        boolean playWhenReady = player.getPlayWhenReady();
        player.setMediaItem(item.buildUpon().setMimeType(MimeTypes.APPLICATION_M3U8).build());
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
        return true;
    }

    // ---- QR

    public static BitMatrix encodeQrCode(String text, int width, int height, Map<EncodeHintType, ?> hints) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // The checked WriterException becomes an unchecked IllegalArgumentException, with the
            // original exception kept as its cause.
            throw new IllegalArgumentException("QR code: " + e.getMessage(), e);
        }
    }
}
