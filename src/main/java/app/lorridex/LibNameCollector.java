/*
 * Callback run on one text line at a time: for each line ending in ".so" it adds the text after
 * the line's last '/' or space to a caller-supplied insertion-ordered set, so a repeated name
 * keeps its first position, and it always returns Unit.
 */
package app.lorridex;

import runtime.ParamChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.LinkedHashSet;
import java.util.Set;

public final class LibNameCollector implements Function1
{
    public final Set<String> names;

    @Override
    public final Object invoke(Object arg)
    {
        String line = (String) arg;
        ParamChecks.checkArgument("line", line);
        if (StringsKt.endsWith(line, ".so", false))
        {
            // A .so line with no slash or space adds nothing.
            for (int i = StringsKt.getLastIndex(line); i >= 0; --i)
            {
                char c = line.charAt(i);
                if (c == '/' || c == ' ')
                {
                    String name = line.substring(i + 1);
                    ParamChecks.checkResult("(this as java.lang.String).substring(startIndex)", name);
                    names.add(name);
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }

    public LibNameCollector(LinkedHashSet<String> names)
    {
        this.names = names;
    }
}
