/*
 * A single canned message with an id and text. It is parsed from JSON with maxLength fixed at 60
 * and gives null when id or sentence is missing; toString yields the bare text.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public class Sentence implements Serializable{
    public Long id;
    public String sentence;
    public int maxLength;

    public static Sentence fromJson(JSONObject json) {
        Sentence s = new Sentence();
        try {
            s.id = json.getLong("id");
            s.sentence = json.getString("sentence");
            s.maxLength = 60;

            return s;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return sentence;
    }
}
