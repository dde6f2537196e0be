package com.ixrara.fcgtravel.bean;

/**
 * The user logged in to the web backend; cleared when the app exits.
 */
public class LoginUser {
}
