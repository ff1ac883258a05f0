/*
 * Declares an empty class with no fields or methods.
 */
package com.daldarix.util.encryption;

public class EncryptionUtil {
}
