/*
 * Downloads the template sentences for board posts, sending an empty parameter list, and extracts
 * each sentence string in server order. The body must be a JSON array at top level, not an object
 * with a "result" flag.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;

/** テンプレート掲示板文言取得 */
public class TemplateBoardMessageLoader extends BaseLoader<TemplateBoardMessageLoader.TemplateListResult> {

    public TemplateBoardMessageLoader(Context context) {
        super(context);
    }

    /**
     * Each element must wrap a "TemplateBoardMessageSentence" object holding "sentence". One
     * malformed element fails the whole list, which then comes back as an empty, non-null list
     * with success false. An empty array gives success true with no sentences.
     */
    private TemplateListResult parseResponse(String response) {
        try {
            JSONArray json_response = new JSONArray(response);
            List<String> sentences = new ArrayList<>();

            for (int i = 0; i < json_response.length(); ++i) {
                JSONObject json_value = json_response.getJSONObject(i);
                JSONObject json_sentence = json_value.getJSONObject("TemplateBoardMessageSentence");

                String sentence = json_sentence.getString("sentence");
                sentences.add(sentence);
            }
            return new TemplateListResult(true, sentences);

        } catch (Exception e) {
            e.printStackTrace();
            return new TemplateListResult(false, new ArrayList<String>());
        }
    }

    /**
     * The response is passed on unchecked, so an empty or missing body ends in parseResponse's
     * catch.
     */
    @Override
    public TemplateListResult loadInBackground() {
        String response = ApiClient.post("template_board_message/get_template_board_message/", new ArrayList<NameValuePair>(), getContext());
        return parseResponse(response);
    }

    /**
     * Inner, non-static class, so instances are created through a loader instance, as
     * parseResponse does.
     */
    public class TemplateListResult {
        public boolean success;
        public List<String> sentences;

        public TemplateListResult(boolean success, List<String> sentences) {
            this.success = success;
            this.sentences = sentences;
        }
    }
}
