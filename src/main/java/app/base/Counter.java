/*
 * Declares a contract for a value that can be read as an int and reset.
 */
package app.base;

public interface Counter {

    int count();
    void reset();
}
