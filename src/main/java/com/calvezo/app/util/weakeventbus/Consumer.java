/*
 * One-argument callback; NULL is a shared instance that ignores its argument.
 */
package com.calvezo.app.util.weakeventbus;

public interface Consumer<T> {

    Consumer NULL = new Consumer() {
        @Override
        public void accept(Object object) {}
    };

    void accept(T element);
}
