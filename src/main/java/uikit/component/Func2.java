/*
 * A callback that takes two values and returns nothing.
 */
package uikit.component;

public interface Func2<A, B> {
    void call(A a, B b);
}
