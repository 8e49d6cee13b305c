/*
 * Renders a full-screen contact hub dialog with Compose. ContactHubFullscreenDialogShell builds
 * the window, a header row with back and close buttons, and a width-capped body column. Its bottom
 * padding comes from rememberContactHubExtraNavigationBottomPadding. That function compares the
 * system bar insets of the dialog view with those of the host activity's decor view. It keeps the
 * difference in a state that global layout listeners and one posted pass update.
 * ContactProfileHubDialog maps the requested route to the screen actually shown, picks the title
 * and back behaviour for that screen, and hands the body to ContactProfileHubDialogContent. The
 * decision and new-contact composables lay out the choice cards and action cards.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.ui.theme.AlneMexNight

/**
 * Builds the UI test tag from the action's actionId. For example, an actionId of "abc" gives
 * "contacts_hub_abc". Choice surfaces and action buttons use it as their tag.
 */
internal val ContactProfileHubActionId.testTag: String
  get() = "contacts_hub_${actionId}"

/**
 * Builds the test tag for a route from its stateId, in the form "contacts_hub_route_" followed by
 * that id.
 */
internal val ContactProfileHubRoute.testTag: String
  get() = "contacts_hub_route_${stateId}"

// System bar height reserved by the activity (or the platform fallback) that the dialog window does not cover itself.
internal fun contactHubExtraSystemBarHeightPx(
  dialogTopInsetPx: Int,
  dialogBottomInsetPx: Int,
  activityTopInsetPx: Int,
  activityBottomInsetPx: Int,
  fallbackTopInsetPx: Int,
  fallbackBottomInsetPx: Int,
): Int {
  // Clamps each dialog inset at zero, so a negative reading cannot enlarge the difference computed
  // below.
  val dialogHeightPx =
    dialogTopInsetPx.coerceAtLeast(0) + dialogBottomInsetPx.coerceAtLeast(0)
  // Takes the larger of the measured and fallback value for each edge, so a platform dimension
  // still counts when the activity reports no insets. Example: activity top 0 with fallback 63,
  // and activity bottom 0 with fallback 126, gives 63 + 126 = 189.
  val activityHeightPx =
    maxOf(activityTopInsetPx, fallbackTopInsetPx).coerceAtLeast(0) +
      maxOf(activityBottomInsetPx, fallbackBottomInsetPx).coerceAtLeast(0)
  // Clamped so the result is never negative. Example: dialog insets 63 + 126 = 189 against an
  // activity height of 189 gives 0. Dialog insets of 0 give the full 189.
  return (activityHeightPx - dialogHeightPx).coerceAtLeast(0)
}

/**
 * Returns the extra bottom padding as Dp. Reading the int state here makes callers recompose
 * whenever a listener or the posted pass stores a new pixel value.
 */
@Composable
private fun rememberContactHubExtraNavigationBottomPadding(): Dp {
  val context = LocalContext.current
  val view = LocalView.current
  val density = LocalDensity.current
  // Keyed to view and context, so the value resets to 0 when either changes. It stays 0 until the
  // first measurement runs.
  val activityInsetState = remember(view, context) { mutableIntStateOf(0) }
  DisposableEffect(view, context) {
    // When no Activity is found, the decor view is null, its insets read as 0 to 0, and the
    // fallback dimensions decide the activity side.
    val activity = context.findContactHubActivity()
    val activityDecorView = activity?.window?.decorView
    // listOfNotNull drops a missing decor view, and distinct stops one listener from being
    // registered twice if both entries are the same view.
    val observedViews = listOfNotNull(view, activityDecorView).distinct()
    val listeners =
      observedViews.map { observed ->
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
          val (dialogTopPx, dialogBottomPx) = view.systemBarInsetsPx()
          val (activityTopPx, activityBottomPx) = activityDecorView.systemBarInsetsPx()
          val extraInsetPx =
            contactHubExtraSystemBarHeightPx(
              dialogTopInsetPx = dialogTopPx,
              dialogBottomInsetPx = dialogBottomPx,
              activityTopInsetPx = activityTopPx,
              activityBottomInsetPx = activityBottomPx,
              fallbackTopInsetPx = context.contactHubSystemBarFallbackPx("status_bar_height"),
              fallbackBottomInsetPx = context.contactHubNavigationBarFallbackPx(),
            )
          // Writes only when the value differs, which skips redundant state writes on the frequent
          // global layout callbacks.
          if (activityInsetState.intValue != extraInsetPx) {
            activityInsetState.intValue = extraInsetPx
          }
        }
        // The view is kept paired with its listener so that onDispose removes exactly this
        // listener from the same observer.
        observed.viewTreeObserver.addOnGlobalLayoutListener(listener)
        observed to listener
      }
    // Runs one computation after the current message, so a value is set even if no global layout
    // pass happens after registration. The same calculation as the listeners is repeated here.
    view.post {
      val (dialogTopPx, dialogBottomPx) = view.systemBarInsetsPx()
      val (activityTopPx, activityBottomPx) = activityDecorView.systemBarInsetsPx()
      val extraInsetPx =
        contactHubExtraSystemBarHeightPx(
          dialogTopInsetPx = dialogTopPx,
          dialogBottomInsetPx = dialogBottomPx,
          activityTopInsetPx = activityTopPx,
          activityBottomInsetPx = activityBottomPx,
          fallbackTopInsetPx = context.contactHubSystemBarFallbackPx("status_bar_height"),
          fallbackBottomInsetPx = context.contactHubNavigationBarFallbackPx(),
        )
      if (activityInsetState.intValue != extraInsetPx) {
        activityInsetState.intValue = extraInsetPx
      }
    }
    // Unregisters every listener when the keys change or the dialog leaves composition. Without
    // this, detached views would keep writing into a state that is no longer shown.
    onDispose {
      listeners.forEach { (observed, listener) ->
        observed.viewTreeObserver.removeOnGlobalLayoutListener(listener)
      }
    }
  }
  // Converts pixels with the current density. For example, 189 px at density 3.0 becomes 63 dp.
  return with(density) { activityInsetState.intValue.toDp() }
}

/**
 * Returns the status bar top and navigation bar bottom in pixels. A null view, or a view without
 * root window insets, gives 0 to 0.
 */
private fun View?.systemBarInsetsPx(): Pair<Int, Int> {
  if (this == null) return 0 to 0
  val insets = ViewCompat.getRootWindowInsets(this) ?: return 0 to 0
  val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
  val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
  return statusBars.top to navigationBars.bottom
}

/**
 * Walks the baseContext chain of wrappers and returns the first Activity. A context that is not a
 * ContextWrapper ends the loop with null.
 */
private fun Context.findContactHubActivity(): Activity? {
  var current = this
  while (current is ContextWrapper) {
    if (current is Activity) return current
    current = current.baseContext
  }
  return null
}

/**
 * If the mode resource is missing or cannot be read, the value counts as non-gesture, and the
 * navigation_bar_height dimension is used.
 */
private fun Context.contactHubNavigationBarFallbackPx(): Int {
  val resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
  // Interaction mode 2 is gesture navigation, which reserves no navigation bar height.
  val isGestureNavigation =
    resourceId != 0 &&
      runCatching { resources.getInteger(resourceId) }
        .getOrDefault(-1) == 2
  return if (isGestureNavigation) 0 else contactHubSystemBarFallbackPx("navigation_bar_height")
}

/**
 * An identifier of 0 means the platform has no such dimension, so 0 is returned. Read failures are
 * also caught and mapped to 0.
 */
private fun Context.contactHubSystemBarFallbackPx(resourceName: String): Int {
  val resourceId = resources.getIdentifier(resourceName, "dimen", "android")
  return if (resourceId == 0) 0 else runCatching { resources.getDimensionPixelSize(resourceId) }.getOrDefault(0)
}

/**
 * Hosts any hub screen in a full-screen dialog. When onBack is given, the dialog's dismiss request
 * and the arrow button both call onBack, and only the close button calls onDismiss.
 */
@Composable
fun ContactHubFullscreenDialogShell(
  title: String,
  closeContentDescription: String,
  onDismiss: () -> Unit,
  onBack: (() -> Unit)? = null,
  backContentDescription: String = alnemexText("Zurueck"),
  content: @Composable ColumnScope.() -> Unit,
) {
  // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
  // platform's default dialog width.
  Dialog(
    onDismissRequest = onBack ?: onDismiss,
    properties =
      DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = true,
      ),
  ) {
    // Must be called inside the dialog content so that LocalView refers to the dialog's own view,
    // not the activity's view.
    val bottomPadding = rememberContactHubExtraNavigationBottomPadding()
    Box(
      modifier =
        Modifier
          .fillMaxSize()
          .background(AlneMexNight),
    ) {
      // Modifier order matters here. Safe-drawing insets are applied first, then the extra bottom
      // padding for bars the dialog window does not report, then IME padding.
      Column(
        modifier =
          Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(bottom = bottomPadding)
            .imePadding(),
      ) {
        // The header is capped at 620 dp and centred, so on wide screens it lines up with the body
        // column below.
        Row(
          modifier =
            Modifier
              .fillMaxWidth()
              .widthIn(max = 620.dp)
              .align(Alignment.CenterHorizontally)
              .heightIn(min = 64.dp)
              .padding(horizontal = 12.dp, vertical = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          // No back arrow is drawn when onBack is null, which happens on the top-level screen.
          if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
              Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = backContentDescription,
                tint = Color.White,
              )
            }
          }
          // The weight lets the title take the remaining width, so the close button stays at the
          // end edge even with long titles.
          Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
          IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
            Icon(
              imageVector = Icons.Filled.Close,
              contentDescription = closeContentDescription,
              tint = Color.White,
            )
          }
        }
        // weight(1f) gives the body all height left under the header. The caller's content runs in
        // this ColumnScope.
        Column(
          modifier =
            Modifier
              .fillMaxWidth()
              .weight(1f)
              .widthIn(max = 620.dp)
              .align(Alignment.CenterHorizontally)
              .padding(horizontal = 18.dp),
          content = content,
        )
      }
    }
  }
}

/**
 * Shows the contact hub for the given route, in the layout direction of the supplied copy.
 * Navigation is reported through onRouteChange, and the chosen flows are reported through the
 * other callbacks.
 */
@Composable
fun ContactProfileHubDialog(
  copy: ContactProfileHubCopy,
  route: ContactProfileHubRoute,
  identityName: String,
  avatarSqlBitmap: SqlCompactBitmap?,
  avatarEmoji: String?,
  contactEnabled: Boolean,
  inviteEnabled: Boolean,
  directInviteAvailable: Boolean,
  recommendationAvailable: Boolean,
  onRouteChange: (ContactProfileHubRoute) -> Unit,
  onOpenExistingAlneMex: () -> Unit,
  onCreatePersonalInvite: () -> Unit,
  onRecommendAlneMex: () -> Unit,
  onOpenAddressOnly: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Providing the direction around the whole shell also flips the auto-mirrored back arrow and the
  // row order for right-to-left copy.
  val direction = if (copy.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
  CompositionLocalProvider(LocalLayoutDirection provides direction) {
    // ExistingAlneMex and AddressOnly always render as the decision screen. NewToAlneMex does so only
    // when inviting is enabled. Decision passes through unchanged.
    val descriptionRoute =
      when (route) {
        ContactProfileHubRoute.ExistingAlneMex -> ContactProfileHubRoute.Decision
        ContactProfileHubRoute.NewToAlneMex -> if (inviteEnabled) route else ContactProfileHubRoute.Decision
        ContactProfileHubRoute.AddressOnly -> ContactProfileHubRoute.Decision
        else -> route
      }
    // The title follows the displayed route, not the requested one. Example: NewToAlneMex with
    // inviteEnabled false shows the HubTitle text.
    val title = when (descriptionRoute) {
      ContactProfileHubRoute.Decision -> copy.get(ContactProfileHubTextKey.HubTitle)
      ContactProfileHubRoute.ExistingAlneMex -> copy.get(ContactProfileHubTextKey.ConnectTitle)
      ContactProfileHubRoute.NewToAlneMex -> copy.get(ContactProfileHubTextKey.NewTitle)
      ContactProfileHubRoute.AddressOnly -> copy.get(ContactProfileHubTextKey.AddressTitle)
    }
    ContactHubFullscreenDialogShell(
      title = title,
      closeContentDescription = copy.get(ContactProfileHubTextKey.Close),
      onDismiss = onDismiss,
      onBack =
        when (descriptionRoute) {
          // The decision screen gets no back action, so a dismiss request closes the hub. Every
          // other screen steps back by asking for the Decision route.
          ContactProfileHubRoute.Decision -> null
          else -> { { onRouteChange(ContactProfileHubRoute.Decision) } }
        },
    ) {
      // Receives the displayed route, not the raw one, so the body always matches the title. The
      // returned value is invoked inside the shell's column scope.
      ContactProfileHubDialogContent(
        descriptionRoute, copy, identityName, avatarSqlBitmap, avatarEmoji, contactEnabled, inviteEnabled,
        onOpenExistingAlneMex, onRouteChange, onOpenAddressOnly, directInviteAvailable, recommendationAvailable,
        onCreatePersonalInvite, onRecommendAlneMex,
      ).run { invoke() }
    }
  }
}

/**
 * Shows the avatar and identity line. A decoded bitmap wins; otherwise a trimmed, non-empty emoji
 * is shown; otherwise the circle stays empty.
 */
@Composable
fun ContactProfileIdentityChip(
  copy: ContactProfileHubCopy,
  identityName: String,
  bitmap: SqlCompactBitmap?,
  avatarEmoji: String?,
  modifier: Modifier = Modifier,
) {
  val decoded = bitmap?.bitmap
  // Whitespace-only emoji count as absent. The trimmed value is recomputed only when avatarEmoji
  // changes.
  val normalizedAvatarEmoji = remember(avatarEmoji) { avatarEmoji?.trim()?.takeIf { it.isNotEmpty() } }
  Surface(
    modifier = modifier.fillMaxWidth(),
    shape = RoundedCornerShape(18.dp),
    color = AlneMexGlassInset,
  ) {
    Row(
      modifier = Modifier.padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Surface(
        modifier = Modifier.size(42.dp),
        shape = CircleShape,
        color = AlneMexGlass,
      ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          if (decoded != null) {
            Image(
              bitmap = decoded.asImageBitmap(),
              contentDescription = null,
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop,
            )
          } else if (normalizedAvatarEmoji != null) {
            Text(normalizedAvatarEmoji, style = MaterialTheme.typography.titleMedium)
          }
        }
      }
      // The identity text comes from copy.identityLine and is limited to two lines.
      Text(
        text = copy.identityLine(identityName),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

/**
 * Lays out the decision screen. It shows the question, the existing-account and new-contact cards
 * only when their flags are set, a secondary label, and the address card, which is always shown.
 */
@Composable
internal fun ContactProfileHubDecision(
  copy: ContactProfileHubCopy,
  showExisting: Boolean,
  showNew: Boolean,
  onExistingAlneMex: () -> Unit,
  onNewToAlneMex: () -> Unit,
  onAddressOnly: () -> Unit,
) {
  Text(
    text = copy.get(ContactProfileHubTextKey.DecisionQuestion),
    color = Color.White,
    style = MaterialTheme.typography.titleLarge,
  )
  if (showExisting) {
    ContactProfileHubChoice(
      title = copy.get(ContactProfileHubTextKey.ExistingTitle),
      summary = copy.get(ContactProfileHubTextKey.ExistingSummary),
      icon = Icons.Filled.Link,
      id = ContactProfileHubActionId.ChooseExistingAlneMex,
      enabled = true,
      onClick = onExistingAlneMex,
    )
  }
  if (showNew) {
    ContactProfileHubChoice(
      title = copy.get(ContactProfileHubTextKey.NewTitle),
      summary = copy.get(ContactProfileHubTextKey.NewSummary),
      icon = Icons.Filled.PersonAdd,
      id = ContactProfileHubActionId.ChooseNewToAlneMex,
      enabled = true,
      onClick = onNewToAlneMex,
    )
  }
  // This dimmed label separates the main choices from the address option below it.
  Text(
    text = copy.get(ContactProfileHubTextKey.MoreOption),
    color = Color.White.copy(alpha = 0.64f),
    style = MaterialTheme.typography.labelMedium,
  )
  ContactProfileHubChoice(
    title = copy.get(ContactProfileHubTextKey.AddressTitle),
    summary = copy.get(ContactProfileHubTextKey.AddressSummary),
    icon = Icons.Filled.LocationOn,
    id = ContactProfileHubActionId.ChooseAddressKns,
    enabled = true,
    onClick = onAddressOnly,
  )
}

/**
 * The whole card acts as one button with a test tag. When enabled is false, clicks are ignored and
 * the leading icon turns gray.
 */
@Composable
private fun ContactProfileHubChoice(
  title: String,
  summary: String,
  icon: ImageVector,
  id: ContactProfileHubActionId,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  Surface(
    modifier =
      Modifier
        .fillMaxWidth()
        .heightIn(min = 76.dp)
        .testTag(id.testTag)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    shape = RoundedCornerShape(20.dp),
    color = AlneMexGlass,
  ) {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Both icons have a null contentDescription, so screen readers announce the card through its
      // title and summary texts.
      Icon(
        imageVector = icon,
        contentDescription = null,
        tint = if (enabled) AlneMexMintGlow else Color.Gray,
      )
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(
          text = summary,
          color = Color.White.copy(alpha = 0.68f),
          style = MaterialTheme.typography.bodySmall,
        )
      }
      Icon(
        imageVector = Icons.Filled.ChevronRight,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.5f),
      )
    }
  }
}

/**
 * Lays out the new-contact screen. The personal invite card puts identityName into its headline,
 * and the recommendation card has no headline. Each action button is enabled by its availability
 * flag.
 */
@Composable
internal fun ContactProfileHubNewContact(
  copy: ContactProfileHubCopy,
  identityName: String,
  directInviteAvailable: Boolean,
  recommendationAvailable: Boolean,
  onCreatePersonalInvite: () -> Unit,
  onRecommendAlneMex: () -> Unit,
) {
  ContactProfileHubActionCard(
    title = copy.get(ContactProfileHubTextKey.PersonalTitle),
    headline = copy.format(ContactProfileHubTextKey.PersonalHeadline, identityName),
    body = copy.get(ContactProfileHubTextKey.PersonalBody),
    action = copy.get(ContactProfileHubTextKey.PersonalAction),
    actionId = ContactProfileHubActionId.CreatePersonalInvite,
    enabled = directInviteAvailable,
    onClick = onCreatePersonalInvite,
  )
  // The explanatory note appears only when the personal invite is unavailable, right below its
  // disabled button card.
  if (!directInviteAvailable) {
    Text(
      text = copy.get(ContactProfileHubTextKey.PersonalUnavailable),
      color = Color.White.copy(alpha = 0.72f),
      style = MaterialTheme.typography.bodySmall,
    )
  }
  ContactProfileHubActionCard(
    title = copy.get(ContactProfileHubTextKey.RecommendTitle),
    headline = null,
    body = copy.get(ContactProfileHubTextKey.RecommendBody),
    action = copy.get(ContactProfileHubTextKey.RecommendAction),
    actionId = ContactProfileHubActionId.RecommendAlneMex,
    enabled = recommendationAvailable,
    onClick = onRecommendAlneMex,
  )
}

/**
 * Renders a card with a title, an optional headline in the accent colour, a body text and a
 * full-width button. The button carries the test tag and the enabled state; the surface itself is
 * not clickable.
 */
@Composable
private fun ContactProfileHubActionCard(
  title: String,
  headline: String?,
  body: String,
  action: String,
  actionId: ContactProfileHubActionId,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  Surface(shape = RoundedCornerShape(20.dp), color = AlneMexGlass) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
      Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      // A null headline leaves out the line entirely, and the column spacing closes up around it.
      headline?.let {
        Text(it, color = AlneMexMintGlow, style = MaterialTheme.typography.bodyMedium)
      }
      Text(
        text = body,
        color = Color.White.copy(alpha = 0.72f),
        style = MaterialTheme.typography.bodyMedium,
      )
      Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag(actionId.testTag),
      ) { Text(action) }
    }
  }
}
