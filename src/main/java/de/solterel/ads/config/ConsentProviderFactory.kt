/*
 * Builds a consent provider object from a parsed consent block by checking its fields, then
 * constructing the provider class through reflection. `create` picks a builder from the type
 * string. Each builder validates and defaults its inputs first, then loads the class through
 * `loadClass` and calls the constructor that matches exact parameter types. Every failure goes
 * through `SolterelAdsConfigFile.bail`, which never returns, so no half-built provider comes back.
 */
package de.solterel.ads.config

import de.solterel.ads.cmp.ConsentProvider
import java.util.Locale

/**
 * Reflective factory that maps a parsed [ConsentSchema] to a live
 * [ConsentProvider] instance, dispatching on `consent.type`:
 *  - `sourcepoint` → [de.solterel.ads.cmp.sourcepoint.SourcepointConsentProvider]
 *  - `funding_choices` → [de.solterel.ads.cmp.fundingchoices.FundingChoicesConsentProvider]
 *  - `external` → `null` (no provider created)
 *
 * Reflective: the target classes ship as separate Gradle modules
 * (`cmp-sourcepoint-didomi`, `cmp-funding-choices`), so they are loaded by
 * name at runtime and are present only when the matching Gradle module is
 * on the app's classpath.
 */
internal object ConsentProviderFactory {
    /**
     * Matching is exact and case-sensitive, so a value such as "Sourcepoint" falls to the else
     * branch and bails.
     */
    fun create(schema: ConsentSchema): ConsentProvider? = when (schema.type) {
        "sourcepoint" -> createSourcepoint(schema)
        "funding_choices" -> createFundingChoices(schema)
        "external" -> null
        else -> SolterelAdsConfigFile.bail(
            "unknown \"consent.type\" \"${schema.type}\" — supported values: " +
                "\"sourcepoint\", \"funding_choices\", \"external\""
        )
    }

    private const val SOURCEPOINT_FQN = "de.solterel.ads.cmp.sourcepoint.SourcepointConsentProvider"
    private const val SOURCEPOINT_GRADLE = "de.solterel.ads:cmp-sourcepoint-didomi"

    private fun createSourcepoint(schema: ConsentSchema): ConsentProvider {
        // The two ids are only null-checked. The name and pm id also bail when blank, so a value
        // of " " is rejected.
        val accountId = schema.accountId ?: SolterelAdsConfigFile.bail("missing required field \"consent.account_id\"")
        val propertyId = schema.propertyId ?: SolterelAdsConfigFile.bail("missing required field \"consent.property_id\"")
        val propertyName = schema.propertyName
            ?.takeIf { it.isNotBlank() }
            ?: SolterelAdsConfigFile.bail("missing required field \"consent.property_name\"")
        val pmId = schema.pmId
            ?.takeIf { it.isNotBlank() }
            ?: SolterelAdsConfigFile.bail("missing required field \"consent.pm_id\"")
        val cls = loadClass(SOURCEPOINT_FQN, SOURCEPOINT_GRADLE)
        // `getConstructor` matches only a public constructor with exactly these types. The boxed
        // ints passed to `newInstance` are unboxed to primitive int.
        val ctor = cls.getConstructor(
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
        )
        return ctor.newInstance(accountId, propertyId, propertyName, pmId) as ConsentProvider
    }

    private const val FUNDING_CHOICES_FQN =
        "de.solterel.ads.cmp.fundingchoices.FundingChoicesConsentProvider"
    private const val FUNDING_CHOICES_GRADLE = "de.solterel.ads:cmp-funding-choices"
    private const val FUNDING_CHOICES_GEOGRAPHY_FQN =
        "de.solterel.ads.cmp.fundingchoices.FundingChoicesConsentProvider\$DebugGeography"

    private fun createFundingChoices(schema: ConsentSchema): ConsentProvider {
        // A missing flag becomes false and missing device ids become an empty list. The geography
        // string is checked before the provider class is loaded.
        val tfua = schema.tagForUnderAgeOfConsent ?: false
        val debugGeog = resolveDebugGeography(schema.debugGeography)
        val testDevices = schema.testDeviceHashedIds ?: emptyList()
        val cls = loadClass(FUNDING_CHOICES_FQN, FUNDING_CHOICES_GRADLE)
        val ctor = cls.getConstructor(
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            java.util.List::class.java,
        )
        return ctor.newInstance(tfua, debugGeog, testDevices) as ConsentProvider
    }

    private fun resolveDebugGeography(value: String?): Int {
        // Null means "DISABLED". Uppercasing with `Locale.ROOT` turns "disabled" into "DISABLED"
        // on every device; under a Turkish locale, the dotted capital İ would fail the set check.
        val name = (value ?: "DISABLED").uppercase(Locale.ROOT)
        if (name !in setOf("DISABLED", "EEA", "NOT_EEA")) SolterelAdsConfigFile.bail(
            "\"consent.debug_geography\" must be one of \"DISABLED\", \"EEA\", \"NOT_EEA\" " +
                "(got \"$value\")"
        )
        val cls = loadClass(FUNDING_CHOICES_GEOGRAPHY_FQN, FUNDING_CHOICES_GRADLE)
        // The name is looked up as a public static int field on the nested class. That is why
        // `getInt(null)` below needs no instance.
        val intField = runCatching { cls.getField(name) }.getOrElse {
            SolterelAdsConfigFile.bail("DebugGeography.$name not found on FundingChoices module — SDK version mismatch?")
        }
        return intField.getInt(null)
    }

    /**
     * A missing class becomes a bail naming the Gradle coordinate to add, and the original
     * exception is kept as the cause.
     */
    private fun loadClass(fqn: String, gradleCoord: String): Class<*> {
        try {
            return Class.forName(fqn)
        } catch (cnf: ClassNotFoundException) {
            SolterelAdsConfigFile.bail(
                "consent provider \"$fqn\" not on the classpath — add " +
                    "`implementation(\"$gradleCoord\")` to your app's gradle dependencies.",
                cnf,
            )
        }
    }
}
