/*
 * A string-keyed map that keeps entries in insertion order, passed as the object argument of
 * commands.
 */
package nett.server.st.rtmp.amf;

import java.util.LinkedHashMap;

public class Amf0Object extends LinkedHashMap<String, Object> {

}
