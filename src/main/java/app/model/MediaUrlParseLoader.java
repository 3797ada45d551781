package app.model;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.loader.BaseLoader;
import media.MediaType;

/**
 * Reads the media URLs out of the text typed into the slot's URL entry. Each URL is a key; its
 * value is the URL with the media kind its extension names, or null when it names none.
 */
public class MediaUrlParseLoader extends BaseLoader<Map<String, MediaIntents.ParseMediaUrlResult>> {

    private final String text;

    public MediaUrlParseLoader(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    public Map<String, MediaIntents.ParseMediaUrlResult> loadInBackground() {
        Map<String, MediaIntents.ParseMediaUrlResult> results = new LinkedHashMap<>();
        // Blank text yields one empty word, and the prefix check skips it.
        for (String word : text.trim().split("\\s+")) {
            if (!word.startsWith("http://") && !word.startsWith("https://")) {
                continue;
            }
            // The query and fragment are cut off and case is folded before the extension test. For
            // example, a word ending .MP4?t=1 is tested as .mp4.
            String path = word.split("[?#]")[0].toLowerCase(Locale.ROOT);
            MediaIntents.ParseMediaUrlResult result = null;
            for (MediaType type : MediaType.values()) {
                if (type != MediaType.UNKNOWN && path.endsWith(type.getExtension())) {
                    // A later matching type overwrites an earlier one.
                    result = new MediaIntents.ParseMediaUrlResult(word, type);
                }
            }
            // A repeated URL is held once and keeps its first position.
            results.put(word, result);
        }
        return results;
    }
}
