/*
 * Maps one string value to another, as Base62Encoder does by signing and encoding it.
 */
package app.util.encode;

/**
 * value转换
 */
public interface Transformer {

    String transform(String value);
}
