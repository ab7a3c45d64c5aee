package se.dradedex.util;

/**
 * Marks a window whose component fields MapBinder binds to a map by field name.
 */
public interface JComponentHolder {
}
