/*
 * Marker annotation with no members; the entity classes here carry it.
 */
package tech.alsanex.obdeto.database;

public @interface NotSupposedToUse {
}
