/*
 * Lists each surface a bitmap is shown on, with its largest allowed pixel size and its family;
 * four surfaces are Media, and Avatar alone is in the Avatar family.
 */
package com.alnemex.android.db

enum class SqlPresentationBitmapSurface(
    val maximumPixelSize: Int,
    val family: SqlPresentationBitmapFamily,
) {
    Timeline(maximumPixelSize = 960, family = SqlPresentationBitmapFamily.Media),
    ArchiveLibrary(maximumPixelSize = 420, family = SqlPresentationBitmapFamily.Media),
    ViewerRail(maximumPixelSize = 160, family = SqlPresentationBitmapFamily.Media),
    QuoteThumbnail(maximumPixelSize = 160, family = SqlPresentationBitmapFamily.Media),
    Avatar(maximumPixelSize = 192, family = SqlPresentationBitmapFamily.Avatar),
}
