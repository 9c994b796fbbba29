/*
 * A task record; the voter matches getId against users' tasks and getModuleName against licensed
 * features.
 */
package com.dalverio.security;

public interface IAuthorizeTask {
 public Long getId();
 public String getModuleName();
 public String getSubModule();
}
