/*
 * Declares an empty public class User with no fields, constructors or methods.
 */
package org.privanor.uic;

public class User {
}
