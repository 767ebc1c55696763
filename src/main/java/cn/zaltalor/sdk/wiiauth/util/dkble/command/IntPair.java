/*
 * Plain pair of public ints; the two-argument constructor takes second before first.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

public class IntPair {

    public IntPair() {
    }

    public IntPair(int second, int first) {
        this.first = first;
        this.second = second;
    }

    public int first;
    public int second;
}
