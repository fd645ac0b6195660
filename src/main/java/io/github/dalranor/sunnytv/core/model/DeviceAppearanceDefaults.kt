package io.github.dalranor.sunnytv.core.model

/** Appearance defaults adjusted for television devices. */
object DeviceAppearanceDefaults {
    /**
     * SDK 30 and below counts as legacy; the comparison is inclusive.
     */
    const val LEGACY_TV_MAX_SDK = 30

    /**
     * Non-television devices get phoneDefaults unchanged. Televisions always get the fade
     * transition.
     */
    fun profile(
        television: Boolean,
        sdk: Int,
        phoneDefaults: AppSettings = AppSettings(),
    ): AppSettings = if (!television) {
        phoneDefaults
    } else {
        phoneDefaults.copy(
            carouselTransition = "fade",
            // Legacy TV SDKs fall back to the clear material.
            appearanceMaterial = if (sdk <= LEGACY_TV_MAX_SDK) {
                "clear"
            } else {
                phoneDefaults.appearanceMaterial
            },
        )
    }
}
