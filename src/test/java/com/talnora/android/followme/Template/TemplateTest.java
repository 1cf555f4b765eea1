/*
 * Checks nesting, accumulation and emptying: cell is parsed twice and taken into row, row is
 * parsed again with B unset, and main takes both row outputs, giving [a(1x;$1;)()].
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TemplateTest {

	@Test
	public void blocksNestAddUpAndEmpty() throws Exception {
		Template tpl = new Template(new ByteArrayInputStream("<!-- BEGIN: main -->[{A}{NONE}<!-- BEGIN: row -->({B}<!-- BEGIN: cell -->{C};<!-- END: cell -->)<!-- END: row -->]<!-- END: main -->".getBytes("UTF-8")));
		tpl.assign("A", "a");
		tpl.assign("B", "1");
		tpl.assign("C", "x");
		tpl.parse("main.row.cell");
		// A $1 value must come out literally, not as a group reference.
		tpl.assign("C", "$1");
		tpl.parse("main.row.cell");
		tpl.parse("main.row");
		assertEquals("", tpl.text("main.row.cell"));
		tpl.assign("B", null);
		tpl.parse("main.row");
		tpl.parse("main");
		assertEquals("[a(1x;$1;)()]", tpl.text("main"));
		assertEquals("", tpl.text("main.row"));
	}
}
