package se.valtatix.homeapiclient.dao;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ContactUpdater {
    
    public void setFields(Map<String, String> fields) {
        mUpdateFields.clear();
        mUpdateFields.putAll(fields);
    }

    /**
     * Update/Add a field to the update
     * @param field
     * @param value
     */
    public void put(Contact.CommonFields field, String value) {
        mUpdateFields.put(field.toString(), value);
    }

    /**
     * Update the contact avatar with the content of a file.
     * @param avatar the file containing the new avatar
     */
    public void updateAvatar(File avatar) {
        if (avatar == null) throw new IllegalArgumentException("Argument must not be null");
        setAvatarInternal(avatar);
    }

    /**
     * Update the contact avatar with the one from Facebook.
     * @param facebookprofile name of Facebook user
     */
    public void updateAvatar(String facebookprofile) {
        if (facebookprofile == null) throw new IllegalArgumentException("Argument must not be null");
        setAvatarInternal(facebookprofile);
    }

    /**
     * Removes the contact avatar
     */
    public void removeAvatar() {
        setAvatarInternal(null);
    }

    public boolean getUpdateAvatar() {
        return mUpdateAvatar.get();
    }

    public Object getAvatar() {
        return mAvatar.get();
    }

    public Map<String, String> getUpdateFields() {
        return Collections.unmodifiableMap(mUpdateFields);
    }

    /**
     * @return true if the client has anything set in the query
     */
    public boolean doUpdate() {
        return !mUpdateFields.isEmpty() || mUpdateAvatar.get();
    }

    /**
     * Reset to empty state
     */
    public void reset() {
        mUpdateAvatar.set(false);
        mUpdateFields.clear();
    }

    private void setAvatarInternal(Object newValue) {
        mAvatar.set(newValue);
        mUpdateAvatar.set(true);
    }
    
    private final Map<String, String> mUpdateFields = new ConcurrentHashMap<>();
    private final AtomicBoolean mUpdateAvatar = new AtomicBoolean(false);
    private final AtomicReference<Object> mAvatar = new AtomicReference<>(null);

}
