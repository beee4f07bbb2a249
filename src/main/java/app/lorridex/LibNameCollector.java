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
    public final Object invoke(Object o)
    {
        String line = (String) o;
        ParamChecks.checkArgument("line", line);
        if (StringsKt.endsWith(line, ".so", false))
        {
            for (int i = StringsKt.getLastIndex(line); i >= 0; --i)
            {
                char valueC = line.charAt(i);
                if ((valueC == '/' || valueC == ' ') ? true : false)
                {
                    String valueS = line.substring(i + 1);
                    ParamChecks.checkResult("(this as java.lang.String).substring(startIndex)", valueS);
                    names.add(valueS);
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }

    public LibNameCollector(LinkedHashSet<String> paramSet)
    {
        this.names = paramSet;
    }
}
