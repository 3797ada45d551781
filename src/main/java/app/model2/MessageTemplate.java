/*
 * Builds MessageTemplate groups of canned Sentence entries in four ways: from a string list saved
 * in shared preferences, from a JSON object, and as two fixed templates built from string
 * resources. Negative ids mark locally built items. The preferences group uses -100 and its
 * entries count down from -100, while the create-template entry and the default group use -1000.
 * The factories return null on empty or unparseable input, and sentences stays null when no list
 * applies.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTemplate {
    public long id;
    public String name;
    public int maxLength;
    public ArrayList<Sentence> sentences;

    /**
     * Returns null when the stored value is missing, empty or an empty JSON array. Callers get a
     * template only if at least one message has been saved.
     */
    public static MessageTemplate createFromPreferences(Resources res) {
        MessageTemplate messageTemplate = new MessageTemplate();
        messageTemplate.name = res.getString(R.string.activity_template_title);
        messageTemplate.id = -100;
        messageTemplate.maxLength = 60;

        SharedPreferences settings = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        Gson g = new Gson();
        // The "[]" default makes a missing key take the same early return as an empty list.
        String json = settings.getString("PREFERENCES_KEY_TEMPLATE_MESSAGE", "[]");
        if (json.equals("") || json.equals("[]")) {
            return null;
        }
        ArrayList<String> templates = g.fromJson(json, new typetoken.TypeToken<ArrayList<String>>() {
        }.getType());
        if (templates.isEmpty()) {
            return null;
        }

        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        for (int i = 0; i < templates.size(); i++) {
            Sentence s = new Sentence();
            // Ids count down from -100 by position: three saved messages get -100, -101 and -102.
            s.id = -100L - i;
            s.maxLength = 60;
            s.sentence = templates.get(i);

            sentences.add(s);
        }
        messageTemplate.sentences = sentences;
        // The list is already assigned to the template, so inserting into it puts the
        // create-template entry (id -1000) first. The result holds one more sentence than was
        // saved.
        sentences.add(0, createTemplateEntry(res));

        return messageTemplate;
    }

    /**
     * Carries no sentences. The same string resource names the create-template entry that
     * createFromPreferences puts at the top of its list.
     */
    public static MessageTemplate createDefault(Resources res) {
        MessageTemplate messageTemplate = new MessageTemplate();
        messageTemplate.name = res.getString(R.string.mail_detail_create_template_message);
        messageTemplate.id = -1000;
        messageTemplate.maxLength = 60;
        messageTemplate.sentences = null;

        return messageTemplate;
    }

    private static Sentence createTemplateEntry(Resources res) {
        Sentence s = new Sentence();
        s.id = -1000L;
        s.maxLength = 60;
        s.sentence = res.getString(R.string.mail_detail_create_template_message);

        return s;
    }

    /**
     * id and name are required, and any failure, including a malformed sentences array, yields
     * null. maxLength is fixed at 60 rather than read from JSON, and sentences stays null when the
     * key is absent.
     */
    public static MessageTemplate fromJson(JSONObject json) {
        try {
            MessageTemplate mt = new MessageTemplate();
            mt.id = json.getLong("id");
            mt.maxLength = 60;
            mt.name = json.getString("name");

            if (json.has("sentences")) {
                JSONArray jsentences = json.getJSONArray("sentences");
                ArrayList<Sentence> sentences = new ArrayList<Sentence>();
                for (int i = 0; i < jsentences.length(); i++) {
                    JSONObject jmt = jsentences.getJSONObject(i);
                    Sentence entry = Sentence.fromJson(jmt);
                    // Sentences that fail to parse are skipped, so the list can be shorter than
                    // the JSON array.
                    if (entry != null) {
                        sentences.add(entry);
                    }
                }
                mt.sentences = sentences;
            }

            return mt;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Leaves id at 0 and sentences null. maxLength 0 sets it apart from the text templates, which
     * use 60.
     */
    public static MessageTemplate createWinkTemplate(Resources res) {
        MessageTemplate messageTemplate = new MessageTemplate();
        messageTemplate.name = res.getString(R.string.dialog_template_message_wink);
        messageTemplate.maxLength = 0;

        return messageTemplate;
    }
}
