package com.vellenix.android

class LiveActivity {
    object StringTrimmer : (String) -> String {
        override fun invoke(raw: String): String { return raw.trim() }
    }

    /**
     * Lower priority sorts first.
     */
    class ByFirstKeyComparator : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            return compareValues(a.priority, b.priority)
        }
    }

    /**
     * Ties left by src are broken by qualityLabel.
     */
    class ThenBySecondKeyComparator(private val src: Comparator<ChannelVariant>) : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            return src.compare(a, b).takeIf { it != 0 } ?: compareValues(a.qualityLabel, b.qualityLabel)
        }
    }

    /**
     * Ties left by src are broken by channel name; chaining all three sorts by priority, then
     * label, then name.
     */
    class ThenByNestedKeyComparator(private val src: Comparator<ChannelVariant>) : Comparator<ChannelVariant> {
        override fun compare(a: ChannelVariant, b: ChannelVariant): Int {
            val before = src.compare(a, b)
            return if (before != 0) before else compareValues(a.channel.name, b.channel.name)
        }
    }
}
