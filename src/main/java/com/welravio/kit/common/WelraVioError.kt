/*
 * Translates numeric error codes from the libbox API into a closed hierarchy of typed errors,
 * alongside wrappers for throwables raised while connecting, tunneling or elsewhere. A code is
 * first resolved to an ApiErrorCode entry, then fromApiError maps that entry to the matching
 * subclass carrying the caller's message. The Long and ApiError overloads funnel into the Int
 * version, so all three share one mapping.
 */
package com.welravio.kit.common

import io.nekohasekai.libbox.ApiError

/**
 * Private constructor keeps the set of errors closed to the subclasses declared here, so a when
 * over WelraVioError can be exhaustive.
 */
sealed class WelraVioError private constructor(
    open val message: String
) {

    /**
     * Each API-side subclass has a default message used only when it is constructed directly;
     * fromApiError passes the caller's message in every branch, replacing the default.
     */
    data class UnknownApiError(override val message: String = "unknown error") : WelraVioError(message)
    data class ProviderFrozen(override val message: String = "vpn provider frozen") : WelraVioError(message)
    data class CustomerFrozen(override val message: String = "customer frozen") : WelraVioError(message)
    data class NoServer(override val message: String = "cannot find server") : WelraVioError(message)
    data class NoCustomer(override val message: String = "customer not found") : WelraVioError(message)
    data class NoVpnProvider(override val message: String = "vpn provider not found") : WelraVioError(message)
    data class NoLicence(override val message: String = "licence not found") : WelraVioError(message)
    data class NoRelay(override val message: String = "relay not found") : WelraVioError(message)
    data class NoLine(override val message: String = "line not found") : WelraVioError(message)
    data class NoActivationCode(override val message: String = "activation code not found") : WelraVioError(message)
    data class NetworkError(override val message: String = "network error") : WelraVioError(message)
    data class HttpError(override val message: String = "http error") : WelraVioError(message)
    data class ApiConnectionError(override val message: String = "connection error") : WelraVioError(message)
    data class Invalid(override val message: String = "licence invalid") : WelraVioError(message)
    /**
     * The message is built once at construction from the throwable's message, falling back to
     * "unknown" when that is null; as a data class, equality compares only the wrapped throwable,
     * not the text.
     */
    data class ConnectError(val error: Throwable) : WelraVioError("connect error: ${error.message ?: "unknown"}")
    data class TunnelError(val error: Throwable) : WelraVioError("tunnel error: ${error.message ?: "unknown"}")
    data class OtherError(val error: Throwable) : WelraVioError("other error: ${error.message ?: "unknown"}")

    companion object {
        fun fromApiError(
            code: Int,
            message: String
        ): WelraVioError {
            // No else branch is needed because fromValue never returns null, so adding an
            // ApiErrorCode entry without a matching branch here stops compilation.
            return when (ApiErrorCode.fromValue(code)) {
                ApiErrorCode.VPNProviderFrozen -> {
                    ProviderFrozen(message)
                }

                ApiErrorCode.CustomerFrozen -> {
                    CustomerFrozen(message)
                }

                ApiErrorCode.NoServer -> {
                    NoServer(message)
                }

                ApiErrorCode.NoCustomer -> {
                    NoCustomer(message)
                }

                ApiErrorCode.NoVPNProvider -> {
                    NoVpnProvider(message)
                }

                ApiErrorCode.NoLicence -> {
                    NoLicence(message)
                }

                ApiErrorCode.NoRelay -> {
                    NoRelay(message)
                }

                ApiErrorCode.NoLine -> {
                    NoLine(message)
                }

                ApiErrorCode.NoActivationCode -> {
                    NoActivationCode(message)
                }

                ApiErrorCode.NetworkError -> {
                    NetworkError(message)
                }

                ApiErrorCode.HttpError -> {
                    HttpError(message)
                }

                ApiErrorCode.ConnectionError -> {
                    ApiConnectionError(message)
                }

                ApiErrorCode.Unknown -> {
                    UnknownApiError(message)
                }
            }
        }

        fun fromApiError(
            code: Long,
            message: String
        ): WelraVioError {
            // toInt keeps only the low 32 bits, so 4294967299 becomes 3 and maps to NoServer.
            return fromApiError(code.toInt(), message)
        }

        fun fromApiError(
            apiError: ApiError
        ): WelraVioError {
            // Delegates with the libbox error's code and message, reaching the shared mapping
            // through the numeric overloads.
            return fromApiError(apiError.code, apiError.message)
        }
    }

    /**
     * Codes are matched by value rather than ordinal, so reordering entries leaves the mapping
     * intact while changing a number changes which code maps where.
     */
    enum class ApiErrorCode(val value: Int) {
        Unknown(0),
        VPNProviderFrozen(1),
        CustomerFrozen(2),
        NoServer(3),
        NoCustomer(4),
        NoVPNProvider(5),
        NoLicence(6),
        NoRelay(7),
        NoLine(8),
        NoActivationCode(9),
        NetworkError(10),
        HttpError(11),
        ConnectionError(12);

        companion object {
            fun fromValue(value: Int): ApiErrorCode {
                // Any unlisted code, such as 13 or -1, falls back to Unknown and so becomes
                // UnknownApiError; the lookup scans the thirteen entries in order.
                return entries.find { it.value == value } ?: Unknown
            }
        }

    }

}
