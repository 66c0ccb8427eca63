package com.syrinor.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.Util;

import org.junit.Test;

public class MainTest extends AppTestBase {

	@Test
	public void sessionAnswersTheSignedInUserAndTheTabsOpen() throws Exception {
		final long me = signUp("Mina");
		Activity main = launch();
		Host.waitUntil(() -> Util.userId == me);
		TabActivity tabs = (TabActivity) main;
		assertEquals(5, tabs.getTabWidget().getChildCount());
		tabs.getTabHost().setCurrentTab(3);
		assertEquals(More.class, tabs.getCurrentActivity().getClass());
	}
}
