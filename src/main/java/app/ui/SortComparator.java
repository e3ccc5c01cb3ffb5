package app.ui;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import androidx.media3.common.Format;
import androidx.media3.extractor.text.webvtt.WebvttCueInfo;

/**
 * Each kind picks one fixed ordering and casts both arguments to that kind's type, so sorting the
 * wrong element type throws ClassCastException. Kinds 3, 4, 13 and 16 are Media3's own orderings
 * (BaseTrackSelection by bitrate, DefaultTrackSelector's NO_VALUE-first values, WebVTT cues by start
 * time); the Media3 comparators over its package-private track-selection, SlidingPercentile, CEA-708
 * and HTML-span classes now run inside the library and have no kind here.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            // optLong yields 0 when "order" is absent, so entries without it sort as order 0.
            case 0: {
                return Long.compare(((JSONObject) o1).optLong("order"), ((JSONObject) o2).optLong("order"));
            }
            // File.lastModified returns 0 for a missing file, so such files sort first.
            case 1: {
                return Long.compare(((File) o1).lastModified(), ((File) o2).lastModified());
            }
            case 2: {
                return Integer.compare(((Plan) o1).weight, ((Plan) o2).weight);
            }
            case 3: {
                // descending bitrate
                return ((Format) o2).bitrate - ((Format) o1).bitrate;
            }
            case 4: {
                // -1 sorts before any other value
                int first = ((Integer) o1).intValue();
                Integer other = (Integer) o2;
                if (first == -1) {
                    return other.intValue() == -1 ? 0 : -1;
                }
                if (other.intValue() == -1) {
                    return 1;
                }
                return first - other.intValue();
            }
            case 13: {
                // shorter arrays first, then byte by byte
                byte[] first = (byte[]) o1;
                byte[] second = (byte[]) o2;
                if (first.length != second.length) {
                    return first.length - second.length;
                }
                for (int index = 0; index < first.length; index++) {
                    byte left = first[index];
                    byte right = second[index];
                    if (left != right) {
                        // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
                        return left - right;
                    }
                }
                return 0;
            }
            case 16: {
                return Long.compare(((WebvttCueInfo) o1).startTimeUs, ((WebvttCueInfo) o2).startTimeUs);
            }
            default: {
                throw new IllegalArgumentException("kind " + this.kind);
            }
        }
    }
}
