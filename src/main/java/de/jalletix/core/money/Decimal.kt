package de.jalletix.core.money

import com.ionspin.kotlin.bignum.decimal.RoundingMode
import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * An exact decimal number: a signed [BigInteger] `unscaled` times 10^-[scale].
 *
 * It mirrors the parts of `java.math.BigDecimal` that are needed here (value
 * equality ignores scale, like `BigDecimal.compareTo`). Arbitrary precision comes
 * from bignum, not `Double`, so there is no rounding drift.
 *
 * Scale is always non-negative; construction rejects a negative scale.
 */
class Decimal private constructor(
    private val unscaled: BigInteger,
    private val scale: Int,
) : Comparable<Decimal> {

    init {
        // All scale arithmetic below relies on this; ofUnscaled with a negative scale fails here
        // with IllegalArgumentException.
        require(scale >= 0) { "negative scale" }
    }

    // --- arithmetic ----------------------------------------------------------

    operator fun plus(other: Decimal): Decimal {
        // Both sides are padded to the larger scale so the unscaled values line up: 1.5 + 0.25 ->
        // 150 + 25 at scale 2 = 1.75.
        val s = maxOf(scale, other.scale)
        return Decimal(rescaleUp(s) + other.rescaleUp(s), s)
    }

    operator fun minus(other: Decimal): Decimal {
        val s = maxOf(scale, other.scale)
        return Decimal(rescaleUp(s) - other.rescaleUp(s), s)
    }

    /**
     * Scales add and nothing is rounded: 1.5 * 0.25 = 15 * 25 at scale 3 = 0.375.
     */
    operator fun times(other: Decimal): Decimal =
        Decimal(unscaled * other.unscaled, scale + other.scale)

    operator fun unaryMinus(): Decimal = negate()

    /**
     * Exact division rounded to [scale] fractional digits.
     *
     * Computed as `(a * 10^(scale + b.scale)) / (b.unscaled * 10^a.scale)`
     * with [roundingMode] applied to the remainder. Will throw on division by zero.
     */
    fun divide(
        other: Decimal,
        scale: Int,
        roundingMode: RoundingMode = HALF_UP,
    ): Decimal {
        require(scale >= 0) { "scale must be >= 0" }
        if (other.unscaled.isZero()) throw ArithmeticException("Division by zero")
        // Example 1.00 / 3 at scale 2: 100 * 10^2 = 10000 over 3 * 10^2 = 300 gives 33 remainder
        // 100, below half, so 0.33.
        val numerator = unscaled * pow10(scale + other.scale)
        val denominator = other.unscaled * pow10(this.scale)
        return Decimal(divideRounded(numerator, denominator, roundingMode), scale)
    }

    /** Rounds (half-up by default) to [scale] fractional digits. */
    fun roundedTo(scale: Int, roundingMode: RoundingMode = HALF_UP): Decimal {
        require(scale >= 0) { "scale must be >= 0" }
        // Widening only pads zeros and never rounds: 1.5 to scale 2 is 1.50.
        if (scale >= this.scale) return Decimal(rescaleUp(scale), scale)
        val divisor = pow10(this.scale - scale)
        // 1.235 to scale 2: 1235 / 10 is 123 remainder 5, exactly half, so half-up gives 1.24.
        return Decimal(divideRounded(unscaled, divisor, roundingMode), scale)
    }

    fun abs(): Decimal = if (unscaled.signum() < 0) Decimal(unscaled.negate(), scale) else this

    fun negate(): Decimal = Decimal(unscaled.negate(), scale)

    /** Truncates toward zero to an integral value and returns it as a [Long]. */
    fun toLong(): Long {
        // Truncates toward zero, so -1.9 gives -1.
        val integral = if (scale == 0) unscaled else truncateDiv(unscaled, pow10(scale))
        // The range is checked here so longValue only ever receives a value that fits.
        if (integral > LONG_MAX || integral < LONG_MIN) {
            throw ArithmeticException("Decimal $this does not fit into a Long")
        }
        return integral.longValue(exactRequired = false)
    }

    /** The integral value as a [Long], failing on remainder or overflow. */
    fun toLongExact(): Long {
        // Trailing zeros are dropped first, so 12.00 converts to 12 while 12.5 throws.
        val stripped = stripTrailingZeros()
        if (stripped.scale != 0) throw ArithmeticException("Decimal $this has a fractional part")
        return stripped.toLong()
    }

    // --- inspection ----------------------------------------------------------

    val isZero: Boolean get() = unscaled.isZero()
    val isNegative: Boolean get() = unscaled.signum() < 0
    val isPositive: Boolean get() = unscaled.signum() > 0

    /** Number of digits after the decimal point in the exact representation. */
    fun scale(): Int = scale

    // --- comparison & equality ----------------------------------------------

    /** Value comparison, independent of scale (`1.0 == 1.00`). */
    override fun compareTo(other: Decimal): Int {
        val s = maxOf(scale, other.scale)
        return rescaleUp(s).compareTo(other.rescaleUp(s))
    }

    override fun equals(other: Any?): Boolean = other is Decimal && compareTo(other) == 0

    override fun hashCode(): Int {
        // Stripping makes equal values with different scales (1.0, 1.00) hash alike, as equals
        // requires.
        val stripped = stripTrailingZeros()
        return 31 * stripped.unscaled.toString().hashCode() + stripped.scale
    }

    // --- formatting ----------------------------------------------------------

    /** Plain decimal string with a `.` separator, no trailing-zero stripping (`0.30` stays `0.30`). */
    fun toPlainString(): String {
        val negative = unscaled.signum() < 0
        val digits = unscaled.abs().toString()
        val body = if (scale == 0) {
            digits
        } else {
            // Padding to scale + 1 digits keeps at least one integer digit: unscaled 5 at scale 2
            // becomes "005", then "0.05".
            val padded = digits.padStart(scale + 1, '0')
            val point = padded.length - scale
            padded.substring(0, point) + "." + padded.substring(point)
        }
        return if (negative) "-$body" else body
    }

    override fun toString(): String = toPlainString()

    // --- internals -----------------------------------------------------------

    /** Removes trailing decimal zeros without changing the value (`1.50` -> `1.5`). */
    private fun stripTrailingZeros(): Decimal {
        // Every zero maps to the same scale-0 value, whatever its scale.
        if (unscaled.isZero()) return ZERO
        var u = unscaled
        var s = scale
        while (s > 0) {
            val qr = u.divideAndRemainder(BigInteger.TEN)
            if (!qr.second.isZero()) break
            u = qr.first
            s--
        }
        return Decimal(u, s)
    }

    /** Returns the unscaled value re-expressed at [targetScale] (which must be >= [scale]). */
    private fun rescaleUp(targetScale: Int): BigInteger =
        if (targetScale == scale) unscaled else unscaled * pow10(targetScale - scale)

    companion object {
        // A tie rounds away from zero: -2.5 becomes -3, not -2.
        val HALF_UP: RoundingMode = RoundingMode.ROUND_HALF_AWAY_FROM_ZERO

        val ZERO = Decimal(BigInteger.ZERO, 0)
        val ONE = Decimal(BigInteger.ONE, 0)
        val HUNDRED = fromInt(100)

        private val POW10_CACHE: Array<BigInteger> =
            Array(40) { BigInteger.TEN.pow(it) }

        // Exponents 0 to 39 come from the cache; larger ones are computed on each call.
        private fun pow10(n: Int): BigInteger =
            if (n < POW10_CACHE.size) POW10_CACHE[n] else BigInteger.TEN.pow(n)

        private val TWO_BI = BigInteger.fromInt(2)
        private val LONG_MAX = BigInteger.fromLong(Long.MAX_VALUE)
        private val LONG_MIN = BigInteger.fromLong(Long.MIN_VALUE)

        /** Truncating division toward zero (like Java `BigInteger.divide`). */
        private fun truncateDiv(a: BigInteger, b: BigInteger): BigInteger {
            val negative = (a.signum() < 0) != (b.signum() < 0)
            val q = a.abs().divideAndRemainder(b.abs()).first
            return if (negative) q.negate() else q
        }

        /** Exact division of [a] by [b], then [roundingMode] applied to the remainder. */
        private fun divideRounded(a: BigInteger, b: BigInteger, roundingMode: RoundingMode): BigInteger {
            // The sign comes from the operands and rounding works on magnitudes, so the direction
            // modes below test negative explicitly.
            val negative = (a.signum() < 0) != (b.signum() < 0) && !a.isZero()
            val absB = b.abs()
            val (q, r) = a.abs().divideAndRemainder(absB)
            if (r.isZero()) return if (negative) q.negate() else q
            // Doubling the remainder compares it with half the divisor in whole numbers: remainder
            // 5 of divisor 10 gives 10, an exact tie.
            val twice = r * TWO_BI
            val cmp = twice.compareTo(absB) // >0 => above half, == => exactly half, <0 => below half
            val roundUp = when (roundingMode) {
                RoundingMode.ROUND_HALF_AWAY_FROM_ZERO -> cmp >= 0
                RoundingMode.ROUND_HALF_TOWARDS_ZERO -> cmp > 0
                RoundingMode.ROUND_HALF_TO_EVEN ->
                    cmp > 0 || (cmp == 0 && !q.divideAndRemainder(TWO_BI).second.isZero())
                RoundingMode.ROUND_HALF_TO_ODD ->
                    cmp > 0 || (cmp == 0 && q.divideAndRemainder(TWO_BI).second.isZero())
                RoundingMode.ROUND_HALF_CEILING -> cmp > 0 || (cmp == 0 && !negative)
                RoundingMode.ROUND_HALF_FLOOR -> cmp > 0 || (cmp == 0 && negative)
                RoundingMode.AWAY_FROM_ZERO -> true
                RoundingMode.TOWARDS_ZERO -> false
                RoundingMode.CEILING -> !negative
                RoundingMode.FLOOR -> negative
                RoundingMode.NONE -> throw ArithmeticException("Rounding necessary but RoundingMode.NONE given")
            }
            val magnitude = if (roundUp) q + BigInteger.ONE else q
            return if (negative) magnitude.negate() else magnitude
        }

        fun fromInt(value: Int): Decimal = Decimal(BigInteger.fromInt(value), 0)

        fun fromLong(value: Long): Decimal = Decimal(BigInteger.fromLong(value), 0)

        fun ofUnscaled(unscaled: Long, scale: Int): Decimal =
            Decimal(BigInteger.fromLong(unscaled), scale)

        // --- parsing the canonical / invariant form ----------------------------

        private val PLAIN = Regex("""^([+-])?(\d+)(?:\.(\d+))?(?:[eE]([+-]?\d{1,4}))?$""")

        /**
         * Parses the canonical plain/invariant form: optional sign, digits, optional
         * fraction, optional exponent — with a **`.`** decimal separator (`1250.00`,
         * `-0.15`, `1.5E+2`). This is the form produced by [toPlainString]/serialization.
         *
         * @throws NumberFormatException if [value] is not in this form.
         */
        fun parsePlain(value: String): Decimal {
            val match = PLAIN.matchEntire(value.trim())
                ?: throw NumberFormatException("Not a plain decimal: '$value'")
            val sign = match.groupValues[1]
            val intPart = match.groupValues[2]
            val fracPart = match.groupValues[3]
            // The regex allows at most four exponent digits, so toInt cannot overflow.
            val exponent = match.groupValues[4].let { if (it.isEmpty()) 0 else it.toInt() }

            var unscaled = BigInteger.parseString(intPart + fracPart)
            // A negative scale is folded into the unscaled value: "1.5E+2" gives 15 at scale -1,
            // stored as 150 at scale 0.
            var scale = fracPart.length - exponent
            if (scale < 0) {
                unscaled *= pow10(-scale)
                scale = 0
            }
            if (sign == "-") unscaled = unscaled.negate()
            // Trailing zeros are stripped, so "1250.00" parses to 1250 at scale 0; the value is
            // equal but the scale is not kept.
            return Decimal(unscaled, scale).stripTrailingZeros()
        }

        fun parse(value: String): Decimal = parsePlain(value)

        // --- parsing the German / lenient forms --------------------------------

        private val GERMAN = Regex("""^([+-])?(\d+|\d{1,3}(?:\.\d{3})+)(?:,(\d+))?$""")
        // Only one or two fraction digits are accepted, so "1.2345" matches neither form and
        // throws.
        private val LENIENT_DOT_DECIMAL = Regex("""^([+-])?(\d+)\.(\d{1,2})$""")

        // The currency symbol is removed after the spaces, so "12,50 €" becomes "12,50"; a leading
        // symbol stays and the number then fails to parse.
        private fun normalizeInput(value: String): String =
            value.trim()
                .replace(" ", "")   // normal space
                .replace(" ", "")   // no-break space
                .replace(" ", "")   // narrow no-break space
                .replace('−', '-')      // typographic minus
                .removeSuffix("€") // trailing currency symbol

        /**
         * Parses a German-formatted number: `.` is a thousands separator and `,` the
         * decimal separator. `1.250,00` -> 1250.00, `0,15` -> 0.15, `1250` -> 1250.
         */
        fun parseGerman(value: String): Decimal {
            val v = normalizeInput(value)
            require(v.isNotEmpty()) { "Empty decimal string" }

            val match = GERMAN.matchEntire(v)
                ?: throw NumberFormatException("Not a German decimal: '$value'")
            val sign = match.groupValues[1]
            // Group dots are dropped only after the regex has checked the three-digit groups:
            // "1.250,00" becomes "1250.00".
            val intPart = match.groupValues[2].replace(".", "")
            val fracPart = match.groupValues[3]
            val plain = buildString {
                if (sign == "-") append('-')
                append(intPart)
                if (fracPart.isNotEmpty()) append('.').append(fracPart)
            }
            return parsePlain(plain)
        }

        /**
         * Lenient parser: tries the German form first (`.` thousands separator,
         * `,` decimal separator), otherwise accepts a number with a `.` decimal
         * separator and one or two fraction digits.
         */
        fun parseLenient(value: String): Decimal {
            val v = normalizeInput(value)
            require(v.isNotEmpty()) { "Empty decimal string" }

            // The German form wins on overlap: "1.250" is 1250, while "1.25" fails the group rule
            // and falls through to 1.25.
            if (GERMAN.matches(v)) return parseGerman(v)
            val match = LENIENT_DOT_DECIMAL.matchEntire(v)
                ?: throw NumberFormatException("Not a decimal: '$value'")
            return parsePlain(match.value)
        }
    }
}
