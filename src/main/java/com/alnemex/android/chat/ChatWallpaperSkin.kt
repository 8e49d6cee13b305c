/*
 * Maps wallpaper key strings to a fixed set of chat skins, each also carrying a number. fromKey
 * turns a stored key into a skin and narrows it to the selectable list, so callers get None, one
 * of the selectable skins, or null for an unknown key.
 */
package com.alnemex.android.chat

enum class ChatWallpaperSkin(
    val key: String,
    val number: Int,
) {
    None(key = "none", number = 0),
    Wallpaper01Large(key = "alnemex_wallpaper_01_large", number = 1),
    Wallpaper02Large(key = "alnemex_wallpaper_02_large", number = 2),
    Wallpaper03Large(key = "alnemex_wallpaper_03_large", number = 3),
    Wallpaper04Large(key = "alnemex_wallpaper_04_large", number = 4),
    Wallpaper05Large(key = "alnemex_wallpaper_05_large", number = 5),
    Wallpaper06Large(key = "alnemex_wallpaper_06_large", number = 6),
    Wallpaper07Large(key = "alnemex_wallpaper_07_large", number = 7),
    Wallpaper08Large(key = "alnemex_wallpaper_08_large", number = 8),
    Wallpaper09Large(key = "alnemex_wallpaper_09_large", number = 9),
    Wallpaper10Large(key = "alnemex_wallpaper_10_large", number = 10),
    Wallpaper11Large(key = "alnemex_wallpaper_11_large", number = 11),
    Wallpaper12Large(key = "alnemex_wallpaper_12_large", number = 12),
    ;

    companion object {
        val Default: ChatWallpaperSkin = Wallpaper09Large

        /**
         * fromKey maps any known skin outside this list, other than None, to Default. For example,
         * alnemex_wallpaper_03_large yields Wallpaper09Large. Default is listed through its
         * reference, so changing Default also changes this list.
         */
        val Selectable: List<ChatWallpaperSkin> = listOf(
            None,
            Wallpaper06Large,
            Wallpaper08Large,
            Default,
            Wallpaper10Large,
        )

        fun fromKey(key: String?): ChatWallpaperSkin? {
            // "_dense" keys resolve to their "_large" counterpart, so "alnemex_wallpaper_06_dense"
            // gives Wallpaper06Large. A null or unknown key matches no entry and yields null.
            val normalizedKey = key?.replace("_dense", "_large")
            val skin = entries.firstOrNull { skin -> skin.key == normalizedKey } ?: return null
            // Known but non-selectable skins fall back to the default one.
            return if (skin != None && skin !in Selectable) Default else skin
        }
    }
}
