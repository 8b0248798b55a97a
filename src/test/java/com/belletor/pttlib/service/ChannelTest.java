/*
 * Runs InterpttService clients against the StandInServer to check channel behaviour end to end:
 * entering and quitting, joining with a password, creating a channel, delivering and storing text,
 * dropping messages from a user who has left, and matching ids in comma-separated lists. Accounts,
 * channels and memberships are set up on the server before the clients log in, so each login
 * brings them. After every request the test waits through await, which runs the main looper until
 * the service's state or the events its observer recorded show the outcome.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.utils.ServerProto.PermissionDenied.DenyType;
import com.google.protobuf.ByteString;

import org.junit.Test;

import java.util.List;

public class ChannelTest extends ServerTestBase {

	@Test
	public void enterIsSeenByTheOtherClientAndQuitLeavesTheChannel() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		int team = server.addChannel("Team", "", alice);
		server.addMember(team, bob);
		Client a = loggedIn(alice, "pw1");
		Client b = loggedIn(bob, "pw2");

		a.service.enterChannel(team);
		// The first wait sees Alice's own current channel switch. The second sees the server relay
		// the entry into Bob's sorted channel map.
		await("enter", () -> a.service.getCurrentChannel().id == team);
		await("Bob sees Alice in the channel", () -> hasUser(b.service.getSortedChannelMap().get(team), alice));

		a.service.quitChannel(team);
		// After quitting, the channel is gone from Alice's service and her current channel id
		// falls back to 0.
		await("quit", () -> a.service.getChannel(team) == null && a.service.getCurrentChannel().id == 0);
	}

	@Test
	public void joinWithTheRightPasswordOnly() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		// Bob creates the channel with password "secret" and Alice is not added as a member, so
		// she can only get in by joining.
		int locked = server.addChannel("Locked", "secret", bob);
		Client a = loggedIn(alice, "pw1");

		a.service.joinChannel(locked, "wrong");
		// The Client observer records a denial as "denied:" followed by the deny type's protocol
		// number.
		await("denial", () -> a.saw("denied:" + DenyType.WrongChannelPW.getNumber()));
		// A wrong password leaves the channel unknown to the client.
		assertNull(a.service.getChannel(locked));

		a.service.joinChannel(locked, "secret");
		await("join", () -> a.service.getChannel(locked) != null);
		assertEquals("Locked", a.service.getChannel(locked).name);
	}

	@Test
	public void createdChannelArrivesWithItsCreator() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(alice, "pw1");

		// Alice starts with no channels, so the only entry in the list afterwards must be the one
		// she created.
		a.service.createChannel("Made", "", "", true, false);
		await("new channel", () -> a.service.getChannelList().size() == 1);
		Channel made = a.service.getChannelList().get(0);
		assertEquals("Made", made.name);
		assertTrue(a.service.imCreator(made.id));
	}

	@Test
	public void textMessageReachesTheOtherAndIsStored() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		int team = server.addChannel("Team", "", alice);
		server.addMember(team, bob);
		Client a = loggedIn(alice, "pw1");
		Client b = loggedIn(bob, "pw2");
		a.service.enterChannel(team);
		b.service.enterChannel(team);
		// Waiting until Alice's view holds Bob makes sure both have entered before the message is
		// sent.
		await("both in the channel", () -> hasUser(a.service.getSortedChannelMap().get(team), bob));

		a.service.sendTextMessage(team, "hello");
		await("message", () -> b.texts.size() == 1);
		ChatMessageBean got = b.texts.get(0);
		assertEquals(alice, got.getUid());
		assertEquals("hello", got.getText());
		boolean stored = false;
		// The bean handed to the observer carries the database id it was stored under. The first
		// page of 20 rows for the channel must hold a row with that id and the same text.
		for (ChatMessageBean m : b.service.loadDBPages(0, 20, team)) {
			stored |= m.getId().equals(got.getId()) && "hello".equals(m.getText());
		}
		assertTrue(stored);
	}

	@Test
	public void messagesFromAUserNotInTheListAreDroppedAndALeavingUserIsRemoved() {
		int alice = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(alice, "pw1");
		int bob = server.addAccount("13800000002", "pw2", "Bob");
		Client b = loggedIn(bob, "pw2");
		await("Bob sees Alice", () -> b.service.getUser(alice) != null);
		// appWantQuit comes before disconnect so that Alice's service does not log in again and
		// reappear in Bob's list.
		a.service.appWantQuit();
		a.service.disconnect();
		await("Alice left Bob's list", () -> b.service.getUser(alice) == null);

		// Feeds a text and an image straight into Bob's protocol host as if the server had sent
		// them, both from a user no longer in his list.
		b.service.getProtocolHost().textMessageReceived(ServerProto.TextMessage.newBuilder()
				.setFromId(alice).setToChannelId(0).setContent("late").build());
		b.service.getProtocolHost().imageMessageReceived(ServerProto.ImageMessage.newBuilder()
				.setFromId(alice).setToChannelId(0).setContent(ByteString.copyFrom(new byte[] {1})).build());
		// Exactly one text bean reaches the observer, and its null id shows it was never written
		// to the database.
		await("handled", () -> b.texts.size() == 1);
		assertNull(b.texts.get(0).getId());
	}

	@Test
	public void listsOfIdsMatchWholeIds() {
		InterpttService service = newClient().service;
		Channel chan = new Channel();
		// Each list is checked both ways: "12" must not match 1, "12,30" must not match 3, and
		// "5,120" must not match 12, which is only part of 120. The whole ids 12, 30 and 120 do
		// match.
		chan.monitors = "12";
		chan.mutes = "12,30";
		chan.priors = "5,120";
		assertFalse(service.isMonitor(1, chan));
		assertFalse(service.isMute(3, chan));
		assertFalse(service.isPrior(12, chan));
		assertTrue(service.isMonitor(12, chan));
		assertTrue(service.isMute(30, chan));
		assertTrue(service.isPrior(120, chan));
	}

	/**
	 * A null list, for a channel not yet in the map, counts as not holding the user.
	 */
	private static boolean hasUser(List<User> users, int userId) {
		if (users != null) for (User u : users) if (u.iId == userId) return true;
		return false;
	}
}
