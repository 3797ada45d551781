/*
 * Single-constant enum; BASE is its only value and carries no data.
 */
package app.model.gender;

public enum BaseType {
    BASE;
}
