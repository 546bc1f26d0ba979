/*
 * Holds one content element read from a JSON object, together with a timestamp. It can be copied,
 * and toJson2 writes it back out. Fields are set in the constructors; afterwards only timestamp,
 * text, ctaId and translatableFields can change.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ContentElement {

	private JSONObject style;
	private String type;
	private String elementId;
	private String text;
	private String url;
	private String uri;
	private String redirectDismissRegex;
	private String cta;
	private String uuid;
	private JSONObject richText;
	private long ctaId;
	private long timestamp;

	private JSONObject translatableFields;

    /**
     * Copies field by field. style, richText and translatableFields end up as the same JSONObject
     * instances as in the source, so changes to their contents show in both.
     */
    public ContentElement(ContentElement e) {
        this.style = e.getStyle();
        this.type = e.getType();
        this.elementId = e.getElementId();
        this.text = e.getText();
        this.url = e.getUrl2();
        this.uri = e.getUri();
        this.redirectDismissRegex = e.getRedirectDismissRegex();
        this.cta = e.getCta();
        this.uuid = e.getUuid();
        this.richText = e.getRichText();
        this.ctaId = e.getCtaId();
        this.timestamp = e.getTimestamp();
		this.translatableFields = e.getTranslatableFields();
    }
	
	public ContentElement(JSONObject data, long timestamp) {	        
		// optString gives "" for a missing key, optJSONObject gives null and optLong gives 0, so
		// absent data never throws here. The "richtext" value is base64-decoded into JSON.
		style = data.optJSONObject("style");
		type = data.optString("type");
		elementId = data.optString("elementid");
		text = data.optString("text");
		url = data.optString("url");
		uri = data.optString("uri");
		redirectDismissRegex = data.optString("redirect_dismiss_regex");
		cta = data.optString("cta");
		ctaId = data.optLong("cta_id");
		richText = ActivityHelper.decodeBase64Json(data.optString("richtext"));
		uuid = data.optString("uuid");

		translatableFields = data.optJSONObject("translatableFields");

		this.timestamp = timestamp;
	}

	public void setTimestamp(long timestamp) {
	    this.timestamp = timestamp;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCtaId(long ctaId) {
		this.ctaId = ctaId;
	}

	/**
	 * Keys match those the constructor reads, except rich text, which is base64-encoded under
	 * "rtf". uuid and timestamp are not written. A null style or other null field leaves no key,
	 * because org.json removes a key that is put with null.
	 */
	public JSONObject toJson2() {
        JSONObject result = new JSONObject();
        try {
            result.put("style", style);
            result.put("type", type);
            result.put("elementid", elementId);
            result.put("text", text);
            result.put("url", url);
            result.put("uri", uri);
            result.put("redirect_dismiss_regex", redirectDismissRegex);
            result.put("cta", cta);
            result.put("cta_id", ctaId);
            if (richText != null) {
                result.put("rtf", ActivityHelper.base64Encode(richText.toString()));
            }
          
            if (translatableFields != null) {
				result.put("translatableFields",translatableFields);
			}
        } catch (Exception e) {
            // On error the message is logged and the partly filled object is still returned.
            AbbiLog.error("JSONException: " + e.getMessage());
        }
        return result;
	}

    public JSONObject getStyle() {
		return style;
	}

	public String getType() {
		return type;
	}
	
	public String getElementId() {
		return elementId;
	}
	
	public String getText() {
		return text;
	}

	public JSONObject getRichText() {
	    return richText;
    }

	public String getUrl2() {
	    return url;
    }
	
	public String getUri() {
		return uri;
	}
	
	public String getRedirectDismissRegex() {
		return redirectDismissRegex;
	}
	
	public String getCta() {
		return cta;
	}

	public String getUuid() {
		return uuid;
	}

	public long getCtaId() {
	    return ctaId;
    }

	public long getTimestamp() {
		return timestamp;
	}

	public JSONObject getTranslatableFields() { return translatableFields; }

	/**
	 * After this, toJson2 leaves out translatableFields.
	 */
	public void clearTranslatableFields() { translatableFields = null; }
}
