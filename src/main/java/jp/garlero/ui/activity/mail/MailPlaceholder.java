/*
 * Declares an empty final class with no fields or methods.
 */
package jp.garlero.ui.activity.mail;

public final class MailPlaceholder {
}
