/*
 * A checked exception with no state of its own; only the default constructor exists.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public final class CardException extends Exception {
}
