/*
 * Finds the task mapped to a request path; the voter treats null as unmapped.
 */
package com.dalverio.security;

public interface AuthorizeDAO {
    public IAuthorizeTask findTaskByRequestPath(String requestPath);
}
