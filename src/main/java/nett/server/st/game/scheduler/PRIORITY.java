/*
 * Lists the Java thread priorities 1 to 10 by level, plus NO_PRIORITY (-1), which
 * NamedThreadFactory reads as "use normal priority" and never passes on.
 */
package nett.server.st.game.scheduler;

public enum PRIORITY {

    NO_PRIORITY(-1),
    MIN_PRIORITY(1),
    PRIORITY_2(2),
    PRIORITY_3(3),
    PRIORITY_4(4),
    NORM_PRIORITY(5),
    PRIORITY_6(6),
    PRIORITY_7(7),
    PRIORITY_8(8),
    PRIORITY_9(9),
    MAX_PRIORITY(10);

    private int _level;

    public int level() {
        return _level;
    }

    private PRIORITY(int pLevel) {
        this._level = pLevel;
    }
}
