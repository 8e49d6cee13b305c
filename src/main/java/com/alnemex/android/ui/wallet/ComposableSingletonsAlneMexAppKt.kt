/*
 * Holds the module's shared composable blocks, each wrapped once by composableLambdaInstance and
 * exposed as an internal field. Each field is typed to the shape the block is called with: a
 * RowScope, ColumnScope or LazyItemScope receiver plus Composer and an Int, or just Composer and
 * an Int. Nothing here draws UI itself. All initializers run in declaration order when the object
 * is first touched, and callers then pass a field wherever a composable content parameter is
 * expected. The Suppress annotation silences unused-symbol warnings for the whole file.
 */
@file:Suppress("unused")

package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each field holds one composable block that captures nothing. Because this is an object, every
 * block is built once, on first access to the object, and the same instance is shared by every
 * composition. So a composable that receives one of these fields sees an equal parameter on each
 * pass and can skip its content slot instead of treating it as new. The number in a field name
 * does not match the number suffix of the block it wraps. For example, lambda_2 wraps
 * ComposableSingletonsAlneMexAppKt15, so look up the block each field names rather than going by the
 * field number.
 */
object `ComposableSingletons$AlneMexAppKt` {

	/**
	 * composableLambdaInstance takes a key, a tracked flag and the block. The key, here
	 * 1662552923, is the group key the runtime opens each time the lambda is invoked. Editing it
	 * makes the runtime see a different group, so state remembered inside the block under the old
	 * key is not reused. RowScope is the most common shape in this object, with 60 of the 102
	 * fields. It suits content slots laid out in a row and lets the block use RowScope modifiers
	 * such as weight.
	 */
	internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1662552923, false,
			ComposableSingletonsAlneMexAppKt1) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * The false second argument marks the lambda as untracked, so the runtime does not set it up
	 * to be invalidated when its block is replaced. Nothing in this object replaces a block,
	 * because each field is a val assigned once.
	 */
	internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(20298666, false,
			ComposableSingletonsAlneMexAppKt15) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Generic type arguments are erased, so this cast checks at runtime only that the instance is
	 * a Function3. A receiver type that disagrees with what the wrapped block expects would still
	 * compile here and go wrong only when the block is invoked.
	 */
	internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-573603605, false,
			ComposableSingletonsAlneMexAppKt26) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1915665428, false,
			ComposableSingletonsAlneMexAppKt37) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1362470681, false,
			ComposableSingletonsAlneMexAppKt48) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1265603390, false,
			ComposableSingletonsAlneMexAppKt59) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1877695276, false,
			ComposableSingletonsAlneMexAppKt70) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2069004292, false,
			ComposableSingletonsAlneMexAppKt81) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1982059981, false,
			ComposableSingletonsAlneMexAppKt92) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * lambda_1 to lambda_9 wrap blocks 1, 15, 26, 37, 48, 59, 70, 81 and 92, eleven apart.
	 * lambda_10 to lambda_13 then take blocks 2, 6, 7 and 8. Blocks 3, 4 and 5 are wrapped only at
	 * the very end, by lambda_100 to lambda_102.
	 */
	internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(178496564, false,
			ComposableSingletonsAlneMexAppKt2) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1955914187, false,
			ComposableSingletonsAlneMexAppKt6) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1910726743, false,
			ComposableSingletonsAlneMexAppKt7) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(204642358, false,
			ComposableSingletonsAlneMexAppKt8) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * This is the first field with no receiver scope. Function2<Composer, Int, Unit> fits a
	 * parameter typed as a plain composable returning Unit, and the Int is the change-flags word
	 * the caller passes along with the Composer. From here the block number trails the field
	 * number by a fixed offset: lambda_14 to lambda_19 wrap blocks 9 to 14, which is minus five.
	 */
	internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-1031960598, false,
			ComposableSingletonsAlneMexAppKt9) as Function2<Composer, Int, Unit>

	internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-1882324181, false,
			ComposableSingletonsAlneMexAppKt10) as Function2<Composer, Int, Unit>

	internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1333699436, false,
			ComposableSingletonsAlneMexAppKt11) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(2055880506, false,
			ComposableSingletonsAlneMexAppKt12) as Function2<Composer, Int, Unit>

	internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1883803575, false,
			ComposableSingletonsAlneMexAppKt13) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1404976048, false,
			ComposableSingletonsAlneMexAppKt14) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Block 15 is skipped because lambda_2 already wraps it, so lambda_20 wraps 16 and the offset
	 * becomes minus four. A one-block skip recurs at each later tens boundary: lambda_30 skips 26
	 * (minus three), lambda_40 skips 37 (minus two) and lambda_50 skips 48 (minus one).
	 */
	internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1415054167, false,
			ComposableSingletonsAlneMexAppKt16) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * lambda_21 is the only field with a LazyItemScope receiver, so it fits an item content slot
	 * of a lazy list rather than a Row or Column slot. Passing it where a RowScope block is
	 * expected does not compile, because the declared function types differ.
	 */
	internal val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(410783847, false,
			ComposableSingletonsAlneMexAppKt17) as Function3<LazyItemScope, Composer, Int, Unit>

	internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-1959485959, false,
			ComposableSingletonsAlneMexAppKt18) as Function2<Composer, Int, Unit>

	internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-368477467, false,
			ComposableSingletonsAlneMexAppKt19) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(44428740, false,
			ComposableSingletonsAlneMexAppKt20) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1175970874, false,
			ComposableSingletonsAlneMexAppKt21) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-763064667, false,
			ComposableSingletonsAlneMexAppKt22) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1960752765, false,
			ComposableSingletonsAlneMexAppKt23) as Function2<Composer, Int, Unit>

	internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(1722686586, false,
			ComposableSingletonsAlneMexAppKt24) as Function2<Composer, Int, Unit>

	internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-2006763199, false,
			ComposableSingletonsAlneMexAppKt25) as Function2<Composer, Int, Unit>

	internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-497259848, false,
			ComposableSingletonsAlneMexAppKt27) as Function2<Composer, Int, Unit>

	internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1532230702, false,
			ComposableSingletonsAlneMexAppKt28) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(295268337, false,
			ComposableSingletonsAlneMexAppKt29) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(583334771, false,
			ComposableSingletonsAlneMexAppKt30) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1884133486, false,
			ComposableSingletonsAlneMexAppKt31) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1922394869, false,
			ComposableSingletonsAlneMexAppKt32) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1679830473, false,
			ComposableSingletonsAlneMexAppKt33) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1748116608, false,
			ComposableSingletonsAlneMexAppKt34) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(346295235, false,
			ComposableSingletonsAlneMexAppKt35) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(341208321, false,
			ComposableSingletonsAlneMexAppKt36) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1760378666, false,
			ComposableSingletonsAlneMexAppKt38) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * lambda_41 to lambda_43 form a run of receiver-less blocks. Since they are object fields,
	 * every call site that passes lambda_41 gets the same instance and the same key. Remembered
	 * state is still kept per call site, because each invocation opens its own group at the
	 * caller's position in the composition.
	 */
	internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-403809789, false,
			ComposableSingletonsAlneMexAppKt39) as Function2<Composer, Int, Unit>

	internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(497258146, false,
			ComposableSingletonsAlneMexAppKt40) as Function2<Composer, Int, Unit>

	internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(1689433786, false,
			ComposableSingletonsAlneMexAppKt41) as Function2<Composer, Int, Unit>

	internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1655768278, false,
			ComposableSingletonsAlneMexAppKt42) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1748891423, false,
			ComposableSingletonsAlneMexAppKt43) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * lambda_46, lambda_47, lambda_72 and lambda_73 are the only fields with a ColumnScope
	 * receiver. They fit slots whose content is laid out in a column, and they give the block
	 * ColumnScope modifiers such as weight and align.
	 */
	internal val lambda_46: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1474164039, false,
			ComposableSingletonsAlneMexAppKt44) as Function3<ColumnScope, Composer, Int, Unit>

	internal val lambda_47: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1277727512, false,
			ComposableSingletonsAlneMexAppKt45) as Function3<ColumnScope, Composer, Int, Unit>

	internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1111625379, false,
			ComposableSingletonsAlneMexAppKt46) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(980919957, false,
			ComposableSingletonsAlneMexAppKt47) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-514018018, false,
			ComposableSingletonsAlneMexAppKt49) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(816261909, false,
			ComposableSingletonsAlneMexAppKt50) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(949406293, false,
			ComposableSingletonsAlneMexAppKt51) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-551838068, false,
			ComposableSingletonsAlneMexAppKt52) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(202796090, false,
			ComposableSingletonsAlneMexAppKt53) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(738520912, false,
			ComposableSingletonsAlneMexAppKt54) as Function2<Composer, Int, Unit>

	internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(-118146484, false,
			ComposableSingletonsAlneMexAppKt55) as Function2<Composer, Int, Unit>

	internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(-1135260473, false,
			ComposableSingletonsAlneMexAppKt56) as Function2<Composer, Int, Unit>

	internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(-1659985227, false,
			ComposableSingletonsAlneMexAppKt57) as Function2<Composer, Int, Unit>

	internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1622740572, false,
			ComposableSingletonsAlneMexAppKt58) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * The offset reaches zero here, so lambda_60 to lambda_69 wrap blocks 60 to 69 with field
	 * number equal to block number. Outside this run, only lambda_1 matches its block number.
	 */
	internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1702336226, false,
			ComposableSingletonsAlneMexAppKt60) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1160492090, false,
			ComposableSingletonsAlneMexAppKt61) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1544696656, false,
			ComposableSingletonsAlneMexAppKt62) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-685040084, false,
			ComposableSingletonsAlneMexAppKt63) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-561758418, false,
			ComposableSingletonsAlneMexAppKt64) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(1559805491, false,
			ComposableSingletonsAlneMexAppKt65) as Function2<Composer, Int, Unit>

	internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(-526037324, false,
			ComposableSingletonsAlneMexAppKt66) as Function2<Composer, Int, Unit>

	internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(491662550, false,
			ComposableSingletonsAlneMexAppKt67) as Function2<Composer, Int, Unit>

	internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-1326870660, false,
			ComposableSingletonsAlneMexAppKt68) as Function2<Composer, Int, Unit>

	internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(-19954751, false,
			ComposableSingletonsAlneMexAppKt69) as Function2<Composer, Int, Unit>

	/**
	 * Skipping block 70 flips the offset positive, so lambda_70 to lambda_79 wrap 71 to 80.
	 * lambda_80 skips 81 and lambda_80 to lambda_89 wrap 82 to 91. lambda_90 skips 92 and
	 * lambda_90 to lambda_99 wrap 93 to 102.
	 */
	internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(-528084934, false,
			ComposableSingletonsAlneMexAppKt71) as Function2<Composer, Int, Unit>

	internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(-982249070, false,
			ComposableSingletonsAlneMexAppKt72) as Function2<Composer, Int, Unit>

	/**
	 * This is the second ColumnScope pair, after lambda_46 and lambda_47. Only these four fields
	 * can fill a slot whose lambda has a ColumnScope receiver.
	 */
	internal val lambda_72: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(767333148, false,
			ComposableSingletonsAlneMexAppKt73) as Function3<ColumnScope, Composer, Int, Unit>

	internal val lambda_73: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1573884700, false,
			ComposableSingletonsAlneMexAppKt74) as Function3<ColumnScope, Composer, Int, Unit>

	internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(-1671289914, false,
			ComposableSingletonsAlneMexAppKt75) as Function2<Composer, Int, Unit>

	internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(2055705159, false,
			ComposableSingletonsAlneMexAppKt76) as Function2<Composer, Int, Unit>

	internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(-848160622, false,
			ComposableSingletonsAlneMexAppKt77) as Function2<Composer, Int, Unit>

	internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2056654872, false,
			ComposableSingletonsAlneMexAppKt78) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1780992367, false,
			ComposableSingletonsAlneMexAppKt79) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-312690099, false,
			ComposableSingletonsAlneMexAppKt80) as Function2<Composer, Int, Unit>

	internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(1469903094, false,
			ComposableSingletonsAlneMexAppKt82) as Function2<Composer, Int, Unit>

	internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(90117781, false,
			ComposableSingletonsAlneMexAppKt83) as Function2<Composer, Int, Unit>

	internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(1979020898, false,
			ComposableSingletonsAlneMexAppKt84) as Function2<Composer, Int, Unit>

	internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(533405771, false,
			ComposableSingletonsAlneMexAppKt85) as Function2<Composer, Int, Unit>

	internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(1683238058, false,
			ComposableSingletonsAlneMexAppKt86) as Function2<Composer, Int, Unit>

	internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(-439256468, false,
			ComposableSingletonsAlneMexAppKt87) as Function2<Composer, Int, Unit>

	internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(1343336725, false,
			ComposableSingletonsAlneMexAppKt88) as Function2<Composer, Int, Unit>

	internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-1113323253, false,
			ComposableSingletonsAlneMexAppKt89) as Function2<Composer, Int, Unit>

	internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(669269940, false,
			ComposableSingletonsAlneMexAppKt90) as Function2<Composer, Int, Unit>

	internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-618916485, false,
			ComposableSingletonsAlneMexAppKt91) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1456017710, false,
			ComposableSingletonsAlneMexAppKt93) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(-1798984175, false,
			ComposableSingletonsAlneMexAppKt94) as Function2<Composer, Int, Unit>

	internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1475777210, false,
			ComposableSingletonsAlneMexAppKt95) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2046734102, false,
			ComposableSingletonsAlneMexAppKt96) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2034395474, false,
			ComposableSingletonsAlneMexAppKt97) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1096297840, false,
			ComposableSingletonsAlneMexAppKt98) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(836772335, false,
			ComposableSingletonsAlneMexAppKt99) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * lambda_97 to lambda_99 wrap blocks 100, 101 and 102, the highest-numbered blocks. Taken
	 * together, every block from 1 to 102 is wrapped by exactly one field, and no block is wrapped
	 * twice.
	 */
	internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(87109174, false,
			ComposableSingletonsAlneMexAppKt100) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-633312854, false,
			ComposableSingletonsAlneMexAppKt101) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-610537713, false,
			ComposableSingletonsAlneMexAppKt102) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * The last three fields fill the gap left after lambda_10: blocks 3, 4 and 5 are wrapped only
	 * here. A search for block 3 near the top of the object finds nothing.
	 */
	internal val lambda_100: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1258355631, false,
			ComposableSingletonsAlneMexAppKt3) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_101: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1996438600, false,
			ComposableSingletonsAlneMexAppKt4) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * This is the last initializer in the object. A Kotlin object runs all field initializers
	 * together on first access, so an exception from any composableLambdaInstance call or cast
	 * above fails that first access, and the whole object stays unusable afterwards.
	 */
	internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(1317292589, false,
			ComposableSingletonsAlneMexAppKt5) as Function2<Composer, Int, Unit>
}
