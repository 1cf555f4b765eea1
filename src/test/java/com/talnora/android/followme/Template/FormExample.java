/*
 * Builds a form page in a WebView under Robolectric and prints what comes out instead of
 * asserting. The template comes from the form.html resource and goes to a TemplateForm tied to the
 * WebView, which adds fields in call order before main is parsed and loaded. The example then sets
 * a field by name, prints the URL the WebView last loaded, and shows how a submit URL's query
 * becomes JSON.
 */
package com.talnora.android.followme.Template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a form in a WebView as an app does: mvn -B test -Dtest=FormExample
 */
@RunWith(RobolectricTestRunner.class)
public class FormExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webview = new WebView(activity);
		activity.setContentView(webview);
		Template tpl = new Template(TemplateForm.class.getResourceAsStream("form.html"));
		TemplateForm form = new TemplateForm(tpl);
		form.setWebview(webview);
		form.setCallbacks(complete -> System.out.println("Form complete: "+complete));
		form.setFormMethod("GET");
		form.setFormAction("app://submit");
		form.createParagraph("Tell us about your trip.");
		form.createSingleline("name", "Your name", null, true);
		form.createSingleSelect(new JSONArray("[\"Car\",\"Train\"]"), "by", "Travel by", null, null, true);
		form.createMultiSelect(new JSONArray("[\"Mon\",\"Tue\",\"Wed\"]"), "days", "Days", null, new ArrayList<String>(), false);
		form.createToggle("agree", "I agree", null, false, true);
		form.createSubmitButton("Send");
		// Main is parsed after the create calls, since parse only takes in what its sub-blocks
		// hold at that moment.
		tpl.parse("main");
		webview.loadDataWithBaseURL("file:///android_asset/", tpl.text("main"), "text/html", "UTF-8", null);
		System.out.println(tpl.text("main"));
		form.setTextFieldByName("name", "Ann Lee");
		System.out.println(shadowOf(webview).getLastLoadedUrl());
		// Repeated days values come back together as a JSON array, and toString(2) indents by two
		// spaces.
		System.out.println(TemplateForm.getQueryParams("app://submit?name=Ann+Lee&by=Train&days=Mon&days=Wed&agree=true").toString(2));
	}
}
