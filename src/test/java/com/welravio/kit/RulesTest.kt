/*
 * Checks the mapping and parsing rules of the kit's common types. It covers API error codes to
 * WelraVioError, status numbers to Status, and JSON text to UserInfo and Lines. For each, it also
 * checks the fallback for unknown, empty or broken input.
 */
package com.welravio.kit

import com.welravio.kit.common.Lines
import com.welravio.kit.common.Protocol
import com.welravio.kit.common.Status
import com.welravio.kit.common.UserInfo
import com.welravio.kit.common.WelraVioError
import io.nekohasekai.libbox.ApiError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun apiErrorCodesMapToTheirErrorsAndUnknownCodesToUnknownApiError() {
        val expected = listOf(
            WelraVioError.UnknownApiError("m"), WelraVioError.ProviderFrozen("m"), WelraVioError.CustomerFrozen("m"),
            WelraVioError.NoServer("m"), WelraVioError.NoCustomer("m"), WelraVioError.NoVpnProvider("m"),
            WelraVioError.NoLicence("m"), WelraVioError.NoRelay("m"), WelraVioError.NoLine("m"),
            WelraVioError.NoActivationCode("m"), WelraVioError.NetworkError("m"), WelraVioError.HttpError("m"),
            WelraVioError.ApiConnectionError("m"),
        )
        // The list index is the API code, so code 0 must give UnknownApiError, 6 NoLicence and 12
        // ApiConnectionError, each keeping the message.
        expected.forEachIndexed { code, error -> assertEquals(error, WelraVioError.fromApiError(ApiError(code.toLong(), "m"))) }
        assertEquals(WelraVioError.UnknownApiError("m"), WelraVioError.fromApiError(ApiError(99, "m")))
        // The overload taking a code and a message must treat a negative code like an out-of-range
        // one.
        assertEquals(WelraVioError.UnknownApiError("m"), WelraVioError.fromApiError(-1, "m"))
    }

    @Test
    fun unknownStatusValueFallsBackToStopped() {
        // 3 maps to Stopping, while the value 7 must fall back to Stopped instead of failing.
        assertEquals(Status.Stopping, Status.fromValue(3))
        assertEquals(Status.Stopped, Status.fromValue(7))
    }

    @Test
    fun userInfoParsingGivesNullForMissingOrBrokenJsonAndAutoForAnUnknownProtocol() {
        listOf("", "  ", "null", "{broken").forEach { assertNull(UserInfo.fromJsonString(it)) }
        // Unknown keys such as extra must be ignored, and an unrecognised protocolType like warp
        // must become Protocol.AUTO instead of failing the parse.
        val info = UserInfo.fromJsonString("""{"key":"K","protocolType":"warp","extra":1}""")!!
        assertEquals("K", info.key)
        assertEquals(Protocol.AUTO, info.protocolType)
    }

    @Test
    fun nullOrBlankLinesJsonGivesNoLines() {
        listOf(" null ", "", "  ").forEach { assertTrue(Lines.fromJsonString(it).lines.isEmpty()) }
        // An unknown line field such as new must be ignored and the id kept.
        assertEquals(listOf(3), Lines.fromJsonString("""{"lines":[{"id":3,"new":true}]}""").lines.map { it.id })
    }
}
