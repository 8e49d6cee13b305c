/*
 * Styles that a parsed markdown segment can carry.
 */
package com.alnemex.android.ui.wallet

internal enum class AlneMexVisionMarkdownStyle {
    Plain,
    Bold,
    BoldItalic,
    Link,
}
