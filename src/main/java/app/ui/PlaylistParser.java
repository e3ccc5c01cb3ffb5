/*
 * Turns M3U playlist text into a list of Channel entries. parsePlaylist walks the text line by
 * line: an #EXTINF line is kept as pending info and its key=value attributes are read with
 * parseAttribute, and the next non-empty line not starting with # is taken as the stream URL that
 * completes one entry. Each entry is classified as live, movie, series or other from its declared
 * type, normalized category, title and URL, then keyed by a hash of its identity, with duplicate
 * keys made distinct by position.
 */
package app.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parseador M3U/IPTV sem dependências de Android. */
public abstract class PlaylistParser {

    // ── Padrões compilados uma vez ────────────────────────────────────────────
    public static final Pattern SEASON_EPISODE_PATTERN =
            Pattern.compile("(?i)(?:^|[ ._\\-])S(\\d{1,2})[ ._\\-]*E(\\d{1,3})(?:$|[ ._\\-])|(?:^|[ ._\\-])(\\d{1,2})x(\\d{1,3})(?:$|[ ._\\-])");
    public static final Pattern YEAR_PATTERN            = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");
    public static final Pattern TRAILING_SEPARATORS     = Pattern.compile("[ ._\\-]+$");
    /**
     * Matches URLs ending in .m3u8, optionally followed by a query or fragment, for example
     * "a/b.m3u8?t=1".
     */
    public static final Pattern HLS_PATTERN             = Pattern.compile(".*\\.m3u8(?:[?#].*)?$");

    // Dígitos usados na conversão do digest para hexadecimal
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // ── Fonte do MessageDigest SHA-256 usado nas chaves ──────────────────────
    public static final DigestHolder digest = new DigestHolder();

    /**
     * Lê um atributo chave=valor de #EXTINF a partir de start e o grava em out.
     * Retorna a posição logo após o valor, ou -1 se não houver atributo ali.
     */
    public static int parseAttribute(String text, int start, HashMap<String, String> out) {
        // Keys are runs of ASCII letters, digits, underscores and hyphens; for the text tvg-id="x
        // 1" a=b read from 0, the key is tvg-id, the value is x 1 and the return value is 12, just
        // past the closing quote.
        int i = start;
        int len = text.length();
        while (i < len) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') {
                i++;
            } else {
                break;
            }
        }
        if (i == start) return -1;
        String key = text.substring(start, i);
        while (i < len && isWhitespace(text.charAt(i))) i++;
        if (i >= len || text.charAt(i) != '=') return -1;
        i++;
        while (i < len && isWhitespace(text.charAt(i))) i++;
        if (i >= len) return -1;
        char quote = text.charAt(i);
        String value = null;
        // A value in single or double quotes may hold spaces; if the closing quote is missing,
        // value stays null and the unquoted branch reads from the quote character to the next
        // whitespace, so a="x y gives the value "x.
        if (quote == '"' || quote == '\'') {
            int endQuote = text.indexOf(quote, i + 1);
            if (endQuote >= 0) {
                value = text.substring(i + 1, endQuote);
                i = endQuote + 1;
            }
        }
        if (value == null) {
            if (isWhitespace(text.charAt(i))) return -1;
            int valueStart = i;
            while (i < len) {
                char c = text.charAt(i);
                if (isWhitespace(c)) break;
                i++;
            }
            value = text.substring(valueStart, i);
        }
        // Keys are stored lower-cased, so TVG-LOGO and tvg-logo are the same key; a repeated key
        // keeps the last value read.
        out.put(key.toLowerCase(Locale.ROOT), value.trim());
        return i;
    }

    /** Extrai temporada/episódio e o título da série a partir do título. */
    public static void parseSeriesEpisode(String title, Channel info) {
        // Groups 1 and 2 hold the SxxEyy form and groups 3 and 4 the NxM form; numbers are stored
        // zero-based, so "Show.S02E05.1080p" gives season 1, episode 4 and series title "Show".
        Matcher matcher = SEASON_EPISODE_PATTERN.matcher(title);
        if (!matcher.find()) return;
        String seasonStr = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
        try { info.season = Integer.parseInt(seasonStr) - 1; }
        catch (NumberFormatException e) { info.season = -2; }
        String episodeStr = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
        try { info.episode = Integer.parseInt(episodeStr) - 1; }
        catch (NumberFormatException e) { info.episode = -2; }
        // The match begins at the separator before S or the digits, so the title part excludes it;
        // any remaining trailing separators are stripped too.
        String titlePart = title.substring(0, matcher.start());
        info.seriesTitle = TRAILING_SEPARATORS.matcher(titlePart).replaceAll("").trim();
    }

    public static boolean containsAny(String text, String... tokens) {
        for (String token : tokens) if (text.contains(token)) return true;
        return false;
    }

    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == 0x0B || c == 0x0C || c == '\r';
    }

    /**
     * Lower-cases the text, keeps ASCII letters and digits plus any Unicode letter or number, and
     * collapses each run of other characters into one space, never leading or trailing; "Filmes |
     * Ação-2024" becomes "filmes ação 2024".
     */
    public static String normalizeCategory(String raw) {
        if (raw == null) return "";
        String lowered = raw.toLowerCase(Locale.ROOT);
        int len = lowered.length();
        StringBuilder sb = null;
        boolean pendingSpace = false;
        for (int i = 0; i < len;) {
            int cp = lowered.codePointAt(i);
            i += Character.charCount(cp);
            boolean keep;
            if (cp < 0x80) {
                keep = (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')
                        || (cp >= '0' && cp <= '9');
            } else {
                // Mantém apenas letras e números Unicode
                switch (Character.getType(cp)) {
                    case Character.LOWERCASE_LETTER:
                    case Character.UPPERCASE_LETTER:
                    case Character.TITLECASE_LETTER:
                    case Character.MODIFIER_LETTER:
                    case Character.OTHER_LETTER:
                    case Character.DECIMAL_DIGIT_NUMBER:
                    case Character.LETTER_NUMBER:
                    case Character.OTHER_NUMBER:
                        keep = true;
                        break;
                    default:
                        keep = false;
                        break;
                }
            }
            if (keep) {
                // The builder is created on the first kept character, so null input or text with
                // nothing kept returns an empty string.
                if (sb == null) sb = new StringBuilder(len);
                if (pendingSpace && sb.length() > 0) sb.append(' ');
                sb.appendCodePoint(cp);
                pendingSpace = false;
            } else {
                pendingSpace = true;
            }
        }
        return sb == null ? "" : sb.toString();
    }

    public static ArrayList<Channel> parsePlaylist(String sourceId, String text) {
        // Null text gives an empty list; byte order marks are removed wherever they appear.
        String safeText = text == null ? "" : text.replace("\uFEFF", "");
        // Expects about one entry per 200 characters, clamped to 16 through 500000; a
        // 1,000,000-character text starts with room for 5000.
        int guessed = Math.max(16, Math.min(safeText.length() / 200, 500000));
        ArrayList<Channel> out = new ArrayList<>(guessed);
        HashSet<String> dedupe = new HashSet<>(guessed * 4 / 3 + 1);
        HashMap<String, String> attrs = new HashMap<>();
        String pendingInfo = null;
        // Maps each raw category to {raw, normalized}, so a group title shared by many entries is
        // normalized once per call.
        HashMap<String, String[]> normalizeCache = new HashMap<>();
        int index = 0;
        while (index < safeText.length()) {
            // Checked once per line, so interrupting the parsing thread ends the loop with
            // CancellationException and no partial result.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            int eol = safeText.indexOf('\n', index);
            if (eol < 0) eol = safeText.length();
            String trimmed = safeText.substring(index, eol).trim();
            index = eol + 1;
            // A new #EXTINF replaces any pending one, so an #EXTINF not followed by a URL line is
            // dropped.
            if (trimmed.startsWith("#EXTINF:")) {
                pendingInfo = trimmed.substring("#EXTINF:".length());
                attrs = new HashMap<>();
                int attrPos = 0;
                int infoLength = pendingInfo.length();
                // Attributes may start at position 0 or right after any whitespace; after each
                // one, scanning resumes from its end, and the loop stops at the first stretch with
                // none. For -1 tvg-id="a" group-title="B",Name, position 0 fails because -1 has no
                // equals sign, then tvg-id and group-title are read after the spaces.
                while (attrPos < infoLength) {
                    int end = -1;
                    int scanPos = attrPos;
                    while (scanPos < infoLength && end < 0) {
                        if (scanPos == 0) {
                            end = parseAttribute(pendingInfo, 0, attrs);
                        }
                        if (end < 0 && isWhitespace(pendingInfo.charAt(scanPos))) {
                            end = parseAttribute(pendingInfo, scanPos + 1, attrs);
                        }
                        scanPos++;
                    }
                    if (end < 0) break;
                    attrPos = end;
                }
            } else if (pendingInfo != null && !trimmed.isEmpty() && !trimmed.startsWith("#")) {
                // Only a non-empty line that is not a directive and follows an #EXTINF becomes an
                // entry; URL lines before any #EXTINF are skipped.
                int comma = -1;
                boolean insideQuote = false;
                // Finds the first comma outside double quotes, so a quoted attribute value
                // containing commas does not split the title; single quotes are not tracked here.
                for (int ci = 0; ci < pendingInfo.length(); ci++) {
                    char ch = pendingInfo.charAt(ci);
                    if (ch == '"') insideQuote = !insideQuote;
                    else if (ch == ',' && !insideQuote) { comma = ci; break; }
                }
                String[] parts;
                if (comma < 0) {
                    parts = new String[]{"-1", pendingInfo};
                } else {
                    parts = new String[]{pendingInfo.substring(0, comma).trim(),
                            pendingInfo.substring(comma + 1).trim()};
                }
                Channel info = new Channel();
                info.playlistId = sourceId;
                String name = parts[1];
                if (name == null) name = "";
                int nameStart = 0;
                // Leading commas, apostrophes and whitespace are removed from the name; an empty
                // result becomes "Sem título".
                while (nameStart < name.length() && (name.charAt(nameStart) == ','
                        || name.charAt(nameStart) == '\'' || isWhitespace(name.charAt(nameStart)))) {
                    nameStart++;
                }
                name = name.substring(nameStart).trim();
                if (name.isEmpty()) name = "Sem título";
                info.name = name;
                // Category text comes from group-title, falling back to group-title-id and then to
                // "Sem categoria".
                String categoryId = attrs.get("group-title-id");
                if (categoryId == null || categoryId.isEmpty()) categoryId = "Sem categoria";
                String categoryName = attrs.get("group-title");
                String rawCategory = categoryName == null || categoryName.isEmpty() ? categoryId : categoryName;
                String[] normalized = normalizeCache.get(rawCategory);
                if (normalized == null) {
                    normalized = new String[]{rawCategory, normalizeCategory(rawCategory)};
                    normalizeCache.put(rawCategory, normalized);
                }
                info.groupName = normalized[0];
                String logo = attrs.get("tvg-logo");
                if (logo == null) logo = "";
                info.logoUrl = logo.isEmpty() ? "" : logo;
                info.streamUrl = trimmed;
                // Reads optional leading whitespace, an optional minus sign, integer digits and an
                // optional fraction from the duration text; "123.5 x" yields 123.5, which becomes
                // 123500 ms.
                String durationStr = parts[0];
                int numberStart = 0;
                int durationLength = durationStr.length();
                while (numberStart < durationLength && isWhitespace(durationStr.charAt(numberStart))) numberStart++;
                int digitsStart = numberStart;
                if (digitsStart < durationLength && durationStr.charAt(digitsStart) == '-') digitsStart++;
                int afterInt = digitsStart;
                while (afterInt < durationLength) {
                    char ch = durationStr.charAt(afterInt);
                    if (ch >= '0' && ch <= '9') afterInt++;
                    else break;
                }
                if (afterInt != digitsStart
                        && afterInt + 1 < durationLength
                        && durationStr.charAt(afterInt) == '.'
                        && durationStr.charAt(afterInt + 1) >= '0'
                        && durationStr.charAt(afterInt + 1) <= '9') {
                    afterInt += 2;
                    while (afterInt < durationLength) {
                        char ch = durationStr.charAt(afterInt);
                        if (ch >= '0' && ch <= '9') afterInt++;
                        else break;
                    }
                }
                long duration = 0;
                if (afterInt != digitsStart) {
                    try {
                        // O sinal faz parte do número: durações negativas viram 0
                        double seconds = Double.parseDouble(durationStr.substring(numberStart, afterInt));
                        // Only durations above zero and under 172800 seconds (48 hours) are kept;
                        // -1, 0 or longer values leave 0.
                        if (seconds > 0 && seconds < 172800) {
                            duration = (long) (seconds * 1000.0);
                        }
                    } catch (NumberFormatException e) {
                        duration = 0;
                    }
                }
                info.durationMs = duration;
                info.season = -1;
                info.episode = -1;
                info.seriesTitle = "";
                String entryName = info.name;
                String normalizedCategoryForClassify = normalized[1];
                String streamUrl = info.streamUrl;
                String declaredType = "";
                // The first non-empty key in this order wins, so content-type outranks tvg-type,
                // type and stream-type.
                String[] typeKeys = {"content-type", "tvg-type", "type", "stream-type"};
                for (String key : typeKeys) {
                    String value = attrs.get(key);
                    if (value != null && !value.isEmpty()) {
                        declaredType = value.toLowerCase(Locale.ROOT);
                        break;
                    }
                }
                String kind = "series";
                String normalizedTitle = null;
                // A category that is exactly canais or canal, or starts with it as the first word,
                // means live unless the declared type names a movie or series.
                boolean channelCategory = normalizedCategoryForClassify.equals("canais")
                        || normalizedCategoryForClassify.startsWith("canais ")
                        || normalizedCategoryForClassify.equals("canal")
                        || normalizedCategoryForClassify.startsWith("canal ");
                boolean declaredMovie = containsAny(declaredType, "movie", "film", "vod");
                boolean declaredSeries = containsAny(declaredType, "series", "show", "episod", "serie");
                if (channelCategory && !declaredMovie && !declaredSeries) {
                    kind = "live";
                } else if (declaredMovie || containsAny(normalizedCategoryForClassify, "filme", "filmes", "movie",
                        "movies", "cinema", "vod filme", "lancamento", "lancamentos",
                        "lançamento", "lançamentos", "estreia", "estreias")) {
                    // Movie cues are tested before series cues, so a category such as "series
                    // filmes" ends up here as a movie.
                    kind = "movie";
                } else if (declaredSeries || containsAny(normalizedCategoryForClassify, "serie", "series", "seriado",
                        "temporada", "episodio")) {
                    // Series cues keep kind "series" and fill season, episode and seriesTitle only
                    // when the title has an episode pattern.
                    parseSeriesEpisode(entryName, info);
                } else if (containsAny(declaredType, "live", "channel", "linear", "tv")
                        || containsAny(normalizedCategoryForClassify, "ao vivo", "live", "canais",
                        "iptv", "tv aberta", "tv fechada")) {
                    // A category containing canais in any position is classed live here, once
                    // movie and series cues are ruled out.
                    kind = "live";
                } else {
                    // Sem pista no tipo nem na categoria: tenta o padrão SxxExx no título, depois a URL.
                    boolean episodeFound = false;
                    // The title counts as an episode only with a non-empty series title and both
                    // numbers at least 0, so a bare "S01E02" falls through to the URL checks.
                    Matcher titleMatcher = SEASON_EPISODE_PATTERN.matcher(entryName);
                    if (titleMatcher.find()) {
                        String seasonStr = titleMatcher.group(1) != null ? titleMatcher.group(1)
                                : titleMatcher.group(3);
                        try { info.season = Integer.parseInt(seasonStr) - 1; }
                        catch (NumberFormatException e) { info.season = -2; }
                        String epStr = titleMatcher.group(2) != null ? titleMatcher.group(2)
                                : titleMatcher.group(4);
                        try { info.episode = Integer.parseInt(epStr) - 1; }
                        catch (NumberFormatException e) { info.episode = -2; }
                        String baseTitle = entryName.substring(0, titleMatcher.start());
                        info.seriesTitle = TRAILING_SEPARATORS.matcher(baseTitle)
                                .replaceAll("").trim();
                        episodeFound = !info.seriesTitle.isEmpty() && info.season >= 0 && info.episode >= 0;
                    }
                    if (!episodeFound) {
                        String lowerUrl = streamUrl == null ? "" : streamUrl.toLowerCase(Locale.ROOT);
                        if (containsAny(lowerUrl, "/series/", "/serie/", "/episode/", "/episodes/")) {
                            parseSeriesEpisode(entryName, info);
                        } else if (containsAny(lowerUrl, "/movie/", "/movies/", "/film/", "/vod/")) {
                            kind = "movie";
                        } else if (containsAny(lowerUrl, "/live/") || HLS_PATTERN.matcher(lowerUrl).matches()) {
                            kind = "live";
                        } else {
                            kind = "other";
                            // Unclassified entries with a positive duration become movies when the
                            // normalized title holds a quality tag; "Filme.WEB-DL.1080p"
                            // normalizes to "filme web dl 1080p" and matches.
                            if (info.durationMs > 0) {
                                // O título normalizado não tem hífens, por isso os termos vêm com espaço
                                normalizedTitle = normalizeCategory(entryName);
                                if (containsAny(normalizedTitle, "1080p", "2160p", "web dl", "blu ray")) {
                                    kind = "movie";
                                }
                            }
                        }
                    }
                }
                info.kind = kind;
                // tvg-id is trimmed and lower-cased before use, so ids differing only by case or
                // surrounding spaces give the same key.
                String tvgId = attrs.get("tvg-id");
                if (tvgId == null) tvgId = "";
                tvgId = tvgId.trim().toLowerCase(Locale.ROOT);
                // Identity is the tvg-id, or the normalized title when there is none, joined with
                // kind, season and episode; a live entry with tvg-id News.1 gives
                // "news.1|live|-1|-1".
                String identity = tvgId.isEmpty()
                        ? (normalizedTitle != null ? normalizedTitle : normalizeCategory(entryName))
                        + "|" + info.kind + "|" + info.season + "|" + info.episode
                        : tvgId + "|" + info.kind + "|" + info.season + "|" + info.episode;
                // Movies also get the first year found in the full name, so two movies titled
                // alike but from different years get different keys, for example ending in
                // "|2021".
                if (info.kind.equals("movie")) {
                    Matcher yearMatcher = YEAR_PATTERN.matcher(info.name);
                    if (yearMatcher.find()) {
                        identity = identity + "|" + yearMatcher.group(1);
                    }
                }
                try {
                    // The identity's UTF-8 bytes are hashed with the shared digest, and the key
                    // keeps the source id plus the first 32 hex characters, that is 16 bytes of
                    // the hash.
                    byte[] hash = digest.get().digest(
                            identity.getBytes(StandardCharsets.UTF_8));
                    char[] hex = new char[hash.length * 2];
                    for (int bi = 0; bi < hash.length; bi++) {
                        int b = hash[bi] & 0xFF;
                        // Each byte gives two hex digits, high nibble first: 0xA7 becomes "a7".
                        hex[bi * 2]     = HEX_DIGITS[b >>> 4];
                        hex[bi * 2 + 1] = HEX_DIGITS[b & 0x0F];
                    }
                    String hexDigest = new String(hex);
                    info.key = sourceId + ":" + hexDigest.substring(0, 32);
                } catch (Exception e) {
                    // Any failure getting or running the digest aborts the whole parse with
                    // IllegalStateException.
                    throw new IllegalStateException("SHA-256 indisponível.", e);
                }
                // When the key is already taken, the current output size is appended, so a second
                // entry with key k at position 7 becomes k:7, which differs from the first.
                if (!dedupe.add(info.key))
                    dedupe.add(info.key = info.key + ":" + out.size());
                info.number = out.size();
                out.add(info);
                // Cleared so further URL lines are ignored until the next #EXTINF.
                pendingInfo = null;
                attrs = new HashMap<>();
            }
        }
        return out;
    }
}
