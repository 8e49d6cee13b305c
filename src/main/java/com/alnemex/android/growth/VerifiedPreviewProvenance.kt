package com.alnemex.android.growth

/**
 * Marks a preview as produced by the verified preview path; only its identity is compared.
 */
internal data object VerifiedPreviewProvenance
