package com.torrotro.deployit.security;

public interface UserService {

    /**
     * @throws org.springframework.security.authentication.BadCredentialsException for an unknown
     *         user or a wrong password
     */
    void authenticate(String username, String password);
}
