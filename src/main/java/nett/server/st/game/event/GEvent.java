/*
 * Server event made of a GEventType and an optional parameter map keyed by GEventParam; the map
 * may be null, and then reads return null and writes do nothing.
 */
package nett.server.st.game.event;

import java.io.Serializable;
import java.util.Map;

public class GEvent implements Serializable
{
    private static final long serialVersionUID = 2021265203981912992L;

    protected GEventType type;
    protected final Map<GEventParam, Object> params;

    public GEvent(final GEventType type)
    {
        this(type, null);
    }

    public GEvent(final GEventType type, final Map<GEventParam, Object> params)
    {
        this.type = type;
        this.params = params;
    }

    public GEventType getType()
    {
        return type;
    }

    /**
     * Returns null both when the map is null and when the key is absent, so a stored null value
     * looks the same as a missing one.
     */
    public Object getParameter(final GEventParam id)
    {
        Object param = null;
        if (params != null)
        {
            if (params.containsKey(id))
            {
                param = params.get(id);
            }
        }
        return param;
    }

    /**
     * Only replaces the value of a key that is already present; an absent key is not added, and
     * nothing happens when the map is null.
     */
    public void changeParameter(final GEventParam id, Object value)
    {
        if (params != null)
        {
            if (params.containsKey(id))
            {
                params.put(id, value);
            }
        }
    }

    @Override
    public String toString()
    {
        return String.format("{ %s, Params: %s }", type, params != null ? parseObject(params) : "none");
    }

    private String parseObject(Map<GEventParam, Object> o)
    {
        String rs = "";
        for (GEventParam key : o.keySet())
        {
            rs += key + ":" + o.get(key) + ", ";
        }
        return rs;
    }
}
