/*
 * Declares operations to store a new User and to look one up by numeric id.
 */
package org.privanor.uic;

public interface AccountManager {
    void create(User user);

    User findById(Long userId);
}
