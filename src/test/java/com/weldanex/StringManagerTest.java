/*
 * Checks that replaceAll reads \\N as a group reference and copies each group's text literally,
 * even a dollar or a backslash.
 */
package com.weldanex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringManagerTest {

	@Test
	public void groupTextWithADollarOrABackslashIsInsertedAsItIs() {
		assertEquals("ba", StringManager.replaceAll("ab", "(a)(b)", "\\2\\1"));
		assertEquals("price [5$]", StringManager.replaceAll("price 5$", "(\\d+\\$)", "[\\1]"));
		assertEquals("C:<\\>x", StringManager.replaceAll("C:\\x", "(\\\\)", "<\\1>"));
	}
}
