package app.lorridex;

import runtime.BaseEvent;
import runtime.ParamChecks;

import func.Mapper;

import kotlin.Unit;

import text.ranges.StringMatching;
import text.ranges.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class LibNameCollector extends BaseEvent implements Mapper
{
    public final Set<String> names;

    @Override
    public final Object apply(Object o)
    {
        String line = (String) o;
        ParamChecks.checkArgument("line", line);
        if (StringMatching.endsWith(line, ".so"))
        {
            for (int i = StringUtils.lastIndex(line); i >= 0; --i)
            {
                char valueC = line.charAt(i);
                if ((valueC == '/' || valueC == ' ') ? true : false)
                {
                    String valueS = line.substring(i + 1);
                    ParamChecks.checkResult("(this as java.lang.String).substring(startIndex)", valueS);
                    names.add(valueS);
                }
            }
        }
        return Unit.INSTANCE;
    }

    public LibNameCollector(LinkedHashSet<String> paramSet)
    {
        super();
        this.names = paramSet;
    }
}
