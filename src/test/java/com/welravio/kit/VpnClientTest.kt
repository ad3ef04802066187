/*
 * Drives VpnClient under Robolectric; libbox keeps its state in files under the app's files dir,
 * and the tests hand engine events in through Libbox.handStatus, handLog and handTraffic. setUp
 * rewrites lines.json and user_info.json, builds one BoxService for the whole class, routes binds
 * of BoxService to its binder and calls VpnClient.init. tearDown stops the client. The job tests
 * depend on each other through the shared client and service. startRunning leaves them Started,
 * and watchService records what the service itself sends.
 */
package com.welravio.kit

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.welravio.kit.common.ConnInfo
import com.welravio.kit.common.IpRule
import com.welravio.kit.common.LogLine
import com.welravio.kit.common.Protocol
import com.welravio.kit.common.SetupLibbox
import com.welravio.kit.common.Split
import com.welravio.kit.common.Status
import com.welravio.kit.common.Traffic
import com.welravio.kit.common.UserInfo
import com.welravio.kit.common.WelraVioError
import io.nekohasekai.libbox.ApiError
import io.nekohasekai.libbox.ConnectionInfo
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.ServiceStatusMessage
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status as SfaStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

// VpnClient.instance and the service it binds to live on across the tests of the sandbox, so they
// run in name order: job01 sees what the first init made.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class VpnClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var client: VpnClient

    @Before
    fun setUp() {
        File(app.filesDir, "lines.json").writeText("""{"lines":[{"id":1,"isDefault":true},{"id":2,"hasUpstream":true}]}""")
        File(app.filesDir, "user_info.json").writeText("""{"key":"K","activated":true}""")
        // Only the first test builds and creates the service; later tests reuse the controller
        // kept in the companion.
        val service = controller ?: Robolectric.buildService(BoxService::class.java).create().also { controller = it }
        // An Intent with no action makes onBind return LocalBinder, which is what
        // ServiceConnection casts the bound binder to.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BoxService::class.java), service.get().onBind(Intent()))
        client = VpnClient.init(app, Activity::class.java)
        idle()
    }

    @After
    fun tearDown() = runBlocking { client.stop() }

    @Test
    fun job01InitSetsUpLibboxLoadsTheSavedStateAndBindsTheService() {
        assertEquals(listOf(1, 2), client.lines.value.map { it.id })
        // The region code arrives later from Libbox.getRegionCode, which gives the default
        // locale's country, so the test polls for it.
        waitFor { client.userInfo.value?.splitInfo?.region?.code == Locale.getDefault().country }
        assertEquals("K", client.userInfo.value!!.key)
        assertEquals(client.userInfo.value, UserInfo.fromJsonString(File(app.filesDir, "user_info.json").readText()))
        assertTrue(File(app.getExternalFilesDir(null), "stderr.log").exists())
        assertEquals(1, shadowOf(app).boundServiceConnections.size)

        val appId = Libbox.getAppId()
        UUID.fromString(appId)
        // With libbox's id wiped, a second init must restore the same UUID, so the id has to be
        // kept outside libbox's memory.
        Libbox.setDefaultAppId("")
        VpnClient.init(app, Activity::class.java)
        assertEquals(appId, Libbox.getAppId())
        // Once ANDROID_ID is set, SetupLibbox must take it as the app id instead of the stored
        // UUID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
        Libbox.setDefaultAppId("")
        SetupLibbox(app)
        assertEquals("android-id", Libbox.getAppId())
    }

    @Test
    fun job02ActivateRefusesAnEmptyKeyAndReportsTheLicenceRefusal() = runBlocking {
        val before = client.getUserInfo()
        // Codes made only of spaces or dashes are refused with this exact message.
        listOf(" ", "---").forEach { assertEquals(WelraVioError.NoActivationCode("activation code is empty"), client.activate(it)) }
        // Libbox.activate refuses every code with API code 6, which maps to NoLicence; the user
        // info must stay unchanged.
        assertTrue(client.activate("AB-CD") is WelraVioError.NoLicence)
        assertEquals(before, client.getUserInfo())
    }

    @Test
    fun job03DeactivateDropsTheActivation() = runBlocking {
        client.deactivate()
        val info = client.userInfo.value!!
        // Libbox.deactivate rewrites user_info.json with activated false and an empty key, and the
        // published value must equal that stored copy.
        assertEquals(false to "", info.activated to info.key)
        assertEquals(info, UserInfo.loadFromLibbox())
    }

    @Test
    fun job04UserInfoUpdatesAreSavedThenPublished() = runBlocking {
        assertEquals("K", client.getUserInfo()!!.key)
        val split = Split(ip = IpRule(true, listOf("10.0.0.0/8")))
        client.updateProtocolType(Protocol.TCP_FAST)
        client.updateSplitInfo(split)
        client.updateLine(2)
        client.updateLine(null)
        client.updateLine(9)
        client.updateRegionCode()
        // Reads libbox's stored JSON, so this checks that each update was saved, not only
        // published.
        val saved = UserInfo.loadFromLibbox()!!
        assertEquals(saved, client.userInfo.value)
        assertEquals(Protocol.TCP_FAST, saved.protocolType)
        assertEquals(split.ip, saved.splitInfo.ip)
        assertEquals(Locale.getDefault().country, saved.splitInfo.region.code)
        assertEquals(Triple(2, true, false), Triple(saved.line, saved.hasUpstream, saved.hasRelay))
    }

    @Test
    fun job05RefreshLinesFollowsTheProvider() {
        File(app.filesDir, "lines.json").writeText("""{"lines":[{"id":1},{"id":2},{"id":3}]}""")
        // Only the file changed; refreshLines must re-read it and publish ids 1, 2 and 3, which
        // the test polls for.
        client.refreshLines()
        waitFor { client.lines.value.map { it.id } == listOf(1, 2, 3) }
    }

    @Test
    fun job06StartNeedsTheVpnApprovalThenRunsTheService() = runBlocking {
        // The VPN approval is still pending until setPrepareResult(null), so start must fail with
        // ConnectError and start no service.
        assertTrue(client.start() is WelraVioError.ConnectError)
        assertNull(shadowOf(app).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        assertNull(client.start())
        assertEquals(ComponentName(app, BoxService::class.java), shadowOf(app).nextStartedService.component)
        // The start command runs Libbox.startService, which hands status 1, so the client reports
        // Starting.
        controller!!.startCommand(0, 1)
        assertEquals(Status.Starting, client.currentStatus)
        // Status 2 with connection info moves the client to Started and fills connInfoFlow.
        Libbox.handStatus(ServiceStatusMessage(2, ConnectionInfo("tcp", "127.0.0.1", "upstream"), null))
        assertEquals(Status.Started, client.currentStatus)
        assertEquals(ConnInfo("tcp", "127.0.0.1", "upstream"), client.connInfoFlow.value)
        assertNotNull(client.startedAt)
        assertEquals(client.startedAt, client.startedAtFlow.value)
        client.clearConnInfo()
        assertEquals(Status.Starting, client.currentStatus)
    }

    @Test
    fun job07StopStopsTheServiceAndClearsTheRun() {
        val seen = watchService()
        startRunning()
        client.subscribeTraffic()
        Libbox.handTraffic(1, 1)
        // stop must reach BoxService, which is Started here, and then reset the start time,
        // traffic and connection info.
        runBlocking { client.stop() }
        client.unsubscribeTraffic()
        assertEquals(listOf(SfaStatus.Stopping, SfaStatus.Stopped), seen.takeLast(2))
        assertEquals(Status.Stopped, client.currentStatus)
        assertNull(client.startedAt)
        assertNull(client.trafficFlow.value)
        assertNull(client.connInfoFlow.value)
    }

    @Test
    fun job08AFatalStatusPublishesTheErrorAndStopsTheService() {
        startRunning()
        // Status 4 with API code 2 maps to CustomerFrozen; the client publishes it and then stops
        // the service itself, which waitFor waits out.
        Libbox.handStatus(ServiceStatusMessage(4, null, ApiError(2, "customer frozen")))
        assertEquals(WelraVioError.CustomerFrozen("customer frozen"), client.errorFlow.value)
        waitFor { client.currentStatus == Status.Stopped }
        client.clearError()
        assertNull(client.errorFlow.value)
    }

    @Test
    fun job09LogsFillTheFlowWhileSubscribed() {
        startRunning()
        client.subscribeLogs()
        // Opening the log channel replays libbox's kept entries, so "engine started" from
        // startRunning is already there.
        assertTrue(client.logFlow.value.any { it.message == "engine started" })
        Libbox.handLog(LogEntry(3, "tunnel up"))
        assertEquals(LogLine(3, "tunnel up"), client.logFlow.value.last())
        client.unsubscribeLogs()
        Libbox.handLog(LogEntry(3, "unseen"))
        assertEquals(LogLine(3, "tunnel up"), client.logFlow.value.last())
        client.clearLogs()
        assertTrue(client.logFlow.value.isEmpty())
    }

    @Test
    fun job10TrafficFillsTheFlowWhileSubscribed() {
        startRunning()
        client.subscribeTraffic()
        Libbox.handTraffic(10, 20)
        Libbox.handTraffic(1, 2)
        // Each Traffic holds the latest counts and the running totals: 10+1=11 up, 20+2=22 down,
        // with true because the engine is running.
        assertEquals(Traffic(1, 2, 11, 22, true), client.trafficFlow.value)
        client.unsubscribeTraffic()
        // Libbox still adds this to its totals, but the unsubscribed client must not publish it.
        Libbox.handTraffic(5, 5)
        assertEquals(Traffic(1, 2, 11, 22, true), client.trafficFlow.value)
        client.clearTraffic()
        assertNull(client.trafficFlow.value)
    }

    @Test
    fun serviceAlertsAFailedEngineStartAndEndsStopped() {
        val seen = watchService()
        // With the engine already running, the start command's Libbox.startService throws; finally
        // stops the engine so later tests can start it again.
        Libbox.startService()
        try {
            controller!!.startCommand(0, 1)
        } finally {
            Libbox.stopService()
        }
        // drop(1) skips the status sent on register; the alert text comes from the exception
        // message.
        assertEquals(listOf(SfaStatus.Starting, "StartService: engine already running", SfaStatus.Stopped), seen.drop(1))
    }

    /**
     * Leaves the shared service and client Started: approve the VPN, start the client, run the
     * command, then hand in status 2.
     */
    private fun startRunning() = runBlocking {
        ShadowVpnService.setPrepareResult(null)
        client.start()
        controller!!.startCommand(0, 1)
        Libbox.handStatus(ServiceStatusMessage(2, ConnectionInfo("tcp", "127.0.0.1", "upstream"), null))
        assertEquals(Status.Started, client.currentStatus)
    }

    /**
     * Binds its own ServiceConnection and records each status, and each alert as "type: message".
     */
    private fun watchService(): List<Any> {
        val seen = CopyOnWriteArrayList<Any>()
        ServiceConnection(app, object : ServiceConnection.Callback {
            override fun onServiceStatusChanged(status: SfaStatus) {
                seen += status
            }

            override fun onServiceAlert(type: Alert, message: String?) {
                seen += "$type: $message"
            }
        }).connect()
        idle()
        return seen
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to five seconds, running the main looper each round so posted work can finish.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    companion object {
        private var controller: ServiceController<BoxService>? = null
    }
}
