package core;

/** The value of calls that have nothing to return. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
