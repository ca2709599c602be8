/*
 * Checks the teleport-style commands, tps and random as typed commands. Three players join at the
 * distinct locations A, B and C, and only the first is op. Moves are checked by comparing each
 * player's location with these constants.
 */
package me.sylelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class UtilityCommandsTest extends PluginTest {
    /**
     * The three coordinates differ, so each location identifies where a player started.
     */
    static final Location A = new Location(1, 64, 1);
    static final Location B = new Location(2, 70, 2);
    static final Location C = new Location(3, 80, 3);
    StandInPlayer alice;
    StandInPlayer bob;
    StandInPlayer carol;

    @BeforeEach
    void setUp() throws Exception {
        enable(false);
        alice = server.join("alice", A);
        bob = server.join("bob", B);
        carol = server.join("carol", C);
        server.execute("op alice");
    }

    @Test
    void tpsShowsTheMeasuredTicksCappedAtTwenty() {
        // 40 ticks give the TPS measurement samples to work from before /tps is run.
        for (int i = 0; i < 40; i++) server.tick();
        // The plain player may run /tps, and the reading is shown capped at 20.00.
        assertEquals(List.of("Server TPS: 20.00"), type(bob, "/tps"));
        server.execute("tps");
        assertTrue(server.printed().contains("You must be In-game player to use that command!"));
    }

    @Test
    void randomDrawsAndLogsToHoldersOfTheLogNode() {
        // Grants the second player the log node, so they receive a log line for each draw.
        server.execute("perm bob 2k2pb.random.logreceiver");
        for (int i = 0; i < 20; i++) {
            // Bounds are inclusive: 1 to 3 can give 1, 2 or 3. Twenty draws exercise the range.
            String result = type(alice, "/random int 1 3").get(0);
            assertTrue(Set.of("Random ➡ 1", "Random ➡ 2", "Random ➡ 3").contains(result), result);
            // The reply prefix "Random ➡ " is 9 characters, so substring(9) is the drawn value
            // that the log line repeats.
            assertEquals("[Random-Log] alice used /random int → " + result.substring(9), last(bob));
            // The third player, without the log node, still receives the result broadcast as their
            // last line.
            assertEquals(result, last(carol));
        }
        assertTrue(Set.of("Random ➡ x", "Random ➡ y").contains(type(alice, "/random string x y").get(0)));
        // player draws from the names of the online players.
        assertTrue(Set.of("Random ➡ alice", "Random ➡ bob", "Random ➡ carol").contains(type(alice, "/random player").get(0)));
        assertEquals("[Random-Log] alice used /random player → " + last(carol).substring(9), last(bob));
    }

    @Test
    void randomRules() {
        assertEquals(List.of("You are lacking the permission node: 2k2pb.random"), type(bob, "/random int 1 2"));
        assertEquals(List.of("The first number must be smaller than the second number."), type(alice, "/random int 5 1"));
        assertEquals(List.of("Numbers must be integers!"), type(alice, "/random int a 1"));
        // Equal bounds are allowed and give that value. The op'd issuer also receives the log
        // line.
        assertEquals(List.of("Random ➡ 4", "[Random-Log] alice used /random int → 4"), type(alice, "/random int 4 4"));
        assertEquals(List.of("Random ➡ solo", "[Random-Log] alice used /random string → solo"), type(alice, "/random string solo"));
    }

    @Test
    void bringAndBringtoMoveTheTargetOrEveryoneElse() {
        assertEquals(List.of("Brough bob to you!"), type(alice, "/bring bob"));
        // The target is moved to the issuer's location A.
        assertEquals(A, bob.getLocation());
        alice.teleport(B);
        // The asterisk brings every other player to the issuer, who is already at B.
        assertEquals(List.of("Brough everyone to you!"), type(alice, "/bringto *"));
        assertEquals(List.of(B, B, B), List.of(alice.getLocation(), bob.getLocation(), carol.getLocation()));
        assertEquals(List.of("You cannot bring yourself!"), type(alice, "/bring alice"));
        assertEquals(List.of("Can't find that player!"), type(alice, "/bring nobody"));
        assertEquals(List.of("You are lacking the permission node: 2k2pb.bring!"), type(bob, "/bring carol"));
    }

    @Test
    void toAndTptoMoveTheIssuer() {
        assertEquals(List.of("You had been teleported to carol!"), type(alice, "/to carol"));
        assertEquals(C, alice.getLocation());
        // Name lookup ignores case.
        type(alice, "/tpto BOB");
        assertEquals(B, alice.getLocation());
        // The asterisk is not accepted as a target by /to.
        assertEquals(List.of("Can't find that player!"), type(alice, "/to *"));
        assertEquals(List.of("Can't find that player!"), type(alice, "/tpto nobody"));
        assertEquals(List.of("You cannot teleport to yourself!"), type(alice, "/to alice"));
        // The wildcard node lets a player who is not op use /to.
        server.execute("perm bob 2k2pb.*");
        type(bob, "/to carol");
        assertEquals(C, bob.getLocation());
    }

    @Test
    void bringallAndBringalltoBringEveryone() {
        assertEquals(List.of("Brought everyone to you!"), type(alice, "/bringall"));
        // Everyone ends at the issuer's location A.
        assertEquals(List.of(A, A, A), List.of(alice.getLocation(), bob.getLocation(), carol.getLocation()));
        alice.teleport(C);
        type(alice, "/bringallto");
        // bringallto has the same effect from the issuer's new location C.
        assertEquals(List.of(C, C), List.of(bob.getLocation(), carol.getLocation()));
        assertEquals(List.of("You are lacking the permission node: 2k2pb.all!"), type(bob, "/bringall"));
    }

    @Test
    void tpalltoAndAlltoSendEveryoneToTheTarget() {
        assertEquals(List.of("Brought everyone to carol!"), type(alice, "/tpallto carol"));
        // Everyone, including the issuer, is moved to the named player.
        assertEquals(List.of(C, C, C), List.of(alice.getLocation(), bob.getLocation(), carol.getLocation()));
        bob.teleport(B);
        type(alice, "/allto bob");
        assertEquals(List.of(B, B, B), List.of(alice.getLocation(), bob.getLocation(), carol.getLocation()));
        // The double asterisk is not taken as a player name.
        assertEquals(List.of("Can't find that player!"), type(alice, "/tpallto **"));
        assertEquals(List.of("Can't find that player!"), type(alice, "/allto nobody"));
        assertEquals(List.of("Usage: /allto <player>"), type(alice, "/allto"));
    }
}
