package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateFormTest {

	Template tpl;
	TemplateForm form;
	WebView webview;

	@Before
	public void setUp() throws Exception {
		tpl = new Template(TemplateForm.class.getResourceAsStream("form.html"));
		form = new TemplateForm(tpl);
		webview = new WebView(RuntimeEnvironment.getApplication());
		form.setWebview(webview);
	}

	@Test
	public void pageHoldsEveryFieldInCallOrder() throws Exception {
		form.setFormMethod("GET");
		form.setFormAction("app://submit");
		form.createParagraph("Hello");
		form.createSingleline("email", "email", "Mail", "a@b.c", true);
		form.createMultiline("notes", null, "Hi", null, false);
		form.createSingleSelect(new JSONArray("[\"S\",\"M\"]"), "size", "Size", "M", null, true);
		form.createMultiSelect(new JSONArray("[\"Mon\",\"Tue\"]"), "days", "Days", null, Arrays.asList("Mon"), false);
		form.createToggle("agree", "Agree", null, true, true);
		form.createButton("Help", "app://help");
		form.createSeparator("End");
		form.createSubmitButton("Send");
		tpl.parse("main");
		String page = tpl.text("main");
		int at = 0;
		for(String part : new String[] {"<form method=\"GET\" action=\"app://submit\">", "<p>Hello</p>",
				"<input type=\"email\" name=\"email\" placeholder=\"Mail\" value=\"a@b.c\" data-required=\"true\" >",
				"<textarea name=\"notes\" placeholder=\"\" data-required=\"false\" >Hi</textarea>", "<legend>Size</legend>",
				"type=\"radio\" name=\"size\" value=\"S\" data-required=\"true\"  >S", "value=\"M\" data-required=\"true\" checked >M",
				"<legend>Days</legend>", "type=\"checkbox\" name=\"days\" value=\"Mon\" data-required=\"false\" checked >Mon", "value=\"Tue\" data-required=\"false\"  >Tue",
				"<a class=\"toggle on\"><input type=\"hidden\" name=\"agree\" value=\"true\" data-required=\"true\" >Agree</a>",
				"<a href=\"app://help\">Help</a>", "<h3>End</h3>", "<input type=\"submit\" value=\"Send\">"}) {
			at = page.indexOf(part, at);
			assertTrue(part, at >= 0);
		}
	}

	@Test
	public void settersHandTheWebviewEscapedJavascript() {
		form.setMultiselectByName("days", new String[0]);
		assertNull(shadowOf(webview).getLastLoadedUrl());
		form.setTextFieldByName("a b", "it's");
		assertEquals("javascript:(function(){ var n = 'a\\u0020b'; $(\"[name]\").filter(function(){ return this.getAttribute('name') === n; }).val('it\\u0027s'); })()", shadowOf(webview).getLastLoadedUrl());
		form.setSingleselectByName("size", "M");
		assertTrue(shadowOf(webview).getLastLoadedUrl().contains("var n = 'size'; var v = 'M'; "));
		form.setMultiselectByName("days", new String[] {"Mon", "Tue"});
		assertTrue(shadowOf(webview).getLastLoadedUrl().contains("var vs = ['Mon','Tue']; "));
		form.setToggleByName("agree", true);
		assertEquals("javascript:(function(){ var n = 'agree'; var input = $(\"input\").filter(function(){ return this.getAttribute('name') === n; });input.val(\"true\"); input.closest(\"a\").toggleClass(\"on\",true);})()", shadowOf(webview).getLastLoadedUrl());
		form.checkFormComplete();
		assertEquals("javascript:Android.onCompleteCheck( Template.formIsComplete() );", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void interfaceReachesCallbacksAndNullRestoresIt() throws Exception {
		boolean[] complete = {false};
		form.setCallbacks(c -> complete[0] = c);
		completeCheck(true);
		assertTrue(complete[0]);
		Object custom = new Object();
		form.setJavascriptInterface(custom);
		assertSame(custom, shadowOf(webview).getJavascriptInterface("Android"));
		form.setJavascriptInterface(null);
		completeCheck(false);
		assertFalse(complete[0]);
	}

	private void completeCheck(boolean complete) throws Exception {
		Object android = shadowOf(webview).getJavascriptInterface("Android");
		Method method = android.getClass().getMethod("onCompleteCheck", boolean.class);
		method.setAccessible(true);
		method.invoke(android, complete);
	}

	@Test
	public void queryParamsGatherRepeatedNames() throws Exception {
		assertEquals("{\"name\":\"Ann Lee\",\"days\":[\"Mon\",\"\"],\"xdays\":\"1\",\"x\":\"a+b\",\"flag\":\"\"}", TemplateForm.getQueryParams("app://submit?name=Ann+Lee&days=Mon&xdays=1&x=a%2Bb&days&flag").toString());
		assertEquals("{}", TemplateForm.getQueryParams("app://submit").toString());
	}
}
