/*
 * A Spring Security user whose getTasks list the voter reads as IAuthorizeTask elements.
 */
package com.dalverio.security;

import java.util.List;

import org.springframework.security.userdetails.UserDetails;

public interface DalverioUserDetails extends UserDetails{
    public List getTasks();
}
