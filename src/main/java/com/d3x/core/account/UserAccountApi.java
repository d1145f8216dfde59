package com.d3x.core.account;

import java.util.List;
import java.util.Set;

public interface UserAccountApi {

    List<UserAccount> refresh();

    UserAccount select(String email);

    List<UserAccount> selectAll();

    Set<UserAccount> putAll(Set<UserAccount> configs);

    UserAccount delete(String email);

    UserAccount changePassword(String email, String newPassword);
}
