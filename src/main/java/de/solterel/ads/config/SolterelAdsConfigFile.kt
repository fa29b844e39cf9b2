/*
 * Turns the bundled JSON asset into a SolterelAdsConfig in two stages. load reads the asset as UTF-8
 * text and passes it to parse. parse decodes that text into SolterelAdsConfigSchema and maps each
 * block to its runtime config type. Every read or decode failure is rethrown as a ConfigFileError
 * carrying the asset name, so callers handle a single error type. One Json instance is configured
 * once and shared by every parse call.
 */
package de.solterel.ads.config

import android.content.Context
import de.solterel.ads.SolterelAdsConfig
import de.solterel.ads.SolterelAdsError
import de.solterel.ads.ad.GamConfig
import de.solterel.ads.ad.PrebidConfig
import de.solterel.ads.agma.AgmaConfig
import de.solterel.ads.cmp.ConsentConfig
import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * Loads `solterel-ads.json` from the app's `assets/` and converts it to a typed
 * [SolterelAdsConfig].
 *
 * When a `consent` block is present, the matching consent provider is created
 * via [ConsentProviderFactory].
 *
 * Errors at load time:
 * - **File missing / unreadable** -> [SolterelAdsError.ConfigFileError] with
 *   `reason = "could not read asset (...)"` and the underlying I/O cause.
 * - **Missing required fields** -> [SolterelAdsError.ConfigFileError] with
 *   `reason` listing the missing field names in snake_case.
 * - **Invalid JSON** -> [SolterelAdsError.ConfigFileError] with `reason` naming
 *   the parser's complaint. The error carries the file name and the reason.
 */
internal object SolterelAdsConfigFile {

    /** The asset filename. */
    const val FILE_NAME: String = "solterel-ads.json"

    fun load(context: Context): SolterelAdsConfig {
        val rawJson = try {
            // use closes the stream even if reading throws; the whole file is buffered in memory
            // before decoding.
            context.assets.open(FILE_NAME).use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            }
        } catch (cause: IOException) {
            // When the I/O exception has no message, the reason falls back to its class name.
            throw SolterelAdsError.ConfigFileError(
                path = FILE_NAME,
                reason = "could not read asset (${cause.message ?: cause.javaClass.simpleName})",
                cause = cause,
            )
        }

        return parse(rawJson)
    }

    /**
     * Parses [rawJson] (the body of `solterel-ads.json`) and returns a [SolterelAdsConfig].
     */
    fun parse(rawJson: String): SolterelAdsConfig {
        val file: SolterelAdsConfigSchema = try {
            json.decodeFromString<SolterelAdsConfigSchema>(rawJson)
        } catch (cause: MissingFieldException) {
            // Missing field names arrive as Kotlin property names, so they are converted to match
            // the keys users write; for example parentId and childId become "parent_id",
            // "child_id".
            val names = cause.missingFields.joinToString("\", \"", prefix = "\"", postfix = "\"") {
                it.toSnakeCase()
            }
            bail("missing required field(s): $names", cause)
        } catch (cause: SerializationException) {
            // MissingFieldException is caught first because it is a subtype of
            // SerializationException; swapping the two catches would report missing fields as
            // invalid JSON.
            bail("invalid JSON (${cause.message ?: cause.javaClass.simpleName})", cause)
        }

        val gam = file.gam.toConfig()

        val consentSchema = file.consent

        // An absent consent block still yields a ConsentConfig, just with a null provider, so the
        // consent value is never null.
        val consent = ConsentConfig(provider = consentSchema?.let(ConsentProviderFactory::create))

        val prebid = file.prebid?.toConfig()
        val agma = file.agma?.toConfig()

        return SolterelAdsConfig(gam = gam, consent = consent, prebid = prebid, agma = agma)
    }

    @OptIn(ExperimentalSerializationApi::class)
    private val json: Json = Json {
        isLenient = true
        allowComments = true
        allowTrailingComma = true
        ignoreUnknownKeys = true
        // Snake-case naming maps a key such as timeout_millis onto the timeoutMillis property; the
        // lenient, comment and trailing-comma options accept hand-edited files.
        namingStrategy = JsonNamingStrategy.Builtins.SnakeCase
    }

    /** "parentId" -> "parent_id"; idempotent on snake_case input. */
    private fun String.toSnakeCase(): String = buildString(length + 4) {
        // Every uppercase letter after index 0 gets a leading underscore, so "appID" becomes
        // "app_i_d".
        this@toSnakeCase.forEachIndexed { i, ch ->
            if (ch.isUpperCase()) {
                if (i > 0) append('_')
                append(ch.lowercaseChar())
            } else {
                append(ch)
            }
        }
    }

    /**
     * A blank childId is treated the same as an absent one.
     */
    private fun GamSchema.toConfig(): GamConfig = GamConfig(
        parentId = parentId,
        childId = childId?.takeIf { it.isNotBlank() },
    )

    private fun PrebidSchema.toConfig(): PrebidConfig = PrebidConfig(
        serverUrl = serverUrl,
        accountId = accountId,
        timeoutMillis = timeoutMillis ?: PrebidConfig.DEFAULT_TIMEOUT_MILLIS,
        shareGeoLocation = shareGeoLocation ?: false,
    )

    private fun AgmaSchema.toConfig(): AgmaConfig = AgmaConfig(
        code = code,
        id5 = id5?.let { nested ->
            AgmaConfig.Id5Config(
                partnerId = nested.partnerId,
                appName = nested.appName?.takeIf { it.isNotBlank() },
            )
        },
    )

    /**
     * The Nothing return type lets calls stand in expression positions, such as the catch branches
     * that must yield a schema.
     */
    internal fun bail(reason: String, cause: Throwable? = null): Nothing =
        throw SolterelAdsError.ConfigFileError(
            path = FILE_NAME,
            reason = reason,
            cause = cause,
        )
}
