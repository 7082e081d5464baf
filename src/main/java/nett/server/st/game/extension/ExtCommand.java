/*
 * Named command with a JSON parameter object, built either empty or around a JSONObject the caller
 * supplies.
 */
package nett.server.st.game.extension;

import org.json.JSONObject;

public class ExtCommand
{
    private String name;
    private JSONObject param;

    public ExtCommand(String name)
    {
        this.name = name;
        this.param = new JSONObject();
    }

    /**
     * Stores the given object itself, so addParam also changes it for anyone else holding it.
     */
    public ExtCommand(String name, JSONObject param)
    {
        this.name = name;
        this.param = param;
    }

    public String getName()
    {
        return name;
    }

    public void addParam(String key, Object value)
    {
        this.param.put(key, value);
    }

    /**
     * The org.json get method throws JSONException when the key is absent instead of returning
     * null.
     */
    public Object getParam(String key)
    {
        return this.param.get(key);
    }

    public JSONObject getParams()
    {
        return this.param;
    }
}
