/*
 * Builds a dynamic proxy for one or more interfaces that forwards calls to a weakly held target,
 * so the proxy does not keep the target alive. Once the target is collected, each further
 * interface call hands the proxy to the onDie consumer instead of forwarding.
 */
package com.calvezo.app.util.weakeventbus;

import android.util.Log;

import com.google.common.collect.ObjectArrays;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WeakProxy {

    private static class WeakHandler<T> implements InvocationHandler {

        private final WeakReference<T> mWeakReference;
        private final Consumer<T> mOnDie;
        private final Class<T> mClazz;

        @SuppressWarnings("WeakerAccess")
        WeakHandler(T value, Consumer<T> onDie, Class<T> clazz) {
            mWeakReference = new WeakReference<T>(value);
            mOnDie = onDie;
            mClazz = clazz;
        }

        @SuppressWarnings("WeakerAccess")
        WeakHandler(T value, Class<T> clazz) {
            this(value, Consumer.NULL, clazz);
        }

        @Override
        public Object invoke(Object object, Method method, Object[] objects) throws Throwable {
            if (Object.class.equals(method.getDeclaringClass())) {
                // Object methods such as equals, hashCode and toString run on the handler, so they
                // keep working after the target is gone.
                return method.invoke(this, objects);
            }

            T t = mWeakReference.get();
            if (t != null) {
                Log.d("WEAK alive", t.toString());
                // The target's return value is dropped; every interface call returns null.
                method.invoke(t, objects);
            } else {
                Log.d("WEAK dead", object.toString());
                // Passes the proxy, cast to the first interface, so the consumer can unregister
                // it.
                mOnDie.accept(mClazz.cast(object));
            }
            return null;
        }
    }

    public static <T> T create(final T instance, Consumer<T> consumer, Class<T> class1) {
        return create(instance, consumer, class1, new Class[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(final T instance, Consumer<T> consumer, Class<T> class1, Class... classes) {
        // class1 goes first in the interface list, followed by any extra interfaces.
        Class<T>[] classList = (Class<T>[]) ObjectArrays.concat(class1, classes);
        Object ret = Proxy.newProxyInstance(class1.getClassLoader(), classList, new WeakHandler<T>(instance, consumer, class1));
        return class1.cast(ret);
    }

}
