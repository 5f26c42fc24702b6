package com.squareup.a;

/**
 * Stand-in for a shrunk library name that no served package has: the app's shared event bus, of
 * which MivorioApplication only keeps the one instance.
 */
public class a {
    public static final a a = new a();
}
