/*
 * Robolectric tests of the invite dialog the app shows after sign-in. Each test launches the app
 * through AppTestBase and finds a showing InviteDialog among the dialogs ShadowDialog recorded. It
 * checks that the dialog appears once, does not appear without an account, and does something
 * different per button depending on which sharing apps ShareDialogTest.install has registered. The
 * main field is set by each launch and read by openedInviteScreen, so that helper is only
 * meaningful after start or launch.
 */
package com.syrinor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.kakao.KakaoLink;
import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.InviteToApp_;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InviteDialogTest extends AppTestBase {

	private Activity main;

	/** Starts the app, signed in, and gives the invite dialog it shows, or null. */
	private InviteDialog start(final long me) throws Exception {
		main = launch();
		// Sign-in is done once Util.userId equals the id signUp returned, and the extra drive
		// gives a dialog shown after sign-in time to appear before the scan.
		Host.waitUntil(() -> Util.userId == me);
		Host.drive(500);
		// Only a dialog that is still showing counts, so an InviteDialog dismissed during an
		// earlier launch is skipped; the first match is returned.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof InviteDialog && shown.isShowing())
				return (InviteDialog) shown;
		return null;
	}

	private boolean openedInviteScreen() {
		boolean opened = false;
		// Each getNextStartedActivity call removes one intent, so the loop empties the queue
		// instead of returning early, and a later call sees only newer starts.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;)
			opened |= started.getComponent() != null && started.getComponent().getClassName().equals(InviteToApp_.class.getName());
		return opened;
	}

	@Test
	public void theFirstSignedInStartShowsTheInviteOnce() throws Exception {
		long me = signUp("Mina");
		InviteDialog invite = start(me);
		assertNotNull(invite);
		// After closing with back, a second launch for the same user must find no showing invite.
		invite.findViewById(R.id.back).performClick();
		assertNull(start(me));
	}

	@Test
	public void noInviteWithoutAnAccount() throws Exception {
		main = launch();
		// With no account there is no user id to wait for, so a longer fixed drive stands in
		// before checking that no shown dialog is an InviteDialog.
		Host.drive(1500);
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertTrue(!(shown instanceof InviteDialog));
	}

	@Test
	public void facebookOpensTheInviteScreen() throws Exception {
		ShareDialogTest.install("com.facebook.katana");
		InviteDialog invite = start(signUp("Mina"));
		invite.findViewById(R.id.num_1).performClick();
		assertTrue(openedInviteScreen());
	}

	@Test
	public void kakaoTalkSendsTheInvitation() throws Exception {
		ShareDialogTest.install("com.kakao.talk");
		InviteDialog invite = start(signUp("Mina"));
		// The dialog's private name field is read by reflection; the Kakao message includes the
		// user's name, so the click must wait until it is loaded.
		Host.waitUntil(() -> ReflectionHelpers.getField(invite, "name") != null);
		invite.findViewById(R.id.num_2).performClick();
		// The last entry of KakaoLink.SENT is the message from this click.
		String sent = KakaoLink.SENT.get(KakaoLink.SENT.size() - 1);
		assertTrue(sent, sent.contains("Mina invites you to join."));
		// Escaped slashes as written in JSON are undone so the deep link can be matched as plain
		// text.
		assertTrue(sent, sent.replace("\\/", "/").contains("syrinor://startSyrinor"));
	}

	@Test
	public void withoutTheAppTheInviteSaysSo() throws Exception {
		// Nothing is installed here, so num_1 must give the not-installed toast and start no
		// invite screen.
		InviteDialog invite = start(signUp("Mina"));
		invite.findViewById(R.id.num_1).performClick();
		assertEquals("That app is not installed on this device.", ShadowToast.getTextOfLatestToast());
		assertTrue(!openedInviteScreen());
	}
}
