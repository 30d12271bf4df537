/*
 * Authentication provider that passes its injected UserService unchanged to
 * XlAuthenticationProvider and adds nothing else.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.security.UserService;

import org.springframework.beans.factory.annotation.Autowired;

public class JcrAuthenticationProvider extends XlAuthenticationProvider {

    @Autowired
    public JcrAuthenticationProvider(UserService userService) {
        super(userService);
    }

}
