/*
 * A callback that takes one value and returns nothing.
 */
package uikit.component;

public interface Func1<T> {
    void call(T t);
}
