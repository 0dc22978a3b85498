package com.elvevik.plugins.users.microsoft;

/**
 * An Entra ID group as Microsoft Graph returns it; its fields are fixed at construction.
 */
public class MicrosoftGraphGroup {

    private final String id;
    private final String displayName;
    private final String description;

    public MicrosoftGraphGroup(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
