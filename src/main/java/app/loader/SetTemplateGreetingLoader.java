/*
 * Registers a user-written greeting template with the server and returns the id the server assigns
 * to it. loadInBackground rejects empty text before any request, posts the text, and parseResponse
 * decides success solely from template_message_id. Every failure path logs the exception when
 * there is one and returns success false with id -1.
 */
package app.loader;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;
import app.util2.Logger;

/**
 * テンプレート挨拶文を server に登録する。
 */
public final class SetTemplateGreetingLoader extends BaseLoader<SetTemplateGreetingLoader.SetTemplateResult> {
    public static final class SetTemplateResult {
        private final boolean success;

        /**
         * -1 marks failure, and a successful result always holds a value of 0 or more.
         */
        private final long templateMessageId;

        public SetTemplateResult(boolean success, long templateMessageId) {
            this.success = success;
            this.templateMessageId = templateMessageId;
        }

        public final boolean getSuccess() {
            return this.success;
        }

        public final long getTemplateMessageId() {
            return this.templateMessageId;
        }
    }

    private final String templateText;

    public SetTemplateGreetingLoader(Context context, String template_text) {
        super(context);
        this.templateText = template_text;
    }

    private final SetTemplateResult parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // The "result" key is not consulted. For example, an id of 0 counts as success, while
            // a missing, non-numeric or negative id gives failure.
            long templateMessageId = json.optLong("template_message_id", -1);
            if (templateMessageId < 0) {
                return new SetTemplateResult(false, -1);
            }
            return new SetTemplateResult(true, templateMessageId);
        } catch (Exception e) {
            Logger.logException(e);
            return new SetTemplateResult(false, -1);
        }
    }

    @Override
    public SetTemplateResult loadInBackground() {
        try {
            // Empty text throws into the catch below, so the server is never called with it. A
            // null text fails the same way through the length call.
            boolean isEmpty = templateText.length() == 0;
            if (isEmpty) {
                throw new InvalidParameterException("template_text is empty.");
            }
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("template_text", templateText));
            String response = ApiClient.post("chat/set_template_greeting_message", params, getContext());
            if (response == null || response.length() == 0) {
                return new SetTemplateResult(false, -1);
            }
            return parseResponse(response);
        } catch (Exception e) {
            Logger.logException(e);
            return new SetTemplateResult(false, -1);
        }
    }
}
