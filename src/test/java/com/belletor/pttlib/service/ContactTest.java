/*
 * Checks the two contact flows between logged-in services. In the first, a user is searched by
 * account name and a contact request is sent and accepted. In the second, an existing contact is
 * invited to a channel and accepts. Each step waits for both the observer's event and the matching
 * map in the service, because the event alone does not show the state was stored.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactTest extends ServerTestBase {

	@Test
	public void searchedUserAppliesIsAcceptedAndSeenOnline() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		Client a = loggedIn(alice, "pw1");
		Client b = loggedIn(bob, "pw2");

		// Searches by the account name given to addAccount. A hit is recorded as "found:" with the
		// id and the nick.
		a.service.searchUser("13800000002");
		await("search result", () -> a.saw("found:" + bob + ":Bob"));
		a.service.applyContact(true, bob);
		await("request", () -> b.saw("apply:" + alice) && b.service.getPendingContacts().containsKey(alice));

		b.service.applyContact(true, alice); // accepted as ContactListPanel accepts
		// The pending request is removed by a separate call, and the last assertion checks that it
		// is gone.
		b.service.deletePendingContact(alice);
		await("contacts", () -> a.service.getContacts().containsKey(bob) && b.service.getContacts().containsKey(alice));
		assertTrue(a.service.getContacts().get(bob).online);
		assertEquals("Alice", b.service.getContacts().get(alice).nick);
		assertTrue(b.service.getPendingContacts().isEmpty());
	}

	@Test
	public void invitedContactAcceptsAndGetsTheChannel() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		int team = server.addChannel("Team", "", alice);
		// Makes the two users contacts on the server before login, so Alice already has Bob as a
		// contact to invite.
		server.addContact(alice, bob);
		Client a = loggedIn(alice, "pw1");
		Client b = loggedIn(bob, "pw2");

		a.service.inviteMember(team, bob); // as InviteFriends calls it
		await("invitation", () -> b.saw("invited") && b.service.getInvitations().containsKey(team));
		assertEquals("Alice", b.service.getInvitations().get(team).invitorNick);

		// Accepting must both bring the channel and empty the invitation map.
		b.service.acceptInvitate(team, true);
		await("channel", () -> b.service.getChannel(team) != null);
		assertTrue(b.service.getInvitations().isEmpty());
	}
}
