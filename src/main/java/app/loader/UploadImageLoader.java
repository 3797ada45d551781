/*
 * Uploads a bitmap to images/upload_image with its "type" and optional "sub_image_id", then parses
 * the reply into an UploadImageResult. The result holds the new image id, three sized URLs and any
 * returned sub-image. For type 2 uploads, parseResult also updates the cached user's
 * subContentList and saves it through UserSession. It replaces the matching IMAGE entry when
 * subImageId is non-zero, and appends otherwise. Any exception, an empty reply or a null bitmap
 * gives a failed result with errorCode -1.
 */
package app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.model.UserSession;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.network.ApiClient;
import app.util2.UrlUtil;

public class UploadImageLoader extends BaseLoader<UploadImageLoader.UploadImageResult> {

    public class UploadImageResult {
        public boolean success;
        public long imageId;
        public String url400;
        public String url120;
        public String url60;
        /**
         * The error_code from the reply, or -1 when the key is absent or no parsable reply was
         * received.
         */
        public int errorCode;
        public SubContent subImage;

        public UploadImageResult(boolean success, long imageId, String url400, String url120, String url60, int errorCode, SubContent subImage) {
            this.success = success;
            this.imageId = imageId;
            this.url400 = url400;
            this.url120 = url120;
            this.url60 = url60;
            this.errorCode = errorCode;
            this.subImage = subImage;
        }
    }

    private Bitmap image;
    /**
     * Sent as the "type" field. The value 2 also triggers the local sub-content update in
     * parseResult.
     */
    private int type;
    private Long subImageId;

    /**
     * サブ写真をアップロードする場合はtypeに2を指定する
     *
     * @param subImageId 既存の画像を上書きする場合は送る
     */
    public UploadImageLoader(Context context, Bitmap image, int type, Long subImageId) {
        super(context);
        this.image = image;
        this.type = type;
        this.subImageId = subImageId;
    }

    private UploadImageResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            // Read before "result" so that a failed upload can still report the server's
            // error_code.
            int errorCode = r.optInt("error_code", -1);
            boolean res = r.getBoolean("result");

            if (!res) {
                return new UploadImageResult(false, 0, null, null, null, errorCode, null);
            }

            long imageId = r.getLong("image_id");
            JSONObject subImageObj = null;
            // sub_image may be absent or null, so SubContent parsing only runs on a real object.
            if (!r.isNull("sub_image")) {
                subImageObj = r.getJSONObject("sub_image");
            }
            SubContent subContent = null;
            if (subImageObj != null) {
                subContent = SubContent.Companion.parse(subImageObj);
            }

            // サブ画像のアップロード成功時にローカルのユーザーデータに反映
            if (type == 2) {
                int idx = -1;
                UserProfile self = UserSession.getCachedUser();
                // Null and 0 both mean a new sub image. A 0 is still sent as sub_image_id, but
                // here it is treated as an append.
                if (subImageId != null && subImageId != 0) {
                    // 指定されたサブ画像を更新
                    for (int i = 0; i < self.subContentList.size(); i++) {
                        SubContent subContent2 = self.subContentList.get(i);
                        switch (subContent2.getType()) {
                        case IMAGE:
                            if (subImageId.equals(subContent2.getImageId())) {
                                idx = i;
                                // This break only leaves the switch; the idx check below ends the
                                // loop.
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        if (idx >= 0) {
                            break;
                        }
                    }
                    // When the server returns no sub_image, the old entry is removed and nothing
                    // replaces it. When no entry matches, the list is left untouched.
                    if (idx >= 0) {
                        self.subContentList.remove(idx);
                        if (subContent != null) {
                            self.subContentList.add(idx, subContent);
                        }
                    }
                } else {
                    // サブ画像を追加
                    if (subContent != null) {
                        self.subContentList.add(subContent);
                    }
                }
                // Saved on every type 2 success, even when nothing changed.
                UserSession.saveUser(self);
            }

            String url400 = null;
            String url120 = null;
            String url60 = null;

            // The keys "400", "120" and "60" are each optional. Each one present is resolved
            // against UrlUtil.baseUrl into an absolute URL.
            if (!r.isNull("image_url_list")) {
                JSONObject urlList = r.getJSONObject("image_url_list");
                if (!urlList.isNull("400")) {
                    url400 = UrlUtil.toAbsoluteUrl(urlList.getString("400"), UrlUtil.baseUrl);
                }
                if (!urlList.isNull("120")) {
                    url120 = UrlUtil.toAbsoluteUrl(urlList.getString("120"), UrlUtil.baseUrl);
                }
                if (!urlList.isNull("60")) {
                    url60 = UrlUtil.toAbsoluteUrl(urlList.getString("60"), UrlUtil.baseUrl);
                }
            }

            // errorCode is passed through on success as well, and is -1 when the reply omits it.
            return new UploadImageResult(true, imageId, url400, url120, url60, errorCode, subContent);
        } catch (Exception e) {
            return new UploadImageResult(false, 0, null, null, null, -1, null);
        }
    }

    @Override
    public UploadImageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            if (image == null) {
                throw new InvalidParameterException("ProfileImage is null.");
            }

            pairs.add(new BasicNameValuePair("type", String.valueOf(type)));

            if (subImageId != null) {
                pairs.add(new BasicNameValuePair("sub_image_id", String.valueOf(subImageId)));
            }

            String result = ApiClient.postWithBitmap("images/upload_image", pairs, image, getContext());

            if (TextUtils.isEmpty(result)) {
                return new UploadImageResult(false, 0, null, null, null, -1, null);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new UploadImageResult(false, 0, null, null, null, -1, null);
        }
    }
}
