/*
 * Parses JSON text in a single pass, using an explicit stack of frames instead of recursion, and
 * keeps only the root fields transaction_id, is_accepted and payload, plus
 * previous_outpoint_address from each object in the root inputs array. Lexer turns characters into
 * tokens and validates strings, escapes, numbers and literals. Parser pulls those tokens and
 * pushes an ObjectFrame or ArrayFrame for each container. It advances the innermost frame's state
 * machine, and startValue routes each value to a Target that decides whether it is recorded. Each
 * projected field starts Missing and becomes Value when it holds the expected scalar, or WrongType
 * otherwise. The root must be an object.
 */
package com.alnemex.android.growth

/** Strict streaming JSON parser that projects a raw transaction document onto the fields used for invite recovery. */
internal object DirectInviteRecoveryV3RawProjectionParser {
    /**
     * DuplicateKeyException must be caught before the general RuntimeException branch, because it
     * is also a RuntimeException; reordering would report duplicates as Invalid. The last branch
     * also turns any other runtime failure during parsing into Invalid.
     */
    fun parse(text: String): Result =
        try {
            Result.Parsed(Parser(text).parseDocument())
        } catch (_: DuplicateKeyException) {
            Result.DuplicateKey
        } catch (_: InvalidJsonException) {
            Result.Invalid
        } catch (_: RuntimeException) {
            Result.Invalid
        }

    /**
     * Three outcomes: a repeated key in any single object, malformed JSON, or a finished
     * projection.
     */
    sealed interface Result {
        data object DuplicateKey : Result

        data object Invalid : Result

        class Parsed(val projection: DirectInviteRecoveryV3RawProjection) : Result
    }

    private class DuplicateKeyException : RuntimeException()

    private class InvalidJsonException : RuntimeException()

    /**
     * Number carries no value because no projected field accepts numbers; numbers are only checked
     * for valid syntax.
     */
    private sealed interface Token {
        data object LeftBrace : Token

        data object RightBrace : Token

        data object LeftBracket : Token

        data object RightBracket : Token

        data object Colon : Token

        data object Comma : Token

        data object True : Token

        data object False : Token

        data object Null : Token

        data object Number : Token

        data object End : Token

        class StringValue(val value: String) : Token
    }

    /**
     * index is the single cursor shared by every scanning method; each one starts at the current
     * character and leaves index just past what it consumed.
     */
    private class Lexer(private val text: String) {
        private var index = 0

        /**
         * Once the text is used up, every call returns End, so the Parser can test for trailing
         * content.
         */
        fun next(): Token {
            skipWhitespace()
            if (index >= text.length) return Token.End
            return when (val character = text[index]) {
                '{' -> single(Token.LeftBrace)
                '}' -> single(Token.RightBrace)
                '[' -> single(Token.LeftBracket)
                ']' -> single(Token.RightBracket)
                ':' -> single(Token.Colon)
                ',' -> single(Token.Comma)
                '"' -> Token.StringValue(parseString())
                't' -> literal("true", Token.True)
                'f' -> literal("false", Token.False)
                'n' -> literal("null", Token.Null)
                '-', in '0'..'9' -> {
                    parseNumber()
                    Token.Number
                }
                else -> invalid()
            }
        }

        private fun single(token: Token): Token {
            index += 1
            return token
        }

        /**
         * Entered with index on the opening quote. Returns the decoded content with index just
         * past the closing quote. For the input "a\tb" it returns a, a tab, and b. A raw control
         * character, or a string with no closing quote, is rejected.
         */
        private fun parseString(): String {
            index += 1
            val result = StringBuilder()
            while (index < text.length) {
                when (val character = text[index++]) {
                    '"' -> return result.toString()
                    '\\' -> result.append(parseEscape())
                    else -> {
                        if (character.code < 0x20) invalid()
                        result.append(character)
                    }
                }
            }
            return invalid()
        }

        /**
         * Entered with index just past the backslash; only the eight JSON escape letters are
         * accepted.
         */
        private fun parseEscape(): String {
            if (index >= text.length) invalid()
            return when (val escaped = text[index++]) {
                '"', '/', '\\' -> escaped.toString()
                'b' -> "\b"
                'f' -> "\u000C"
                'n' -> "\n"
                'r' -> "\r"
                't' -> "\t"
                'u' -> {
                    val first = parseUnicodeCodeUnit()
                    // A high surrogate must be followed by an escaped low surrogate.
                    if (first in 0xD800..0xDBFF) {
                        // Six characters are needed for the second escape: the backslash, the u,
                        // and four hex digits.
                        if (index + 6 > text.length || text[index] != '\\' || text[index + 1] != 'u') {
                            invalid()
                        }
                        index += 2
                        val second = parseUnicodeCodeUnit()
                        if (second !in 0xDC00..0xDFFF) invalid()
                        return String(charArrayOf(first.toChar(), second.toChar()))
                    }
                    // A low surrogate is only valid as the second half of a pair, so one standing
                    // alone is rejected.
                    if (first in 0xDC00..0xDFFF) invalid()
                    first.toChar().toString()
                }
                else -> invalid()
            }
        }

        /**
         * Reads exactly four hex digits, high digit first. Each digit shifts the running total
         * left by four bits, so "00e9" gives 0xE9, which is 233.
         */
        private fun parseUnicodeCodeUnit(): Int {
            if (index + 4 > text.length) invalid()
            var result = 0
            repeat(4) {
                result = (result shl 4) or text[index++].hexNibbleOrInvalid()
            }
            return result
        }

        /**
         * Follows the JSON number grammar without converting the value. It accepts an optional
         * minus, then either a single 0 or digits starting 1 to 9, then an optional fraction and
         * an optional exponent. Inputs such as "01", "-", "1." and "1e+" are all rejected.
         */
        private fun parseNumber() {
            take('-')
            if (index >= text.length) invalid()
            if (take('0')) {
                // A leading zero may not be followed by more digits.
                if (index < text.length && text[index] in '0'..'9') invalid()
            } else {
                if (text[index] !in '1'..'9') invalid()
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
            if (take('.')) {
                if (index >= text.length || text[index] !in '0'..'9') invalid()
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
            if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
                index += 1
                if (index < text.length && (text[index] == '+' || text[index] == '-')) index += 1
                if (index >= text.length || text[index] !in '0'..'9') invalid()
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
        }

        /**
         * The whole word must match at index, so "tru" at the end of the text is rejected. Text
         * directly after the word is left for the next token to reject.
         */
        private fun <T : Token> literal(value: String, token: T): T {
            if (!text.regionMatches(index, value, 0, value.length)) invalid()
            index += value.length
            return token
        }

        private fun take(character: Char): Boolean {
            if (index < text.length && text[index] == character) {
                index += 1
                return true
            }
            return false
        }

        /**
         * Only space, tab, newline and carriage return count as whitespace here, as in JSON.
         */
        private fun skipWhitespace() {
            while (index < text.length && text[index] in JSON_WHITESPACE) index += 1
        }

        private fun invalid(): Nothing = throw InvalidJsonException()
    }

    /**
     * Tells an object frame what its keys mean: root fields, fields of the input stored at index,
     * or nothing to record.
     */
    private sealed interface ObjectContext {
        data object Root : ObjectContext

        class Input(val index: Int) : ObjectContext

        data object Ignored : ObjectContext
    }

    private enum class ArrayContext {
        Inputs,
        Ignored,
    }

    /**
     * Where the value about to be read will land; it decides whether that value updates a
     * projected field.
     */
    private sealed interface Target {
        data object Root : Target

        class RootField(val name: String) : Target

        class InputElement(val index: Int) : Target

        class InputField(val index: Int, val name: String) : Target

        data object Ignored : Target
    }

    private sealed interface Frame

    private enum class ObjectState {
        KeyOrEnd,
        Colon,
        Value,
        CommaOrEnd,
    }

    /**
     * keys holds every key seen in this object, so a repeat throws even inside ignored objects.
     * currentKey carries the key from KeyOrEnd to Value.
     */
    private class ObjectFrame(val context: ObjectContext) : Frame {
        var state = ObjectState.KeyOrEnd
        var currentKey: String? = null
        val keys = HashSet<String>()
        /**
         * Becomes false after a comma, so a closing brace right after it, as in {"a":1,}, is
         * rejected.
         */
        var mayEnd = true

        fun targetFor(key: String): Target =
            when (context) {
                ObjectContext.Root -> Target.RootField(key)
                is ObjectContext.Input -> Target.InputField(context.index, key)
                ObjectContext.Ignored -> Target.Ignored
            }
    }

    private enum class ArrayState {
        ValueOrEnd,
        CommaOrEnd,
    }

    /**
     * nextIndex counts the elements started so far. mayEnd rejects a trailing comma, as in [1,].
     */
    private class ArrayFrame(val context: ArrayContext) : Frame {
        var state = ArrayState.ValueOrEnd
        var nextIndex = 0
        var mayEnd = true

        fun targetFor(index: Int): Target =
            when (context) {
                ArrayContext.Inputs -> Target.InputElement(index)
                ArrayContext.Ignored -> Target.Ignored
            }
    }

    private enum class ScalarType {
        String,
        Boolean,
        Number,
        Null,
    }

    /**
     * Projected values build up in the fields below while frames tracks the open containers; a
     * Parser is used for one parse only.
     */
    private class Parser(private val text: String) {
        private val lexer = Lexer(text)
        private val frames = mutableListOf<Frame>()
        private var rootStarted = false
        private var transactionId: DirectInviteRecoveryV3ProjectedField<String> =
            DirectInviteRecoveryV3ProjectedField.Missing
        private var isAccepted: DirectInviteRecoveryV3ProjectedField<Boolean> =
            DirectInviteRecoveryV3ProjectedField.Missing
        private var payload: DirectInviteRecoveryV3ProjectedField<String> =
            DirectInviteRecoveryV3ProjectedField.Missing
        /**
         * inputsSeen records that the root inputs key appeared, and inputsValid records that every
         * element so far was an object. Together they pick Missing, WrongType or Value at the end.
         */
        private var inputsSeen = false
        private var inputsValid = true
        private val inputs = mutableListOf<DirectInviteRecoveryV3ProjectedInput>()

        fun parseDocument(): DirectInviteRecoveryV3RawProjection {
            while (true) {
                if (frames.isEmpty()) {
                    if (!rootStarted) {
                        rootStarted = true
                        startValue(Target.Root, lexer.next())
                        // Guards that the root value opened a container frame.
                        if (frames.isEmpty()) invalid()
                        continue
                    }
                    // After the root closes, only whitespace may remain.
                    if (lexer.next() != Token.End) invalid()
                    val projectedInputs =
                        when {
                            !inputsSeen -> DirectInviteRecoveryV3ProjectedField.Missing
                            !inputsValid -> DirectInviteRecoveryV3ProjectedField.WrongType
                            else -> DirectInviteRecoveryV3ProjectedField.Value(inputs.toList())
                        }
                    return DirectInviteRecoveryV3RawProjection(
                        transactionId = transactionId,
                        isAccepted = isAccepted,
                        payload = payload,
                        inputs = projectedInputs,
                    )
                }
                // Each pass advances the innermost open container by one step.
                when (val frame = frames.last()) {
                    is ObjectFrame -> advanceObject(frame)
                    is ArrayFrame -> advanceArray(frame)
                }
            }
        }

        private fun advanceObject(frame: ObjectFrame) {
            when (frame.state) {
                ObjectState.KeyOrEnd ->
                    when (val token = lexer.next()) {
                        is Token.StringValue -> {
                            // The duplicate check happens before anything is recorded, so the
                            // whole parse fails with DuplicateKey.
                            if (!frame.keys.add(token.value)) throw DuplicateKeyException()
                            frame.currentKey = token.value
                            frame.state = ObjectState.Colon
                        }
                        Token.RightBrace -> {
                            if (!frame.mayEnd) invalid()
                            frames.removeAt(frames.lastIndex)
                        }
                        else -> invalid()
                    }
                ObjectState.Colon -> {
                    if (lexer.next() != Token.Colon) invalid()
                    frame.state = ObjectState.Value
                }
                ObjectState.Value -> {
                    // KeyOrEnd always sets currentKey before Value is reached; the elvis only
                    // guards that order.
                    val key = frame.currentKey ?: invalid()
                    // The state is set before startValue because the value may push a child frame.
                    // When the child pops, this frame resumes expecting a comma or a closing
                    // brace.
                    frame.state = ObjectState.CommaOrEnd
                    startValue(frame.targetFor(key), lexer.next())
                }
                ObjectState.CommaOrEnd ->
                    when (lexer.next()) {
                        Token.Comma -> {
                            frame.currentKey = null
                            frame.state = ObjectState.KeyOrEnd
                            frame.mayEnd = false
                        }
                        // Closing after a value is always allowed; mayEnd only matters right after
                        // a comma.
                        Token.RightBrace -> frames.removeAt(frames.lastIndex)
                        else -> invalid()
                    }
            }
        }

        private fun advanceArray(frame: ArrayFrame) {
            when (frame.state) {
                ArrayState.ValueOrEnd -> {
                    val token = lexer.next()
                    // The closing bracket is checked first, because an empty array has no element
                    // to route.
                    if (token == Token.RightBracket) {
                        if (!frame.mayEnd) invalid()
                        frames.removeAt(frames.lastIndex)
                        return
                    }
                    // As in objects, the state moves to CommaOrEnd before startValue might push a
                    // nested frame.
                    val target = frame.targetFor(frame.nextIndex)
                    frame.nextIndex += 1
                    frame.state = ArrayState.CommaOrEnd
                    startValue(target, token)
                }
                ArrayState.CommaOrEnd ->
                    when (lexer.next()) {
                        Token.Comma -> {
                            frame.state = ArrayState.ValueOrEnd
                            frame.mayEnd = false
                        }
                        Token.RightBracket -> frames.removeAt(frames.lastIndex)
                        else -> invalid()
                    }
            }
        }

        /**
         * Turns the token into a value at the target. Punctuation or End where a value is expected
         * is rejected, as in {"a":}.
         */
        private fun startValue(target: Target, token: Token) {
            when (token) {
                Token.LeftBrace -> startObject(target)
                Token.LeftBracket -> startArray(target)
                is Token.StringValue -> observeScalar(target, token.value, ScalarType.String)
                Token.True -> observeScalar(target, true, ScalarType.Boolean)
                Token.False -> observeScalar(target, false, ScalarType.Boolean)
                Token.Null -> observeScalar(target, null, ScalarType.Null)
                Token.Number -> observeScalar(target, null, ScalarType.Number)
                Token.End,
                Token.RightBrace,
                Token.RightBracket,
                Token.Colon,
                Token.Comma,
                -> invalid()
            }
        }

        /**
         * An object under a projected root key or input key marks that field WrongType, and its
         * contents are ignored.
         */
        private fun startObject(target: Target) {
            val context =
                when (target) {
                    Target.Root -> ObjectContext.Root
                    is Target.RootField -> {
                        markRootContainer(target.name, arrayContainer = false)
                        ObjectContext.Ignored
                    }
                    is Target.InputField -> {
                        markInputContainer(target)
                        ObjectContext.Ignored
                    }
                    Target.Ignored -> ObjectContext.Ignored
                    is Target.InputElement -> {
                        // An InputElement target only comes from the inputs array, which always
                        // sets inputsSeen first.
                        if (!inputsSeen) invalid()
                        inputs.add(DirectInviteRecoveryV3ProjectedInput())
                        // The frame uses inputs.lastIndex, not the element's position in the
                        // array. With [1, {}], the object is stored at inputs[0], and inputsValid
                        // is already false.
                        ObjectContext.Input(inputs.lastIndex)
                    }
                }
            frames.add(ObjectFrame(context))
        }

        private fun startArray(target: Target) {
            val context =
                when (target) {
                    // A root array is rejected, so only a root object can produce a projection.
                    Target.Root -> invalid()
                    is Target.RootField -> {
                        // An inputs array starts a fresh list; every other projected root key
                        // holding an array is marked WrongType.
                        if (target.name == "inputs") {
                            inputsSeen = true
                            inputsValid = true
                            inputs.clear()
                            ArrayContext.Inputs
                        } else {
                            markRootContainer(target.name, arrayContainer = true)
                            ArrayContext.Ignored
                        }
                    }
                    is Target.InputField -> {
                        markInputContainer(target)
                        ArrayContext.Ignored
                    }
                    is Target.InputElement -> {
                        // A nested array used as an input element makes the whole inputs field
                        // WrongType.
                        inputsValid = false
                        ArrayContext.Ignored
                    }
                    Target.Ignored -> ArrayContext.Ignored
                }
            frames.add(ArrayFrame(context))
        }

        /**
         * Numbers arrive with a null value because the lexer keeps no digits. stringField and
         * booleanField cast only when the type matches, so a null is never cast.
         */
        private fun observeScalar(target: Target, value: Any?, type: ScalarType) {
            when (target) {
                Target.Root -> invalid()
                is Target.RootField ->
                    when (target.name) {
                        "transaction_id" -> transactionId = stringField(value, type)
                        "is_accepted" -> isAccepted = booleanField(value, type)
                        "payload" -> payload = stringField(value, type)
                        "inputs" -> {
                            inputsSeen = true
                            inputsValid = false
                            inputs.clear()
                        }
                    }
                is Target.InputField ->
                    if (target.name == "previous_outpoint_address") {
                        // target.index is the inputs entry created when this input object opened.
                        inputs[target.index].previousOutpointAddress = stringField(value, type)
                    }
                is Target.InputElement -> inputsValid = false
                Target.Ignored -> Unit
            }
        }

        /**
         * Marks a projected root key whose value is a container. Because startArray handles an
         * inputs array itself, an inputs value reaches this method only as an object, with
         * arrayContainer false, which makes inputs WrongType.
         */
        private fun markRootContainer(name: String, arrayContainer: Boolean) {
            when (name) {
                "transaction_id" -> {
                    transactionId = DirectInviteRecoveryV3ProjectedField.WrongType
                }
                "is_accepted" -> {
                    isAccepted = DirectInviteRecoveryV3ProjectedField.WrongType
                }
                "payload" -> {
                    payload = DirectInviteRecoveryV3ProjectedField.WrongType
                }
                "inputs" -> {
                    inputsSeen = true
                    inputsValid = arrayContainer
                    inputs.clear()
                }
            }
        }

        /**
         * A container in previous_outpoint_address makes that input's field WrongType; other input
         * keys are ignored.
         */
        private fun markInputContainer(target: Target.InputField) {
            if (target.name == "previous_outpoint_address") {
                inputs[target.index].previousOutpointAddress = DirectInviteRecoveryV3ProjectedField.WrongType
            }
        }

        /**
         * "payload": "x" gives Value("x"), while "payload": 5 or "payload": null gives WrongType.
         */
        private fun stringField(
            value: Any?,
            type: ScalarType,
        ): DirectInviteRecoveryV3ProjectedField<String> =
            if (type == ScalarType.String) {
                DirectInviteRecoveryV3ProjectedField.Value(value as String)
            } else {
                DirectInviteRecoveryV3ProjectedField.WrongType
            }

        /**
         * Only true or false give a Value; a string, number or null gives WrongType.
         */
        private fun booleanField(
            value: Any?,
            type: ScalarType,
        ): DirectInviteRecoveryV3ProjectedField<Boolean> =
            if (type == ScalarType.Boolean) {
                DirectInviteRecoveryV3ProjectedField.Value(value as Boolean)
            } else {
                DirectInviteRecoveryV3ProjectedField.WrongType
            }

        private fun invalid(): Nothing = throw InvalidJsonException()
    }

    private val JSON_WHITESPACE = charArrayOf(' ', '\t', '\n', '\r')
}
