package io.github.dalranor.sunnytv.core.model

/** The theme colours offered in settings; ids are what AppearancePolicy.color stores. */
object AppearanceColors {
    val all = listOf(
        // Single colours keep their light secondary and accent tones in the dark theme.
        single("blue", "海蓝", 0xFF376BD8, 0xFF18A0A6, 0xFF8A5CC7, 0xFF9DBBFF),
        single("celadon", "青瓷", 0xFF2F7F76, 0xFF8FA06A, 0xFF3F6F9E, 0xFF8FD6C9),
        single("violet", "紫罗兰", 0xFF8855CC, 0xFF2A89A0, 0xFFC05A86, 0xFFC0A4F5),
        single("rose", "玫瑰", 0xFFC34278, 0xFFD0872F, 0xFF4D6CAE, 0xFFF0A3BF),
        single("brick", "砖红", 0xFFA8433A, 0xFFB98A3E, 0xFF4E6B7C, 0xFFEDA79E),
        single("amber", "琥珀", 0xFFB27A16, 0xFF2F7F76, 0xFF8F4D6E, 0xFFE8C07C),
        single("indigo", "靛青", 0xFF3B4FA8, 0xFF2A8A9A, 0xFF8F4F86, 0xFFA9B6F0),
        AppearanceColor("catppuccin", "猫布奇诺", 0xFFC14F7C, 0xFF179299, 0xFFD20F39, 0xFFF0ACC7, 0xFF94E2D5, 0xFFF5C2E7, multi = true),
        AppearanceColor("iris", "鸢尾", 0xFF7958C8, 0xFFB34379, 0xFF22778A, 0xFFB7A5FF, 0xFFF3A6CE, 0xFF79D1DE, multi = true),
        AppearanceColor("deepsea", "深海", 0xFF1D6F8B, 0xFFB4892F, 0xFF4C5D8A, 0xFF7FD2E8, 0xFFECD08A, 0xFFA9B6E0, multi = true),
        AppearanceColor("coast", "海岸", 0xFF14869A, 0xFFB64D38, 0xFF866519, 0xFF79D5E5, 0xFFFFAF98, 0xFFEDCF86, multi = true),
        AppearanceColor("lava", "熔岩", 0xFFB4465E, 0xFF7A4C93, 0xFFD97A3D, 0xFFF2A5B2, 0xFFC3A6EA, 0xFFF6C39A, multi = true),
        AppearanceColor("nightviolet", "夜紫", 0xFF6C4AB6, 0xFFC05A8E, 0xFF2F8FA8, 0xFFBFA6F5, 0xFFF0A8C2, 0xFF8FD8E6, multi = true),
    )

    fun find(id: String): AppearanceColor? = all.firstOrNull { it.id == id }

    /**
     * A single colour from a picked primary. The dark tone is the same hue, half as saturated and
     * 0.3 brighter (capped at 1), like the listed colours' dark tones.
     */
    fun custom(primary: Long): AppearanceColor {
        val hsv = MonoColor.toHsv(primary)
        val dark = MonoColor.hsv(hsv[0], hsv[1] * 0.5f, (hsv[2] + 0.3f).coerceAtMost(1f))
        return AppearanceColor("custom", "自定义", primary, primary, primary, dark, dark, dark)
    }

    private fun single(id: String, name: String, light: Long, light2: Long, light3: Long, dark: Long) =
        AppearanceColor(id, name, light, light2, light3, dark, light2, light3)
}
