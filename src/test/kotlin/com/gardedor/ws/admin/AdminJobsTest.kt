package com.gardedor.ws.admin

import com.gardedor.stubs.StandInManager
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.admin.SettingsViewModel
import com.gardedor.ws.ui.admin.UiChangePasswordForm
import com.gardedor.ws.ui.admin.UiEditBannedApps
import com.gardedor.ws.ui.admin.UiEditPermissions
import com.gardedor.ws.ui.admin.UiHome
import com.gardedor.ws.ui.admin.UiNewUserForm
import com.gardedor.ws.ui.admin.UiRegisterLicenseForm
import com.gardedor.ws.ui.admin.UiUsers
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextInputControl
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The admin-mode jobs (SERVER, licence registration, USERS, SETTINGS) against the stand-in Manager. */
class AdminJobsTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn()
            runCatching { Platform.startup {} }
            AppConfiguration.adminModeSelected.apply { unbind() }.set(true)
            assertEquals(AuthenticationResult.Ok, login("admin", "admin"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(false)
            manager.stop()
        }

        private fun login(username: String, password: String) = logIn(manager.port, username, password)
    }

    private fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(30, TimeUnit.SECONDS)

    private fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!fx(check)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out")
            Thread.sleep(100)
        }
    }

    private fun users(): List<User> = CompletableFuture<List<User>>().also { f -> service.pullAllUsers { _, l -> f.complete(l) } }.get(30, TimeUnit.SECONDS)

    private fun View.entry(box: String) = root.lookup("#$box").lookup(".entry-text") as TextInputControl

    private fun View.errors(box: String = "dialog") = fx { root.lookup("#$box").lookupAll(".description-error").filter { it.isVisible }.map { (it as Label).text } }

    private fun View.check(text: String) = fx { (root.lookup(".scroll-pane") as ScrollPane).content.lookupAll(".check-box").map { it as CheckBox }.first { it.text == text }.fire() }

    private fun View.accept() = fx { (root.lookup("#acceptButton") as Button).fire() }

    @Test
    fun `SERVER shows the data size computed by the stand-in and the licence facts`() {
        val home = fx { UiHome().apply { onShown() } }
        val label = { id: String -> (home.root.lookup("#$id") as Label).text ?: "" }
        waitUntil { label("dataSize").endsWith("B") && label("volumeUsage").endsWith("%") }
        assertEquals("UNLICENSED", fx { label("licenseId") })
        assertEquals(Session.license.get().registeredTo, fx { label("licenseHolder") })
        assertEquals(File("stubs/standin-data.json").length(), CompletableFuture<Long>().also { f -> service.pullDatabaseSize { _, s -> f.complete(s.second) } }.get(30, TimeUnit.SECONDS))
    }

    @Test
    fun `licence form rejects text that is no licence and the stand-in refuses every registration`() {
        val form = fx { UiRegisterLicenseForm(StackPane()) {} }
        fx { (form.root.lookup(".text-area") as TextInputControl).text = "bm90IGEgbGljZW5jZQ==" }
        assertEquals(listOf("This is not a valid Gardedor license."), form.errors())
        val answer = CompletableFuture<String>().also { f -> service.registerLicense(ByteArray(64)) { _, m -> f.complete(m) } }.get(30, TimeUnit.SECONDS)
        assertTrue(answer.contains("refused"), answer)
        assertEquals("UNLICENSED", Session.license.get().id)
    }

    @Test
    fun `USERS lists and filters the stand-in's users`() {
        val view = fx { UiUsers().apply { onShown() } }
        waitUntil { view.uiUsers.items.map { it.username }.containsAll(listOf("admin", "user")) }
        fx { (view.root.lookup("#uiSearchEntry") as TextInputControl).text = "ADM" }
        waitUntil { view.uiUsers.items.map { it.username } == listOf("admin") }
        fx {
            view.uiUsers.selectionModel.select(0)
            view.uiUsers.fireEvent(MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null))
        }
        waitUntil { (view.rootPane.lookup("#uiTitle") as? Label)?.text == "admin" }
    }

    @Test
    fun `new user form refuses bad names and short passwords, adds a good user who can log in`() {
        var added: User? = null
        // the Manager refuses a name it holds, though the form's list of users does not show it
        val stale = fx { UiNewUserForm(StackPane(), emptySet()) { added = it }.apply { show() } }
        fx { stale.entry("uiNameBox").text = "admin"; stale.entry("uiPasswordBox").text = "secret1" }.also { stale.accept() }
        val form = fx { UiNewUserForm(StackPane(), setOf("admin", "user")) { added = it }.apply { show() } }
        fun tryAdd(name: String, password: String) = fx { form.entry("uiNameBox").text = name; form.entry("uiPasswordBox").text = password }.also { form.accept() }
        tryAdd("new user", "secret1")
        assertEquals(listOf("No white space allowed."), form.errors("uiNameBox"))
        tryAdd("user", "secret1")
        assertEquals(listOf("User already exists."), form.errors("uiNameBox"))
        tryAdd("carol", "12345")
        assertEquals(listOf("Password must have at least 6 chars."), form.errors("uiPasswordBox"))
        assertFalse(users().any { it.username == "carol" })
        assertEquals(null, added)

        tryAdd("carol", "secret1")
        assertTrue(form.errors("uiNameBox").isEmpty() && form.errors("uiPasswordBox").isEmpty())
        waitUntil { added?.username == "carol" }
        assertTrue(users().any { it.username == "carol" })
        try {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(false)
            assertEquals(AuthenticationResult.Ok, login("carol", "secret1"))
        } finally {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(true)
            assertEquals(AuthenticationResult.Ok, login("admin", "admin"))
        }
    }

    @Test
    fun `a user is deleted, and a changed password is the one that logs in`() {
        CompletableFuture<Boolean>().also { f -> service.addNewUser(User("dave"), "secret1") { _, ok -> f.complete(ok) } }.get(30, TimeUnit.SECONDS)
        val changed = CompletableFuture<Boolean>()
        val form = fx { UiChangePasswordForm(StackPane()) { service.updateUserPassword("dave", it) { _, ok -> changed.complete(ok) } }.apply { show() } }
        fx { form.entry("uiPasswordBox").text = "secret2"; form.entry("uiPassword2Box").text = "secret3" }
        form.accept()
        assertEquals(listOf("Passwords mismatch"), form.errors("uiPassword2Box"))
        fx { form.entry("uiPassword2Box").text = "secret2" }
        form.accept()
        assertTrue(changed.get(30, TimeUnit.SECONDS))
        try {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(false)
            assertEquals(AuthenticationResult.InvalidPassword, login("dave", "secret1"))
            Thread.sleep(1000) // the refused connection closes before the next login
            assertEquals(AuthenticationResult.Ok, login("dave", "secret2"))
        } finally {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(true)
            assertEquals(AuthenticationResult.Ok, login("admin", "admin"))
        }
        val deleted = CompletableFuture<Boolean>().also { f -> service.deleteUser(User("dave")) { _, ok -> f.complete(ok) } }.get(30, TimeUnit.SECONDS)
        assertTrue(deleted)
        assertFalse(users().any { it.username == "dave" })
    }

    @Test
    fun `permissions and banned applications edited in their forms read back from the stand-in`() {
        val user = users().first { it.username == "user" }
        val done = { f: CompletableFuture<Boolean> -> { u: User -> service.updateUser(u) { _, ok -> f.complete(ok) } } }
        val permsSaved = CompletableFuture<Boolean>()
        val perms = fx { UiEditPermissions(StackPane(), user, done(permsSaved)).apply { show() } }
        perms.check(User.Permission.QueryAgents.shortDescription)
        perms.accept()
        assertTrue(permsSaved.get(30, TimeUnit.SECONDS))
        assertFalse(users().first { it.username == "user" }.hasPermission(User.Permission.QueryAgents))

        val bannedSaved = CompletableFuture<Boolean>()
        val banned = fx { UiEditBannedApps(StackPane(), users().first { it.username == "user" }, done(bannedSaved)).apply { show() } }
        banned.check("shop")
        banned.accept()
        assertTrue(bannedSaved.get(30, TimeUnit.SECONDS))
        val reread = users().first { it.username == "user" }
        assertEquals(setOf("billing", "shop"), reread.bannedApplications.map { APPLICATIONS[it]!!.name }.toSet())
        assertFalse(reread.hasPermission(User.Permission.QueryAgents))
    }

    @Test
    fun `settings are filled from the stand-in, an empty field is refused, a saved change reads back`() {
        val model = SettingsViewModel().apply { reload() }
        waitUntil { model.archRetentionTime.get() == "30" && model.dataAddress.get() == "0.0.0.0:9000" }
        fx { model.archRetentionTime.set(""); model.dataAddress.set("") }
        assertTrue(model.isArchRetentionTimeInvalid() && model.isDataAddressInvalid())
        fx { model.archRetentionTime.set("45"); model.dataAddress.set("0.0.0.0:9001") }
        assertTrue(CompletableFuture<Boolean>().also { f -> fx { model.save { f.complete(it) } } }.get(30, TimeUnit.SECONDS))
        val reread = SettingsViewModel().apply { reload() }
        waitUntil { reread.archRetentionTime.get() == "45" && reread.dataAddress.get() == "0.0.0.0:9001" }
    }
}
