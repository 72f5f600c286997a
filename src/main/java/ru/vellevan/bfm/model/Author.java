/*
 * Serializable author record that Jackson fills from JSON keys such as UserID and Login;
 * getFullName builds a display name from it.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Author implements Serializable {
    @JsonProperty("UserID")
    public String userID;
    @JsonProperty("FirstName")
    public String firstName;
    @JsonProperty("LastName")
    public String lastName;
    @JsonProperty("Login")
    public String login;
    @JsonProperty("AuthorID")
    public String authorID;
    @JsonProperty("Name")
    public String name;
    @JsonProperty("Avatar")
    public Avatar avatar;

    public Author(String userID, String name) {
        this.userID = userID;
        this.name = name;
    }

    public Author() {
    }

    /**
     * Adds the space only when both names exist, so firstName "Anna" with a null lastName gives
     * "Anna". With neither name it returns login, which may itself be null.
     */
    public String getFullName() {
        if (firstName == null && lastName == null)
            return login;
        StringBuilder sb = new StringBuilder();
        if (firstName != null) {
            sb.append(firstName);
            if (lastName != null)
                sb.append(" ");
        }
        if (lastName != null)
            sb.append(lastName);
        return sb.toString();
    }
}
