package nett.server.st.game;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime, so the mode can be read by reflection when an extension class is loaded. Only
 * applies to types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface Instantiation {
    
    // Decides whether each request gets a fresh extension object or all requests share one.
    public enum InstantiationMode{
        /**
         * Every time request use extent, make a new instance .
         */
        NEW_INSTANCE,
        /**
         * When first time request this extent, create new Extent, 
         * the reference the same object in the oder request.
         */
        SINGLE_INSTANCE
    }
    
    // The mode has no default, so every use must name one.
    InstantiationMode value();
}
