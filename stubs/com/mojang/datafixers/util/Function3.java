// Stand-in for DataFixerUpper (not served): only what BradaTix calls, written from its callers.
package com.mojang.datafixers.util;

/** A function of 3 arguments, as taken by record codec builders. */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
