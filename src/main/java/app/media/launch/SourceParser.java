package app.media.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class SourceParser {

    /**
     * Returns the page's distinct .m3u8 links as a JSON array text, "notfound" when there are none
     * and "error" when the fetch failed.
     */
    public String extractGraphLinks(String source) {
        if (source == null || source.equals("error")) {
            return "error";
        }
        // Links inside JSON come with escaped slashes
        Matcher matcher = Pattern.compile("https?://[^\\s\"'<>\\\\]+?\\.m3u8[^\\s\"'<>\\\\]*").matcher(source.replace("\\/", "/"));
        List<String> links = new ArrayList<>();
        while (matcher.find()) {
            if (!links.contains(matcher.group())) {
                links.add(matcher.group());
            }
        }
        return links.isEmpty() ? "notfound" : new JSONArray(links).toString();
    }

    /**
     * Returns the match of patternText (its first group when it has one) that linkIndex picks: the
     * first for "" or a number past the matches, the final one for "last", else that 0-based one.
     * "notfound" when nothing matches, "error" when the fetch failed or the pattern is invalid.
     */
    public String extractByPattern(String source, String patternText, String linkIndex) {
        if (source == null || source.equals("error")) {
            return "error";
        }
        List<String> matches = new ArrayList<>();
        try {
            Matcher matcher = Pattern.compile(patternText).matcher(source);
            while (matcher.find()) {
                String match = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                if (match != null) {
                    matches.add(match);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
        if (matches.isEmpty()) {
            return "notfound";
        }
        int index = 0;
        if ("last".equals(linkIndex)) {
            index = matches.size() - 1;
        } else {
            try {
                int parsedIndex = Integer.parseInt(linkIndex);
                if (parsedIndex >= 0 && parsedIndex < matches.size()) {
                    index = parsedIndex;
                }
            } catch (Exception ignored) {
            }
        }
        return matches.get(index);
    }
}
