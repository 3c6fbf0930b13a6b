/*
 * Single-method function that computes an output of type O from an input of type T.
 */
package com.torrotro.xltest.domain;

public interface Computable<T, O> {

    public O compute(T input);
}
