package app.util2;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * URL helpers for images from the server, and the call screens' handling of the peer API key.
 */
public final class UrlUtil {
    /** The host relative image URLs are resolved against: ApiClient's built-in host. */
    public static final String baseUrl = "https://app-api.example/";

    /**
     * Name of the form the peer API key arrives in. The key's own encoding is not held in this
     * source, so no decoding is done here (see decode/convert).
     */
    public static final String ENCODING = "UTF-8";

    /** The key the video call screen converts the peer API key with; none is held in this source. */
    public static final String KEY = "";

    private UrlUtil() {
    }

    /** A file-name-safe cache key for a URL: the hex MD5 of the URL. */
    public static String toCacheKey(String url) {
        try {
            // The digest is always 16 bytes, whatever the URL's length.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number non-negative. %032x restores leading zeros, so a digest
            // starting 0x0a still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Used only if MD5 cannot be computed. hashCode may be negative and gives a shorter
            // key.
            return String.valueOf(url.hashCode());
        }
    }

    /** An absolute URL is returned as it is; a relative one is resolved against base. */
    public static String toAbsoluteUrl(String url, String base) {
        if (url == null) {
            return null;
        }
        try {
            return URI.create(base).resolve(url).toString();
        } catch (Exception e) {
            // A malformed url or base gives the url back as it came in, instead of throwing.
            return url;
        }
    }

    /** Stand-in: the peer API key is handed on as it arrived; no decoder is written. */
    public static String decode(String key, String encoding) {
        return key;
    }

    /** Stand-in: the peer API key is handed on as it arrived; no decoder is written. */
    public static String convert(String key, String secret) {
        return key;
    }
}
