/*
 * Checks polls as typed commands: creation from quoted and unquoted arguments, a broadcast with
 * clickable options, a timed end counted in server ticks, one vote per player, taking a vote back,
 * closing early, and the creation rules. Each test starts with an op'd admin and a plain player.
 */
package me.sylelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PollTest extends PluginTest {
    StandInPlayer alice;
    StandInPlayer bob;

    @BeforeEach
    void setUp() throws Exception {
        enable(false);
        alice = admin("alice");
        bob = join("bob");
    }

    /**
     * Each call runs one server tick, and 20 ticks make one second.
     */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    @Test
    void createPollBroadcastsClickableOptionsAndTheResultWhenTimeIsUp() {
        // Quoted arguments keep their spaces, so light blue is a single option.
        assertEquals("Poll created.", last(type(alice, "/createpoll \"Best color\" 10 \"red\" \"light blue\"")));
        assertTrue(bob.received().containsAll(List.of("POLL ➡ Best color", "  - red [poll] {click: /poll \"red\"}",
                "  - light blue [poll] {click: /poll \"light blue\"}", "Poll will end after 10 second(s)")));
        type(bob, "/poll \"light blue\"");
        // 10 seconds is 200 ticks, so after 199 ticks no result has been posted yet.
        tick(199);
        assertFalse(bob.received().contains("POLL ➡ Result:"));
        tick(1);
        assertTrue(bob.received().containsAll(List.of("POLL ➡ Result:", "  - red: 0", "  - light blue: 1")));
        // A timed end frees the poll slot, so a new poll can be created at once.
        assertEquals("Poll created.", last(type(alice, "/createpoll \"Next\" 5 \"a\" \"b\"")));
    }

    @Test
    void pollCountsTypedAndClickedVotesOnceAndCompletesOptions() {
        type(alice, "/createpoll \"Lunch\" 30 \"pizza\" \"fish and chips\"");
        // Options containing spaces are completed in quotes; single-word options stay bare.
        assertEquals(List.of("pizza", "\"fish and chips\""), server.tab(bob, "poll "));
        // The prefix FI matches fish and chips regardless of case.
        assertEquals(List.of("\"fish and chips\""), server.tab(bob, "poll FI"));
        assertEquals(List.of("POLL ➡ you polled \"fish and chips\"!"), type(bob, "/poll \"fish and chips\""));
        assertEquals(List.of("You have already voted in this poll. Use /unpoll if you want to change your poll."), type(bob, "/poll pizza"));
        assertEquals(List.of("POLL ➡ you polled \"pizza\"!"), type(alice, "/poll pizza"));
        // Votes must match an option exactly, including its case.
        assertEquals(List.of("Invalid option."), type(alice, "/poll Pizza"));
        // The console may close a poll; each option got one vote.
        server.execute("closepoll");
        assertTrue(bob.received().containsAll(List.of("  - pizza: 1", "  - fish and chips: 1")));
    }

    @Test
    void unpollTakesTheVoteBack() {
        type(alice, "/createpoll \"Lunch\" 30 \"pizza\" \"soup\"");
        assertEquals(List.of("You haven't voted in this poll."), type(bob, "/unpoll"));
        type(bob, "/poll pizza");
        assertEquals(List.of("Your vote has been removed."), type(bob, "/unpoll"));
        // After unpoll the player can vote again, here for the other option.
        assertEquals(List.of("POLL ➡ you polled \"soup\"!"), type(bob, "/poll soup"));
        type(alice, "/closepoll");
        assertTrue(bob.received().containsAll(List.of("  - pizza: 0", "  - soup: 1")));
    }

    @Test
    void closePollEndsThePollEarlyAndCancelsTheTimedResult() {
        type(alice, "/createpoll \"Lunch\" 5 \"pizza\" \"soup\"");
        assertEquals(List.of("You are lacking the permission node: 2k2pb.poll.closepoll!"), type(bob, "/closepoll"));
        type(alice, "/closepoll");
        // The close notice is followed by further broadcast lines, so it is read by its position
        // from the end.
        assertEquals("POLL ➡ Poll has been closed by alice.", bob.received().get(bob.received().size() - 5));
        int seen = bob.received().size();
        // 200 ticks pass the 5-second (100-tick) end, and no further lines arrive, so closing also
        // cancelled the timed result.
        tick(200);
        assertEquals(seen, bob.received().size());
        assertEquals(List.of("No poll to close."), type(alice, "/closepoll"));
        type(alice, "/createpoll \"Again\" 5 \"a\" \"b\"");
        server.execute("closepoll");
        // A poll closed from the console names the closer as Console.
        assertTrue(bob.received().contains("POLL ➡ Poll has been closed by Console."));
    }

    @Test
    void createPollRules() {
        assertEquals(List.of("You are lacking the permission node: 2k2pb.poll.createpoll!"), type(bob, "/createpoll \"t\" 10 \"a\" \"b\""));
        assertEquals(List.of("Duration must be at least 5 seconds."), type(alice, "/createpoll \"t\" 4 \"a\" \"b\""));
        // A quoted number counts as an option, not as the duration; with no unquoted number, the
        // duration check fails.
        assertEquals(List.of("Duration must be at least 5 seconds."), type(alice, "/createpoll \"t\" \"10\" \"a\" \"b\""));
        assertEquals(List.of("Poll must have at least 2 options."), type(alice, "/createpoll \"t\" 10 \"a\""));
        // Here 20 is the duration wherever it appears, so the options are 10 and a.
        assertEquals("Poll created.", last(type(alice, "/createpoll \"t\" \"10\" 20 \"a\"")));
        assertTrue(bob.received().contains("  - 10 [poll] {click: /poll \"10\"}"));
        // Only one poll can be active at a time.
        assertEquals(List.of("A poll is already active. Use /closepoll if you want to create a new poll."),
                type(alice, "/createpoll \"u\" 10 \"a\" \"b\""));
    }

    @Test
    void pollCommandsRefuseTheConsoleWhereTheyNeedAPlayer() {
        type(alice, "/createpoll \"Lunch\" 30 \"pizza\" \"soup\"");
        // Voting and unpolling need a player; the console's refusals appear in the server's
        // printed output.
        server.execute("poll pizza");
        server.execute("unpoll");
        assertTrue(server.printed().containsAll(List.of("Only players can vote.", "Only players can unpoll.")));
    }
}
