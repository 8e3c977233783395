package co.evrivik.functional

/**
 * tryAll reads toList results by position, so elements must be listed in slot order _0, _1 and
 * onwards.
 */
interface Tuple {
    fun toArray(): Array<Any?>
    fun toList(): List<Any?>
}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0> Tuple1<T0?>.all(): Tuple1<T0>? =
        if (_0 != null) Tuple1(_0)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0> tuple(_0: T0): Tuple1<T0> = Tuple1(_0)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0> Tuple1<List<T0>>.zip(): List<Tuple1<T0>> = ArrayList<Tuple1<T0>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
fun <T0> List<Tuple1<T0>>.unzip(): Tuple1<List<T0>> = tuple(ArrayList<T0>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1> Tuple2<T0?, T1?>.all(): Tuple2<T0, T1>? =
        if (_0 != null && _1 != null) Tuple2(_0, _1)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1> tuple(_0: T0, _1: T1): Tuple2<T0, T1> = Tuple2(_0, _1)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1> Tuple2<List<T0>, List<T1>>.zip(): List<Tuple2<T0, T1>> = ArrayList<Tuple2<T0,T1>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_2")
fun <T0, T1> List<Tuple2<T0, T1>>.unzip(): Tuple2<List<T0>, List<T1>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2> Tuple3<T0?, T1?, T2?>.all(): Tuple3<T0, T1, T2>? =
        if (_0 != null && _1 != null && _2 != null) Tuple3(_0, _1, _2)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2> tuple(_0: T0, _1: T1, _2: T2): Tuple3<T0, T1, T2> = Tuple3(_0, _1, _2)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2> Tuple3<List<T0>, List<T1>, List<T2>>.zip(): List<Tuple3<T0, T1, T2>> = ArrayList<Tuple3<T0,T1,T2>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_3")
fun <T0, T1, T2> List<Tuple3<T0, T1, T2>>.unzip(): Tuple3<List<T0>, List<T1>, List<T2>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2, T3> Tuple4<T0?, T1?, T2?, T3?>.all(): Tuple4<T0, T1, T2, T3>? =
        if (_0 != null && _1 != null && _2 != null && _3 != null) Tuple4(_0, _1, _2, _3)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2, T3> tuple(_0: T0, _1: T1, _2: T2, _3: T3): Tuple4<T0, T1, T2, T3> = Tuple4(_0, _1, _2, _3)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2, T3> Tuple4<List<T0>, List<T1>, List<T2>, List<T3>>.zip(): List<Tuple4<T0, T1, T2, T3>> = ArrayList<Tuple4<T0,T1,T2,T3>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i], _3[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_4")
fun <T0, T1, T2, T3> List<Tuple4<T0, T1, T2, T3>>.unzip(): Tuple4<List<T0>, List<T1>, List<T2>, List<T3>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size), ArrayList<T3>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2); lists._3.add(item._3)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2, T3, T4> Tuple5<T0?, T1?, T2?, T3?, T4?>.all(): Tuple5<T0, T1, T2, T3, T4>? =
        if (_0 != null && _1 != null && _2 != null && _3 != null && _4 != null) Tuple5(_0, _1, _2, _3, _4)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2, T3, T4> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4): Tuple5<T0, T1, T2, T3, T4> = Tuple5(_0, _1, _2, _3, _4)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2, T3, T4> Tuple5<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>>.zip(): List<Tuple5<T0, T1, T2, T3, T4>> = ArrayList<Tuple5<T0,T1,T2,T3,T4>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i], _3[i], _4[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_5")
fun <T0, T1, T2, T3, T4> List<Tuple5<T0, T1, T2, T3, T4>>.unzip(): Tuple5<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size), ArrayList<T3>(size), ArrayList<T4>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2); lists._3.add(item._3); lists._4.add(item._4)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2, T3, T4, T5> Tuple6<T0?, T1?, T2?, T3?, T4?, T5?>.all(): Tuple6<T0, T1, T2, T3, T4, T5>? =
        if (_0 != null && _1 != null && _2 != null && _3 != null && _4 != null && _5 != null) Tuple6(_0, _1, _2, _3, _4, _5)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2, T3, T4, T5> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5): Tuple6<T0, T1, T2, T3, T4, T5> = Tuple6(_0, _1, _2, _3, _4, _5)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2, T3, T4, T5> Tuple6<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>>.zip(): List<Tuple6<T0, T1, T2, T3, T4, T5>> = ArrayList<Tuple6<T0,T1,T2,T3,T4,T5>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i], _3[i], _4[i], _5[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_6")
fun <T0, T1, T2, T3, T4, T5> List<Tuple6<T0, T1, T2, T3, T4, T5>>.unzip(): Tuple6<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size), ArrayList<T3>(size), ArrayList<T4>(size), ArrayList<T5>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2); lists._3.add(item._3); lists._4.add(item._4); lists._5.add(item._5)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2, T3, T4, T5, T6> Tuple7<T0?, T1?, T2?, T3?, T4?, T5?, T6?>.all(): Tuple7<T0, T1, T2, T3, T4, T5, T6>? =
        if (_0 != null && _1 != null && _2 != null && _3 != null && _4 != null && _5 != null && _6 != null) Tuple7(_0, _1, _2, _3, _4, _5, _6)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2, T3, T4, T5, T6> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5, _6: T6): Tuple7<T0, T1, T2, T3, T4, T5, T6> = Tuple7(_0, _1, _2, _3, _4, _5, _6)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2, T3, T4, T5, T6> Tuple7<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>, List<T6>>.zip(): List<Tuple7<T0, T1, T2, T3, T4, T5, T6>> = ArrayList<Tuple7<T0,T1,T2,T3,T4,T5,T6>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i], _3[i], _4[i], _5[i], _6[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_7")
fun <T0, T1, T2, T3, T4, T5, T6> List<Tuple7<T0, T1, T2, T3, T4, T5, T6>>.unzip(): Tuple7<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>, List<T6>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size), ArrayList<T3>(size), ArrayList<T4>(size), ArrayList<T5>(size), ArrayList<T6>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2); lists._3.add(item._3); lists._4.add(item._4); lists._5.add(item._5); lists._6.add(item._6)}}

/**
 * Collapse the provided tuple, if possible, into a just tuple, otherwise nothing.
 */
fun <T0, T1, T2, T3, T4, T5, T6, T7> Tuple8<T0?, T1?, T2?, T3?, T4?, T5?, T6?, T7?>.all(): Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>? =
        if (_0 != null && _1 != null && _2 != null && _3 != null && _4 != null && _5 != null && _6 != null && _7 != null) Tuple8(_0, _1, _2, _3, _4, _5, _6, _7)
        else null

/**
 * [tuple] is a simple way to construct [Tuple] instances in Kotlin, tuple(1), tuple(1, 2). etc
 */
fun <T0, T1, T2, T3, T4, T5, T6, T7> tuple(_0: T0, _1: T1, _2: T2, _3: T3, _4: T4, _5: T5, _6: T6, _7: T7): Tuple8<T0, T1, T2, T3, T4, T5, T6, T7> = Tuple8(_0, _1, _2, _3, _4, _5, _6, _7)

/**
 * Zip together this tuple of lists into a single list of tuples.
 *
 * For example, ([1, 2, 3], ["A", "B", "C"]).zip == tuple(1, "A") to tuple(2, "B") to tuple(3, "C").
 */
fun <T0, T1, T2, T3, T4, T5, T6, T7> Tuple8<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>, List<T6>, List<T7>>.zip(): List<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> = ArrayList<Tuple8<T0,T1,T2,T3,T4,T5,T6,T7>>(_0.size).apply{for (i in _0.indices) add(tuple(_0[i], _1[i], _2[i], _3[i], _4[i], _5[i], _6[i], _7[i]))}

/**
 * Unzip the given list of tuples into a single tuple of lists
 *
 * For example, [tuple(1, "A"), tuple(2, "B"), tuple(3, "C")].unzip == tuple([1, 2, 3], ["A", "B", "C"]).
 */
@JvmName("unzip_8")
fun <T0, T1, T2, T3, T4, T5, T6, T7> List<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>>.unzip(): Tuple8<List<T0>, List<T1>, List<T2>, List<T3>, List<T4>, List<T5>, List<T6>, List<T7>> = tuple(ArrayList<T0>(size), ArrayList<T1>(size), ArrayList<T2>(size), ArrayList<T3>(size), ArrayList<T4>(size), ArrayList<T5>(size), ArrayList<T6>(size), ArrayList<T7>(size)).also{lists -> for (i in indices) {val item = this[i]; lists._0.add(item._0); lists._1.add(item._1); lists._2.add(item._2); lists._3.add(item._3); lists._4.add(item._4); lists._5.add(item._5); lists._6.add(item._6); lists._7.add(item._7)}}
