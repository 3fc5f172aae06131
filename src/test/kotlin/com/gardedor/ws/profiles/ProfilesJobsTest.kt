package com.gardedor.ws.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.stubs.StandInManager
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service
import com.gardedor.ws.ui.profiles.RuleExtension
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The PROFILES jobs against the stand-in Manager, and the rules they rest on. */
class ProfilesJobsTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn()
            runCatching { Platform.startup {} }
                        assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
            service.downloadProfiles().forEach { profilesRegistry[it.profileInfo.id] = it }
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val f = CompletableFuture<T>()
        start { f.complete(it) }
        return f.get(20, TimeUnit.SECONDS)
    }

    private fun byLabel(label: String) = profilesRegistry.values.first { it.label.get() == label }

    private fun download(sp: SuperProfile): Pair<Profile?, Profile> =
        await { done -> service.downloadProfile(sp.profileInfo.id, { a, d -> done(a to d) }, { }) }

    @Test
    fun `the profiles list holds the stand-in's profiles and the active one opens read-only`() {
        assertTrue(profilesRegistry.size >= 2)
        val shop = byLabel("shop web")
        assertTrue(shop.hasActiveProfile.get())
        val (active, draft) = download(shop)
        assertEquals(draft.instrumentationRules.size, active!!.instrumentationRules.size)
        assertEquals(2, active.mBeans.size)

        // a download the Manager refuses leaves the profile to be downloaded again
        val gone = SuperProfile(ProfileInfo(UUID.randomUUID(), "gone", "user"))
        await<Unit> { done -> gone.download({ done(Unit) }, { done(Unit) }) }
        assertFalse(gone.downloaded)
    }

    @Test
    fun `a new profile is saved byte-exact, renamed, assigned, activated, deactivated and deleted`() {
        val profile = Profile(File("stubs/profiles/checkout-draft.xml"))
        val sp = SuperProfile(profile, "new one")
        sp.threshold.set(7)
        sp.period.set(20)
        assertNull(await<String?> { sp.save(it) })
        val (active, stored) = download(sp)
        assertNull(active)
        assertArrayEquals(profile.encode().array(), stored.encode().array())

        await<Unit> { done -> service.updateProfileLabel("renamed", sp.profileInfo.id) { done(Unit) } }
        val app = APPLICATIONS.values.first { it.name == "shop" }
        await<Unit> { done -> service.updateProfileApplication(app, sp.profileInfo.id) { done(Unit) } }
        val info = service.downloadProfiles().first { it.profileInfo.id == sp.profileInfo.id }
        assertEquals("renamed", info.label.get())
        assertEquals("shop", info.application.get()?.name)

        // activation stores the edited draft first: the Manager activates what it holds
        sp.draft.instrumentationRules.add(Rule.createClassNameRule("com.shop.batch.*"))
        assertNull(await<String?> { sp.activate(it) })
        assertTrue(download(sp).first!!.instrumentationRules.any { it.pattern == "com.shop.batch.*" })
        assertNull(await<String?> { sp.deactivate(it) })
        assertNull(download(sp).first)
        assertNull(await<String?> { sp.delete(it) })
        assertFalse(service.downloadProfiles().any { it.profileInfo.id == sp.profileInfo.id })
    }

    @Test
    fun `encode and decode keep rules, MBeans, switches and the blob hash`() {
        val p = Profile(File("stubs/profiles/shop-web.xml"))
        // a getter is formatted by its return value, on exit
        val getter = Rule.createFormattedRule("com.shop.web.Cart", "int size()", FormattedRule.STANDARD, FormattedRule.FLAG_INSTRUMENT_ON_EXIT.toInt())
        p.addRule(getter)
        val back = Profile(p.encode())
        assertTrue((back.instrumentationRules.first { it == getter } as FormattedRule).isInstrumentOnExit)
        assertEquals(p, back)
        assertEquals(p.mBeans.toSet(), back.mBeans.toSet())
        assertEquals(p.isCPUEnabled, back.isCPUEnabled)
        assertArrayEquals(p.encode().array(), back.encode().array())
    }

    @Test
    fun `an exported profile imports back and a file that breaks the schema is refused`() {
        val p = Profile(File("stubs/profiles/shop-web.xml"))
        val xml = File.createTempFile("profile", ".xml").apply { deleteOnExit() }
        p.exportToXML(xml)
        val back = Profile(xml)
        assertEquals(p.instrumentationRules.toSet(), back.instrumentationRules.toSet())
        assertEquals(p.threshold, back.threshold)
        assertEquals(p.jmxPeriod, back.jmxPeriod)

        xml.writeText("<?xml version=\"1.0\"?><configuration><rules/></configuration>")
        assertThrows(Exception::class.java) { Profile(xml) }
    }

    @Test
    fun `an exclusion matching an inclusion is a collision and a profile needs class and method rules`() {
        val sp = SuperProfile(Profile(), "collide")
        sp.draft.addRule(Rule.createClassNameRule("com.shop.web.Cart"))
        sp.draft.instrumentationRules.forEach { it.userObject = RuleExtension(it) }
        assertFalse(sp.validateCompleteness())
        sp.draft.addRule(Rule.createFormattedRule("com.shop.web.Cart", "void add(java.lang.String, int)", FormattedRule.STANDARD, 0))
        sp.draft.addRule(Rule.createClassNameExclusionRule("com.shop.web.*"))
        sp.draft.instrumentationRules.forEach { if (it.userObject == null) it.userObject = RuleExtension(it) }
        assertTrue(sp.validateCompleteness())
        assertTrue(sp.validateCollisions())
        assertTrue((sp.draft.instrumentationRules.first().userObject as RuleExtension).inConflict)
        assertEquals(Rule.createClassNameRule("a.B"), Rule.createClassNameRule("a.B"))
        assertNull(sp.draft.addRule(Rule.createClassNameRule("com.shop.web.Cart")))
    }

    @Test
    fun `a Maven and a Gradle project hold the build file and the formatter skeletons`() {
        val rules = Profile(File("stubs/profiles/shop-web.xml")).instrumentationRules
            .filterIsInstance<FormattedRule>().filter { it.formatter != FormattedRule.STANDARD }
        val maven = Files.createTempDirectory("maven").toFile()
        assertTrue(Exporter.exportToMaven(maven, rules))
        assertTrue(File(maven, "pom.xml").exists())
        val gradle = Files.createTempDirectory("gradle").toFile()
        assertTrue(Exporter.exportToGradle(gradle, rules))
        assertTrue(File(gradle, "build.gradle").exists())
        val skeleton = gradle.walk().first { it.name == "CartFormatter.java" }.readText()
        assertTrue(skeleton.contains("public static String formatAdd(Object[] params)"))
        assertTrue(skeleton.contains("java.lang.Integer arg2 = (java.lang.Integer)params[2];"))
    }
}
