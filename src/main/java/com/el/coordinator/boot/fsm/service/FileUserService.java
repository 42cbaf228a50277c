/*
 * Returns the current user's name as a plain string.
 */
package com.el.coordinator.boot.fsm.service;

/**
 * @Description: 当前用户，由宿主应用按需提供
 */
public interface FileUserService {

    String currentUser();
}
