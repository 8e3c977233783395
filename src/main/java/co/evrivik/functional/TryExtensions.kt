/*
 * Turns a tuple of one to eight Try results into one Try holding a tuple of their values. Each
 * arity lists its elements with toList, passes them to Try.all and, on success, casts the values
 * back by position, because Try.all works on an untyped list. On failure the first Error in
 * element order is returned.
 */
package co.evrivik.functional

fun <T0> Tuple1<Try<T0>>.tryAll(): Try<Tuple1<T0>> {
    // The unchecked casts rely on toList giving the elements in order from _0, as Tuple1.toList
    // does, and on Try.all keeping that order.
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple1(results.value[0] as T0))
        is Try.Error -> results
    }
}

fun <T0, T1> Tuple2<Try<T0>, Try<T1>>.tryAll(): Try<Tuple2<T0, T1>> {
    // tuple(Value(1), Value("a")) gives Value(Tuple2(1, "a")), while tuple(Value(1), Error(e))
    // gives Error(e). The Error can be returned directly since, as a Try<Nothing>, it fits any
    // result type.
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple2(results.value[0] as T0, results.value[1] as T1))
        is Try.Error -> results
    }
}

fun <T0, T1, T2> Tuple3<Try<T0>, Try<T1>, Try<T2>>.tryAll(): Try<Tuple3<T0, T1, T2>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple3(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2))
        is Try.Error -> results
    }
}

/**
 * Each index read from results.value matches the tuple slot it is cast to and stored in, so
 * reordering any of them mixes up the types.
 */
fun <T0, T1, T2, T3> Tuple4<Try<T0>, Try<T1>, Try<T2>, Try<T3>>.tryAll(): Try<Tuple4<T0, T1, T2, T3>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple4(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2, results.value[3] as T3))
        is Try.Error -> results
    }
}

fun <T0, T1, T2, T3, T4> Tuple5<Try<T0>, Try<T1>, Try<T2>, Try<T3>, Try<T4>>.tryAll(): Try<Tuple5<T0, T1, T2, T3, T4>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple5(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2, results.value[3] as T3, results.value[4] as T4))
        is Try.Error -> results
    }
}

fun <T0, T1, T2, T3, T4, T5> Tuple6<Try<T0>, Try<T1>, Try<T2>, Try<T3>, Try<T4>, Try<T5>>.tryAll(): Try<Tuple6<T0, T1, T2, T3, T4, T5>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple6(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2, results.value[3] as T3, results.value[4] as T4, results.value[5] as T5))
        is Try.Error -> results
    }
}

fun <T0, T1, T2, T3, T4, T5, T6> Tuple7<Try<T0>, Try<T1>, Try<T2>, Try<T3>, Try<T4>, Try<T5>, Try<T6>>.tryAll(): Try<Tuple7<T0, T1, T2, T3, T4, T5, T6>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple7(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2, results.value[3] as T3, results.value[4] as T4, results.value[5] as T5, results.value[6] as T6))
        is Try.Error -> results
    }
}

/**
 * When several elements fail, only the Error at the lowest position is kept: errors at slots 2 and
 * 5 give the one from slot 2.
 */
fun <T0, T1, T2, T3, T4, T5, T6, T7> Tuple8<Try<T0>, Try<T1>, Try<T2>, Try<T3>, Try<T4>, Try<T5>, Try<T6>, Try<T7>>.tryAll(): Try<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> {
    return when (val results = Try.all(toList() as List<Try<Any?>>)) {
        is Try.Value -> Try.Value(Tuple8(results.value[0] as T0, results.value[1] as T1, results.value[2] as T2, results.value[3] as T3, results.value[4] as T4, results.value[5] as T5, results.value[6] as T6, results.value[7] as T7))
        is Try.Error -> results
    }
}
