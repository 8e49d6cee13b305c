/*
 * Names each origin of capability evidence by its JSON string and a rank. PositiveControl and
 * PositiveContact share rank 0, so they tie in ordering. fromWireValue returns null for null or
 * unrecognised strings.
 */
package com.alnemex.android.profile

/** Ranks evidence with an equal send time in ProfileAvatarV2CapabilityEvidence.compareAuthorityOrder. */
internal enum class ProfileAvatarV2CapabilityEvidenceSource(
    val authorityRank: Int,
    val wireValue: String,
) {
    PositiveControl(authorityRank = 0, wireValue = "positive_control"),
    PositiveContact(authorityRank = 0, wireValue = "positive_contact"),
    PositiveAck(authorityRank = 1, wireValue = "positive_ack"),
    NegativeAck(authorityRank = 2, wireValue = "negative_ack"),
    ;

    companion object {
        fun fromWireValue(value: String?): ProfileAvatarV2CapabilityEvidenceSource? =
            entries.firstOrNull { it.wireValue == value }
    }
}
