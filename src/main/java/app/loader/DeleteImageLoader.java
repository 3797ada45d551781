/*
 * Deletes one of the user's images on the server through images/delete_image and, on success,
 * applies the same deletion to the locally cached profile. parseResult finds the first IMAGE entry
 * in the cached user's subContentList whose image id matches. It then deletes the stored image
 * file under FileWriter.userImageKey, removes the entry and saves the user through UserSession.
 * The reply still counts as success when no local entry matches.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.model.UserSession;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.network.ApiClient;
import app.util.FileWriter;
import app.util.ImageFileUtil;

public class DeleteImageLoader extends BaseLoader<DeleteImageLoader.DeleteImageResult> {

    public class DeleteImageResult {
        public boolean success;

        public DeleteImageResult(boolean success) {
            this.success = success;
        }
    }

    private Long imageId;

    public DeleteImageLoader(Context context, Long imageId) {
        super(context);
        this.imageId = imageId;
    }

    private DeleteImageResult parseResult(String result) {
        try {
            JSONObject r = new JSONObject(result);
            boolean res = r.getBoolean("result");

            if (!res) {
                return new DeleteImageResult(false);
            }

            // If getCachedUser returns null, the loop throws and the call reports failure, even
            // though the server has already deleted the image.
            UserProfile self = UserSession.getCachedUser();
            int i = -1;
            for (int index = 0; index < self.subContentList.size(); index++) {
                SubContent subContent = self.subContentList.get(index);
                switch (subContent.getType()) {
                case IMAGE:
                    if (imageId.equals(subContent.getImageId())) {
                        i = index;
                    }
                    break;
                default:
                    break;
                }
                // Stops at the first match, so later entries with the same id stay in the list.
                if (i >= 0) {
                    break;
                }
            }
            if (i >= 0) {
                // 画像ファイルを削除
                ImageFileUtil.deleteImage(FileWriter.userImageKey(imageId));
                self.subContentList.remove(i);
                UserSession.saveUser(self);
            }

            return new DeleteImageResult(true);
        } catch (Exception e) {
            return new DeleteImageResult(false);
        }
    }

    @Override
    public DeleteImageResult loadInBackground() {
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<>();

            pairs.add(new BasicNameValuePair("image_id", String.valueOf(imageId)));

            String result = ApiClient.post("images/delete_image", pairs, getContext());

            if (TextUtils.isEmpty(result)) {
                return new DeleteImageResult(false);
            }

            return parseResult(result);
        } catch (Exception e) {
            return new DeleteImageResult(false);
        }
    }
}
