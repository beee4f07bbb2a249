/*
 * Creates handlers for any Collection type. The element type is resolved from the Collection
 * supertype, its handler is looked up in the context, and a supplier from the constructor provider
 * creates the collection on each read. Reading adds elements in input order; writing follows the
 * collection's iterator order.
 */
package l0;

import i0.j_2;
import i0.x_2;
import i0.y_2;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Iterator;

public final class b_2 implements y_2 {

    public final k0.e_2 b;

    public b_2(k0.e_2 constructorProvider) {
        this.b = constructorProvider;
    }

    @Override
    public final <T> x_2<T> a(j_2 jsonContext, o0.a_2<T> typeToken) {
        Type type = typeToken.b;
        Class<? super T> cls = typeToken.a;
        // Types not assignable to Collection yield null.
        if (!Collection.class.isAssignableFrom(cls)) {
            return null;
        }
        Type supertype = k0.a_2.f(type, cls, Collection.class);
        // A wildcard such as ? extends Number is replaced by its first upper bound before the type
        // arguments are read.
        if (supertype instanceof WildcardType) {
            supertype = ((WildcardType) supertype).getUpperBounds()[0];
        }
        if (supertype instanceof ParameterizedType) {
            type = ((ParameterizedType) supertype).getActualTypeArguments()[0];
        } else {
            // Unparameterized collections fall back to Object, so List<String> gets String
            // elements but a raw ArrayList gets Object.
            type = Object.class;
        }
        x_2 handlerFor = jsonContext.d(new o0.a_2<>(type));
        k0.q_2 objectSupplier = this.b.a(typeToken);
        return new a_2(jsonContext, type, handlerFor, objectSupplier);
    }

    public static final class a_2<E> extends x_2 {

        public final n a;

        public final k0.q_2<? extends Collection<E>> b;

        public a_2(j_2 jsonContext, Type type, x_2<E> typeHandler, k0.q_2<? extends Collection<E>> objectSupplier) {
            this.a = new n<>(jsonContext, typeHandler, type);
            this.b = objectSupplier;
        }

        @Override
        public final Object a(p0.a_2 jsonInput) throws IOException {
            // When N() reports 9, the value is consumed with J() and null is returned without
            // calling the supplier.
            if (jsonInput.N() == 9) {
                jsonInput.J();
                return null;
            }
            // A fresh collection comes from the supplier on each call, so separate reads never
            // share a result.
            Collection<E> construct = this.b.s();
            jsonInput.f();
            while (jsonInput.A()) {
                construct.add((E) this.a.a(jsonInput));
            }
            jsonInput.w();
            return construct;
        }

        @Override
        public final void b(p0.b_2 jsonOutput, Object obj) throws IOException {
            Collection collection = (Collection) obj;
            // A null collection is written with A() alone and no elements.
            if (collection == null) {
                jsonOutput.A();
                return;
            }
            jsonOutput.m();
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                this.a.b(jsonOutput, it.next());
            }
            jsonOutput.w();
        }
    }
}
