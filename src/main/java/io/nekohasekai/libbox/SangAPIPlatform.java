/*
 * Declares one callback taking an int file descriptor, returning a boolean.
 */
package io.nekohasekai.libbox;

public interface SangAPIPlatform {

    boolean protect(int fd);

}
