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

	/**
	 * Never returns null. A null value is replaced by "" and stored.
	 */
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

	/**
	 * Never returns null. A null value is replaced by "" and stored.
	 */
	public String getType() {
		if(type==null) type="";
		return type;
	}

	public void setBody(String paramString) {
		this.body = paramString;
	}

	public void setCardType(String paramString) {
		this.cardType = paramString;
	}

	public void setIcon(String paramString) {
		this.icon = paramString;
	}

	public void setImg(String paramString) {
		this.img = paramString;
	}

	public void setNewsId(String paramString) {
		this.newsId = paramString;
	}

	public void setTitle(String paramString) {
		this.title = paramString;
	}

	public void setType(String paramString) {
		this.type = paramString;
	}

	/**
	 * org.json drops keys whose value is null, so only cardType and type are always present.
	 * Returns "" if serialization throws.
	 */
	public String toJson() {
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("title", getTitle());
			localJSONObject.put("body", getBody());
			localJSONObject.put("icon", getIcon());
			localJSONObject.put("cardType", getCardType());
			localJSONObject.put("type", getType());
			localJSONObject.put("newsId", getNewsId());
			localJSONObject.put("img", getImg());
			return localJSONObject.toString();
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		return "";
	}
}
