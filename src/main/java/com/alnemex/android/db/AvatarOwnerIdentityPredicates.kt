package com.alnemex.android.db

// SQL conditions that tie an avatar binding to the profile or group row it presents.
const val ProfileIdentityPredicate = "profiles.address = presentation_asset_bindings.ownerId"

const val GroupIdentityPredicate = "group_conversations.groupId = presentation_asset_bindings.ownerId"

const val GroupVisibilityPredicate = "visible"

const val GroupPurgeIdentityPredicate = "group_message_cache_purges.accountAddress = accounts.address"

const val GroupInactiveIdentityPredicate =
    "group_conversations_inactive_revisions.accountAddress = accounts.address"
