/*
 * Normalizes stored appearance ids and decides which surface material actually renders. Unknown
 * material and corner ids fall back to "clear" and "default", and color ids pass through a
 * migration table before lookup. blockedReason gates only the highCost catalog entries, and
 * effectiveMaterial turns any block into "clear".
 */
package io.github.dalranor.sunnytv.core.model

/** 外观材质、圆角与配色的归一化与降级规则。 */
object AppearancePolicy {
    val catalog = listOf(
        AppearanceMaterial("soft", "柔软浮雕", "柔和同色 · 轻盈层次"),
        AppearanceMaterial("clear", "清晰默认", "中性实色 · 柔和投影"),
        AppearanceMaterial("paper", "纸页档案", "暖纸纤维 · 温和纸色"),
        AppearanceMaterial("linen", "亚麻织纹", "疏朗交织 · 哑光触感"),
        AppearanceMaterial("glass", "液态玻璃", "背景折射 · 柔化采样 · 弧面亮边", highCost = true, glass = true),
        AppearanceMaterial("frosted", "雾面玻璃", "高斯柔雾 · 简洁无棱", highCost = true, glass = true),
        AppearanceMaterial("aurora", "极光玻璃", "通透玻璃 · 内蕴淡彩", highCost = true, glass = true),
        AppearanceMaterial("duotone", "深浅渐层", "主题配色 · 深浅交融"),
        AppearanceMaterial("satin", "缎光瓷面", "斜向釉光 · 细腻亮面"),
        AppearanceMaterial("outline", "精致描边", "精细轮廓 · 轻薄厚度"),
        AppearanceMaterial("metal", "拉丝金属", "细腻拉丝 · 冷银柔光"),
        AppearanceMaterial("clay", "陶土哑光", "暖色微粒 · 克制哑光"),
        AppearanceMaterial("marble", "大理石", "自然矿脉 · 温润石面"),
        AppearanceMaterial("neon", "霓虹暗夜", "深色基底 · 低亮微光", highCost = true),
        AppearanceMaterial("cutout", "纸片拼贴", "平整纸片 · 清晰错影"),
        AppearanceMaterial("mesh", "雾面色场", "同色柔光 · 哑光色场"),
    )
    val materials = catalog.map { it.id to it.name }
    val corners = listOf("tight" to "紧致", "default" to "标准", "round" to "圆润")
    private val legacyColors = listOf(
        "brick", "amber", "celadon", "blue", "blue", "violet", "rose",
        "amber", "indigo", "celadon",
    )
    private val migrations = mapOf(
        "green" to "celadon", "mustard" to "amber", "slate" to "blue",
        "nord" to "blue", "macaron" to "celadon", "cedar" to "celadon",
        "peach" to "brick", "lavender" to "violet", "mist" to "blue",
        "forest" to "celadon", "honey" to "amber", "oasis" to "amber", "ruby" to "rose",
    )

    /**
     * A "custom" id uses the given ARGB value. Otherwise the migrated or direct id is looked up.
     * If that fails, an empty id picks from legacyColors by index: the default 2 gives "celadon",
     * and an out-of-range index also gives "celadon". Any other unknown id gets "celadon". The !!
     * relies on that fallback id being found.
     */
    fun color(id: String, legacyIndex: Int = 2, custom: Long = 0xFF376BD8): AppearanceColor {
        if (id == "custom") return AppearanceColors.custom(custom)
        return AppearanceColors.find(migrations[id] ?: id)
            ?: AppearanceColors.find(if (id.isEmpty()) legacyColors.getOrElse(legacyIndex) { "celadon" } else "celadon")!!
    }

    /**
     * Returns the catalog entry's own id, so the result always exists in catalog, which keeps
     * first() in spec from throwing.
     */
    fun material(id: String): String = catalog.find { it.id == id }?.id ?: "clear"
    fun spec(id: String): AppearanceMaterial = catalog.first { it.id == material(id) }
    fun corner(id: String): String = corners.find { it.first == id }?.first ?: "default"
    /**
     * Multiplier on the base corner radii; for example, "round" gives 1.9 and any unknown id
     * scales by 1.
     */
    fun cornerScale(id: String): Float = when (corner(id)) { "tight" -> 0.42f; "round" -> 1.9f; else -> 1f }

    /** 返回禁用原因；null 表示允许。 */
    fun blockedReason(id: String, optIn: Boolean, lean: Boolean, sdk: Int, hardware: Boolean = true): String? {
        val spec = spec(id)
        if (!spec.highCost) return null
        if (!optIn) return "需开启高开销主题"
        if (lean) return "低负载模式下不可用"
        // Checks run in order, so a missing opt-in is reported before lean mode or device limits.
        // Only glass materials also need SDK 30 and hardware acceleration.
        if (spec.glass && (sdk < 30 || !hardware)) return "需 Android 11 及硬件加速"
        return null
    }

    fun effectiveMaterial(id: String, optIn: Boolean, lean: Boolean, sdk: Int, hardware: Boolean = true): String =
        material(id).takeIf { blockedReason(it, optIn, lean, sdk, hardware) == null } ?: "clear"

    fun allowsHighCostThemes(optIn: Boolean, lean: Boolean): Boolean = optIn && !lean
}
