/*
 * Builds a Handler on a given Looper and tries to make it asynchronous. On API 28 and later it
 * calls Handler.createAsync through reflection. Below that it uses the three-argument constructor
 * with the async flag set. If that constructor is absent it falls back to a plain Handler(looper).
 * The init block builds a context around the main-looper handler once, when the object is first
 * loaded.
 */
package app.choreo

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainThreadHandler {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Built eagerly on class load; a failure leaves no context
        val mainContext: BaseHandlerContext? = runCatching {
            MainHandlerContext(createMainHandler(Looper.getMainLooper()))
        }.getOrNull()
    }

    @JvmStatic
    fun createMainHandler(looper: Looper): Handler {
        // createAsync exists only from API 28, so older releases take the constructor path.
        return if (Build.VERSION.SDK_INT >= 28) {
            val createAsyncMethod = Handler::class.java
                .getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                )
            // createAsync is static, so the receiver passed to invoke is null.
            val handler = createAsyncMethod.invoke(null, looper)
            // invoke returns a nullable Any, so a null result fails here with an explicit
            // NullPointerException instead of at the cast.
            if (handler == null) {
                throw NullPointerException("null cannot be cast to non-null type android.os.Handler")
            }
            handler as Handler
        } else {
            // Hidden constructor that creates an asynchronous handler
            val constructor: Constructor<Handler> = try {
                Handler::class.java
                    .getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.java
                    )
            } catch (e: NoSuchMethodException) {
                // This returns from the whole function, so the handler produced on this path is an
                // ordinary synchronous one.
                return Handler(looper)
            }
            // The arguments are a null callback and true for the asynchronous flag.
            constructor.newInstance(looper, null, true)
        }
    }
}
