/*
 * Tests pure rules with plain JUnit, without an Android runtime: which server addresses may be
 * saved and how a stored one resolves, how IcePath filters ICE servers and reads the selected
 * candidate from stats, how decorate turns a phase, speaker and banner code into screen copy, how
 * PendingInvite parses link paths, and when Legal asks for consent again. Each test calls the
 * functions directly with literal inputs and checks their outputs, and the tests share no state.
 */
package kr.syvavo.hearyu.data

import kr.syvavo.hearyu.data.IcePath.Server
import kr.syvavo.hearyu.data.IcePath.Stat
import kr.syvavo.hearyu.ptt.Phase
import kr.syvavo.hearyu.ui.PendingInvite
import kr.syvavo.hearyu.ui.decorate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun serverAddressIsSavedOnlyWhenItWouldResolveIntact() {
        // Surrounding spaces are tolerated, but a scheme with no host or a space inside the
        // address is refused.
        assertTrue(ServerEndpoint.canSave(" https://radio.example ", false))
        assertFalse(ServerEndpoint.canSave("https://", false))
        assertFalse(ServerEndpoint.canSave("https://radio .example", false))
        // Plain http is accepted only when the second argument is true. Even then, a space before
        // the port, an ftp scheme or a missing scheme is refused.
        assertFalse(ServerEndpoint.canSave("http://127.0.0.1:8787", false))
        assertTrue(ServerEndpoint.canSave("http://127.0.0.1:8787", true))
        assertFalse(ServerEndpoint.canSave("http://127.0.0.1 :8787", true))
        assertFalse(ServerEndpoint.canSave("ftp://radio.example", true))
        assertFalse(ServerEndpoint.canSave("radio.example", true))

        // A missing or blank stored value resolves to PRODUCTION, and a kept address is returned
        // trimmed.
        assertEquals(ServerEndpoint.PRODUCTION, ServerEndpoint.resolveStored(null, true))
        assertEquals(ServerEndpoint.PRODUCTION, ServerEndpoint.resolveStored("  ", true))
        assertEquals("https://radio.example", ServerEndpoint.resolveStored(" https://radio.example ", false))
        // A stored http address falls back to PRODUCTION unless the flag is true, matching
        // canSave.
        assertEquals(ServerEndpoint.PRODUCTION, ServerEndpoint.resolveStored("http://127.0.0.1:8787", false))
        assertEquals("http://127.0.0.1:8787", ServerEndpoint.resolveStored("http://127.0.0.1:8787", true))
    }

    @Test
    fun icePlanDropsTurnWithoutCredentialsAndGatesInsecureToDebug() {
        val stun = Server(listOf("stun:127.0.0.1:3478"))
        // Kept only if it has both a user and a password. This server asks for the insecure rail
        // but has an empty password, so it must not turn insecure on.
        val noPassword = Server(listOf("turns:127.0.0.1:5349?transport=tcp"), "u", "", tlsInsecureDev = true)
        // A username of one space counts as missing.
        val noUser = Server(listOf("turn:127.0.0.1:3478"), " ", "p")
        // Credentials without any URL still make the server useless.
        val empty = Server(emptyList(), "u", "p")
        val turn = Server(
            listOf("turns:127.0.0.1:5349?transport=udp", "turns:127.0.0.1:5349?transport=tcp"), "u", "p",
        )
        val plan = IcePath.plan(listOf(stun, noPassword, noUser, empty, turn), debugBuild = true)
        // The STUN server needs no credentials; the dropped servers leave the kept ones in their
        // input order.
        assertEquals(listOf(stun, turn), plan.servers)
        // The tcp URL is chosen even though the udp one is listed first.
        assertEquals("turns:127.0.0.1:5349?transport=tcp", plan.turnsUrl)
        // Only a kept server may ask for the insecure rail.
        assertFalse(plan.insecure)
        assertTrue(IcePath.connectable(plan))

        // With no TURNS server there is no turnsUrl.
        assertNull(IcePath.plan(listOf(stun), debugBuild = true).turnsUrl)
        val asking = turn.copy(tlsInsecureDev = true)
        // The insecure flag survives only when debugBuild is true.
        assertTrue(IcePath.plan(listOf(asking), debugBuild = true).insecure)
        assertFalse(IcePath.plan(listOf(asking), debugBuild = false).insecure)
        // Both servers are dropped, and a plan with nothing left is not connectable.
        assertFalse(IcePath.connectable(IcePath.plan(listOf(noUser, empty), debugBuild = true)))
    }

    @Test
    fun selectedCandidateFollowsPairPriorityAndRelayIsPreferred() {
        // The extra pairs are merged after localCandidateId. nominated is given as a boolean in P4
        // but as the string "true" in P3, and both forms are exercised.
        fun pair(id: String, local: String, vararg m: Pair<String, Any?>) =
            Stat(id, "candidate-pair", mapOf<String, Any?>("localCandidateId" to local) + m)
        val locals = listOf(
            Stat("L1", "local-candidate", mapOf("candidateType" to "host")),
            Stat("L2", "local-candidate", mapOf("candidateType" to "srflx")),
            Stat("L3", "local-candidate", mapOf("candidateType" to "relay")),
        )
        val succeeded = pair("P1", "L1", "state" to "succeeded")
        val selected = pair("P2", "L2", "selected" to true)
        val nominated = pair("P3", "L3", "nominated" to "true", "state" to "succeeded")
        val nominatedOnly = pair("P4", "L3", "nominated" to true, "state" to "in-progress")

        // With P3 present (nominated and succeeded, local L3), the answer is relay.
        assertEquals("relay", IcePath.selectedCandidateType(listOf(succeeded, selected, nominated) + locals))
        // Without P3, the pair flagged selected wins over one that merely succeeded, giving L2's
        // srflx.
        assertEquals("srflx", IcePath.selectedCandidateType(listOf(succeeded, nominatedOnly, selected) + locals))
        // A nominated pair still in progress is not counted, so the succeeded P1 gives host.
        assertEquals("host", IcePath.selectedCandidateType(listOf(nominatedOnly, succeeded) + locals))
        // An in-progress nominated pair alone gives null.
        assertNull(IcePath.selectedCandidateType(listOf(nominatedOnly) + locals))
        // A succeeded pair whose local candidate id is not among the stats also gives null.
        assertNull(IcePath.selectedCandidateType(listOf(pair("P5", "L9", "state" to "succeeded")) + locals))

        // relay beats host; host beats srflx; nulls are skipped; only nulls gives null.
        assertEquals("relay", IcePath.prefer(listOf(null, "host", "relay")))
        assertEquals("host", IcePath.prefer(listOf(null, "host", "srflx")))
        assertNull(IcePath.prefer(listOf(null)))
    }

    @Test
    fun decorateLetsKnownBannersOverrideThePhase() {
        val ready = decorate(Phase.READY, null, null)
        // A recognized banner shows the same copy whatever the phase.
        assertEquals(decorate(Phase.TRANSMITTING, null, "max_tx"), decorate(Phase.READY, null, "max_tx"))
        // The max_tx copy is not the plain READY copy.
        assertNotEquals(ready, decorate(Phase.READY, null, "max_tx"))
        assertEquals("송신이 끊겨 마이크를 닫았어요", decorate(Phase.TRANSMITTING, null, "lease_lost").title)
        // The busy banner puts the speaker's name into the title.
        assertEquals("Kim 말하는 중", decorate(Phase.READY, "Kim", "busy").title)
        // An unknown banner falls through to the phase.
        assertEquals(ready, decorate(Phase.READY, null, "no_such_banner"))

        // BUSY gets its own title and its own PTT label, and NOT_READY gets a different title.
        val denied = decorate(Phase.READY, null, "denied:BUSY")
        assertEquals("다른 사람이 말하고 있어요", denied.title)
        assertEquals("거절됨", denied.pttLabel)
        assertEquals("아직 송신 준비가 안 됐어요", decorate(Phase.READY, null, "denied:NOT_READY").title)
        // Matching on the reason is case-sensitive. Lower-case busy, an empty reason and an
        // unknown reason all get the same generic title; the input is used as the assertion
        // message.
        for (generic in listOf("denied:busy", "denied:", "denied:WHATEVER")) {
            assertEquals(generic, "지금은 말할 수 없어요", decorate(Phase.READY, null, generic).title)
        }

        // Every closed: reason shows one copy, whatever the reason or the phase.
        val closed = decorate(Phase.READY, null, "closed:kicked")
        assertEquals("송신이 서버에서 끝났어요", closed.title)
        assertEquals(closed, decorate(Phase.TRANSMITTING, null, "closed:anything"))

        // RECEIVING with a name gives the same title as the busy banner, and without a name the
        // same title as denied:BUSY.
        assertEquals("Kim 말하는 중", decorate(Phase.RECEIVING, "Kim", null).title)
        assertEquals("다른 사람이 말하고 있어요", decorate(Phase.RECEIVING, null, null).title)
    }

    @Test
    fun inviteLinkPathYieldsOnlyASixDigitCode() {
        assertEquals("123456", PendingInvite.parse("/i/123456"))
        // A trailing slash is allowed. The whole path must match, so a prefix such as /a, five or
        // seven digits, a letter or null all give null.
        assertEquals("123456", PendingInvite.parse("/i/123456/"))
        for (bad in listOf(null, "", "/i/12345", "/i/1234567", "/i/12345a", "/x/123456", "/a/i/123456")) {
            assertNull(bad, PendingInvite.parse(bad))
        }
    }

    @Test
    fun consentIsNeededOnlyWhenTheStampDiffersFromTheCurrentVersion() {
        // Only an exact match with CONSENT_VERSION avoids consent; a suffixed version counts as
        // different.
        assertFalse(Legal.needsConsent(Legal.CONSENT_VERSION))
        assertTrue(Legal.needsConsent(Legal.CONSENT_VERSION + "-old"))
    }
}
