/*
 * Checks at construction that the GAM network codes are bare, and turns ad-unit IDs into full
 * paths. A bare slot ID gets the "/parentId[,childId]/" prefix. An ID starting with "/" is split
 * at its first slash after the leading one. It must have a non-blank slot and a network part that
 * exactly matches the configured one, and is then returned unchanged.
 */
package de.solterel.ads.ad

/**
 * Google Ad Manager configuration.
 *
 * Used to build full ad-unit paths from bare slot IDs: a slot ID `12345`
 * becomes `/<parentId>,<childId>/12345` or, without [childId],
 * `/<parentId>/12345`.
 *
 * ### Ad unit path vs slot ID
 *
 *  - Ad unit path — starts with `/` and carries the network code(s)
 *    followed by the slot, e.g. `/<parentId>/<slot>`.
 *  - Slot ID — the bare slot segment without any network code.
 *
 * [childId] is optional. Both [parentId] and (when non-null) [childId]
 * must be bare network codes — passing a path or a comma-separated list
 * here is rejected when the config is constructed.
 *
 * [testDeviceIds] lists test device IDs. Empty by default.
 */
data class GamConfig @JvmOverloads constructor(
  val parentId: String,
  val childId: String? = null,
  val testDeviceIds: List<String> = emptyList(),
) {
  init {
    // Blank codes would build paths like "//slot", so they fail here rather than at load time.
    require(parentId.isNotBlank()) { "GamConfig.parentId must not be blank" }
    // A slash or comma would break the path shape that resolveAdUnitPath builds and parses, so
    // both are rejected.
    require(!parentId.contains('/') && !parentId.contains(',')) {
      "GamConfig.parentId must be a bare network code, not a path (got \"$parentId\")"
    }
    require(childId == null || (childId.isNotBlank() && !childId.contains('/') && !childId.contains(','))) {
      "GamConfig.childId must be a bare network code or null (got \"$childId\")"
    }
  }

  /**
   * Parse an ad unit ID into a canonical ad unit path.
   *
   * - If the input is already a full path (starts with `/`), validate it
   * (`/network/slot` or `/network1,network2/slot`) and pass it through.
   * - If the input is a bare ID, prepend the configured
   * `/parentId[,childId]/` path.
   *
   * Throws when the input is blank or has a malformed path.
   */
  internal fun resolveAdUnitPath(adUnitId: String): String {
    require(adUnitId.isNotBlank()) { "Ad unit ID must not be blank" }

    // With parentId "111" and childId "222" the prefix is "/111,222/"; without childId it is
    // "/111/".
    val expectedPrefix = buildString {
      append("/")
      append(parentId)
      if (childId != null) {
        append(',')
        append(childId)
      }
      append('/')
    }

    // Any ID not starting with "/" counts as bare, even if it holds slashes: "a/b" becomes
    // "/111,222/a/b".
    if (!adUnitId.startsWith("/")) {
      return expectedPrefix + adUnitId
    }

    // Validate full path: expected shape is "/<network>/<slot>".
    // We accept either a single network ("/parent/123") or a parent,child
    // chain ("/parent,child/123"); just make sure there's a second slash
    // separating network from slot and the network identity matches
    // what we were configured with.
    val rest = adUnitId.substring(1)
    // sep is -1 for "/111" (no slot) and 0 for "//slot" (empty network); the require rejects both.
    val sep = rest.indexOf('/')
    require(sep > 0) {
      "Ad unit \"$adUnitId\" looks like a full path but has no slot segment after the network code."
    }
    val network = rest.substring(0, sep)
    // The slot keeps everything after the first separator, so "/111/a/b" yields slot "a/b" and is
    // accepted.
    val slot = rest.substring(sep + 1)
    require(slot.isNotBlank()) {
      "Ad unit \"$adUnitId\" has an empty slot segment."
    }

    // The match is an exact string compare. With childId "222", "/111/x" and "/222,111/x" both
    // fail, and only "/111,222/x" passes.
    val expectedNetwork = if (childId != null) "$parentId,$childId" else parentId
    require(network == expectedNetwork) {
      "Ad unit \"$adUnitId\" carries network code \"$network\" but GamConfig is set " +
        "to \"$expectedNetwork\". Pass a bare slot ID, or update GamConfig."
    }

    return adUnitId
  }
}
