/*
 * An OkHttp interceptor that stores the connected server's address in the current thread's
 * HttpStatRecord as a packed int. chain.connection() is only non-null for network interceptors, so
 * the field is filled only when registered as one. The call proceeds unchanged either way.
 */
package app.httpstat;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** get the server ip. */
public final class ServerIpInterceptor implements Interceptor
{

    @Override
    public final Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        HttpStatRecord record = HttpStatManager.ManagerHolder.instance.currentStat.get();
        // Skips quietly when no record is current on this thread or any part of the route is
        // missing.
        if (record != null && chain.connection() != null && chain.connection().route() != null
                && chain.connection().route().socketAddress() != null && chain.connection().route().socketAddress().getAddress() != null)
        {
            try
            {
                // Pack the first four address bytes into an int, the first byte lowest.
                byte[] address = chain.connection().route().socketAddress().getAddress().getAddress();
                byte first = address[0];
                int firstLow = first & 0x7f;
                // Rebuilds the unsigned byte value; -64 gives 64 | 0x80, which is 192, the same as
                // first & 0xff.
                int firstPart = first < 0 ? firstLow | 0x80 : firstLow;
                byte second = address[1];
                int secondLow = second & 0x7f;
                int secondPart = second < 0 ? secondLow | 0x80 : secondLow;
                byte third = address[2];
                int thirdLow = third & 0x7f;
                int thirdPart = third < 0 ? thirdLow | 0x80 : thirdLow;
                byte fourth = address[3];
                int fourthLow = fourth & 0x7f;
                // The first byte goes to the lowest bits, so bytes [-64, 1, 2, 3] pack to 3<<24 |
                // 2<<16 | 1<<8 | 192. For a 16-byte address, only its first four bytes are used.
                record.serverIp = (fourth < 0 ? fourthLow | 0x80 : fourthLow) << 24 | thirdPart << 16 | secondPart << 8 | firstPart;
            }
            catch (Exception e)
            {
                // Any failure while reading the bytes, such as an array shorter than four, leaves
                // serverIp at 0.
                record.serverIp = 0;
            }
        }

        return chain.proceed(request);
    }
}
