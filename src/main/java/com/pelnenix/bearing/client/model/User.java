/*
 * Keeps one lazily created User for the whole process, whose admin flag and display email are
 * plain fields with getters and setters.
 */
package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in sets the admin flag and the display email.
 */
public class User
{
    private static User instance;

    private boolean adminAtAppLevel;
    private String displayEmail;

    public static User getInstance()
    {
        // Created on the first call and reused after that, so values set through one caller are
        // seen by every later caller.
        if(instance == null)
        {
            instance = new User();
        }

        return instance;
    }

    public boolean isAdminAtAppLevel()
    {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel)
    {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail()
    {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail)
    {
        this.displayEmail = displayEmail;
    }
}
