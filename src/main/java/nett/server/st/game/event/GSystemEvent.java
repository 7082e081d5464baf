/*
 * Event that adds a second map keyed by GEventSysParam for system values, kept apart from the
 * ordinary parameters handed to GEvent.
 */
package nett.server.st.game.event;

import java.util.Map;

public class GSystemEvent extends GEvent
{

    private static final long serialVersionUID = -5848103155371753493L;
    private Map<GEventSysParam, Object> sysParams;

    public GSystemEvent(GEventType type, Map<GEventParam, Object> params, Map<GEventSysParam, Object> sysParams)
    {
        super(type, params);
        this.sysParams = sysParams;
    }

    public Object getSysParameter(GEventSysParam key)
    {
        return sysParams.get(key);
    }

    /**
     * Unlike GEvent.changeParameter, this adds new keys as well as replacing existing ones; it
     * does nothing when the map is null.
     */
    public void setSysParameter(GEventSysParam key, Object value)
    {
        if (sysParams != null)
        {
            sysParams.put(key, value);
        }
    }
}
