package io.github.dalranor.sunnytv.core.model

/**
 * One entry of [AppearancePolicy.catalog]. highCost materials need the high-cost opt-in, and glass
 * ones also need Android 11 with hardware acceleration.
 */
data class AppearanceMaterial(
    val id: String,
    val name: String,
    val note: String,
    val highCost: Boolean = false,
    val glass: Boolean = false,
)
