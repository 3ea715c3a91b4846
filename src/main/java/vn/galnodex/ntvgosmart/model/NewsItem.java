/*
 * Holds one news entry as seven string fields with plain getters and setters, and serialises it to
 * a JSON string in toJson. getCardType and getType turn a null field into "" and keep it, so those
 * two keys always appear in the JSON. The other keys are left out when null, because Android's
 * JSONObject.put removes a key given null.
 */
package vn.galnodex.ntvgosmart.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
	private String title;
	private String body;
	private String icon;
	private String cardType;
	private String type;
	private String newsId;
	private String img;

	public NewsItem() {
	}

	public String getBody() {
		return body;
	}

	public String getCardType() {
		if(cardType==null)cardType="";
		return cardType;
	}

	public String getIcon() {
		return icon;
	}

	public String getImg() {
		return img;
	}

	public String getNewsId() {
		return newsId;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		if(type==null) type="";
		return type;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", getTitle());
			json.put("body", getBody());
			json.put("icon", getIcon());
			json.put("cardType", getCardType());
			json.put("type", getType());
			json.put("newsId", getNewsId());
			json.put("img", getImg());
			return json.toString();
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		// Falls back to an empty string if building the JSON throws.
		return "";
	}
}
