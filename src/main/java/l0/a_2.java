/*
 * Converts Java arrays, generic arrays included, to and from a sequence of element values, passing
 * each element to an element handler wrapped in n. The static factory c builds one only for array
 * types and looks up the component type's handler in the context.
 */
package l0;

import i0.j_2;
import i0.x_2;
import i0.y_2;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public final class a_2<E> extends x_2<Object> {

    public static final y_2 c = new y_2() {
        @Override
        public final <T> x_2<T> a(j_2 jsonContext, o0.a_2<T> typeToken) {
            Type type = typeToken.b;
            boolean isGenericArray = type instanceof GenericArrayType;
            // Anything that is neither a GenericArrayType nor an array Class yields null.
            if (!isGenericArray && (!(type instanceof Class) || !((Class) type).isArray())) {
                return null;
            }
            // For String[] the component is String; for a generic array such as T[] it is the
            // generic component type.
            Type genericComponentType = isGenericArray ? ((GenericArrayType) type).getGenericComponentType() : ((Class) type).getComponentType();
            return new a_2(jsonContext, jsonContext.d(new o0.a_2<>(genericComponentType)), k0.a_2.e(genericComponentType));
        }
    };

    public final n b;

    public final Class<E> a;

    public a_2(j_2 jsonContext, x_2<E> typeHandler, Class<E> cls) {
        this.b = new n<>(jsonContext, typeHandler, cls);
        this.a = cls;
    }

    @Override
    public final void b(p0.b_2 jsonOutput, Object obj) throws IOException {
        if (obj == null) {
            jsonOutput.A();
            return;
        }
        jsonOutput.m();
        int length = Array.getLength(obj);
        // Array.get boxes primitive elements, so an int[] reaches the element handler as Integer
        // values.
        for (int i = 0; i < length; i++) {
            this.b.b(jsonOutput, Array.get(obj, i));
        }
        jsonOutput.w();
    }

    @Override
    public final Object a(p0.a_2 jsonInput) throws IOException {
        // 9 is the null token
        if (jsonInput.N() == 9) {
            jsonInput.J();
            return null;
        }
        // Elements are gathered in an ArrayList first because the count is known only after the
        // loop ends.
        ArrayList arrayList = new ArrayList();
        jsonInput.f();
        while (jsonInput.A()) {
            arrayList.add(this.b.a(jsonInput));
        }
        jsonInput.w();
        int size = arrayList.size();
        // Array.newInstance uses the raw component class, and Array.set unboxes values back into
        // primitive arrays; empty input gives a zero-length array.
        Object newInstance = Array.newInstance(this.a, size);
        for (int i = 0; i < size; i++) {
            Array.set(newInstance, i, arrayList.get(i));
        }
        return newInstance;
    }
}
