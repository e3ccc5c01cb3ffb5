/*
 * Serves three unrelated uses depending on the constructor: a screen scaffold for an activity,
 * matrix buffers with a timed queue, or a spatializer capability check. The activity constructor
 * builds the view tree and installs it as the content view; the header, title, subtitle, logo and
 * params helpers then build views sized by the compact flag for callers to add. Those helpers cast
 * host to Activity and showMessage casts root to FrameLayout, so they need the activity
 * constructor, just as canSpatializeAudio needs the Spatializer one.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.util.Util;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import app.media.MediaUtils;
import androidx.media3.common.Format;
import androidx.media3.common.util.TimedValueQueue;

import java.util.Objects;

// Shared holder: a screen scaffold for an activity, matrix buffers, or a spatializer check.
public final class ScreenLayout {
    /**
     * An Activity, a Spatializer or a float[16] depending on the constructor; methods cast it
     * unchecked, so a mismatch throws ClassCastException.
     */
    public final Object host;
    public Object root;
    public Object content;
    /**
     * Selects the larger sizes for the activity scaffold; the spatializer constructor uses it
     * instead to record whether the immersive audio level is nonzero.
     */
    public boolean compact;

    /**
     * Matrix form: host and root each get 16 floats and content a TimedValueQueue of float arrays.
     */
    public ScreenLayout() {
        this.host = new float[16];
        this.root = new float[16];
        this.content = new TimedValueQueue<float[]>();
    }

    public ScreenLayout(Activity activity, boolean compact) {
        this.host = activity;
        this.compact = compact;
        activity.getWindow().setStatusBarColor(0xFF080D14);
        activity.getWindow().setNavigationBarColor(0xFF080D14);
        // The window draws behind the system bars, and insets are routed to the
        // PaddingInsetsListener set on the root.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setSoftInputMode(16);
        FrameLayout frameLayout = new FrameLayout(activity);
        this.root = frameLayout;
        frameLayout.setBackgroundColor(0xFF080D14);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout contentLayout = new LinearLayout(activity);
        this.content = contentLayout;
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        // Content width is the smaller of a maximum (760 dp compact, 520 dp otherwise) and the
        // screen width less a side margin twice (40 or 18 dp); e.g. on a 1080 px screen where 520
        // dp is 1560 px and 18 dp is 54 px, the width is min(1560, 1080 − 108) = 972 px.
        column.addView(contentLayout, new LinearLayout.LayoutParams(Math.min(MediaUtils.dpToPx(activity, compact ? 760.0f : 520.0f), widthPixels - (MediaUtils.dpToPx(activity, compact ? 40.0f : 18.0f) * 2)), ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(0, MediaUtils.dpToPx(activity, 12.0f), 0, MediaUtils.dpToPx(activity, 28.0f));
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, new PaddingInsetsListener(0, 0, 0));
        activity.setContentView(frameLayout);
    }

    public ScreenLayout(Spatializer spatializer) {
        this.host = spatializer;
        this.compact = spatializer.getImmersiveAudioLevel() != 0;
    }

    /**
     * Builds a rotation about the Y axis from the X and Z entries of the source's third column in
     * android.opengl.Matrix column-major layout, keeping only its heading; e.g. source[8] 0.3 and
     * source[10] 0.4 give length 0.5, cos 0.8 and sin 0.6, and every other entry stays identity.
     */
    public static void buildFacingMatrix(float[] matrix, float[] source) {
        Matrix.setIdentityM(matrix, 0);
        float zz = source[10];
        float zx = source[8];
        float length = (float) Math.sqrt((zx * zx) + (zz * zz));
        float cos = source[10] / length;
        matrix[0] = cos;
        float sin = source[8] / length;
        matrix[2] = sin;
        matrix[8] = -sin;
        matrix[10] = cos;
    }

    public int getToolbarHeight() {
        return MediaUtils.dpToPx((Activity) this.host, this.compact ? 58.0f : 52.0f);
    }

    public boolean canSpatializeAudio(androidx.media3.common.AudioAttributes audioAttributes, Format format) {
        int channelCount = format.channelCount;
        // Channel counts of these formats are remapped before asking for a mask: E-AC-3 JOC 16
        // becomes 12, IAMF with an unknown count (-1) becomes 6, and AC-4 with 18 or 21 becomes
        // 24.
        if (Objects.equals(format.sampleMimeType, "audio/eac3-joc")) {
            if (channelCount == 16) {
                channelCount = 12;
            }
        } else {
            String mimeType = format.sampleMimeType;
            if (Objects.equals(mimeType, "audio/iamf")) {
                if (channelCount == -1) {
                    channelCount = 6;
                }
            } else if (Objects.equals(mimeType, "audio/ac4") && (channelCount == 18 || channelCount == 21)) {
                channelCount = 24;
            }
        }
        int channelMask = Util.getAudioTrackChannelConfig(channelCount);
        // A mask of 0 means no channel configuration exists for the count, so the format is
        // reported as not spatializable.
        if (channelMask != 0) {
            AudioFormat.Builder builder = new AudioFormat.Builder();
            builder.setEncoding(2);
            builder.setChannelMask(channelMask);
            int sampleRate = format.sampleRate;
            // The sample rate is set only when known; -1 leaves the builder's default.
            if (sampleRate != -1) {
                builder.setSampleRate(sampleRate);
            }
            // The media3 attributes are converted to the platform AudioAttributes the Spatializer
            // takes.
            return ((Spatializer) this.host).canBeSpatialized(audioAttributes.getAudioAttributesV21().audioAttributes, builder.build());
        }
        return false;
    }

    public LinearLayout createHeader(String title, Runnable onBack) {
        Activity activity = (Activity) this.host;
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = MediaUtils.createActionButton(activity, "←", 1);
        backButton.setTextSize(20.0f);
        backButton.setContentDescription("Voltar");
        backButton.setPadding(0, 0, 0, 0);
        backButton.setOnClickListener(view -> onBack.run());
        // The back button is square, 56 dp when compact and 48 dp otherwise, and the title takes
        // the remaining width through zero width and weight 1.
        header.addView(backButton, new LinearLayout.LayoutParams(MediaUtils.dpToPx(activity, this.compact ? 56 : 48), MediaUtils.dpToPx(activity, this.compact ? 56 : 48)));
        TextView titleView = MediaUtils.createTextView(activity, title, this.compact ? 24.0f : 21.0f, 0xFFF2F6FB, Typeface.BOLD);
        titleView.setPadding(MediaUtils.dpToPx(activity, 14), 0, 0, 0);
        titleView.setSingleLine(true);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return header;
    }

    public TextView createTitle(int topMargin, String text) {
        TextView titleView = MediaUtils.createTextView((Activity) this.host, text, this.compact ? 30.0f : 25.0f, 0xFFF2F6FB, Typeface.BOLD);
        titleView.setLineSpacing(0.0f, 1.05f);
        // topMargin is in dp and converted to pixels by createParams.
        titleView.setLayoutParams(createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, topMargin));
        return titleView;
    }

    public ImageView createLogo(int size) {
        Activity activity = (Activity) this.host;
        ImageView logoView = new ImageView(activity);
        logoView.setImageResource(2131034195);
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logoView.setContentDescription("Lumeo");
        // The logo is square, size dp on each side.
        logoView.setLayoutParams(new LinearLayout.LayoutParams(MediaUtils.dpToPx(activity, size), MediaUtils.dpToPx(activity, size)));
        return logoView;
    }

    public TextView createSubtitle(int topMargin, String text) {
        TextView subtitleView = MediaUtils.createTextView((Activity) this.host, text, this.compact ? 16.0f : 14.0f, 0xFFA1B2C8, Typeface.NORMAL);
        subtitleView.setLineSpacing(0.0f, 1.3f);
        subtitleView.setLayoutParams(createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, topMargin));
        return subtitleView;
    }

    /**
     * Width and height are passed through unchanged, so they are pixels or
     * MATCH_PARENT/WRAP_CONTENT; only the top margin is converted from dp.
     */
    public LinearLayout.LayoutParams createParams(int width, int height, int topMarginDp) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.topMargin = MediaUtils.dpToPx((Activity) this.host, topMarginDp);
        return layoutParams;
    }

    public void showMessage(int type, String message) {
        // The banner is attached to the root FrameLayout, which only the activity constructor
        // creates, and gets 20 dp converted to pixels.
        MessageBanner.show((FrameLayout) this.root, message, type, MediaUtils.dpToPx((Activity) this.host, 20.0f));
    }
}
