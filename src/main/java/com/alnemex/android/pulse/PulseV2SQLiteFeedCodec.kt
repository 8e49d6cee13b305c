/*
 * Converts feed posts, with their author, attachments and link preview, to and from JSON text.
 * Encoding reads the model's normalized, ordered and "safe" derived properties, while decoding
 * passes raw values into the constructors and uses org.json opt* reads with defaults, so missing
 * keys become empty strings, zeros or the listed defaults instead of errors. Nested parts are
 * built as JSONObject trees, and only the top-level calls turn them into strings. Both directions
 * share the private key constants, so renaming a key changes the stored format and stops older
 * text from reading back.
 */
package com.alnemex.android.pulse

import org.json.JSONArray
import org.json.JSONObject

object PulseV2SQLiteFeedCodec {
    /**
     * Serializes from derived properties such as stableId, normalizedContentText,
     * orderedAttachments and safeReplyCount rather than from raw fields, so a round trip through
     * postFromJson feeds those derived values back in as constructor arguments; visibility and
     * moderation states are trimmed here but not when read.
     */
    fun postToJson(post: PulseV2Post): String = JSONObject()
        .put(JSON_ID, post.stableId)
        .put(JSON_AUTHOR, authorToJson(post.author))
        .put(JSON_CONTENT_TEXT, post.normalizedContentText)
        .put(JSON_ATTACHMENTS, JSONArray(post.orderedAttachments.map(::attachmentToJsonObject)))
        .putNullable(JSON_REPLY_TO_POST_ID, post.safeReplyToPostId)
        .putNullable(JSON_PRIMARY_LINK_URL, post.safePrimaryLinkUrl)
        .putNullable(JSON_LINK_PREVIEW, post.linkPreview?.let(::linkPreviewToJsonObject))
        .put(JSON_CREATED_AT_MILLIS, post.createdAtMillis)
        .putNullable(JSON_EXPIRES_AT_MILLIS, post.expiresAtMillis)
        .put(JSON_REPLY_COUNT, post.safeReplyCount)
        .put(JSON_REACTION_COUNT, post.safeReactionCount)
        .put(JSON_VISIBILITY_STATE, post.visibilityState.trim())
        .put(JSON_MODERATION_STATE, post.moderationState.trim())
        .putNullable(JSON_REVISION_TOKEN, post.safeRevisionToken)
        .toString()

    /**
     * JSONObject(raw) throws JSONException when the text is not a JSON object; past that, a
     * missing author becomes an empty object, giving an author with empty address and display
     * name, and missing states default to "visible" and "none".
     */
    fun postFromJson(raw: String): PulseV2Post {
        val json = JSONObject(raw)
        return PulseV2Post(
            id = json.optString(JSON_ID),
            author = authorFromJson(json.optJSONObject(JSON_AUTHOR) ?: JSONObject()),
            contentText = json.optString(JSON_CONTENT_TEXT),
            attachments = json.optJSONArray(JSON_ATTACHMENTS).toObjectList(::attachmentFromJson),
            replyToPostId = json.optStringOrNull(JSON_REPLY_TO_POST_ID),
            primaryLinkUrl = json.optStringOrNull(JSON_PRIMARY_LINK_URL),
            linkPreview = json.optJSONObject(JSON_LINK_PREVIEW)
                ?.let(::linkPreviewFromJson),
            createdAtMillis = json.optLong(JSON_CREATED_AT_MILLIS, 0L),
            expiresAtMillis = json.optLongOrNull(JSON_EXPIRES_AT_MILLIS),
            replyCount = json.optInt(JSON_REPLY_COUNT, 0),
            reactionCount = json.optInt(JSON_REACTION_COUNT, 0),
            visibilityState = json.optString(JSON_VISIBILITY_STATE, "visible"),
            moderationState = json.optString(JSON_MODERATION_STATE, "none"),
            revisionToken = json.optStringOrNull(JSON_REVISION_TOKEN)
        )
    }

    /**
     * Emits the same object shape that postToJson nests under the attachments key, but as
     * standalone text.
     */
    fun attachmentToJson(attachment: PulseV2Attachment): String =
        attachmentToJsonObject(attachment).toString()

    /**
     * Same shape that postToJson nests under the linkPreview key, as standalone text.
     */
    fun linkPreviewToJson(linkPreview: PulseV2LinkPreview): String =
        linkPreviewToJsonObject(linkPreview).toString()

    /**
     * Address and display name are always written in their normalized forms; the avatar and domain
     * fields go through putNullable unchanged.
     */
    private fun authorToJson(author: PulseV2Author): JSONObject =
        JSONObject()
            .put(JSON_ADDRESS, author.normalizedAddress)
            .put(JSON_DISPLAY_NAME, author.normalizedDisplayName)
            .putNullable(JSON_AVATAR_URL, author.avatarUrl)
            .putNullable(JSON_AVATAR_FILE_ID, author.avatarFileId)
            .putNullable(JSON_AVATAR_FILE_EXTENSION, author.avatarFileExtension)
            .putNullable(JSON_KNS_DOMAIN, author.knsDomain)

    private fun authorFromJson(json: JSONObject): PulseV2Author =
        PulseV2Author(
            address = json.optString(JSON_ADDRESS),
            displayName = json.optString(JSON_DISPLAY_NAME),
            avatarUrl = json.optStringOrNull(JSON_AVATAR_URL),
            avatarFileId = json.optStringOrNull(JSON_AVATAR_FILE_ID),
            avatarFileExtension = json.optStringOrNull(JSON_AVATAR_FILE_EXTENSION),
            knsDomain = json.optStringOrNull(JSON_KNS_DOMAIN)
        )

    /**
     * The kind is stored by enum constant name, so renaming a constant changes what is written and
     * what later decodes; sortIndex is always written, defaulting to 0 on read.
     */
    private fun attachmentToJsonObject(attachment: PulseV2Attachment): JSONObject =
        JSONObject()
            .put(JSON_ID, attachment.normalizedId)
            .put(JSON_KIND, attachment.kind.name)
            .putNullable(JSON_DOWNLOAD_URL, attachment.safeDownloadUrl)
            .putNullable(JSON_THUMBNAIL_URL, attachment.safeThumbnailUrl)
            .putNullable(JSON_MIME_TYPE, attachment.mimeType)
            .putNullable(JSON_FILE_NAME, attachment.fileName)
            .putNullable(JSON_SIZE_BYTES, attachment.sizeBytes)
            .putNullable(JSON_WIDTH, attachment.width)
            .putNullable(JSON_HEIGHT, attachment.height)
            .putNullable(JSON_DURATION_MILLIS, attachment.durationMillis)
            .putNullable(JSON_EXPIRES_AT_MILLIS, attachment.expiresAtMillis)
            .put(JSON_SORT_INDEX, attachment.sortIndex)

    private fun attachmentFromJson(json: JSONObject): PulseV2Attachment =
        PulseV2Attachment(
            id = json.optString(JSON_ID),
            kind = runCatching {
                PulseV2AttachmentKind.valueOf(json.optString(JSON_KIND, PulseV2AttachmentKind.Unknown.name))
            }.getOrDefault(PulseV2AttachmentKind.Unknown),
            downloadUrl = json.optStringOrNull(JSON_DOWNLOAD_URL),
            thumbnailUrl = json.optStringOrNull(JSON_THUMBNAIL_URL),
            mimeType = json.optStringOrNull(JSON_MIME_TYPE),
            fileName = json.optStringOrNull(JSON_FILE_NAME),
            sizeBytes = json.optIntOrNull(JSON_SIZE_BYTES),
            width = json.optIntOrNull(JSON_WIDTH),
            height = json.optIntOrNull(JSON_HEIGHT),
            durationMillis = json.optIntOrNull(JSON_DURATION_MILLIS),
            expiresAtMillis = json.optLongOrNull(JSON_EXPIRES_AT_MILLIS),
            sortIndex = json.optInt(JSON_SORT_INDEX, 0)
        )

    /**
     * Only the URL is always written; title, subtitle and image URL come from the safe derived
     * properties.
     */
    private fun linkPreviewToJsonObject(linkPreview: PulseV2LinkPreview): JSONObject =
        JSONObject()
            .put(JSON_URL, linkPreview.normalizedUrl)
            .putNullable(JSON_TITLE, linkPreview.safeTitle)
            .putNullable(JSON_SUBTITLE, linkPreview.safeSubtitle)
            .putNullable(JSON_IMAGE_URL, linkPreview.safeImageUrl)

    private fun linkPreviewFromJson(json: JSONObject): PulseV2LinkPreview =
        PulseV2LinkPreview(
            url = json.optString(JSON_URL),
            title = json.optStringOrNull(JSON_TITLE),
            subtitle = json.optStringOrNull(JSON_SUBTITLE),
            imageUrl = json.optStringOrNull(JSON_IMAGE_URL)
        )

    /**
     * Keys are shared across post, author, attachment and link preview objects; "id" and
     * "expiresAtMillis" appear at both post and attachment level without clashing because they
     * live in different objects.
     */
    private const val JSON_ID = "id"
    private const val JSON_AUTHOR = "author"
    private const val JSON_ADDRESS = "address"
    private const val JSON_DISPLAY_NAME = "displayName"
    private const val JSON_AVATAR_URL = "avatarUrl"
    private const val JSON_AVATAR_FILE_ID = "avatarFileId"
    private const val JSON_AVATAR_FILE_EXTENSION = "avatarFileExtension"
    private const val JSON_KNS_DOMAIN = "knsDomain"
    private const val JSON_CONTENT_TEXT = "contentText"
    private const val JSON_ATTACHMENTS = "attachments"
    private const val JSON_KIND = "kind"
    private const val JSON_DOWNLOAD_URL = "downloadUrl"
    private const val JSON_THUMBNAIL_URL = "thumbnailUrl"
    private const val JSON_MIME_TYPE = "mimeType"
    private const val JSON_FILE_NAME = "fileName"
    private const val JSON_SIZE_BYTES = "sizeBytes"
    private const val JSON_WIDTH = "width"
    private const val JSON_HEIGHT = "height"
    private const val JSON_DURATION_MILLIS = "durationMillis"
    private const val JSON_SORT_INDEX = "sortIndex"
    private const val JSON_REPLY_TO_POST_ID = "replyToPostId"
    private const val JSON_PRIMARY_LINK_URL = "primaryLinkUrl"
    private const val JSON_LINK_PREVIEW = "linkPreview"
    private const val JSON_URL = "url"
    private const val JSON_TITLE = "title"
    private const val JSON_SUBTITLE = "subtitle"
    private const val JSON_IMAGE_URL = "imageUrl"
    private const val JSON_CREATED_AT_MILLIS = "createdAtMillis"
    private const val JSON_EXPIRES_AT_MILLIS = "expiresAtMillis"
    private const val JSON_REPLY_COUNT = "replyCount"
    private const val JSON_REACTION_COUNT = "reactionCount"
    private const val JSON_VISIBILITY_STATE = "visibilityState"
    private const val JSON_MODERATION_STATE = "moderationState"
    private const val JSON_REVISION_TOKEN = "revisionToken"
}
