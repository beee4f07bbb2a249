/*
 * Helpers for toast code: two wrappers run a target Handler or Runnable and log any Throwable
 * instead of propagating it, and two reflection helpers read or write a field by name anywhere in
 * an object's class hierarchy. The wrappers keep an exception inside one message or task from
 * escaping to the thread that runs it.
 */
package app.toast;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ToastCompat {
    /**
     * Handler.Callback that forwards each message to the wrapped handler's handleMessage and
     * swallows anything it throws.
     */
    public static final class HandlerCallbackWrapper implements Handler.Callback {

        public final Handler target;

        public HandlerCallbackWrapper(Handler handler) {
            this.target = handler;
        }

        @Override
        public final boolean handleMessage(Message message) {
            try {
                this.target.handleMessage(message);
            } catch (Throwable e) {
                Log.e("ToastCompat", "catch " + e);
                e.printStackTrace();
            }
            // Returning true tells the owning Handler the message is handled, so its own
            // handleMessage is not called afterwards.
            return true;
        }
    }

    /**
     * Runnable that runs the target and logs any Throwable, Errors included, instead of letting it
     * reach the thread.
     */
    public static final class RunnableWrapper implements Runnable {

        public final Runnable target;

        public RunnableWrapper(Runnable runnable) {
            this.target = runnable;
        }

        @Override
        public final void run() {
            try {
                this.target.run();
            } catch (Throwable e) {
                Log.e("ToastCompat", "catch " + e);
                e.printStackTrace();
            }
        }
    }

    public static Object getFieldValue(String fieldName, Object object) {
        Field field = null;
        Class originClass = object.getClass();
        // Walks from the runtime class up through superclasses, stopping before Object, and takes
        // the first declared field of that name, so a subclass field hides a same-named superclass
        // field; getDeclaredField finds private fields too.
        while (originClass != Object.class) {
            try {
                field = originClass.getDeclaredField(fieldName);
                break;
            } catch (NoSuchFieldException e) {
                originClass = originClass.getSuperclass();
            }
        }
        Object fieldValue = null;
        if (field != null) {
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                fieldValue = field.get(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null comes back when no field matches, when reading throws, and when the field really
        // holds null, so null alone does not show whether the field exists.
        return fieldValue;
    }

    /**
     * Returns true only when the value was written; false when no field of that name exists below
     * Object or when any step throws. Like getFieldValue, a null obj throws NullPointerException
     * from getClass.
     */
    public static boolean setFieldValue(Object obj, String fieldName, Object newValue) {
        Field field = null;
        Class originClass = obj.getClass();
        while (originClass != Object.class) {
            try {
                field = originClass.getDeclaredField(fieldName);
                break;
            } catch (NoSuchFieldException e) {
                originClass = originClass.getSuperclass();
            }
        }
        if (field == null) {
            return false;
        }
        try {
            // Clear the final flag so the field can be written.
            if (Modifier.isFinal(field.getModifiers())) {
                // accessFlags is looked up by name on Field itself, and only its FINAL bit is
                // cleared; the other modifier bits are kept.
                Field modifiersField = Field.class.getDeclaredField("accessFlags");
                modifiersField.setAccessible(true);
                modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            }
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            field.set(obj, newValue);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
