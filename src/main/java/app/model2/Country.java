/*
 * Country with an id and a name, filled by fromJson from the required id and name keys. A missing
 * key or a parse error returns null.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class Country implements Serializable {

	@SerializedName("id")
	public Long id;

	@SerializedName("name")
	public String name;
	
	public static Country fromJson(JSONObject json) {
		Country country = new Country();
		try {
			country.id = json.getLong("id");
			if (json.has("country_id")) {
				json.getLong("country_id");
			}
			country.name = json.getString("name");
		} catch (Exception e) {
			return null;
		}
		return country;
	}

	@Override
	public String toString() {
		// Returns the name itself, so it is null when name was never set.
		return name;
	}
}
