// Stand-in for the platform: the maker's bootstrap library, a function of three arguments.
package com.talsatra.bootstrap.utils;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
  R apply(A a, B b, C c);
}
