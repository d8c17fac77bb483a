// Stand-in for the uni-app host's toString(radix) extension that UTS code calls on any value: on
// text it gives the plain text.
package io.dcloud.uts

@Suppress("UNUSED_PARAMETER")
fun CharSequence.toString(radix: Int): String = toString()
