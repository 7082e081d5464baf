/*
 * Holds the fields shared by command messages, plus two ready-made replies; CommandAmf0 does the
 * byte work. The fields are set either by the sending constructor or, for a received message, by
 * the subclass decode that the AbstractMessage constructor runs.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import nett.server.st.rtmp.RtmpHeader;
import nett.server.st.rtmp.amf.Amf0Object;

/**
 * Command message: a name, a transaction id, a command object (or null) and optional arguments.
 */
public abstract class Command extends AbstractMessage {

    protected String name;
    protected int transactionId;
    protected Amf0Object object;
    protected Object[] args;

    public Command(int transactionId, String name, Amf0Object object, Object... args) {
        this.transactionId = transactionId;
        this.name = name;
        this.object = object;
        // A null argument list becomes an empty array, so encoding and toString need no null
        // check.
        this.args = args == null ? new Object[0] : args;
    }

    public Command(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    /**
     * The _result of a connect, carrying the NetConnection.Connect.Success status as its argument.
     */
    public static Command connectSuccess(int transactionId) {
        // The server properties are the command object, and the status object travels as the
        // single argument.
        Amf0Object server = object(pair("fmsVer", "FMS/3,5,1,525"), pair("capabilities", 31.0),
                pair("mode", 1.0));
        Amf0Object status = object(pair("level", "status"), pair("code", "NetConnection.Connect.Success"),
                pair("description", "Connection succeeded."), pair("objectEncoding", 0.0));
        return new CommandAmf0(transactionId, "_result", server, status);
    }

    public static Command onBWDone() {
        // Transaction id 0 with a null command object, which encodes as the AMF0 null marker, and
        // no arguments.
        return new CommandAmf0(0, "onBWDone", null);
    }

    public String getName() {
        return name;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public Amf0Object getObject() {
        return object;
    }

    public Object getArg(int index) {
        // Throws ArrayIndexOutOfBoundsException when the command carried fewer arguments.
        return args[index];
    }

    public Object[] getArg() {
        return args;
    }

    @Override
    public String toString() {
        // deepToString prints the contents of nested Object[] values that come from decoded strict
        // arrays.
        return super.toString() + " name: " + name + " transactionId: " + transactionId + " object: " + object
                + " args: " + Arrays.deepToString(args);
    }
}
