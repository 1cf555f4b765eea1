/*
 * Splits a template once into blocks keyed by dotted path, then builds output from the inside out:
 * callers assign variables, parse inner blocks before their parents, and read results with text.
 * Each parse appends to its block, and a parent's parse moves its children's output into it and
 * empties them.
 */
package com.talnora.android.followme.Template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page template of nested blocks (<!-- BEGIN: name --> ... <!-- END: name -->) and {VARIABLES}.
 * Blocks are named by dotted paths such as "main.item".
 */
public class Template {

	private static final Pattern BLOCK = Pattern.compile("<!-- BEGIN: (\\w+) -->(.*?)<!-- END: \\1 -->", Pattern.DOTALL);
	// A variable, or the place of a sub-block, which holds its path.
	private static final Pattern TOKEN = Pattern.compile("\\{([A-Z0-9_]+|[\\w.]+\\.\\w+)\\}");

	/**
	 * Each block's text, with its sub-blocks replaced by {path} tokens.
	 */
	Map<String, String> blocks = new HashMap<>();
	Map<String, String> parsed = new HashMap<>();
	Map<String, String> vars = new HashMap<>();

	public Template(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		define(null, out.toString("UTF-8"));
	}

	private String define(String parent, String text) {
		Matcher m = BLOCK.matcher(text);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			String path = (parent == null) ? m.group(1) : parent+"."+m.group(1);
			// Inner blocks are stored first, so a parent's text holds only tokens for its
			// children.
			blocks.put(path, define(path, m.group(2)));
			m.appendReplacement(sb, Matcher.quoteReplacement("{"+path+"}"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void assign(String name, String value) {
		vars.put(name, value);
	}

	/**
	 * Renders the block with the current variables and what its sub-blocks hold, empties those
	 * sub-blocks and adds the result to the block.
	 */
	public void parse(String block) {
		Matcher m = TOKEN.matcher(blocks.get(block));
		// Starting from the earlier output makes repeated parses add up, as for table rows.
		StringBuffer sb = new StringBuffer(text(block));
		while(m.find()) {
			String name = m.group(1);
			// A dotted name is a sub-block: its output is taken and removed, so it starts empty
			// next time, and unset names give empty text.
			String value = (name.indexOf('.') < 0) ? vars.get(name) : parsed.remove(name);
			m.appendReplacement(sb, Matcher.quoteReplacement((value == null) ? "" : value));
		}
		m.appendTail(sb);
		parsed.put(block, sb.toString());
	}

	public String text(String block) {
		String text = parsed.get(block);
		return (text == null) ? "" : text;
	}
}
