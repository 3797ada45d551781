/*
 * Checks how media kinds are read from server JSON and mapped from kind numbers and message types.
 */
package media;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import messaging.MessageType;
import start.HostRunner;

@RunWith(HostRunner.class)
public class MediaTypeTest {

    @Test
    public void limitsAndCostsAreReadPerKindAndUnknownKeysDropped() throws Exception {
        JSONObject info = new JSONObject("{\"media_message_limit_num\": {\"image\": 3, \"sound\": 1, \"gif\": 9},"
                + " \"media_message_consume_point_num\": {\"movie\": 20}}");

        Map<MediaType, Integer> limits = MediaType.Companion.parseLimits(info);

        // The gif key maps to no kind and is dropped, leaving image and sound.
        assertEquals(2, limits.size());
        assertEquals(Integer.valueOf(3), limits.get(MediaType.IMAGE_MESSAGE));
        assertEquals(Integer.valueOf(1), limits.get(MediaType.SOUND_MESSAGE));
        assertEquals(Integer.valueOf(20), MediaType.Companion.parseCounts(info).get(MediaType.MOVIE_MESSAGE));
        // A JSON object without the limit key gives an empty map.
        assertEquals(0, MediaType.Companion.parseLimits(new JSONObject()).size());
    }

    @Test
    public void kindsFollowTheirNumbersAndMessageTypes() {
        assertEquals(MediaType.MOVIE_MESSAGE, MediaType.Companion.fromValue(2));
        // A number with no kind, here 7, gives UNKNOWN, as does a message type with no media kind.
        assertEquals(MediaType.UNKNOWN, MediaType.Companion.fromValue(7));
        assertEquals(MediaType.SOUND_MESSAGE, MediaType.Companion.fromMessageType(MessageType.MEDIA_SOUND));
        assertEquals(MediaType.UNKNOWN, MediaType.Companion.fromMessageType(MessageType.STAMP));
        assertEquals("image.jpg", MediaType.IMAGE_MESSAGE.getFileName());
    }
}
