/*
 * Picks a handler for a class annotated with j0.a_2: the annotation's value class is instantiated
 * through the constructor provider and turned into an x_2 according to what it implements. The
 * static b can also be called directly with any annotation instance.
 */
package l0;

import i0.j_2;
import i0.t_2;
import i0.w_2;
import i0.x_2;
import i0.y_2;

public final class d_2 implements y_2 {

    public final k0.e_2 b;

    public d_2(k0.e_2 constructorProvider) {
        this.b = constructorProvider;
    }

    public static x_2 b(k0.e_2 constructorProvider, j_2 jsonContext, o0.a_2 typeToken, j0.a_2 bindAdapter) {
        x_2 typeHandler;
        Class value = bindAdapter.value();
        Object construct = constructorProvider.a(new o0.a_2<>(value)).s();
        // Check order matters: an object that is both an x_2 and a y_2 is used directly as the
        // handler.
        if (construct instanceof x_2) {
            typeHandler = (x_2) construct;
        } else if (construct instanceof y_2) {
            // This factory may return null, in which case null is returned without the nullSafe
            // wrapping.
            typeHandler = ((y_2) construct).a(jsonContext, typeToken);
        } else {
            boolean isSerializer = construct instanceof t_2;
            if (isSerializer || (construct instanceof i0.n)) {
                t_2 serializer = isSerializer ? (t_2) construct : null;
                i0.n deserializer = construct instanceof i0.n ? (i0.n) construct : null;
                // The serializer and deserializer slots are filled independently, so an object
                // implementing only one leaves the other null.
                typeHandler = new m_2<>(serializer, deserializer, jsonContext, typeToken, null);
            } else {
                throw new IllegalArgumentException("Invalid attempt to bind an instance of " + construct.getClass().getName() + " as a @JsonAdapter for " + typeToken.toString() + ". @JsonAdapter value must be a TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer.");
            }
        }
        if (typeHandler != null && bindAdapter.nullSafe()) {
            return new w_2(typeHandler);
        }
        return typeHandler;
    }

    @Override
    public final <T> x_2<T> a(j_2 jsonContext, o0.a_2<T> typeToken) {
        // Only the raw class is checked for the annotation.
        j0.a_2 bindAdapter = (j0.a_2) typeToken.a.getAnnotation(j0.a_2.class);
        if (bindAdapter == null) {
            return null;
        }
        return b(this.b, jsonContext, typeToken, bindAdapter);
    }
}
