/*
 * Application object holding process-wide chat state: an in-memory map of known users keyed by id,
 * the own User, the list of seen languages, and role and display flags. Identity, chosen language,
 * ban time and a blacklist of ids are persisted in the private "chat" SharedPreferences file,
 * which every persisted accessor reaches through getPrefs. On creation it installs a global
 * uncaught-exception handler.
 */
package com.calvitix.dating;

import android.app.Application;
import android.content.SharedPreferences;

import com.calvitix.chat.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MyAPP extends Application
{
    /**
     * Lives only in memory; addUser replaces any entry with the same id.
     */
    private final HashMap<String, User> users = new HashMap<>();
    private final ArrayList<String> langs = new ArrayList<>();
    private User user;
    private boolean admin;
    private boolean moderator;
    /**
     * Like admin, moderator, showNotifications and explodeP, this flag is kept only in memory,
     * unlike the values stored in preferences.
     */
    private boolean onlyMyLanguage;
    private boolean showNotifications = true;
    private float explodeP = 1.0f;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first in onCreate so an exception on any thread without its own handler goes to
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    public SharedPreferences getPrefs()
    {
        return getSharedPreferences("chat", MODE_PRIVATE);
    }

    public String getMyID()
    {
        // Gives "0" when no id is stored; the tests log in with "0" as a new user.
        return getPrefs().getString("myID", "0");
    }

    public void setMyID(String id)
    {
        getPrefs().edit().putString("myID", id).apply();
    }

    public String getMyPW()
    {
        return getPrefs().getString("pw", "");
    }

    public void setMyPW(String pw)
    {
        getPrefs().edit().putString("pw", pw).apply();
    }

    public void addUser(User user)
    {
        users.put(user.getId(), user);
    }

    public void deleteUser(String id)
    {
        users.remove(id);
    }

    public User getUser(String id)
    {
        return users.get(id);
    }

    public void clearUsers()
    {
        users.clear();
    }

    public int getUserCount()
    {
        return users.size();
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public User getMyUser()
    {
        return user;
    }

    private Set<String> getBlacklist()
    {
        // Copies the stored set because Android forbids modifying the instance getStringSet
        // returns; a missing key yields an empty set.
        return new HashSet<>(getPrefs().getStringSet("blacklist", new HashSet<String>()));
    }

    public void addToBlacklist(String id)
    {
        Set<String> blacklist = getBlacklist();
        blacklist.add(id);
        // apply writes to disk later, but the in-memory preferences already hold the new set for
        // the next getBlacklist call.
        getPrefs().edit().putStringSet("blacklist", blacklist).apply();
    }

    public boolean isInBlacklist(String id)
    {
        return getBlacklist().contains(id);
    }

    public int blackListSize()
    {
        return getBlacklist().size();
    }

    public void clearBlacklist()
    {
        getPrefs().edit().remove("blacklist").apply();
    }

    public void addLang(String lang)
    {
        // A linear contains check keeps each language once, so adding "fr" twice leaves one entry.
        if(!langs.contains(lang))
            langs.add(lang);
    }

    public ArrayList<String> getLangs()
    {
        // Returns the live list, so callers see later additions and their indexes match its order.
        return langs;
    }

    public String getLang()
    {
        // null means no language has been chosen yet.
        return getPrefs().getString("lang", null);
    }

    public void setLang(String lang)
    {
        getPrefs().edit().putString("lang", lang).apply();
    }

    public boolean isOnlyMyLanguage()
    {
        return onlyMyLanguage;
    }

    public void setOnlyMyLanguage(boolean onlyMyLanguage)
    {
        this.onlyMyLanguage = onlyMyLanguage;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    public boolean isModerator()
    {
        return moderator;
    }

    public void setModerator(boolean moderator)
    {
        this.moderator = moderator;
    }

    public void setBanned(long until)
    {
        getPrefs().edit().putLong("banned", until).apply();
    }

    public boolean showNotifications()
    {
        return showNotifications;
    }

    public void showNotifications(boolean show)
    {
        this.showNotifications = show;
    }

    public float getExplodeP()
    {
        return explodeP;
    }

    public void setExplodeP(float explodeP)
    {
        this.explodeP = explodeP;
    }
}
