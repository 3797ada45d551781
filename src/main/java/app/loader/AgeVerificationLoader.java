/*
 * Uploads a bitmap to the user/age_verification endpoint and reduces the JSON reply to a single
 * success flag. loadInBackground checks the image, posts it with no extra form fields and hands a
 * non-empty reply to parseResult. Every failure path gives a result with success false, including
 * a thrown exception.
 */
package app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import app.network.ApiClient;

public class AgeVerificationLoader extends BaseLoader<AgeVerificationLoader.AgeVerificationResult> {

    public class AgeVerificationResult {
        public boolean success;

        public AgeVerificationResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * Bitmap sent as the request body. A null value makes loadInBackground return failure instead
     * of posting.
     */
    private Bitmap image;

    public AgeVerificationLoader(Context context, Bitmap image) {
        super(context);
        this.image = image;
    }

    private AgeVerificationResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            // A missing or non-boolean "result" key throws and lands in the catch, so it reads as
            // failure.
            boolean res = r.getBoolean("result");

            if (!res) {
                return new AgeVerificationResult(false);
            }

            return new AgeVerificationResult(true);
        } catch (Exception e) {
            return new AgeVerificationResult(false);
        }
    }

    @Override
    public AgeVerificationResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            if (image == null) {
                throw new InvalidParameterException("image is null.");
            }

            String result = ApiClient.postWithBitmap("user/age_verification", pairs, image, getContext());

            if (TextUtils.isEmpty(result)) {
                return new AgeVerificationResult(false);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new AgeVerificationResult(false);
        }
    }
}
