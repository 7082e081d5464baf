/*
 * Base for handlers of HTTP requests, holding a command name and a GExtensionHTTP parent whose API
 * getApi exposes. Subclasses implement handleClientRequest with a raw message object and can turn
 * it into text with decode.
 */
package nett.server.st.game.extension;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpContent;
import io.netty.util.CharsetUtil;

import nett.server.st.game.ExtensionAPI;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GReadDataException;
import nett.server.st.util.Utilities;

public abstract class BaseHTTPClientRequestHandler
{
    String extCmd = "";
    GExtensionHTTP parentExtension;

    public abstract void handleClientRequest(User sender, Object msg) throws GException;

    public void setCmd(String cmd)
    {
        this.extCmd = cmd;
    }

    public String getCmd()
    {
        return this.extCmd;
    }
        
    public void setParentExtension(GExtensionHTTP extension)
    {
        parentExtension =  extension;
    }

    public GExtensionHTTP getParentExtension()
    {
        return parentExtension;
    }

    public ExtensionAPI getApi()
    {
        return parentExtension.getApi();
    }
    
    /**
     * Accepts two kinds of message: an HttpContent, whose readable bytes are read as UTF-8, or a
     * StringBuilder, taken through toString; either text then goes through Utilities.decodeUrl. An
     * HttpContent with no readable bytes, or any other object including null, raises
     * GReadDataException. Reading the ByteBuf with toString(Charset) leaves its reader index
     * unchanged, so the bytes can still be read again afterwards.
     */
    public String decode(Object msg) throws GReadDataException
    {
        String data = "";
        if(msg instanceof HttpContent)
        {
            
            HttpContent content = (HttpContent) msg;
            ByteBuf bufData = content.content();
            if(!bufData.isReadable())
            {                
                throw new GReadDataException("[ERROR SERVER] Data can't Read!");
            }
            data = bufData.toString(CharsetUtil.UTF_8);
            
            data = Utilities.decodeUrl(data);
        }
        else if(msg instanceof StringBuilder)
        {            
            data = Utilities.decodeUrl(msg.toString());
        }
        else
        {
            throw new GReadDataException("[ERROR SERVER] Instanceof data,We don't know!");
        }        
        
        return data;
    }
}
