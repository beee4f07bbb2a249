package i1

/**
 * Yields the ranges between successive matches found by findNextMatch. An empty input gives one
 * empty range.
 */
class b_2(
    input: String,
    val startIndex: Int,
    val limit: Int,
    findNextMatch: g
) : Sequence<IntRange> {
    val input: CharSequence = input
    val findNextMatch = findNextMatch as (CharSequence, Int) -> Pair<Int, Int>?

    public override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {
        var nextItem: IntRange? = null
        var counter = 0
        // -1 means not yet computed, 0 means finished, and 1 means nextItem is ready.
        var state = -1

        // index of the next character to start searching after the delimiter
        var nextSearchIndex = startIndex.coerceIn(0, input.length)

        // start index of the current range
        var currentStart = nextSearchIndex

        private fun computeNext() {
            if (nextSearchIndex < 0) {
                state = 0
                nextItem = null
            } else {
                // With a positive limit, the rest of the input becomes one range on the limit-th
                // call. For example, "a,b,c" with limit 2 gives 0..0 and then 2..4.
                if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                    nextItem = IntRange(currentStart, input.lastIndex)
                    nextSearchIndex = -1
                } else {
                    // With no further match, the remainder from currentStart is the final range,
                    // and nextSearchIndex = -1 ends the sequence.
                    val (index, length) = findNextMatch(input, nextSearchIndex) ?: run {
                        nextItem = IntRange(currentStart, input.lastIndex)
                        nextSearchIndex = -1
                        state = 1
                        return
                    }

                    nextItem = if (index <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(currentStart, index - 1)
                    currentStart = index + length
                    // Skip a scenario when the search encounters an empty match
                    // in order not to bring the same input on subsequent step.
                    nextSearchIndex = currentStart + if (length == 0) 1 else 0
                }
                state = 1
            }
        }

        override fun hasNext(): Boolean {
            if (state == -1)
                computeNext()
            return state == 1
        }

        override fun next(): IntRange {
            if (state == -1)
                computeNext()
            if (state == 0)
                throw NoSuchElementException()
            val result = nextItem as IntRange
            // Clean next to avoid keeping reference on yielded instance
            nextItem = null
            state = -1
            return result
        }
    }
}
