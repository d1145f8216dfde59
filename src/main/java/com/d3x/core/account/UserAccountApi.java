/*
 * Declares account operations an account service exposes: reloading, lookup, bulk saving, deletion
 * and password change.
 */
package com.d3x.core.account;

import java.util.List;
import java.util.Set;

public interface UserAccountApi {

    List<UserAccount> refresh();

    UserAccount select(String username);

    List<UserAccount> selectAll();

    Set<UserAccount> putAll(Set<UserAccount> accounts);

    UserAccount delete(String username);

    UserAccount changePassword(String oldPassword, String newPassword);
}
