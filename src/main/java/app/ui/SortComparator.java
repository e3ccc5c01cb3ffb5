package app.ui;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import app.download.Download;
import app.media.AudioFormatInfo;
import app.ordering.SortBuilder;
import app.ordering.SortChain;
import app.playback.TimedItem;
import app.playback.TrackRef;
import app.selection.MatchItem;
import app.selection.ProgramItem;
import app.selection.RankedGroup;
import app.selection.ScoreItem;
import app.selection.SortMode;
import app.sequence.Sequence;
import app.stats.Measurement;

/**
 * Each kind picks one fixed ordering and casts both arguments to that kind's type, so sorting the
 * wrong element type throws ClassCastException.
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
                // descending
                return ((AudioFormatInfo) o2).score - ((AudioFormatInfo) o1).score;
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
                return ((Integer) o1).intValue() - other.intValue();
            }
            // Lists are ordered by the rank of their first element only; an empty list throws
            // IndexOutOfBoundsException.
            case 5: {
                List first = (List) o1;
                List second = (List) o2;
                return Integer.compare(((RankedGroup) first.get(0)).rank, ((RankedGroup) second.get(0)).rank);
            }
            // Lists are ordered by their largest ScoreItem; Collections.max throws
            // NoSuchElementException on an empty list.
            case 6: {
                List first = (List) o1;
                List second = (List) o2;
                return ((ScoreItem) Collections.max(first)).compareWith((ScoreItem) Collections.max(second));
            }
            case 7: {
                List first = (List) o1;
                List second = (List) o2;
                // Ties fall through in this order: best item by kind 9, then list size, then best
                // item by kind 10. Empty lists throw.
                int bestMatch = ProgramItem.compareItems((ProgramItem) Collections.max(first, new SortComparator(9)), (ProgramItem) Collections.max(second, new SortComparator(9)));
                return SortChain.fromResult(bestMatch).compare(first.size(), second.size()).compare((ProgramItem) Collections.max(first, new SortComparator(10)), (ProgramItem) Collections.max(second, new SortComparator(10)), new SortComparator(10)).result();
            }
            case 8: {
                List first = (List) o1;
                List second = (List) o2;
                return ((MatchItem) first.get(0)).compareWith((MatchItem) second.get(0));
            }
            case 9: {
                return ProgramItem.compareItems((ProgramItem) o1, (ProgramItem) o2);
            }
            case 10: {
                ProgramItem first = (ProgramItem) o1;
                ProgramItem second = (ProgramItem) o2;
                // The direction of both keys comes from the first argument alone: default order
                // when it is within limits and supported, reversed otherwise.
                return SortBuilder.start.compare(first.primaryKey, second.primaryKey, (first.withinLimits && first.supported) ? SortMode.defaultOrder : SortMode.defaultOrder.reversed()).compare(first.secondaryKey, second.secondaryKey, (first.withinLimits && first.supported) ? SortMode.defaultOrder : SortMode.defaultOrder.reversed()).result();
            }
            case 11: {
                // Ascending by bucket.
                return ((Measurement) o1).bucket - ((Measurement) o2).bucket;
            }
            case 12: {
                return Float.compare(((Measurement) o1).value, ((Measurement) o2).value);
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
            case 14: {
                // descending
                return Integer.compare(((Sequence) o2).priority, ((Sequence) o1).priority);
            }
            case 15: {
                return Integer.compare(((TrackRef) o1).track.index, ((TrackRef) o2).track.index);
            }
            case 16: {
                return Long.compare(((TimedItem) o1).time, ((TimedItem) o2).time);
            }
            case 17: {
                Download first = (Download) o1;
                Download second = (Download) o2;
                // Higher rank first, then name ascending, then key ascending; a null name or key
                // throws.
                int result = Integer.compare(second.rank, first.rank);
                if (result == 0) {
                    result = first.name.compareTo(second.name);
                    if (result == 0) {
                        return first.key.compareTo(second.key);
                    }
                }
                return result;
            }
            default: {
                Download first = (Download) o1;
                Download second = (Download) o2;
                // Any unlisted kind: higher score first, then name and key both descending.
                int result = Integer.compare(second.score, first.score);
                if (result == 0) {
                    result = second.name.compareTo(first.name);
                    if (result == 0) {
                        return second.key.compareTo(first.key);
                    }
                }
                return result;
            }
        }
    }
}
