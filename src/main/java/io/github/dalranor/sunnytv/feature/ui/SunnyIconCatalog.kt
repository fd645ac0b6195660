/*
 * Holds a fixed table of vector icons, each stored as one or more layers of path data written in
 * SVG path syntax (M, L, H, V, Q, C, A and Z commands). All coordinates are given in the same
 * square unit space whose side length is the viewport constant, so any renderer must scale by the
 * drawn size divided by that constant. For example, drawing at 48 pixels gives a factor of 2, so
 * the point 12,12 lands at 24,24. Nothing here is mutable or computed at runtime; callers only
 * read the icons map by name.
 */
package io.github.dalranor.sunnytv.feature.ui

/** Icon path layers keyed by icon name, drawn in a square viewport of [viewport] units. */
object SunnyIconCatalog {
    /**
     * Side length of the coordinate space shared by every path below. It is a compile-time
     * constant, so callers can inline it when they compute a scale factor. Changing it without
     * rewriting the paths would shift every icon: a 32-pixel icon at a value of 24 uses a factor
     * of 32 / 24, about 1.33, and a different value would change that factor for every layer.
     */
    const val viewport = 24f

    /**
     * Built with linkedMapOf, so iteration follows the order the entries are written here,
     * starting with tv and ending with sort-down-half. It is exposed only as a read-only Map.
     * Map.get returns null for a name not listed, so callers must handle a missing icon. A
     * duplicated key would silently keep only the later entry. Each list keeps its layers in the
     * written order; for example, info has three: a circle outline, a short vertical stroke at x
     * 12 and a small closed circle above it. Every layer's constructor takes the path string, a
     * Boolean and a Float.
     */
    val icons: Map<String, List<ThemedIconLayer>> = linkedMapOf(
        "tv" to listOf(
                ThemedIconLayer("M5 6 H19 Q21 6 21 8 V18 Q21 20 19 20 H5 Q3 20 3 18 V8 Q3 6 5 6 Z M8 2.5 12 6 16 2.5 M8 23 H16", false, 1.9f),
            ),
        "home" to listOf(
                ThemedIconLayer("M3 10.5 11.1 3.5 Q12 2.7 12.9 3.5 L21 10.5 M5 9.6 V19 Q5 21 7 21 H9.2 V14.2 Q9.2 13.4 10 13.4 H14 Q14.8 13.4 14.8 14.2 V21 H17 Q19 21 19 19 V9.6", false, 2f),
            ),
        "library" to listOf(
                ThemedIconLayer("M5.1 6 H14.9 Q17 6 17 8.1 V18.9 Q17 21 14.9 21 H5.1 Q3 21 3 18.9 V8.1 Q3 6 5.1 6 Z M7 3 H18.5 Q21 3 21 5.5 V17", false, 1.9f),
                ThemedIconLayer("M8.5 10.3 Q8.5 9.5 9.2 9.9 L13 12.8 Q13.8 13.5 13 14.2 L9.2 17.1 Q8.5 17.5 8.5 16.7 Z", true, 1.9f),
            ),
        "search" to listOf(
                ThemedIconLayer("M17.5 10.5 A7 7 0 1 1 3.5 10.5 A7 7 0 1 1 17.5 10.5 Z M15.5 15.5 21 21", false, 2.1f),
            ),
        "settings" to listOf(
                ThemedIconLayer("M5 3 V6 M5 12 V21 M12 3 V13 M12 19 V21 M19 3 V7 M19 13 V21", false, 2f),
                ThemedIconLayer("M3.8 6 H6.2 Q7.5 6 7.5 7.3 V10.7 Q7.5 12 6.2 12 H3.8 Q2.5 12 2.5 10.7 V7.3 Q2.5 6 3.8 6 Z M10.8 13 H13.2 Q14.5 13 14.5 14.3 V17.7 Q14.5 19 13.2 19 H10.8 Q9.5 19 9.5 17.7 V14.3 Q9.5 13 10.8 13 Z M17.8 7 H20.2 Q21.5 7 21.5 8.3 V11.7 Q21.5 13 20.2 13 H17.8 Q16.5 13 16.5 11.7 V8.3 Q16.5 7 17.8 7 Z", false, 1.9f),
            ),
        "cloud" to listOf(
                ThemedIconLayer("M7 19 H18 C20.2 19 22 17.2 22 15 C22 12.6 20.2 11 18 11 H17.7 C17.4 6.7 14.9 4 11.6 4 C8.4 4 5.9 6.4 5.6 9.5 C3.4 10 2 11.7 2 14 C2 16.8 4.2 19 7 19 Z", false, 1.9f),
            ),
        "subtitle" to listOf(
                ThemedIconLayer("M5.4 5 H18.599999999999998 Q21.2 5 21.2 7.6 V16.4 Q21.2 19 18.599999999999998 19 H5.4 Q2.8 19 2.8 16.4 V7.6 Q2.8 5 5.4 5 Z M6.2 10 H9.4 M13.8 10 H17.8 M6.2 14 H17.8", false, 1.8f),
            ),
        "subtitle-timing" to listOf(
                ThemedIconLayer("M5.3 3.5 H18.7 Q21 3.5 21 5.8 V13.7 Q21 16.0 18.7 16.0 H5.3 Q3 16.0 3 13.7 V5.8 Q3 3.5 5.3 3.5 Z M6.5 8 H10 M14 8 H17.5 M7 12 H17 M5 20 H19 M7.5 17.5 5 20 7.5 22.5 M16.5 17.5 19 20 16.5 22.5", false, 1.65f),
            ),
        "audio" to listOf(
                ThemedIconLayer("M3.5 9 H7 L12 4.7 V19.3 L7 15 H3.5 Z M16 8 A5.8 5.8 0 0 1 16 16 M18.8 4.8 A10 10 0 0 1 18.8 19.2", false, 1.9f),
            ),
        "heart" to listOf(
                ThemedIconLayer("M12 20.4 C9.8 18.5 3 14.2 3 8.4 C3 3.5 9.2 1.9 12 6 C14.8 1.9 21 3.5 21 8.4 C21 14.2 14.2 18.5 12 20.4 Z", false, 1.9f),
            ),
        "check" to listOf(
                ThemedIconLayer("M4.5 12.5 9.5 17.5 20 6.5", false, 2.25f),
            ),
        "sort" to listOf(
                ThemedIconLayer("M3.5 5.5 H14 M3.5 11 H11 M3.5 16.5 H8 M18 6 V20 M14.5 16.5 18 20 21.5 16.5", false, 1.9f),
            ),
        "sort-directions" to listOf(
                ThemedIconLayer("M7 20 V4 M3.5 7.5 7 4 10.5 7.5 M17 4 V20 M13.5 16.5 17 20 20.5 16.5", false, 1.9f),
            ),
        "ascending" to listOf(
                ThemedIconLayer("M12 20 V4 M6 10 12 4 18 10", false, 2.1f),
            ),
        "descending" to listOf(
                ThemedIconLayer("M12 4 V20 M6 14 12 20 18 14", false, 2.1f),
            ),
        "list" to listOf(
                ThemedIconLayer("M9 6 H21 M9 12 H21 M9 18 H21", false, 1.9f),
                ThemedIconLayer("M5.25 6 A1.25 1.25 0 1 1 2.75 6 A1.25 1.25 0 1 1 5.25 6 Z M5.25 12 A1.25 1.25 0 1 1 2.75 12 A1.25 1.25 0 1 1 5.25 12 Z M5.25 18 A1.25 1.25 0 1 1 2.75 18 A1.25 1.25 0 1 1 5.25 18 Z", true, 1.9f),
            ),
        "numbers" to listOf(
                ThemedIconLayer("M9 3 6.5 21 M17.5 3 15 21 M3.5 8.5 H21 M2.5 15.5 H20", false, 1.9f),
            ),
        "layers" to listOf(
                ThemedIconLayer("M3 7.5 12 3 21 7.5 12 12 Z M3 12 12 16.5 21 12 M3 16.5 12 21 21 16.5", false, 1.85f),
            ),
        "calendar" to listOf(
                ThemedIconLayer("M5.4 5 H18.6 Q20.8 5 20.8 7.2 V18.8 Q20.8 21 18.6 21 H5.4 Q3.2 21 3.2 18.8 V7.2 Q3.2 5 5.4 5 Z M7 3 V7 M17 3 V7 M3.5 10 H20.5 M7.2 14 H9.2 M14.8 14 H16.8 M7.2 17.5 H9.2", false, 1.75f),
            ),
        "calendar-plus" to listOf(
                ThemedIconLayer("M5.4 5 H18.6 Q20.8 5 20.8 7.2 V18.8 Q20.8 21 18.6 21 H5.4 Q3.2 21 3.2 18.8 V7.2 Q3.2 5 5.4 5 Z M7 3 V7 M17 3 V7 M3.5 10 H20.5 M12 13 V18 M9.5 15.5 H14.5", false, 1.75f),
            ),
        "sort-alpha" to listOf(
                ThemedIconLayer("M3 19 6.5 5 10 19 M4.4 14 H8.6 M14 5 H21 L14 19 H21", false, 1.8f),
            ),
        "rating" to listOf(
                ThemedIconLayer("M12 3.2 14.8 8.8 21 9.7 16.5 14.1 17.6 20.3 12 17.4 6.4 20.3 7.5 14.1 3 9.7 9.2 8.8 Z", false, 1.75f),
            ),
        "history" to listOf(
                ThemedIconLayer("M3 9 A9.2 9.2 0 1 1 3 15 M3 4 V9 H8 M12 7 V12.3 L15.5 14.5", false, 1.9f),
            ),
        "clock" to listOf(
                ThemedIconLayer("M21 12 A9 9 0 1 1 3 12 A9 9 0 1 1 21 12 Z M12 6.5 V12 L16 14.4", false, 1.85f),
            ),
        "signal" to listOf(
                ThemedIconLayer("M4 18.5 V15.5 M9.3 18.5 V12 M14.7 18.5 V8.5 M20 18.5 V5", false, 2.5f),
            ),
        "stats" to listOf(
                ThemedIconLayer("M4.4 14 H5.8 Q6.8 14 6.8 15 V19.5 Q6.8 20.5 5.8 20.5 H4.4 Q3.4 20.5 3.4 19.5 V15 Q3.4 14 4.4 14 Z M11.3 9.5 H12.700000000000001 Q13.700000000000001 9.5 13.700000000000001 10.5 V19.5 Q13.700000000000001 20.5 12.700000000000001 20.5 H11.3 Q10.3 20.5 10.3 19.5 V10.5 Q10.3 9.5 11.3 9.5 Z M18.2 3.5 H19.599999999999998 Q20.599999999999998 3.5 20.599999999999998 4.5 V19.5 Q20.599999999999998 20.5 19.599999999999998 20.5 H18.2 Q17.2 20.5 17.2 19.5 V4.5 Q17.2 3.5 18.2 3.5 Z", true, 1.9f),
            ),
        "size" to listOf(
                ThemedIconLayer("M6.2 3 H17.8 Q20 3 20 5.2 V18.8 Q20 21 17.8 21 H6.2 Q4 21 4 18.8 V5.2 Q4 3 6.2 3 Z M8 8 H16 M8 12 H16 M8 16 H12.5", false, 1.75f),
            ),
        "shuffle" to listOf(
                ThemedIconLayer("M3 6 H6.4 C10.2 6 12.3 18 17.6 18 H21 M17.5 14.5 21 18 17.5 21.5 M3 18 H6.4 C8.3 18 9.4 15.8 10.6 13.2 M13.4 8.8 C14.6 6.6 15.6 6 17.6 6 H21 M17.5 2.5 21 6 17.5 9.5", false, 1.8f),
            ),
        "back" to listOf(
                ThemedIconLayer("M14 5 7 12 14 19 M7 12 H21", false, 2.1f),
            ),
        "backspace" to listOf(
                ThemedIconLayer("M9.2 5 H20 Q21.5 5 21.5 6.5 V17.5 Q21.5 19 20 19 H9.2 L2.5 12 Z M12 9 18 15 M18 9 12 15", false, 1.75f),
            ),
        "play" to listOf(
                ThemedIconLayer("M6.5 4.8 C6.5 3.6 7.4 3.1 8.4 3.8 L20.1 10.7 Q22 12 20.1 13.3 L8.4 20.2 C7.4 20.9 6.5 20.4 6.5 19.2 Z", true, 1.9f),
            ),
        "pause" to listOf(
                ThemedIconLayer("M6.95 3.6 H8.95 Q10.2 3.6 10.2 4.85 V19.150000000000002 Q10.2 20.400000000000002 8.95 20.400000000000002 H6.95 Q5.7 20.400000000000002 5.7 19.150000000000002 V4.85 Q5.7 3.6 6.95 3.6 Z M15.05 3.6 H17.05 Q18.3 3.6 18.3 4.85 V19.150000000000002 Q18.3 20.400000000000002 17.05 20.400000000000002 H15.05 Q13.8 20.400000000000002 13.8 19.150000000000002 V4.85 Q13.8 3.6 15.05 3.6 Z", true, 1.9f),
            ),
        "previous" to listOf(
                ThemedIconLayer("M4.5 4.2 H5.3 Q6.3 4.2 6.3 5.2 V18.8 Q6.3 19.8 5.3 19.8 H4.5 Q3.5 19.8 3.5 18.8 V5.2 Q3.5 4.2 4.5 4.2 Z M18.4 4.5 Q20 3.5 20 5.3 V18.7 Q20 20.5 18.4 19.5 L7.7 13 Q6.2 12 7.7 11 Z", true, 1.9f),
            ),
        "next" to listOf(
                ThemedIconLayer("M18.7 4.2 H19.5 Q20.5 4.2 20.5 5.2 V18.8 Q20.5 19.8 19.5 19.8 H18.7 Q17.7 19.8 17.7 18.8 V5.2 Q17.7 4.2 18.7 4.2 Z M5.6 4.5 Q4 3.5 4 5.3 V18.7 Q4 20.5 5.6 19.5 L16.3 13 Q17.8 12 16.3 11 Z", true, 1.9f),
            ),
        "rewind" to listOf(
                ThemedIconLayer("M5.3 17.2 A8.5 8.5 0 1 0 5.3 6.8 M5.3 2.8 V6.8 H9.3", false, 2f),
            ),
        "forward" to listOf(
                ThemedIconLayer("M18.7 17.2 A8.5 8.5 0 1 1 18.7 6.8 M18.7 2.8 V6.8 H14.7", false, 2f),
            ),
        "frame" to listOf(
                ThemedIconLayer("M8.5 3.5 H4.5 Q3.5 3.5 3.5 4.5 V8.5 M15.5 3.5 H19.5 Q20.5 3.5 20.5 4.5 V8.5 M3.5 15.5 V19.5 Q3.5 20.5 4.5 20.5 H8.5 M15.5 20.5 H19.5 Q20.5 20.5 20.5 19.5 V15.5", false, 2f),
            ),
        "close" to listOf(
                ThemedIconLayer("M6 6 18 18 M18 6 6 18", false, 2.2f),
            ),
        "exit" to listOf(
                ThemedIconLayer("M10 3.5 H5.5 Q3.5 3.5 3.5 5.5 V18.5 Q3.5 20.5 5.5 20.5 H10 M9 12 H21 M16.5 7.5 21 12 16.5 16.5", false, 2f),
            ),
        "speed" to listOf(
                ThemedIconLayer("M4 19 A9.2 9.2 0 1 1 20 19 M12 14.5 17 7.5 M6 16 H6.2 M5.3 9 H5.5 M12 5 V5.2 M18.5 9 H18.7", false, 1.85f),
            ),
        "repeat" to listOf(
                ThemedIconLayer("M4 9 V8 Q4 5 7 5 H20 M16.5 1.8 20 5 16.5 8.2 M20 15 V16 Q20 19 17 19 H4 M7.5 15.8 4 19 7.5 22.2", false, 1.8f),
            ),
        "restart" to listOf(
                ThemedIconLayer("M5.3 17.2 A8.5 8.5 0 1 0 5.3 6.8 M5.3 2.8 V6.8 H9.3", false, 1.9f),
                ThemedIconLayer("M10 8.2 Q10 7.4 10.7 7.9 L16.2 11.4 Q17 12 16.2 12.6 L10.7 16.1 Q10 16.6 10 15.8 Z", true, 1.9f),
            ),
        "chapters" to listOf(
                ThemedIconLayer("M3.7 4 H6.3 Q7 4 7 4.7 V6.3 Q7 7 6.3 7 H3.7 Q3 7 3 6.3 V4.7 Q3 4 3.7 4 Z M3.7 10.5 H6.3 Q7 10.5 7 11.2 V12.8 Q7 13.5 6.3 13.5 H3.7 Q3 13.5 3 12.8 V11.2 Q3 10.5 3.7 10.5 Z M3.7 17 H6.3 Q7 17 7 17.7 V19.3 Q7 20 6.3 20 H3.7 Q3 20 3 19.3 V17.7 Q3 17 3.7 17 Z", true, 1.9f),
                ThemedIconLayer("M11 5.5 H21 M11 12 H21 M11 18.5 H21", false, 2f),
            ),
        "cast" to listOf(
                ThemedIconLayer("M12.9 7.5 A3.5 3.5 0 1 1 5.9 7.5 A3.5 3.5 0 1 1 12.9 7.5 Z M2.8 21 V19.2 C2.8 13.4 16 13.4 16 19.2 V21 M16.7 4.3 A3.5 3.5 0 0 1 16.7 10.9 M18.7 14.8 Q22 15.8 22 19.2 V21", false, 1.75f),
            ),
        "sleep" to listOf(
                ThemedIconLayer("M20.9 14.6 A9 9 0 0 1 9.4 3.1 A9.1 9.1 0 1 0 20.9 14.6 Z", true, 1.9f),
            ),
        "skip" to listOf(
                ThemedIconLayer("M3.3 5 Q3.3 4 4.2 4.6 L12.5 10.7 Q14.1 12 12.5 13.3 L4.2 19.4 Q3.3 20 3.3 19 Z M12.4 5 Q12.4 4 13.3 4.6 L21.6 10.7 Q23.2 12 21.6 13.3 L13.3 19.4 Q12.4 20 12.4 19 Z", true, 1.9f),
            ),
        "info" to listOf(
                ThemedIconLayer("M21 12 A9 9 0 1 1 3 12 A9 9 0 1 1 21 12 Z", false, 1.9f),
                ThemedIconLayer("M12 11 V17", false, 2.2f),
                ThemedIconLayer("M13.15 7 A1.15 1.15 0 1 1 10.85 7 A1.15 1.15 0 1 1 13.15 7 Z", true, 1.9f),
            ),
        "arrow" to listOf(
                ThemedIconLayer("M3.5 12 H20.5 M14 5.5 20.5 12 14 18.5", false, 2f),
            ),
        "trash" to listOf(
                ThemedIconLayer("M3.5 6.5 H20.5 M9 6.5 V3.5 H15 V6.5 M5.5 6.5 6.3 19 Q6.4 21 8.3 21 H15.7 Q17.6 21 17.7 19 L18.5 6.5 M10 10.5 V17 M14 10.5 V17", false, 1.75f),
            ),
        "plus" to listOf(
                ThemedIconLayer("M12 4 V20 M4 12 H20", false, 2f),
            ),
        "lock" to listOf(
                ThemedIconLayer("M7.0 10 H17.0 Q19.5 10 19.5 12.5 V18.5 Q19.5 21 17.0 21 H7.0 Q4.5 21 4.5 18.5 V12.5 Q4.5 10 7.0 10 Z M8 10 V7 A4 4 0 0 1 16 7 V10 M12 14 V17", false, 1.9f),
            ),
        "unlock" to listOf(
                ThemedIconLayer("M7.0 10 H17.0 Q19.5 10 19.5 12.5 V18.5 Q19.5 21 17.0 21 H7.0 Q4.5 21 4.5 18.5 V12.5 Q4.5 10 7.0 10 Z M8 10 V7 A4 4 0 0 1 16 7 M12 14 V17", false, 1.9f),
            ),
        "quality" to listOf(
                ThemedIconLayer("M5.1 5 H18.9 Q21.2 5 21.2 7.3 V16.7 Q21.2 19 18.9 19 H5.1 Q2.8 19 2.8 16.7 V7.3 Q2.8 5 5.1 5 Z M7.5 9 V15 M7.5 12 H11 M11 9 V15 M14 9 H16 Q18 9 18 12 Q18 15 16 15 H14 Z", false, 1.65f),
            ),
        "sort-up-half" to listOf(
                ThemedIconLayer("M12 10 V3 M8 7 12 3 16 7", false, 2f),
            ),
        "palette" to listOf(
                ThemedIconLayer("M12 3 C6.6 3 2.8 6.8 2.8 11.9 C2.8 17.1 6.8 21 11.8 21 H13 Q15.3 21 15.3 18.9 Q15.3 17.6 14.5 16.7 Q13.4 15.4 14.7 14.4 Q15.4 13.9 17.5 14.2 C20.2 14.5 21.4 12.8 21.2 10.5 C20.8 6.2 16.9 3 12 3 Z", false, 1.8f),
                ThemedIconLayer("M7.1 11.3 A1.15 1.15 0 1 1 4.8 11.3 A1.15 1.15 0 1 1 7.1 11.3 Z M9.2 7.3 A1.15 1.15 0 1 1 6.9 7.3 A1.15 1.15 0 1 1 9.2 7.3 Z M13.8 6.5 A1.15 1.15 0 1 1 11.5 6.5 A1.15 1.15 0 1 1 13.8 6.5 Z M18 9.3 A1.15 1.15 0 1 1 15.7 9.3 A1.15 1.15 0 1 1 18 9.3 Z", true, 1.8f),
            ),
        "light" to listOf(
                ThemedIconLayer("M8.4 15 C8.4 12.8 6.4 12 6.4 9 A5.6 5.6 0 0 1 17.6 9 C17.6 12 15.6 12.8 15.6 15 Z M9 18 H15 M10.5 21 H13.5 M12 1 V2 M3.2 3.5 4.5 4.8 M1 10 H2.7 M20.8 3.5 19.5 4.8 M21.3 10 H23", false, 1.8f),
            ),
        "menu" to listOf(
                ThemedIconLayer("M4 5.5 H20 M4 12 H20 M4 18.5 H20", false, 2f),
            ),
        "eye" to listOf(
                ThemedIconLayer("M2.5 12 C4.7 7.6 8.1 5.3 12 5.3 C15.9 5.3 19.3 7.6 21.5 12 C19.3 16.4 15.9 18.7 12 18.7 C8.1 18.7 4.7 16.4 2.5 12 Z M15.2 12 A3.2 3.2 0 1 1 8.8 12 A3.2 3.2 0 1 1 15.2 12 Z", false, 1.8f),
            ),
        "eye-off" to listOf(
                ThemedIconLayer("M3 3 21 21 M8.2 6.1 C9.4 5.6 10.7 5.3 12 5.3 C15.9 5.3 19.3 7.6 21.5 12 Q20.5 14 19 15.5 M15.8 17.9 C14.6 18.4 13.3 18.7 12 18.7 C8.1 18.7 4.7 16.4 2.5 12 Q3.5 10 5 8.5 M9 10.9 A3.2 3.2 0 0 0 13.1 15 M11.3 8.9 A3.2 3.2 0 0 1 15.1 12.7", false, 1.8f),
            ),
        "sort-down-half" to listOf(
                ThemedIconLayer("M12 14 V21 M8 17 12 21 16 17", false, 2f),
            ),
    )
}
