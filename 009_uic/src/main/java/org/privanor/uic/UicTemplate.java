/*
 * Declares a User lookup by numeric id and an email check that returns an optional Long.
 */
package org.privanor.uic;

import java.util.Optional;

public interface UicTemplate {
    User findById(Long userId);

    Optional<Long> isEmailUnique(String email);
}
