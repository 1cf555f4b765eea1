/*
 * Builds an HTML form by assigning values into a Template and parsing its named blocks, then
 * drives the rendered form inside a WebView by injecting JavaScript. Each create method fills
 * placeholders and parses its field's sub-block before "main.item", so fields appear in the order
 * they are created. The value setters use the webview directly, so setWebview must come before
 * them. A bridge object registered as "Android" carries the page's completeness result back to the
 * registered callbacks, and getQueryParams turns a submitted URL's query into JSON.
 */
package com.talnora.android.followme.Template;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateForm {

	Template tpl;
	WebView webview;
	JavascriptCallbacks callbacks;
	/**
	 * Object exposed to the page as "Android"; by default the inner bridge that forwards to
	 * callbacks.
	 */
	Object javascriptInterface;
	
	public interface JavascriptCallbacks {
		public void onCompleteCheck(boolean complete);
	}
	
	public TemplateForm(Template tpl) {
		this.tpl = tpl;
		this.webview = null;
		this.callbacks = null;
		//set up form event callbacks
		this.javascriptInterface = this.new TemplateFormJavascriptInterface();
	}
	
	public void setWebview(WebView webview) {
		this.webview = webview;
		// The page script in checkFormComplete calls this "Android" name, so it must be registered
		// before that check runs.
		webview.addJavascriptInterface(javascriptInterface, "Android");
	}
	
	public void setJavascriptInterface(Object javascriptInterface) {
		// Passing null restores the default bridge; it is re-registered so an already attached
		// webview sees the new object.
		this.javascriptInterface = (javascriptInterface == null) ? this.new TemplateFormJavascriptInterface() : javascriptInterface;
		//make sure the javascript interface is attached to the webview
		if(this.webview != null)
			this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
	}
	
	public void setCallbacks(JavascriptCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	public void setFormMethod(String method) {
		tpl.assign("FORMMETHOD", method);
	}
	
	public void setFormAction(String actionURL) {
		tpl.assign("FORMACTION", actionURL);
	}
	
	public void createParagraph(String text) {
		tpl.assign("TEXT",text);
		// The sub-block must be parsed before "main.item" so the item wrapper takes in the
		// rendered paragraph.
		tpl.parse("main.item.paragraph");
		tpl.parse("main.item");
	}
	
	public void createSingleline(String name, String placeHolder, String value, boolean required) {
		createSingleline(name, null, placeHolder, value, required);
	}
	
	public void createSingleline(String name, String type, String placeHolder, String value, boolean required) {
		createSingleline(name, type, placeHolder, value, null, required);
	}
	
	public void createSingleline(String name, String type, String placeHolder, String value, String attr, boolean required) {
		// A null type or "default" becomes "text".
		type = (type == null || type.equals("default")) ? "text" : type;
		tpl.assign("REQUIRED", Boolean.toString(required));
		tpl.assign("INPUTTYPE", type);
		tpl.assign("NAME", name);
		tpl.assign("PLACEHOLDER", (placeHolder == null) ? "" : placeHolder);
		tpl.assign("VALUE", (value == null) ? "" : value);
		tpl.assign("ATTR", (attr == null) ? "" : attr);
		tpl.parse("main.item.singleline");
		tpl.parse("main.item");
	}
	
	public void createMultiline(String name, String placeHolder, String value, String attr, boolean required) {
		tpl.assign("REQUIRED", Boolean.toString(required));
		tpl.assign("NAME", name);
		tpl.assign("PLACEHOLDER", (placeHolder == null) ? "" : placeHolder);
		tpl.assign("VALUE", (value == null) ? "" : value);
		tpl.assign("ATTR", (attr == null) ? "" : attr);
		tpl.parse("main.item.multiline");
		tpl.parse("main.item");
	}
	
	public void createSingleSelect(JSONArray options, String name, String caption, String selected, String attr, boolean required) throws JSONException {
		tpl.assign("REQUIRED", Boolean.toString(required));
		tpl.assign("CAPTION", caption);
		String option;
		// Each option reassigns every placeholder and parses the option block, so the rows pile up
		// inside singleselect until it is parsed after the loop.
		for(int j=0; j<options.length(); j++) {
			option = options.getString(j);
			tpl.assign("NAME", name);
			// Only an exact match is checked; a null selected leaves every option unchecked.
			tpl.assign("CHECKED", (selected != null && selected.equals(option)) ? "checked" : "");
			tpl.assign("LABEL", option);
			tpl.assign("VALUE", option);
			tpl.assign("ATTR", (attr != null) ? attr : "");
			tpl.parse("main.item.singleselect.option");
		}
		tpl.parse("main.item.singleselect");
		tpl.parse("main.item");
	}
	
	public void createMultiSelect(JSONArray options, String name, String caption, String attr, List<String> selected, boolean required) throws JSONException {
		tpl.assign("REQUIRED", Boolean.toString(required));
		tpl.assign("CAPTION", caption);
		String option;
		for(int j=0; j<options.length(); j++) {
			option = options.getString(j);
			tpl.assign("NAME", name);
			// The selected list is dereferenced here, so it must be non-null; pass an empty list
			// to check nothing.
			tpl.assign("CHECKED", (selected.contains(option)) ? "checked" : "");
			tpl.assign("LABEL", option);
			tpl.assign("VALUE", option);
			tpl.assign("ATTR", (attr != null) ? attr : "");
			tpl.parse("main.item.multiselect.option");
		}
		tpl.parse("main.item.multiselect");
		tpl.parse("main.item");
	}
	
	public void createToggle(String name, String label, String attr, boolean value, boolean required) {
		tpl.assign("REQUIRED", Boolean.toString(required));
		tpl.assign("LABEL", label);
		tpl.assign("NAME", name);
		// ON drives the on styling, while VALUE carries "true" or "false" as the field's value.
		tpl.assign("ON", (value) ? "on" : "");
		tpl.assign("VALUE", Boolean.toString(value));
		tpl.assign("ATTR", (attr == null) ? "" : attr);
		tpl.parse("main.item.toggle.option");
		tpl.parse("main.item.toggle");
		tpl.parse("main.item");
	}
	
	public void createButton(String button_text, String attr) {
		tpl.assign("BUTTONTEXT", button_text);
		// The attr argument is what fills BUTTONURL.
		tpl.assign("BUTTONURL", attr);
		tpl.parse("main.item.button");
		tpl.parse("main.item");
	}
	
	public void createSeparator(String text) {
		tpl.assign("TEXT", (text == null) ? "" : text);
		tpl.parse("main.item.separator");
		tpl.parse("main.item");
	}

	public void createSubmitButton(String buttonText) {
		tpl.assign("BUTTONTEXT", buttonText);
		// Parsed under "main" rather than "main.item", so it sits outside the list of items.
		tpl.parse("main.submitbutton");
	}

	/**
	* Set for singelines and multilines
	* @param name - field name
	* @param value - value to set to
	*/
	public void setTextFieldByName(String name, String value) {
		// The name is compared to the attribute inside a filter rather than placed in a selector,
		// so quotes or brackets in a name cannot change the query.
		String javascript = "var n = "+jsString(name)+"; ";
		javascript += "$(\"[name]\").filter(function(){ return this.getAttribute('name') === n; }).val("+jsString(value)+"); ";
		webview.loadUrl("javascript:(function(){ "+javascript+"})()");
	}
	
	public void setSingleselectByName(String name, String value) {
		String javascript = "var n = "+jsString(name)+"; var v = "+jsString(value)+"; ";
		javascript += "var inputs = $(\"input\").filter(function(){ return this.getAttribute('name') === n; }); ";
		// Every input sharing the name is cleared first, so only the one whose value matches ends
		// up checked.
		javascript += "inputs.each(function(){ this.checked = false; }); ";
		javascript += "inputs.filter(function(){ return this.getAttribute('value') === v; }).prop('checked', true); ";
		webview.loadUrl("javascript:(function(){ "+javascript+"})()");
	}
	
	public void setMultiselectByName(String name, String[] values) {
		String javascript = "var n = "+jsString(name)+"; ";
		javascript += "var inputs = $(\"input\").filter(function(){ return this.getAttribute('name') === n; }); ";
		javascript += "inputs.each(function(){ this.checked = false; }); ";
		int c=0;
		StringBuilder list = new StringBuilder("[");
		for(String value : values) {
			if(c > 0)
				list.append(",");
			c++;
			list.append(jsString(value));
		}
		list.append("]");
		javascript += "var vs = "+list.toString()+"; ";
		javascript += "inputs.filter(function(){ return vs.indexOf(this.getAttribute('value')) !== -1; }).prop('checked', true); ";
		// With an empty values array no script runs, so boxes that are already checked stay
		// checked.
		if(c > 0)
			webview.loadUrl("javascript:(function(){ "+javascript+"})()");
	}
	
	private static String jsString(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder("'");
		for(int i=0; i<str.length(); i++) {
			char ch = str.charAt(i);
			if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				sb.append(ch);
			} else {
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				for(int k=hex.length(); k<4; k++)
					sb.append('0');
				sb.append(hex);
			}
		}
		sb.append("'");
		return sb.toString();
	}
	
	public void setToggleByName(String name, boolean on) {
		String javascript = "var n = "+jsString(name)+"; var input = $(\"input\").filter(function(){ return this.getAttribute('name') === n; });";
		// Both the input's value and the "on" class on its enclosing anchor are set, keeping the
		// stored value and the look in step.
		javascript += "input.val(\""+Boolean.toString(on)+"\"); ";
		javascript += "input.closest(\"a\").toggleClass(\"on\","+Boolean.toString(on)+");";
		webview.loadUrl("javascript:(function(){ "+javascript+"})()");
	}
	
	/**
	 * Checks to see if the form is complete
	 * and will callback to Android interface if set. 
	 */
	public void checkFormComplete() {
		// The page's Template.formIsComplete result goes to the bridge's onCompleteCheck and on to
		// callbacks; nothing happens without a webview.
		executeJavascript("Android.onCompleteCheck( Template.formIsComplete() );");
	}
	
	public void executeJavascript(String javascript) {
		if(webview != null)
			webview.loadUrl("javascript:"+javascript);
	}

    /**
     * Example: "x?a=1&b=2&a=3&c" gives {"a":["1","3"],"b":"2","c":""}. Only the text between the
     * first and second '?' is read.
     */
    public static JSONObject getQueryParams(String url) throws JSONException {
		JSONObject params = new JSONObject();
		String[] urlParts = url.split("\\?");
		if (urlParts.length > 1) {
			// keys holds each pair's name at the same index as its raw pair, so indexes can move
			// between the two lists.
			List<String> rawParams = new ArrayList<>(Arrays.asList(urlParts[1].split("&")));
			List<String> keys = new ArrayList<>();
			for (String s : rawParams)
				keys.add(s.split("=", -1)[0]);
			for (String s : rawParams) {
				// A name without '=' gets an empty value.
				String[] keyValuePair = (s + "=").split("=", -1);
				String key = keyValuePair[0];
				// '+' becomes a space before decoding, so an encoded %2B stays a plus; only the
				// text between the first and second '=' becomes the value.
				String value = Uri.decode(keyValuePair[1].replaceAll("\\+", " "));
				// A key that repeats gets a JSONArray of all its values, in order.
				if (!params.has(key)) {
					if (keys.indexOf(key) == keys.lastIndexOf(key) && !params.has(key)) {
						params.put(key, value);
					} else { // this is a case when one or more values can be stored to the same name, ie multiple select
						JSONArray multiValueParam = new JSONArray();
						multiValueParam.put(value);
						// Scans only from just after the first to the last position of the name,
						// adding each matching pair's value in order.
						for (int i=keys.indexOf(key)+1; i <= keys.lastIndexOf(key); i++) {
							if (keys.get(i).equals(key)) {
								value = Uri.decode((rawParams.get(i) + "=").split("=", -1)[1].replaceAll("\\+", " "));
								multiValueParam.put(value);
							}
						}
						params.put(key, multiValueParam);
					}
				}
			}
		}
		return params;
	}
	
	/**
	 * callbacks is read at call time, so setCallbacks can be called after the bridge is
	 * registered; the call arrives from the WebView's bridge thread.
	 */
	private class TemplateFormJavascriptInterface { 
		@JavascriptInterface
	    public void onCompleteCheck(boolean completed) {
	        if(callbacks != null)
	        	callbacks.onCompleteCheck(completed);
	    }
	}
}
