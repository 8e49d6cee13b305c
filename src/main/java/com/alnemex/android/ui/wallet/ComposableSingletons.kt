/*
 * Holds one shared instance of each composable lambda that several screens pass as content, so
 * every composition reuses the same object instead of creating a new lambda. The first object
 * wraps each block in a ComposableLambda through composableLambdaInstance, giving each a fixed
 * group key and tracked = false. It then casts each one to a plain function type whose arity
 * matches the slot it fills: Function2 for content without a receiver, and Function3 for content
 * run inside a RowScope or LazyItemScope. The second object groups ready-made @Composable lambdas
 * under one nested object per screen file; each draws fixed text or an icon and captures no
 * outside state, which is what lets a single instance serve every caller. All fields of an object
 * are created together, in declaration order, the first time that object is touched, and none is
 * ever reassigned.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

// Shared, untracked instances of the composable lambdas used by the chat list UI.
internal object `ComposableSingletons$ChatListUiKt` {
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -503941664,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$1`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * Field suffixes and block suffixes do not line up, so locate a field's body by the block it
   * names, not by the field's own number. Here lambda_10 uses block $2 and lambda_11 uses block
   * $8, while blocks $3 to $7 belong to lambda_100 to lambda_104 at the end of the object. The
   * LazyItemScope receiver means this lambda takes three arguments (scope, Composer, changed bits)
   * and fits only item slots of a lazy list.
   */
  internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -124803126,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$2`.INSTANCE,
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_11: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1032510830,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$8`.INSTANCE,
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * A RowScope receiver lets the block use row-only modifiers such as weight, and it fits only
   * slots whose content lambda is declared with that receiver. Passing it where a no-receiver
   * Function2 is expected would not type-check, and the erased cast could not catch a wrong
   * receiver type until the lambda is called.
   */
  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2048176530,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$9`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -60842800,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$10`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 243125355,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$11`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1336099338,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$12`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1972988300,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$13`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -86164303,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$14`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1762219470,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$15`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1825334996,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$16`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * Fields are declared in the text order of their names, not numeric order, so lambda_2 comes
   * after lambda_19 and before lambda_20. Because object properties are initialized top to bottom,
   * this is also the order in which the instances are created when the object is first used.
   */
  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1992548151,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$17`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 24857837,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$18`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1275500632,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$19`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1400655411,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$20`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1303023877,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$21`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1555263451,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$22`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1677061980,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$23`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -98117199,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$24`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1515506852,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$25`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1842102431,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$26`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 648152935,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$27`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * lambda_3 names block $28, which shows how far field numbers and block numbers drift apart in
   * the middle of the list. When adding a field, pair the new name with its block explicitly
   * rather than continuing a numbering pattern.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1641238744,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$28`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1968813851,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$29`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -141374920,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$30`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 711198980,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$31`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 44353761,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$32`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1112489143,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$33`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1498922400,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$34`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -318411598,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$35`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 36987416,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$36`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 2016803791,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$37`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1407035484,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$38`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * The key stays attached to this instance for its whole life. Editing the block's body does not
   * require touching the key, but two fields that share one block would still be two separate
   * instances with separate keys.
   */
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1289929337,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$39`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 527804018,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$40`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1921511123,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$41`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -2107184126,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$42`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2121359808,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$43`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 141105317,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$44`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1282621672,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$45`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2141507940,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$46`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -360951265,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$47`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2003951370,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$48`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 2042061290,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$49`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2000702775,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$50`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 662275977,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$51`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1199873969,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$52`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 684319012,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$53`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1644406394,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$54`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -794013053,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$55`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 149176838,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$56`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 989450426,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$57`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1156836221,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$58`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1998851899,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$59`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2128729602,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$60`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2116410550,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$61`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1286713924,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$62`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1119328129,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$63`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -277312451,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$64`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -109926656,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$65`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 732089022,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$66`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 899474817,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$67`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1752880680,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$68`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 790238091,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$69`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1802673277,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$70`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -975727509,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$71`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 2062848971,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$72`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 405156140,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$73`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -684034960,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$74`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1117727759,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$75`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1841615599,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$76`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -118701414,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$77`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 594626717,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$78`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 573016903,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$79`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -866100752,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$80`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1974714203,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$81`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1076282432,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$82`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1074484275,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$83`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -724395367,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$84`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 387572868,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$85`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -599827514,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$86`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -180503858,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$87`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -2129949897,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$88`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -951469374,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$89`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1777045232,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$90`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1220238867,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$91`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1903630137,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$92`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 858300682,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$93`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2122243151,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$94`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1554542216,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$95`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 21505739,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$96`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1645916283,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$97`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -420415555,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$98`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -852759416,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$99`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * lambda_95 through lambda_98 form a consecutive run of RowScope lambdas, so each needs a caller
   * slot that supplies a RowScope. Moving one of them to a no-receiver slot means changing both
   * its declared type and its cast from Function3 to Function2.
   */
  internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1063721641,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$100`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -404207139,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$101`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -463911620,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$102`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 24135486,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$103`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_99 is the last field whose block number is one above its own. The five fields after it
   * go back to blocks $3 to $7.
   */
  internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1856878787,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$104`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * lambda_100 uses block $3, which is why the field list above skips block numbers 3 to 7. The
   * same lookup rule applies: follow the block reference, not the field name.
   */
  internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -46581308,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$3`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 2135281922,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$4`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -837110842,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$5`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 823011395,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$6`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  /**
   * This is the final field; together with lambda_102 it covers the RowScope blocks among $3 to
   * $7. Any field appended after it is created last during the object's initialization.
   */
  internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1661690811,
      tracked = false,
      block = `ComposableSingletons$ChatListUiKt$7`.INSTANCE,
  ) as Function3<RowScope, Composer, Int, Unit>
}

internal object ComposableSingletons {
    /**
     * Holds a single badge label whose text comes from a string resource rather than a literal, so
     * it follows the app's resource localization.
     */
    object WalletV2GuardedMainnetFundingReviewUiKt {
        /**
         * stringResource resolves the text against the current configuration during composition,
         * so a locale change picks up the matching translation on the next composition. The text
         * gets 8 dp of horizontal and 5 dp of vertical padding, is centred, and is limited to 2
         * lines. Because no overflow is set, Text uses its default clipping, so a translation
         * longer than two lines at labelSmall size is cut off rather than ellipsized. The colour
         * is fixed to AlneMexMintGlow and does not change with the theme's colour scheme.
         */
        internal val `lambda-1`: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.wallet_guarded_funding_preview_badge),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                color = AlneMexMintGlow,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * Holds the fixed pieces of one screen: two retry button contents, two explanatory list items,
     * a back icon and a text-only button label. Each lambda literal passes its strings through
     * alnemexText at composition time.
     */
    object WalletV2PaymentExportUiKt {
        /**
         * The Refresh icon has a null contentDescription, so accessibility services skip it and
         * read only the adjacent text, which carries the meaning. The 8 dp Spacer sits inside the
         * row and so adds horizontal space between icon and label. This lambda draws exactly the
         * same content as `lambda-6` below, but the two are separate instances, so editing one
         * leaves the other unchanged.
         */
        internal val `lambda-1`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = alnemexText("Erneut versuchen"))
        }

        /**
         * The LazyItemScope receiver makes this an item of a lazy list. The text colour is
         * onSurfaceVariant from MaterialTheme, so it follows whichever colour scheme is active,
         * and it uses bodyMedium, one step larger than the bodySmall notice below.
         */
        internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = alnemexText("Erstelle einen privaten Nachweis aus lokalen Zahlungsdaten. Du entscheidest, was offengelegt wird."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        /**
         * The count 16 is part of the literal string, not read from any value. If the limit
         * enforced elsewhere changes, this wording must be edited by hand to match. Colour and
         * style come from the theme, as in `lambda-2`, but at bodySmall size.
         */
        internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = alnemexText("Das Maximum von 16 Adressen ist erreicht."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        /**
         * The AutoMirrored ArrowBack icon flips horizontally in right-to-left layouts, so it keeps
         * pointing toward the start edge. Unlike the Refresh icons, it is given a
         * contentDescription because it appears without accompanying text. The tint is fixed to
         * AlneMexMintGlow regardless of theme.
         */
        internal val `lambda-4`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = alnemexText("Zurueck"),
                tint = AlneMexMintGlow
            )
        }

        /**
         * The RowScope receiver is unused by the single Text, but it must stay so the lambda
         * matches a content slot declared with that receiver.
         */
        internal val `lambda-5`: @Composable RowScope.() -> Unit = {
            Text(text = alnemexText("Auswahl ändern"))
        }

        /**
         * Same icon, 8 dp gap and label as `lambda-1`. Both exist so two call sites can each hold
         * their own instance; keep their content in step if the retry label or icon changes.
         */
        internal val `lambda-6`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = alnemexText("Erneut versuchen"))
        }
    }

    /**
     * Holds one close icon whose fixed colour does not come from the theme.
     */
    object WalletV2PaymentRequestChatUiKt {
        /**
         * The Close icon carries its own contentDescription because it stands alone. The tint is
         * white copied with alpha 0.78f, meaning 78 % opacity, and it is not taken from
         * MaterialTheme, so it stays white in both light and dark colour schemes and assumes a
         * dark background behind it.
         */
        internal val `lambda-1`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = alnemexText("Abbrechen"),
                tint = Color.White.copy(alpha = 0.78f)
            )
        }
    }
}
