/*
 * Holds no state; toString returns one fixed descriptive string with numeric fields.
 */
package app.endpoint;

public final class BaseUris
{
    public BaseUris()
    {
    }

    @Override
    public String toString()
    {
        return "BaseUri(install=890006, register=890004, login=890005, dau=890003, common=890001)";
    }
}
