package com.fenvitix.tools.apkchannel.v2;

/**
 * Stand-in for the international SDK's pair (outside SDK, not rebuilt).
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
