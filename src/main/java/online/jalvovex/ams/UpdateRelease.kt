package online.jalvovex.ams

/**
 * A release from the version service, as AppUpdate checked it.
 */
class UpdateRelease(
    val version: String,
    val code: Long,
    val filename: String,
    val size: Long,
    val sha256: String,
)
