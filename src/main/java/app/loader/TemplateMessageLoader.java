/*
 * Loads chat message templates. loadInBackground posts project_id 1 to the template endpoint, and
 * parseResponse builds a MessageTemplate list from template_list. The result class also lets
 * callers detect and strip a pending template, meaning one whose maxLength is 0.
 */
package app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model2.MessageTemplate;
import app.network.ApiClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateMessageLoader extends BaseLoader<TemplateMessageLoader.TemplateMessageResult>{
	public TemplateMessageLoader(Context context) {
		super(context);
	}

	public class TemplateMessageResult{
		public List<MessageTemplate> templates;
		public boolean success;

		public TemplateMessageResult(boolean success, List<MessageTemplate> templates){
			this.success = success;
			this.templates = templates;
		}

		/**
		 * Needs a non-null templates list, which only successful results have; it returns true as
		 * soon as any entry has maxLength 0.
		 */
		public boolean hasPendingTemplate(){
			for(MessageTemplate template : templates){
				if(template.maxLength == 0){
					return true;
				}
			}
			return false;
		}

		/**
		 * Removes only the first entry with maxLength 0. The break right after remove ends the
		 * loop before the iterator can see the change and throw ConcurrentModificationException.
		 * Calling the method again removes the next such entry.
		 */
		public void removePendingTemplate(){
			for(MessageTemplate template : templates){
				if(template.maxLength == 0){
					templates.remove(template);
					break;
				}
			}
		}
	}
	
	private TemplateMessageResult parseResponse(String json){
		try{
			JSONObject responseObj = new JSONObject(json);
			// A missing result key counts as false through the optBoolean default.
			boolean resultOK = responseObj.optBoolean("result", false);
			if(!resultOK){
				return new TemplateMessageResult(false, null);
			} else {
				JSONArray templateListJsonArray = responseObj.getJSONArray("template_list");
				ArrayList<MessageTemplate> parsedTemplateList = new ArrayList<MessageTemplate>();
				for (int i=0; i<templateListJsonArray.length(); i++) {
					MessageTemplate template = MessageTemplate.fromJson(templateListJsonArray.getJSONObject(i));
					// Entries that MessageTemplate.fromJson returns as null are skipped without
					// failing the list.
					if (template != null) {
						parsedTemplateList.add(template);
					}
				}
				return new TemplateMessageResult(true, parsedTemplateList);
			}
		} catch (Exception e) {
			return new TemplateMessageResult(false, null);
		}
	}

	@Override
	public TemplateMessageResult loadInBackground() {
		ArrayList<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("project_id", "1"));

			String responseJson = ApiClient.post("data/template_messages/", params, getContext());
			// An empty or null reply is not checked separately; it fails inside parseResponse and
			// gives success false.
			return parseResponse(responseJson);
		} catch (Exception e) {
			return new TemplateMessageResult(false, null);
		}
	}
	
}
