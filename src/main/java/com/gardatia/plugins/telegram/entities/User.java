/*
 * Wraps a TdApi.User, copying all its fields into the base class and adding a full name, initials,
 * and the small avatar's path, ID and loaded flag. setAvatarPath records a downloaded path and
 * marks the avatar loaded.
 */
package com.gardatia.plugins.telegram.entities;

import com.gardatia.plugins.telegram.Utils;

import org.drinkless.td.libcore.telegram.TdApi;

public class User extends TdApi.User {

    private String fullName;
    private String initials;
    private int avatarId;
    private String avatarPath;
    private boolean isAvatarLoaded;

    public User(TdApi.User user) {
        super(user.id, user.firstName, user.lastName, user.username, user.phoneNumber, user.status,
                user.photoSmall, user.photoBig, user.myLink, user.foreignLink);

        // Example: first name "Ann" and last name "" give "Ann ", which getFullName trims to
        // "Ann".
        fullName = user.firstName + " " + user.lastName;
        initials = Utils.getInitials(user);
        checkIfAvatarWasLoaded(user.photoSmall);
    }

    private void checkIfAvatarWasLoaded(TdApi.File avatar) {
        // This reads the copied photoSmall field, which holds the same file as the avatar
        // argument. A local file counts as already loaded; any other file is cast to FileEmpty and
        // keeps no path.
        if (photoSmall.getConstructor() == -1031104754) {
            TdApi.FileLocal stored = (TdApi.FileLocal) avatar;
            avatarPath = stored.path;
            isAvatarLoaded = true;
            avatarId = stored.id;
        } else {
            TdApi.FileEmpty empty = (TdApi.FileEmpty) avatar;
            avatarPath = null;
            avatarId = empty.id;
            isAvatarLoaded = false;
        }
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
        this.isAvatarLoaded = true;
    }

    public String getFullName() {
        return fullName.trim();
    }

    public boolean isAvatarLoaded() {
        return isAvatarLoaded;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public String getInitials() {
        return initials;
    }

    public String getPhone() {
        return this.phoneNumber;
    }
}
