/*
 * Builds a Banner from a JSON object by copying each non-null key into a public field and decoding
 * an embedded image. Any exception while reading makes fromJson return null instead of a partly
 * filled banner.
 */
package app.model2;

import android.graphics.Bitmap;

import jp.garlero.util.common.BitmapUtil;

import org.json.JSONObject;

public class Banner {

	public String title;
	public String message;
	public String backgroundColor;
	public String textColor;
	public Bitmap image;
	public String imageUrl;
	public String url;
	public String webTitle;

	public static Banner fromJson(JSONObject json) {
		try {
			Banner banner = new Banner();
			if (!json.isNull("banner_title")) {
				banner.title = json.getString("banner_title");
			}
			if (!json.isNull("banner_message")) {
				banner.message = json.getString("banner_message");
			}
			// The colour and image-URL keys are stored only when non-null and non-empty, so an
			// empty string leaves the field null, just as a missing key does.
			if (!json.isNull("banner_back_ground_color")) {
				if (!json.getString("banner_back_ground_color").isEmpty()) {
					banner.backgroundColor = json.getString("banner_back_ground_color");
				}
			}
			if (!json.isNull("banner_text_color")) {
				if (!json.getString("banner_text_color").isEmpty()) {
					banner.textColor = json.getString("banner_text_color");
				}
			}
			// The image string is turned into a Bitmap by BitmapUtil.decodeBase64; an exception
			// thrown here is caught below, and the whole result becomes null.
			if (!json.isNull("banner_image")) {
				banner.image = BitmapUtil.decodeBase64(json.getString("banner_image"));
			}
			if (!json.isNull("banner_image_url")) {
				if (!json.getString("banner_image_url").isEmpty()) {
					banner.imageUrl = json.getString("banner_image_url");
				}
			}
			if (!json.isNull("url")) {
				banner.url = json.getString("url");
			}
			if (!json.isNull("web_title")) {
				banner.webTitle = json.getString("web_title");
			}
			return banner;
		} catch (Exception ignore) {
		}
		return null;
	}

}
