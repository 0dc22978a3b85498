/*
 * Holds one directory user as read from Graph: fixed profile fields plus a set of group ids that
 * grows as the same user is found in more imported groups.
 */
package com.elvevik.plugins.users.microsoft;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class MicrosoftGraphUser {

    private final String id;
    private final String userPrincipalName;
    private final String displayName;
    private final String mail;
    private final String givenName;
    private final String surname;
    private final String jobTitle;
    /**
     * Insertion-ordered and free of duplicates; getGroupIds hands out this same set, not a copy.
     */
    private final Set<String> groupIds = new LinkedHashSet<>();

    /**
     * No argument is checked, so any field may be null, including the id.
     */
    public MicrosoftGraphUser(String id,
                              String userPrincipalName,
                              String displayName,
                              String mail,
                              String givenName,
                              String surname,
                              String jobTitle) {
        this.id = id;
        this.userPrincipalName = userPrincipalName;
        this.displayName = displayName;
        this.mail = mail;
        this.givenName = givenName;
        this.surname = surname;
        this.jobTitle = jobTitle;
    }

    public String getId() {
        return id;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMail() {
        return mail;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public Set<String> getGroupIds() {
        return groupIds;
    }

    /**
     * Ignores null, and an id that is already present is kept only once.
     */
    public void addGroupId(String groupId) {
        if (Objects.nonNull(groupId)) {
            groupIds.add(groupId);
        }
    }
}
