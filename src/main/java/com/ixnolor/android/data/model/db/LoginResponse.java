package com.ixnolor.android.data.model.db;

/**
 * The server's answer to a sign-in: the session token and the user.
 */
public class LoginResponse {

    private String token;
    private Grade grade;

    public LoginResponse() {
    }

    public String getToken() {
        return token;
    }

    public Grade getGrade() {
        return grade;
    }
}
