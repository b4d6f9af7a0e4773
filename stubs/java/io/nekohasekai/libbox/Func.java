// Stand-in for the engine library (see README): a callback without arguments.
package io.nekohasekai.libbox;

public interface Func {
    void invoke() throws Exception;
}
