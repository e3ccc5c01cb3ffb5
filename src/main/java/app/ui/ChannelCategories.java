/*
 * Sorts channels into browse categories. Text is normalized by removing diacritics and
 * lowercasing, with a size-bounded cache for repeated group and series names. Children's content
 * is detected in two steps, a cheap substring prefilter followed by a word-bounded regex.
 * prepareChannel stores the kids flag and a search key on the channel, and matchesCategory calls
 * it lazily the first time a channel is checked.
 */
package app.ui;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ChannelCategories {
    /**
     * Shared by all threads and guarded by synchronizing on the map itself. It is emptied
     * completely once it reaches 8192 entries.
     */
    public static final HashMap NORMALIZED_CACHE = new HashMap();
    public static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    /**
     * Plain substrings used only as a prefilter; the regex below makes the final decision.
     */
    public static final String[] KIDS_KEYWORDS = new String[]{"desenho", "anime", "cartoon", "infantil", "infantis", "kids", "crianca","animac", "nickelodeon", "nick jr", "disney junior", "boomerang", "tooncast","baby"};
    /**
     * The non-alphanumeric boundaries reject words that merely contain a keyword. For example,
     * "canal kids hd" matches, but "skids" does not.
     */
    public static final Pattern KIDS_PATTERN = Pattern.compile("(?:^|[^a-z0-9])(?:desenhos?|animes?|cartoons?|infantil|infantis|kids|criancas?|animacao|animacoes|nickelodeon|nick jr|disney junior|discovery kids|boomerang|tooncast|baby ?tv)(?:$|[^a-z0-9])");

    public static String cleanCategoryName(String name) {
        if (name != null && !name.trim().isEmpty()) {
            // Removes one leading section prefix, ignoring case; for example, "Filmes | Ação"
            // becomes "Ação". If nothing is left after the prefix, the original name is returned
            // as it was given.
            String cleaned = name.trim().replaceFirst("(?i)^(?:canais|filmes|series|s\u00e9ries)\\s*[|:/-]\\s*", "");
            return !cleaned.trim().isEmpty() ? cleaned.trim() : name;
        } else {
            return "Geral";
        }
    }

    public static String normalize(String text) {
        if (text != null && !text.isEmpty()) {
            int length = text.length();

            int index;
            // Finds the first non-ASCII character. Pure ASCII text skips the costly NFD
            // decomposition.
            for(index = 0; index < length; ++index) {
                if (text.charAt(index) >= '\u0080') {
                    break;
                }
            }

            if (index == length) {
                return text.toLowerCase(Locale.ROOT);
            } else {
                String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
                // NFD splits accented letters into a base letter plus combining marks, and the
                // marks are then removed. For example, "Ação" becomes "acao", which the kids regex
                // then matches as "animacao" when that is the word.
                return DIACRITICS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT);
            }
        } else {
            return "";
        }
    }

    public static String normalizeCached(String text) {
        if (text != null && !text.isEmpty()) {
            synchronized(NORMALIZED_CACHE) {
                String cached = (String)NORMALIZED_CACHE.get(text);
                if (cached != null) {
                    return cached;
                } else {
                    String normalized = normalize(text);
                    if (NORMALIZED_CACHE.size() >= 8192) {
                        NORMALIZED_CACHE.clear();
                    }

                    NORMALIZED_CACHE.put(text, normalized);
                    return normalized;
                }
            }
        } else {
            // null yields the literal "null" and "" yields "", the same results as string
            // concatenation, so keys built from cached and uncached text agree.
            return text == null ? "null" : "";
        }
    }

    public static boolean matchesCategory(String category, Channel channel) {
        // "home" matches every channel, including null. Any other category never matches a null
        // channel.
        if ("home".equals(category)) {
            return true;
        } else {
            boolean kids;
            if (channel == null) {
                kids = false;
            } else {
                // The prepared flag marks a channel whose kids flag and search key are set, so
                // the preparation work runs at most once per channel.
                if (!channel.prepared) {
                    prepareChannel(channel);
                }
                kids = channel.kids;
            }

            // A kids channel matches only "kids", never its own type, so it appears in no other
            // category view.
            return channel != null && category.equals(kids ? "kids" : channel.getType());
        }
    }

    // Marca o conteúdo infantil e monta a chave normalizada do canal.
    public static void prepareChannel(Channel channel) {
        String name = channel.name;
        // The trim removes spaces left by empty parts at the ends, but not between parts.
        String text = ((name == null ? "null" : normalize(name)) + " " + normalizeCached(channel.groupName)
                + " " + normalizeCached(channel.seriesTitle)).trim();
        boolean kids = false;

        for(int index = 0; index < KIDS_KEYWORDS.length; ++index) {
            // The regex runs only when some keyword appears as a substring, and the loop stops at
            // the first hit.
            if (text.contains(KIDS_KEYWORDS[index])) {
                kids = KIDS_PATTERN.matcher(text).find();
                break;
            }
        }

        channel.kids = kids;
        String suffix;
        if (channel.isLive()) {
            // Live channels get their number zero-padded to at least three digits; for example, 7
            // gives " 007" and 1234 gives " 1234".
            suffix = String.format(Locale.ROOT, " %03d", channel.number);
        } else {
            suffix = "";
        }

        channel.searchKey = !suffix.isEmpty() ? text + suffix : text;
        // Set last, so the flag is true only after both kids and searchKey have been written.
        channel.prepared = true;
    }
}
